// Stand-in for the servers the library fetches from, which can't be reached here: Spigot's hub with its
// BuildData (hub.spigotmc.org) and the Maven repository with Mojang's mappings (maven.elmakers.com).
// An HTTPS file server on 127.0.0.1:443: a request for <path> on <host> gets <folder>/<host>/<path>, or
// <folder>/<host>/<path>@<commit> where the query names at=<commit>; anything else is a 404. Its key is the
// JVM's trust store (stubs/standin.p12), and stubs/hosts points the host names at it.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    fun start(folder: File): HttpsServer {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            val commit = uri.query?.split('&')?.firstOrNull { it.startsWith("at=") }?.removePrefix("at=")
            val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
            val file = File(folder, host + uri.path.replace(Regex("/+"), "/") + (commit?.let { "@$it" } ?: ""))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().copyTo(it) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        return server
    }
}

fun main(args: Array<String>) {
    StandInServer.start(File(args[0]))
}
