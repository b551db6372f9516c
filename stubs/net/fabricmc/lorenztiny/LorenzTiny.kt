// Stand-in for lorenz-tiny (package net.fabricmc.lorenztiny), which no registry here serves: reads and
// writes Tiny v2 files as lorenz mapping sets, with only the members this project calls.
package net.fabricmc.lorenztiny

import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import org.cadixdev.bombe.type.FieldType
import org.cadixdev.bombe.type.signature.FieldSignature
import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.MappingsReader
import org.cadixdev.lorenz.io.TextMappingsWriter
import org.cadixdev.lorenz.model.ClassMapping

enum class TinyMappingFormat {
    DETECT;

    /**
     * In this stub every format reads Tiny v2. In lorenz-tiny, DETECT picks Tiny v1 or v2 from the
     * file header.
     */
    fun createReader(path: Path, from: String, to: String): MappingsReader = TinyMappingsReader(path, from, to)
}

/**
 * Reads a Tiny v2 file from namespace [from] to namespace [to]; descriptors stand as the file gives them, in its
 * first namespace. A field with an empty descriptor gets no type.
 */
class TinyMappingsReader(private val path: Path, private val from: String, private val to: String) : MappingsReader() {
    override fun read(mappings: MappingSet): MappingSet {
        Files.newBufferedReader(path).use { reader ->
            val namespaces = reader.readLine().split('\t').drop(3)
            val fromId = namespaces.indexOf(from)
            val toId = namespaces.indexOf(to)
            var classMapping: ClassMapping<*, *>? = null
            for (line in reader.lineSequence()) {
                val parts = line.split('\t')
                if (parts[0] == "c") {
                    classMapping = mappings.getOrCreateClassMapping(parts[1 + fromId])
                    classMapping.deobfuscatedName = parts[1 + toId]
                } else if (parts[1] == "m") {
                    classMapping!!.getOrCreateMethodMapping(parts[3 + fromId], parts[2]).deobfuscatedName = parts[3 + toId]
                } else if (parts[1] == "f") {
                    val type = parts[2].takeIf { it.isNotEmpty() }?.let { FieldType.of(it) }
                    classMapping!!.getOrCreateFieldMapping(FieldSignature(parts[3 + fromId], type)).deobfuscatedName = parts[3 + toId]
                }
            }
        }
        return mappings
    }

    override fun close() {}
}

/**
 * Writes a mapping set as Tiny v2 with the namespaces [from] and [to]; a field with no type gets an empty descriptor.
 */
class TinyMappingsWriter(writer: Writer, private val from: String, private val to: String) : TextMappingsWriter(writer) {
    override fun write(mappings: MappingSet) {
        writer.print("tiny\t2\t0\t$from\t$to\n")
        mappings.topLevelClassMappings.forEach(::writeClass)
    }

    private fun writeClass(klass: ClassMapping<*, *>) {
        writer.print("c\t${klass.fullObfuscatedName}\t${klass.fullDeobfuscatedName}\n")
        for (method in klass.methodMappings) {
            writer.print("\tm\t${method.obfuscatedDescriptor}\t${method.obfuscatedName}\t${method.deobfuscatedName}\n")
        }
        for (field in klass.fieldMappings) {
            writer.print("\tf\t${field.type.map { it.toString() }.orElse("")}\t${field.obfuscatedName}\t${field.deobfuscatedName}\n")
        }
        klass.innerClassMappings.forEach(::writeClass)
    }
}
