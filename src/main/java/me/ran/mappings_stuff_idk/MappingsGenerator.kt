package me.ran.mappings_stuff_idk

import java.io.File
import java.io.IOException
import java.nio.file.Files
import me.ran.mappings_stuff_idk.util.Spigot
import net.fabricmc.lorenztiny.TinyMappingFormat
import net.fabricmc.lorenztiny.TinyMappingsWriter
import net.fabricmc.stitch.commands.tinyv2.CommandMergeTinyV2
import org.cadixdev.bombe.type.FieldType
import org.cadixdev.bombe.type.signature.FieldSignature
import org.cadixdev.bombe.type.signature.MethodSignature
import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.proguard.ProGuardReader
import org.cadixdev.lorenz.io.srg.csrg.CSrgReader
import org.cadixdev.lorenz.model.FieldMapping
import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.MethodMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping

object MappingsGenerator {

    /**
     * Each entry has the form outer$inner. checkBroken splits each entry at its first '$', and any
     * inner class that matches a pair is left out of the rebuilt set, together with its methods
     * and fields.
     */
    private val broken: Array<String> = arrayOf("gm\$EnumAxis", "sx\$EnumPlayerInfoAction", "cbe\$GrassColor", "djn\$ConversionSession", "dld\$Action", "azf\$Execution", "cqs\$Type")

