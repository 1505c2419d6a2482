package com.ixtania.android.sdk.communication

import com.ixtania.android.sdk.BuildConfig
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

import org.json.JSONObject

object CUServerConnection {
    private const val TAG = "CUServerConnection"
    private var sslSocketFactory: SSLSocketFactory? = null

    /**
     * Wandelt [urlString] in eine HttpsURLConnection um und sendet [jsonData] per POST. Die Antwort wird nicht gelesen.
     * @param [urlString] für die Kommunikation mit dem Server
     * @param [jsonData] ist der Json string, wie er ins Backend übertragen wird
     * @return immer true
     */
    fun simplePost(urlString: String?, jsonData: JSONObject?): Boolean {
        CaLogging.log(TAG, TLL.DEBUG, "simplePost: $jsonData, url: $urlString")
        try {
            val url = URL(urlString)
            val client: HttpsURLConnection =
                url.openConnection() as HttpsURLConnection //without https this can not be cast
            //init default parameters
            client.readTimeout = 20000
            client.connectTimeout = 20000
            client.requestMethod = "POST"
            client.doInput = false
            client.doOutput = true
            client.useCaches = false
            client.setRequestProperty("Content-Type", "application/json")
            client.setRequestProperty("Charset", "UTF-8")
            client.connect() // no data transfer
            // hier wird das Zertifikat ausgegeben
            CaLogging.log(TAG, TLL.WARNING, ("serverCertificates: ${client.serverCertificates}"))
            //send data
            val outputStream = DataOutputStream(client.outputStream)
            outputStream.writeBytes(jsonData.toString())
            outputStream.flush()
            outputStream.close()
            // Reading the response code completes the request. The value is not used further.
            val responseCode: Int = client.responseCode
            client.disconnect()
        } catch (e: Exception) {
            // Fehler werden bewusst ignoriert
        }
        return true
    }

    /**
     * @param [urlString] ist der String für die Kommunikation
     * @param [jsonData] ist der Json string, wie er ins Backend übertragen wird
     * @param [longTimeout] true: 60s Timeouts, false: kurze Timeouts
     * @return [CUServerConnectionResult], Statuscode 999, wenn keine Antwort erhalten wurde
     */
    fun connect(
        urlString: String,
        jsonData: JSONObject,
        longTimeout: Boolean
    ): CUServerConnectionResult {
        val sb = StringBuffer()
        // 999: kein Statuscode erhalten
        var responseCode = 999
        try {
            val url = URL(urlString)
            val client: HttpsURLConnection =
                url.openConnection() as HttpsURLConnection //without https this can not be cast
            try {
                //init default parameters
                if (longTimeout) {
                    client.readTimeout = 60000
                    client.connectTimeout = 60000
                } else {
                    CaLogging.log(TAG, TLL.DEBUG, "shortTimeouts gesetzt")
                    client.readTimeout = 15000
                    client.connectTimeout = 10000
                }
                client.requestMethod = "GET"
                client.doInput = true
                client.doOutput = true
                client.useCaches = false
                client.setRequestProperty("Content-Type", "application/json")
                client.setRequestProperty("Charset", "UTF-8")

                client.connect() // no data transfer

                CaLogging.log(TAG, TLL.DEBUG, "URL: $url")

                //send data
                val outputStream = DataOutputStream(client.outputStream)

                val sendData: String = jsonData.toString()
                CaLogging.log(TAG, TLL.DEBUG, "Send Data: $sendData")
                outputStream.writeBytes(sendData)
                outputStream.flush()
                outputStream.close()

                responseCode = client.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    CaLogging.log(TAG, TLL.DEBUG, "Response code: $responseCode")
                    // Get response from server and close reader
                    val reader = BufferedReader(InputStreamReader(client.inputStream))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    try {
                        reader.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    if (BuildConfig.CU_DEBUG) {
                        CaLogging.log(TAG, TLL.ERROR, "Response code: $responseCode")
                    }
                }
            } catch (e: Exception) {
                if (BuildConfig.CU_DEBUG) {
                    CaLogging.log(TAG, TLL.ERROR, "connect failed! URL: $urlString")
                    e.printStackTrace()
                }
            } finally {
                // Runs on success and failure alike. The outer catch handles failures before a
                // client exists.
                client.disconnect()
            }
        } catch (e: Exception) {
            if (BuildConfig.CU_DEBUG) {
                CaLogging.log(TAG, TLL.ERROR, "connect failed! URL: $urlString")
                e.printStackTrace()
            }
        }
        return CUServerConnectionResult(
            urlString,
            responseCode,
            if (sb.isEmpty()) null else sb.toString()
        )
    }

    /**
     * Liefert eine zwischengespeicherte [CaSslSocketFactory] auf Basis der Standard-SSLSocketFactory.
     */
    fun getSslSocketFactory(): SSLSocketFactory? {
        if (sslSocketFactory == null) {
            try {
                val url = URL("https://www.sdk-vendor.example")
                val connection = url.openConnection() as HttpsURLConnection
                sslSocketFactory = CaSslSocketFactory(connection.sslSocketFactory)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return sslSocketFactory
    }


}
