/*
 * Runs CUServerConnection against a local JDK HttpsServer on a system-chosen port, started before
 * each test and stopped after it. startServer creates a new RSA key pair for localhost with
 * keytool. It builds an SSLContext that both serves this key and trusts it, then makes that
 * context the default for HttpsURLConnection, so client calls accept the server. The handler
 * stores the request body in received and answers with status, which a test can change before
 * connecting.
 */
package com.ixtania.android.sdk

import androidx.core.util.Pair
import com.ixtania.android.sdk.communication.CUServerConnection
import com.ixtania.android.sdk.communication.CaJsonObject
import com.ixtania.android.sdk.communication.CaSslSocketFactory
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * CUServerConnection against an HTTPS server on this machine, with a certificate made for the run.
 */
@RunWith(RobolectricTestRunner::class)
class ServerConnectionTest {

    private lateinit var server: HttpsServer
    private lateinit var sslContext: SSLContext
    /**
     * The status the handler answers with, and the last request body it read.
     */
    private var status = 200
    private var received = ""

    @Before
    fun startServer() {
        val dir = Files.createTempDirectory("tls").toFile()
        val keystore = File(dir, "server.p12")
        // keytool from the running JDK writes a PKCS12 store; the SAN entry for localhost lets
        // hostname verification pass.
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keystore.path,
            "-storetype", "PKCS12", "-storepass", "geheim", "-keypass", "geheim", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").redirectErrorStream(true).start()
        // A non-zero exit means there is no keystore, so the test stops here.
        assertEquals(0, keytool.waitFor())

        val keyStore = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "geheim".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "geheim".toCharArray()) }
        // The same store also serves as the trust store, so the newly made certificate is trusted.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        sslContext = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        // Process-wide default: every HttpsURLConnection opened afterwards uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)

        // Port 0 lets the system pick a free port; url reads it back from server.address.
        server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { exchange ->
            received = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = "{\"status\":true}".toByteArray()
            // The body's length is sent with any status, including 403.
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private val url get() = "https://localhost:${server.address.port}/api/public/app/verifySDKToken.php"

    @Test
    fun connectSendsJsonWithDeviceDataAndReturnsAnswer() {
        // The request built here holds only apiKey and ort, yet the server also receives
        // betriebssystem and isApp, added on the way.
        val request = CaJsonObject.getJsonObject(listOf(Pair("apiKey", "key-1"), Pair("ort", "Zürich")), false)
        val result = CUServerConnection.connect(url, request, true)
        assertEquals(200, result.statusCode)
        assertEquals("{\"status\":true}", result.result)

        val sent = JSONObject(received)
        assertEquals("key-1", sent.getString("apiKey"))
        assertEquals("Zürich", sent.getString("ort"))
        assertEquals("Android", sent.getString("betriebssystem"))
        assertTrue(sent.getBoolean("isApp"))
    }

    @Test
    fun connectWithoutOkAnswerHasNoResult() {
        status = 403
        val result = CUServerConnection.connect(url, JSONObject(), false)
        assertEquals(403, result.statusCode)
        // A non-200 status keeps its code but gives no result body.
        assertNull(result.result)
    }

    @Test
    fun withoutAnswerConnectGives999AndSimplePostIgnoresTheError() {
        // Opens and closes a socket only to learn a free port, so nothing listens there when
        // connecting.
        val port = ServerSocket(0).use { it.localPort }
        // 999 is what connect reports when no connection can be made.
        assertEquals(999, CUServerConnection.connect("https://localhost:$port/", JSONObject(), false).statusCode)
        // simplePost returns true even though the post failed.
        assertTrue(CUServerConnection.simplePost("https://localhost:$port/", JSONObject()))
    }

    @Test
    fun sslSocketFactoryLimitsSocketsToTls12() {
        val socket = CaSslSocketFactory(sslContext.socketFactory).createSocket("localhost", server.address.port) as SSLSocket
        socket.use {
            // The wrapper's sockets enable only TLSv1.2, and the handshake with the local server
            // settles on that version.
            assertArrayEquals(arrayOf("TLSv1.2"), it.enabledProtocols)
            it.startHandshake()
            assertEquals("TLSv1.2", it.session.protocol)
        }
    }
}
