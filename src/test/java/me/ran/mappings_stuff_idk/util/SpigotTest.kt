/*
 * Tests the Spigot helper object against the same local server, touching standIn first. Several
 * checks read state the helper keeps between calls. One is the cache file cache/info.json,
 * relative to the working directory. The others are the proguardMappingsFile, tinyMappingsFile and
 * csrgMappingsFile properties, which the download and generate calls set. Tests that need
 * csrgMappingsFile unset clear it first, since another test may already have set it.
 */
package me.ran.mappings_stuff_idk.util

import java.io.File
import me.ran.mappings_stuff_idk.standIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SpigotTest {
    init {
        standIn
    }

    @Test
    fun `job 3 finds the Spigot version and keeps the BuildData commit`() {
        assertEquals("1.17.1-R0.1-SNAPSHOT", Spigot.getSpigotVersion("1.17.1"))
        assertEquals("1.18-R0.1-SNAPSHOT", Spigot.getSpigotVersion("1.18"))
        // Loading the cache file after these calls shows that getSpigotVersion stored the
        // BuildData commit for 1.18 there.
        assertEquals("a8c1d2e3", Spigot.CacheInfo.loadFrom(File("cache/info.json")).buildDataCommits["1.18"])
    }

    @Test
    fun `a BuildData commit in the cache is read from there`() {
        // This call makes sure cache/info.json exists before it is loaded and edited.
        Spigot.getSpigotVersion("1.18")
        val cacheFile = File("cache/info.json")
        val cacheInfo = Spigot.CacheInfo.loadFrom(cacheFile)
        // No versions/cached.json is served, so the commit can only come from the cache.
        cacheInfo.buildDataCommits["cached"] = "a8c1d2e3"
        // The invented version is saved with the same commit as 1.18, which is why its expected
        // Spigot version is the 1.18 one.
        cacheInfo.saveTo(cacheFile)

        assertEquals("1.18-R0.1-SNAPSHOT", Spigot.getSpigotVersion("cached"))
    }

    @Test
    fun `job 4 reads an entry of the BuildData info`() {
        assertEquals("bukkit-1.18-members.csrg", Spigot.getSpigotStuffFromJson("1.18", "memberMappings"))
    }

    @Test
    fun `job 5 downloads Mojang's mappings`(@TempDir dir: File) {
        Spigot.downloadProguardMappings("1.17.1", dir)

        val file = File(dir, "proguardMappings-1.17.1-R0.1-SNAPSHOT.txt")
        // Besides writing the file, the call records it in proguardMappingsFile, and the file is
        // named after the Spigot version rather than 1.17.1.
        assertEquals(file, Spigot.proguardMappingsFile)
        assertTrue(file.readLines().contains("net.minecraft.world.level.Level -> b:"))
    }

    @Test
    fun `a downloaded file that exists is kept`(@TempDir dir: File) {
        val file = File(dir, "proguardMappings-1.17.1-R0.1-SNAPSHOT.txt")
        file.writeText("kept")

        Spigot.downloadProguardMappings("1.17.1", dir)

        // The text is still "kept", so the existing file was not replaced by a download.
        assertEquals("kept", file.readText())
    }

    @Test
    fun `job 6 generates Spigot's mappings`(@TempDir dir: File) {
        Spigot.generateSpigotMappings("1.17.1", dir)

        assertEquals(File(dir, "1.17.1/1.17.1.tiny"), Spigot.tinyMappingsFile)
        assertEquals(File(dir, "1.17.1/spigot2obf.csrg"), Spigot.csrgMappingsFile)
        // The !! follows the assertEquals checks above, which already showed both properties set;
        // the Tiny file maps official names to Spigot names.
        assertTrue(Spigot.tinyMappingsFile!!.readLines().contains("\tm\t(Lc;)V\ta\tsetPosition"))
        assertTrue(Spigot.csrgMappingsFile!!.readLines().contains("net/minecraft/world/level/World b"))
    }

    @Test
    fun `job 7 makes the CSRG mappings through job 1, then returns the file made`(@TempDir dir: File) {
        // Clearing the property makes the lookup generate the file rather than return one left by
        // another test.
        Spigot.csrgMappingsFile = null

        val file = Spigot.getCsrgMappingsFile("1.18", dir)

        assertEquals(File(dir, "1.18/spigot2obf.csrg"), file)
        assertTrue(File(dir, "1.18/1.18-mojmap-spigot.tiny").exists())
        // Once a file is recorded, a null version and a null folder are enough to get the same
        // file back.
        assertEquals(file, Spigot.getCsrgMappingsFile(null, null))
    }

    @Test
    fun `getCsrgMappingsFile with no file made and no version or folder throws`() {
        Spigot.csrgMappingsFile = null

        // With nothing generated, a call missing both arguments throws, and so does one missing
        // only the folder.
        assertThrows<IllegalStateException> { Spigot.getCsrgMappingsFile(null, null) }
        assertThrows<IllegalStateException> { Spigot.getCsrgMappingsFile("1.18", null) }
    }
}
