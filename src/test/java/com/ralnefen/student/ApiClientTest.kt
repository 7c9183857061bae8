package com.ralnefen.student

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnefen.student.network.ApiClient
import com.ralnefen.student.network.ApiException
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    private var status = 200
    private var body = ""

    /** A server on the API's address that answers every call with [status] and [body]. */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        val password = System.getProperty("stub.storepass").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/stub-keystore.p12").use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // Each call gets its own connection: a kept-alive one here sometimes went unanswered.
            exchange.responseHeaders.set("Connection", "close")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun failure(status: Int, body: String): ApiException {
        this.status = status
        this.body = body
        return assertThrows(ApiException::class.java) { runBlocking { ApiClient().newWebTicket("token") } }
    }

    @Test
    fun failedCallsThrowApiExceptionWithStatusAndMessage() {
        failure(401, """{"success":false,"message":"Token expired."}""").let {
            assertEquals(401, it.statusCode)
            assertEquals("Token expired.", it.message)
        }
        assertEquals("Request failed.", failure(200, """{"success":false}""").message)
        assertEquals("Request failed.", failure(200, "<html>").message)
        failure(502, "<html>Bad gateway</html>").let {
            assertEquals(502, it.statusCode)
            assertEquals("Server response invalid hai.", it.message)
        }
    }

    @Test
    fun sessionWithoutStudentIsNamedStudent() {
        body = """{"success":true,"data":{"access_token":"a","refresh_token":"r","web_ticket":"t"}}"""
        val session = runBlocking { ApiClient().refresh("r", "device") }
        assertEquals("a", session.accessToken)
        assertEquals("Student", session.studentName)
    }
}
