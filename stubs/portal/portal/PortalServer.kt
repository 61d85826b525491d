/*
 * Stand-in for the portal server behind https://app.portal.example (MainActivity) and
 * https://portal.insurer.example (EGLFirebaseMessagingService, PhoneNumberActivity), which cannot be
 * had here. It answers POST /get-started/register-device over HTTPS on 127.0.0.1:443: it reads the
 * Token JSON, keeps each registration so a run can read what arrived, and answers a BaseResponse made
 * from the request; a body it cannot read, or one without a device token, gets 400. Its certificate
 * is the default SSL context's key (javax.net.ssl.keyStore, the portal.p12 beside this folder, which
 * the client JVM also trusts), and the hosts file beside it maps both names to this machine
 * (jdk.net.hosts.file).
 */
package portal

import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import net.zenrinex.enterpriseapp.data.model.BaseResponse
import net.zenrinex.enterpriseapp.data.model.Token
import java.io.Closeable
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class PortalServer : Closeable {

    /** Every registration received, in order. */
    val registrations: MutableList<Token> = CopyOnWriteArrayList()

    private val gson = GsonBuilder()
        .registerTypeAdapter(Token::class.java, InstanceCreator { Token(null, null, null, null, null, null) })
        .create()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/get-started/register-device") { exchange ->
            try {
                register(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    private fun register(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            exchange.sendResponseHeaders(405, -1)
            return
        }
        val token = try {
            gson.fromJson(InputStreamReader(exchange.requestBody, Charsets.UTF_8), Token::class.java)
        } catch (e: JsonParseException) {
            null
        }
        if (token == null || token.token.isNullOrEmpty()) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        registrations.add(token)
        val body = gson.toJson(BaseResponse("success", "Device ${token.token} registered")).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
