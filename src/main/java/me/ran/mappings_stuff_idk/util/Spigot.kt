/*
 * Resolves Spigot build data for a Minecraft version and finds or produces mapping files for it.
 * getBuildDataCommit turns a version into a BuildData commit hash, checking cache/info.json before
 * the SpigotMC versions endpoint; getSpigotVersion and getSpigotStuffFromJson then read fields
 * from the info.json at that commit. Mapping file paths live in the object's mutable fields, which
 * downloadProguardMappings and generateSpigotMappings set. getCsrgMappingsFile returns the stored
 * CSRG file once it is set, and otherwise starts generation through MappingsGenerator.
 */
package me.ran.mappings_stuff_idk.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import io.jadon.minecraft_mappings.MinecraftVersion

import java.io.File
import java.io.Reader
import java.net.URL

import kotlin.jvm.JvmStatic

import me.ran.mappings_stuff_idk.MappingsGenerator

object Spigot {
    /**
     * Null until generateSpigotMappings records a path; as fields of a singleton, these are shared
     * by every caller.
     */
    var tinyMappingsFile: File? = null
    var proguardMappingsFile: File? = null
    var csrgMappingsFile: File? = null

    /**
     * The reified T lets TypeToken capture the full generic type, so callers write
     * fromJson<CacheInfo>(reader) without passing a type.
     */
    inline fun <reified T> Gson.fromJson(reader: Reader): T = fromJson(reader, object : TypeToken<T>() {}.type)

    @JvmStatic
    private fun getBuildDataCommit(mcVersion: String): String {
        val cacheFile = File("cache/info.json")
        // A missing cache starts with an empty map, while an existing file is parsed in full, so
        // malformed JSON throws here.
        val cacheInfo = if (cacheFile.exists()) CacheInfo.loadFrom(cacheFile) else CacheInfo()

        // Only a version not yet in the map reaches the network; a repeat call for the same
        // version returns the stored hash with no request.
        return cacheInfo.buildDataCommits.getOrPut(mcVersion) {
            val url = URL("https://hub.spigotmc.org/versions/$mcVersion.json")
            val json = url.loadJson().asJsonObject
            val buildDataCommit = json["refs"].asJsonObject["BuildData"].asString

            cacheInfo.buildDataCommits[mcVersion] = buildDataCommit
            // The folder is created relative to the working directory, since saving
            // cache/info.json fails without it.
            if (!File("cache").exists())
                File("cache").mkdir()
            cacheInfo.saveTo(cacheFile)

            buildDataCommit
        }
    }

    /**
     * Retrieves the version of the Spigot
     * server that fits the specified [mcVersion]
     */
    @JvmStatic
    fun getSpigotVersion(mcVersion: String): String {
        val buildDataCommit = getBuildDataCommit(mcVersion)
        val baseUrl = "https://hub.spigotmc.org/stash/projects/SPIGOT/repos/builddata/browse/"

        // Pinning info.json to the commit hash makes the returned value match that version's
        // BuildData revision.
        val info = URL(baseUrl + "/info.json?at=$buildDataCommit&raw").loadJson().asJsonObject

        return info["spigotVersion"].asString
    }

    @JvmStatic
    fun getSpigotStuffFromJson(mcVersion: String, stuff: String): String {
        val buildDataCommit = getBuildDataCommit(mcVersion)
        val baseUrl = "https://hub.spigotmc.org/stash/projects/SPIGOT/repos/builddata/browse/"

        val info = URL(baseUrl + "/info.json?at=$buildDataCommit&raw").loadJson().asJsonObject

        // An absent key gives a null element, so asString throws instead of returning null.
        return info[stuff].asString
    }

    fun downloadProguardMappings(mcVersion: String, mappingDir: File) {
        val spigotVersion = getSpigotVersion(mcVersion)
        val baseUrl = "https://maven.elmakers.com/repository/org/spigotmc/minecraft-server/"

        // downloadTo skips an existing target, so a file from an earlier run is reused without its
        // contents being checked.
        URL(baseUrl + "$spigotVersion/minecraft-server-$spigotVersion-maps-mojang.txt").downloadTo(File(mappingDir, "proguardMappings-$spigotVersion.txt"))

        proguardMappingsFile = File(mappingDir, "proguardMappings-$spigotVersion.txt")
    }

    fun generateSpigotMappings(mcVersion: String, outDir: File) {
        if (!outDir.exists()) {
            outDir.mkdirs()
        }

        MinecraftVersion.write(mcVersion,
            null,
            false,
            true,
            outDir
        )

        // These paths are only recorded, not checked; they expect write to place output under
        // outDir/mcVersion.
        tinyMappingsFile = File(outDir.path + '/' + mcVersion + '/' + mcVersion + ".tiny")
        csrgMappingsFile = File(outDir.path + '/' + mcVersion + "/spigot2obf.csrg")
    }

    /**
     * The stored file wins; with no stored file, a version plus a directory triggers generation,
     * and any other input throws.
     */
    fun getCsrgMappingsFile(mcVersion: String?, mappingDir: File?): File? {
        return when {
            csrgMappingsFile != null -> csrgMappingsFile
            mcVersion != null && csrgMappingsFile == null -> {
                if (mappingDir != null) {
                    MappingsGenerator.generateMojmapSpigotMappings(mcVersion, mappingDir)
                    // Returns whatever the field holds after generation, which may still be null.
                    return csrgMappingsFile
                }
                throw IllegalStateException("No CSRG mappings file found!")
            }
            mcVersion == null && csrgMappingsFile == null -> throw IllegalStateException("No CSRG mappings file found!")
            else -> null
        }
    }

    /**
     * Loads and parses this URL into a [JsonElement]
     */
    @JvmStatic
    fun URL.loadJson(): JsonElement = this.openStream().reader().use { JsonParser().parse(it) }

    @JvmStatic
    fun URL.downloadTo(target: File) {
        if (target.exists())
            return

        openStream().use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    class CacheInfo(val buildDataCommits: MutableMap<String, String> = HashMap()) {
        fun saveTo(file: File) {
            // Gson serialises the single buildDataCommits field, so the file holds one object
            // mapping each version to its commit hash.
            file.outputStream().writer().use { Gson().toJson(this, it) }
        }

        companion object {
            /**
             * Loads a [CacheInfo] object from the specified [file].
             */
            fun loadFrom(file: File): CacheInfo {
                return file.inputStream().reader().use { Gson().fromJson<CacheInfo>(it) }
            }
        }
    }
}
