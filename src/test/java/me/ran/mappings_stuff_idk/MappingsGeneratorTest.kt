/*
 * Tests the mappings generator end to end against the HTTPS server in standIn, which serves files
 * from stubs/data. Each test class touches standIn in its constructor, so the server is up before
 * any fetch. Every test writes into a JUnit temporary folder. The tests check the merged
 * official/mojang/spigot Tiny v2 output, the early return when a result already exists, the naming
 * of inner classes, and a direct merge of two Tiny v2 files.
 */
package me.ran.mappings_stuff_idk

import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.StandInServer

/**
 * The stand-in server on the data in stubs/, started once for all tests.
 */
val standIn: HttpsServer by lazy { StandInServer.start(File(System.getProperty("basedir"), "stubs/data")) }

class MappingsGeneratorTest {
    init {
        // Reading the lazy property starts the server once per JVM, and later instances reuse that
        // running server.
        standIn
    }

    @Test
    fun `job 1 generates mojmap-spigot mappings`(@TempDir dir: File) {
        val file = MappingsGenerator.generateMojmapSpigotMappings("1.17.1", dir)

        assertEquals(File(dir, "1.17.1/1.17.1-mojmap-spigot.tiny"), file)
        val lines = file.readLines()
        assertEquals("tiny\t2\t0\tofficial\tmojang\tspigot", lines[0])
        // containsAll checks these lines without regard to order, and on failure the message
        // prints the whole file.
        assertTrue(lines.containsAll(listOf(
            "c\tb\tnet/minecraft/world/level/Level\tnet/minecraft/world/level/World",
            "\tm\t(Lc;)V\ta\tsetPos\tsetPosition",
            "\tf\tLb;\tc\tlevel\tworld",
            "\tf\tZ\tb\tdestroy\tdestroy"
        )), lines.joinToString("\n"))
        // The two per-namespace files that get merged are left beside the result.
        assertTrue(File(dir, "1.17.1/1.17.1-mojmap.tiny").exists() && File(dir, "1.17.1/1.17.1-spigot.tiny").exists())
    }

    @Test
    fun `a result that exists is returned without fetching anything`(@TempDir dir: File) {
        // No version 0.0 is served, so any fetch would fail.
        val file = File(dir, "0.0/0.0-mojmap-spigot.tiny")
        file.parentFile.mkdirs()
        // Only a header is written, because the test passes only if the existing path comes back,
        // and any fetch for 0.0 would fail.
        file.writeText("tiny\t2\t0\tofficial\tmojang\tspigot\n")

        assertEquals(file, MappingsGenerator.generateMojmapSpigotMappings("0.0", dir))
    }

    @Test
    fun `unmapped inner classes keep their methods unless broken names them`(@TempDir dir: File) {
        val lines = MappingsGenerator.generateMojmapSpigotMappings("1.18", dir).readLines()

        // The trailing tab leaves the spigot column empty, so this inner class has no Spigot name,
        // yet its method below still keeps one.
        assertTrue(lines.contains("c\tgm\$EnumAxis\tnet/minecraft/core/Direction\$Axis\t"), lines.joinToString("\n"))
        assertTrue(lines.contains("\tm\t(Lgm;)Z\ta\ttest\ttest"), lines.joinToString("\n"))
    }

    @Test
    fun `job 2 merges two Tiny v2 files`(@TempDir dir: File) {
        val a = File(dir, "a.tiny")
        a.writeText("tiny\t2\t0\tofficial\tmojang\nc\ta\tnet/minecraft/world/level/Level\n\tm\t()V\ta\ttick\n")
        val b = File(dir, "b.tiny")
        b.writeText("tiny\t2\t0\tofficial\tspigot\nc\ta\tnet/minecraft/world/level/World\n\tm\t()V\ta\tdoTick\n")

        val out = MappingsGenerator.mergeTinyV2(a, b, File(dir, "out.tiny"))

        // Both files key their rows on the shared official names (class a, method ()V a), so the
        // spigot name lands as a third column after the mojang one.
        assertEquals(listOf(
            "tiny\t2\t0\tofficial\tmojang\tspigot",
            "c\ta\tnet/minecraft/world/level/Level\tnet/minecraft/world/level/World",
            "\tm\t()V\ta\ttick\tdoTick"
        ), out.readLines())
    }
}
