/*
 * Stub news server: a stand-in for the servers the app names (https://feed.example,
 * http://content.example, https://reader.example). It serves the items of a data file
 * (stubs/news.json by default) on 127.0.0.1, port 80 for http and 443 for https.
 * stubs/hosts points the three names at 127.0.0.1 (-Djdk.net.hosts.file), and the JVM trusts
 * this server's certificate through -Djavax.net.ssl.trustStore, a key store it makes with the
 * JDK's keytool on its first start.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val PageSize = 10
    private var servers = listOf<HttpServer>()
    private var data = JSONObject()

    /** The URL of each request answered since the last start, for the tests. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Serves dataFile, in place of whatever an earlier start served. */
    fun start(dataFile: File = File("stubs/news.json")) {
        stop()
        data = JSONObject(dataFile.readText())
        requests.clear()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        servers = listOf(http, https)
        for (server in servers) {
            server.createContext("/") { exchange ->
                try {
                    requests.add((if (server is HttpsServer) "https://" else "http://") + exchange.requestHeaders.getFirst("Host") + exchange.requestURI)
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            server.start()
        }
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers = listOf()
    }

    private fun sslContext(): SSLContext {
        val storeFile = File(System.getProperty("javax.net.ssl.trustStore"))
        val password = System.getProperty("javax.net.ssl.trustStorePassword")
        if (!storeFile.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-keystore", storeFile.path, "-storetype", "PKCS12",
                "-storepass", password, "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=feed.example", "-ext", "SAN=dns:feed.example,dns:content.example,dns:reader.example"
            ).inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(storeFile).use { keyStore.load(it, password.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password.toCharArray())
        val context = SSLContext.getInstance("TLS")
        context.init(keys.keyManagers, null, null)
        return context
    }

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body: String? = when {
            !keyIsValid(query["key"] ?: "") && exchange.requestURI.path != "/datacate.aspx" -> ""
            exchange.requestURI.path == "/" -> feed(query).toString()
            exchange.requestURI.path == "/ReadApi.aspx" ->
                find("Items", query["Id"])?.getString("Html")
            exchange.requestURI.path == "/datacate.aspx" -> find("Categories", query["id"])
                ?.let { "<html><body><h1>${it.getString("Ten")}</h1>${it.getString("Html")}</body></html>" }
            else -> null
        }
        val bytes = (body ?: "Not found").toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A key made by the app has 32 characters, the last 16 mirroring the first 16. */
    private fun keyIsValid(key: String): Boolean {
        if (key.length != 32) return false
        return (0 until 16).all {
            val c = key[it]
            val mirror = if (c in '0'..'9') 'i'.code - c.code else 187 - c.code
            c.isLetterOrDigit() && key[16 + it].code == mirror
        }
    }

    private fun objects(name: String): List<JSONObject> =
        data.getJSONArray(name).let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    private fun find(name: String, id: String?) = objects(name).firstOrNull { it.getString("Id") == id }

    /** Rows as the feed sends them: the article page is only sent by ReadApi or datacate. */
    private fun withoutHtml(rows: List<JSONObject>) = JSONArray(rows.map { JSONObject(it.toString()).apply { remove("Html") } })

    private fun feed(query: Map<String, String>): JSONObject {
        val languages = data.getJSONArray("Languages")
        val lang = query["Lang"].takeUnless { it.isNullOrEmpty() } ?: languages.getJSONObject(0).getString("id")
        val olderThan = query["Id"]?.toLongOrNull() ?: 0
        val flag = listOf("IsTop", "HasVideo", "IsTrans").firstOrNull { query[it] == "1" }
        val ofLanguage = objects("Items")
            .filter { it.getString("CateId") == query["CateId"] && it.getString("Lang") == lang }
        val table = withoutHtml(
            ofLanguage.filter { (olderThan == 0L || it.getLong("Id") < olderThan) && (flag == null || it.getInt(flag) == 1) }
                .sortedByDescending { it.getLong("Id") }.take(PageSize))
        val answer = JSONObject().put("Table", table)
            .put("Table1", JSONArray().put(JSONObject().put("Column1", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US).format(Date()))))
        if (query["uid"] != "0") {
            answer.putOpt("Table2", if (data.has("Categories")) withoutHtml(objects("Categories")) else null)
                .put("Table3", data.getJSONArray("Table3"))
                .put("Table4", JSONArray().put(JSONObject().put("NgonNgu", languages.toString())))
                .put("Table5", JSONArray().put(JSONObject().put("Trans", ofLanguage.count { it.getInt("IsTrans") == 1 })))
        }
        return answer
    }
}
