// Stand-in for minecraft-mappings (package io.jadon.minecraft_mappings), which no registry here serves:
// writes Spigot's mappings of a version, read from Spigot's BuildData. MCP mappings are not part of it.
package io.jadon.minecraft_mappings

import java.io.File
import java.io.StringReader
import java.net.URL
import me.ran.mappings_stuff_idk.util.Spigot
import net.fabricmc.lorenztiny.TinyMappingsWriter
import org.cadixdev.bombe.type.MethodDescriptor
import org.cadixdev.lorenz.io.srg.csrg.CSrgReader
import org.cadixdev.lorenz.io.srg.csrg.CSrgWriter

object MinecraftVersion {
    /**
     * With [spigot], writes `<folder>/<mcVersion>/<mcVersion>.tiny` (official -> spigot) and its reverse,
     * `<folder>/<mcVersion>/spigot2obf.csrg`.
     */
    @JvmStatic
    fun write(mcVersion: String, mcpVersion: String?, mcpConfig: Boolean, spigot: Boolean, folder: File) {
        if (!spigot) return
        val buildDataCommit = with(Spigot) { URL("https://hub.spigotmc.org/versions/$mcVersion.json").loadJson() }
            .asJsonObject["refs"].asJsonObject["BuildData"].asString
        fun load(key: String) = URL("https://hub.spigotmc.org/stash/projects/SPIGOT/repos/builddata/browse/mappings/" +
            Spigot.getSpigotStuffFromJson(mcVersion, key) + "?at=$buildDataCommit&raw").readText()

        // Obfuscated -> Spigot class names; the member mappings name owners and descriptors by Spigot names.
        val mappings = CSrgReader(StringReader(load("classMappings"))).use { it.read() }
        val spigotToObf = mappings.reverse()
        for (line in load("memberMappings").lines()) {
            val parts = line.substringBefore('#').trim().split(' ')
            if (parts.size < 3) continue
            val owner = mappings.getOrCreateClassMapping(spigotToObf.computeClassMapping(parts[0]).map { it.fullDeobfuscatedName }.orElse(parts[0]))
            if (parts.size == 4) {
                owner.getOrCreateMethodMapping(parts[1], spigotToObf.deobfuscate(MethodDescriptor.of(parts[2]))).deobfuscatedName = parts[3]
            } else {
                owner.getOrCreateFieldMapping(parts[1]).deobfuscatedName = parts[2]
            }
        }

        val dir = File(folder, mcVersion).apply { mkdirs() }
        TinyMappingsWriter(File(dir, "$mcVersion.tiny").bufferedWriter(), "official", "spigot").use { it.write(mappings) }
        CSrgWriter(File(dir, "spigot2obf.csrg").bufferedWriter()).use { it.write(mappings.reverse()) }
    }
}