    @JvmStatic
    @Throws(IOException::class)
    fun generateMojmapSpigotMappings(mcVersion: String, mappingsDir: File): File {
        val time = System.currentTimeMillis()
        // This path is also the merge target, so a file left here by an earlier run is returned at
        // once and nothing is downloaded or rebuilt.
        val mojmapSpigotMappings = File("${mappingsDir.toPath()}/$mcVersion/$mcVersion-mojmap-spigot.tiny")
        if (mojmapSpigotMappings.exists()) return mojmapSpigotMappings
        println("Downloading mappings...")

        // Download mappings
        Spigot.getSpigotVersion(mcVersion)
        Spigot.generateSpigotMappings(mcVersion, mappingsDir)
        Spigot.downloadProguardMappings(mcVersion, mappingsDir)

        // These values are read only after the generate and download calls above. A null Spigot or
        // ProGuard file fails with a NullPointerException at the existence check, not with the
        // RuntimeException.
        val spigotMappings = Spigot.tinyMappingsFile
        val csrgSpigotMappings = Spigot.getCsrgMappingsFile(mcVersion, mappingsDir)
        val proguardMappings = Spigot.proguardMappingsFile // Mojang Mappings, main mappings

        // Check if the mappings exist
        if (!spigotMappings!!.exists() || !proguardMappings!!.exists()) {
            throw RuntimeException("Failed to download mappings! *dies")
        }

        println("Mappings successfully downloaded!")

        println("Generating mappings...")
        var spigotMappingsSet: MappingSet // Deobfs MC -> Spigot
        var csrgSpigotMappingsSet: MappingSet
        var proguardMappingsSet: MappingSet

        try {
            // Reads with "official" as the source namespace and "spigot" as the target. use closes
            // the reader, and any failure is rethrown unchecked, as in the two reads below.
            spigotMappingsSet = TinyMappingFormat.DETECT.createReader(spigotMappings.toPath(), "official", "spigot").use { it.read() }
        } catch (exception: Exception) {
            throw RuntimeException(exception)
        }

        try {
            csrgSpigotMappingsSet = CSrgReader(Files.newBufferedReader(csrgSpigotMappings!!.toPath())).use { it.read() }
        } catch (exception: Exception) {
            throw RuntimeException(exception)
        }

        println("Spigot mappings successfully generated!")

        try {
            proguardMappingsSet = ProGuardReader(Files.newBufferedReader(proguardMappings.toPath())).use { it.read() }
            println("Proguard mappings successfully generated!")
        } catch (exception: Exception) {
            throw RuntimeException(exception)
        }

        proguardMappingsSet = proguardMappingsSet.reverse() // Obfuscated -> Mojang

        println("Fixing spigot mappings...")
        val fixedSpigotMappingsSet = MappingSet.create()
        val brokenInnerMethods=  hashMapOf<MethodMapping, InnerClassMapping>()
        val fieldMappers = hashMapOf<FieldMapping, SussyBakaImposter>()
        for (topLevelClassMapping in spigotMappingsSet.topLevelClassMappings) {
            val toppers: TopLevelClassMapping
            if (topLevelClassMapping.obfuscatedName == topLevelClassMapping.deobfuscatedName) {
                toppers = fixedSpigotMappingsSet.createTopLevelClassMapping(csrgSpigotMappingsSet.getTopLevelClassMapping(topLevelClassMapping.obfuscatedName).get().deobfuscatedName, topLevelClassMapping.deobfuscatedName)
            } else
                toppers = fixedSpigotMappingsSet.createTopLevelClassMapping(topLevelClassMapping.obfuscatedName, topLevelClassMapping.deobfuscatedName)
            for (methodMapping in topLevelClassMapping.methodMappings) {
                toppers.createMethodMapping(methodMapping.signature, methodMapping.deobfuscatedName)
            }

            // Fields are only recorded here with their owner. Their signatures are built after
            // every class exists, using ProGuard types.
            for (fieldMapping in topLevelClassMapping.fieldMappings) {
                fieldMappers[fieldMapping] = (SussyBakaImposter().beImposter(toppers))
            }

            for (innerClassMapping in topLevelClassMapping.innerClassMappings) {
                val inners: InnerClassMapping
                var isBroken = false
                if (innerClassMapping.obfuscatedName == innerClassMapping.deobfuscatedName) {
                    isBroken = true
                    // Keeps the part after the first '$', so "a$b" gives "b". With no '$', indexOf
                    // returns -1 and the whole name is kept.
                    val innerClassName = innerClassMapping.obfuscatedName.substring(innerClassMapping.obfuscatedName.indexOf('$') + 1)

                    if (checkBroken(toppers, innerClassName)) continue
                    inners = toppers.createInnerClassMapping(innerClassName, innerClassName)
                } else {
                    if (checkBroken(toppers, innerClassMapping.obfuscatedName)) continue
                    inners = toppers.createInnerClassMapping(innerClassMapping.obfuscatedName, innerClassMapping.deobfuscatedName)
                }

                // Methods of self-mapped inner classes are deferred, so that their descriptors can
                // be translated once every class is in the rebuilt set.
                if (isBroken) for (methodMapping in innerClassMapping.methodMappings) {
                    brokenInnerMethods[methodMapping] = inners
                } else for (methodMapping in innerClassMapping.methodMappings) {
                    inners.createMethodMapping(methodMapping.signature, methodMapping.deobfuscatedName)
                }

                for (fieldMapping in innerClassMapping.fieldMappings) {
                    fieldMappers[fieldMapping] = (SussyBakaImposter().beImposter(inners, toppers))
                }
            }
        }

        for(methodMapping in brokenInnerMethods.keys) {
            val fixer = fixedSpigotMappingsSet.reverse()
            val fixed = fixer.deobfuscate(methodMapping.descriptor)
            val fixedSignature = MethodSignature(methodMapping.obfuscatedName, fixed)
            val innerClassMapping = brokenInnerMethods[methodMapping]
            innerClassMapping!!.createMethodMapping(fixedSignature, methodMapping.deobfuscatedName)
        }

        for (fieldMapping in fieldMappers.keys) {
            val imposter = fieldMappers[fieldMapping]
            var fieldType: FieldType? = null
            var signature: FieldSignature? = null
            if (imposter!!.isInner) {
                val fixerClassMapping = proguardMappingsSet.getTopLevelClassMapping(imposter.topLevelClassMapping.obfuscatedName).get()
                val fixerInnerClassMapping = fixerClassMapping.getInnerClassMapping(imposter.innerClassMapping.obfuscatedName).get()
                for (fielders in fixerInnerClassMapping.fieldMappings) {
                    if (fielders.obfuscatedName == fieldMapping.obfuscatedName) {
                        if (fielders.type.isPresent) {
                            fieldType = fielders.type.get()
                        } else {
                            signature = fielders.signature
                        }
                    }
                }
            } else {
                val fixerClassMapping = proguardMappingsSet.getTopLevelClassMapping(imposter.topLevelClassMapping.obfuscatedName).get()
                for (fielders in fixerClassMapping.fieldMappings) {
                    if (fielders.obfuscatedName == fieldMapping.obfuscatedName) {
                        if (fielders.type.isPresent) {
                            fieldType = fielders.type.get()
                        } else {
                            signature = fielders.signature
                        }
                    }
                }
            }
            // Built only when no ProGuard match supplied a full signature, using the type that was
            // found or null.
            if (signature == null) {
                signature = FieldSignature(fieldMapping.obfuscatedName, fieldType)
            }
            if (imposter.isInner) {
                val inner = imposter.innerClassMapping
                inner.createFieldMapping(signature, fieldMapping.deobfuscatedName)
            }

            else {
                val top = imposter.topLevelClassMapping
                top.createFieldMapping(signature, fieldMapping.deobfuscatedName)
            }
        }

        println("Spigot mappings fixed!")

        println("Generating mojmap -> spigot mappings...")
        val mojmapMappings = File("${mappingsDir.toPath()}/$mcVersion/$mcVersion-mojmap.tiny")

        // Both files go in the version folder. The first uses the namespaces official and mojang,
        // the second official and spigot, so both share the official column that the merge joins
        // on.
        TinyMappingsWriter(Files.newBufferedWriter(mojmapMappings.toPath()), "official", "mojang").use { it.write(proguardMappingsSet) }

        val fixedSpigotMappings = File("${mappingsDir.toPath()}/$mcVersion/$mcVersion-spigot.tiny")

        TinyMappingsWriter(Files.newBufferedWriter(fixedSpigotMappings.toPath()), "official", "spigot").use { it.write(fixedSpigotMappingsSet) }

        // The merge writes its output to mojmapSpigotMappings, the same path that is checked at
        // the top as the cache.
        val mergedMappings = mergeTinyV2(mojmapMappings, fixedSpigotMappings, mojmapSpigotMappings)
        // Elapsed time in seconds; for example, 90 seconds prints as 1.5m (90.0s).
        val elapsed = (System.currentTimeMillis() - time) / 1000.0
        println("Mappings generated! Took ${elapsed / 60}m (${elapsed}s)")

        // Return Spigot mojmap mappings file
        return mergedMappings
    }

    private fun checkBroken(toppers: TopLevelClassMapping, innerClassName: String): Boolean {
        for (brokenEntry in broken) {
            val brokenOuterName = brokenEntry.substring(0, brokenEntry.indexOf('$'))
            if (toppers.obfuscatedName == brokenOuterName) {
                val brokenInnerName = brokenEntry.substring(brokenEntry.indexOf('$') + 1)
                if (innerClassName == brokenInnerName) return true
            }
        }
        return false
    }

    @JvmStatic
    @Throws(IOException::class)
    fun mergeTinyV2(mergeA: File, mergeB: File, output: File): File {
        CommandMergeTinyV2()
            .run(arrayOf(mergeA.path, mergeB.path, output.path))
        return output
    }
}
