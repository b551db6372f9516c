import java.io.File
import me.ran.mappings_stuff_idk.MappingsGenerator

/**
 * Generates the mojmap-spigot mappings of a Minecraft version into a folder: `Example <mcVersion> <folder>`.
 */
fun main(args: Array<String>) {
    // Prints the returned tiny file. With fewer than two arguments, the array access throws before
    // anything is generated.
    println(MappingsGenerator.generateMojmapSpigotMappings(args[0], File(args[1])))
}
