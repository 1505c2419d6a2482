/*
 * Wraps another SSLSocketFactory and limits the sockets made by its five createSocket overloads to
 * TLSv1.2. Cipher suite queries pass straight through to the wrapped factory. Each overload
 * delegates creation to the wrapped factory, casts the result to SSLSocket, and overwrites its
 * enabled protocols before returning it. No state is kept beyond the wrapped factory, so the
 * wrapper can go wherever an SSLSocketFactory is expected.
 */
package com.ixtania.android.sdk.communication

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * sslSocketFactory is a var, so reassigning it changes the factory that later createSocket calls
 * delegate to.
 */
class CaSslSocketFactory(var sslSocketFactory: SSLSocketFactory): SSLSocketFactory() {

    companion object  {
        private const val TAG = "CaSslSocketFactory"
    }

    override fun getDefaultCipherSuites(): Array<out String> {
        return sslSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<out String> {
        return sslSocketFactory.supportedCipherSuites
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // The cast throws ClassCastException if the wrapped factory returns a non-SSL socket.
        // Assigning enabledProtocols replaces the whole list, so TLSv1.2 is the only protocol
        // offered in the handshake. This overload layers TLS over the already connected socket s,
        // and autoClose decides whether closing the TLS socket also closes s.
        val socket: SSLSocket = sslSocketFactory.createSocket(s, host, port, autoClose) as SSLSocket
        socket.enabledProtocols = arrayOf("TLSv1.2")
        return socket
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket: SSLSocket = sslSocketFactory.createSocket(host, port) as SSLSocket
        socket.enabledProtocols = arrayOf("TLSv1.2")
        return socket
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket: SSLSocket = sslSocketFactory.createSocket(host, port, localHost, localPort) as SSLSocket
        socket.enabledProtocols = arrayOf("TLSv1.2")
        return socket
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket: SSLSocket = sslSocketFactory.createSocket(host, port) as SSLSocket
        socket.enabledProtocols = arrayOf("TLSv1.2")
        return socket
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket: SSLSocket = sslSocketFactory.createSocket(address, port, localAddress, localPort) as SSLSocket
        socket.enabledProtocols = arrayOf("TLSv1.2")
        return socket
    }
}
