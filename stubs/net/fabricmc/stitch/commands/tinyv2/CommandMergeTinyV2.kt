// Stand-in for stitch's CommandMergeTinyV2 (package net.fabricmc.stitch), which no registry here serves;
// the served mapping-io does the merge.
package net.fabricmc.stitch.commands.tinyv2

import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.format.tiny.Tiny2FileWriter
import net.fabricmc.mappingio.tree.MemoryMappingTree

class CommandMergeTinyV2 {
    /**
     * Merges the Tiny v2 files args[0] and args[1], which share their first namespace, into args[2].
     */
    fun run(args: Array<String>) {
        val tree = MemoryMappingTree()
        MappingReader.read(Path.of(args[0]), MappingFormat.TINY_2_FILE, tree)
        MappingReader.read(Path.of(args[1]), MappingFormat.TINY_2_FILE, tree)
        Tiny2FileWriter(Files.newBufferedWriter(Path.of(args[2])), false).use { tree.accept(it) }
    }
}
