// Stand-in for the Xray core run by the libXray library (gomobile AAR): opens the config's SOCKS
// inbound on loopback (username/password auth, RFC 1928/1929) and relays each CONNECT directly
// to the requested host and port. No other inbound, outbound or routing of the config is used.
package libXray

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

internal class SocksInbound private constructor(
    private val server: ServerSocket,
    private val accounts: Map<String, String>,
) {
    val isOpen: Boolean get() = !server.isClosed

    fun close() {
        server.close()
    }

    private fun accept() {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: continue
            thread(isDaemon = true, name = "xray-socks-client") {
                client.use { serve(it) }
            }
        }
    }

    private fun serve(client: Socket) {
        client.soTimeout = CLIENT_TIMEOUT_MS
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        // A first byte other than 5 closes the connection without any reply here, whereas Xray's
        // socks inbound also accepts SOCKS 4 and 4a clients.
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also(input::readFully)
        val method = if (accounts.isEmpty()) 0 else 2
        if (method.toByte() !in methods) {
            output.write(byteArrayOf(5, 0xFF.toByte()))
            return
        }
        output.write(byteArrayOf(5, method.toByte()))
        if (method == 2) {
            if (input.readUnsignedByte() != 1) return
            val user = String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.UTF_8)
            val pass = String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.UTF_8)
            val accepted = accounts[user] == pass
            output.write(byteArrayOf(1, if (accepted) 0 else 1))
            if (!accepted) return
        }
        if (input.readUnsignedByte() != 5) return
        val command = input.readUnsignedByte()
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.US_ASCII)
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
            else -> return reply(output, 8)
        }
        val port = input.readUnsignedShort()
        // Only CONNECT (1) is relayed, and every other command, UDP ASSOCIATE included, is refused
        // with reply 7, whereas Xray's socks inbound also serves UDP ASSOCIATE when its settings
        // set udp to true.
        if (command != 1) return reply(output, 7)
        val target = Socket()
        try {
            target.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        } catch (failure: Exception) {
            target.close()
            return reply(output, if (failure is java.net.UnknownHostException) 4 else 5)
        }
        target.use {
            reply(output, 0)
            client.soTimeout = 0
            val upstream = thread(isDaemon = true, name = "xray-socks-relay") {
                copy(input, target.getOutputStream())
                runCatching { target.shutdownOutput() }
            }
            copy(target.getInputStream(), output)
            runCatching { client.shutdownOutput() }
            upstream.join()
        }
    }

    private fun reply(output: OutputStream, code: Int) {
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        output.flush()
    }

    private fun copy(from: InputStream, to: OutputStream) {
        runCatching {
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val count = from.read(buffer)
                if (count < 0) break
                to.write(buffer, 0, count)
                to.flush()
            }
        }
    }

    companion object {
        private const val CLIENT_TIMEOUT_MS = 30_000
        private const val CONNECT_TIMEOUT_MS = 10_000

        // The first inbound with protocol "socks": listen (default 127.0.0.1), port, and with
        // auth "password" its accounts.
        fun open(config: JSONObject): SocksInbound {
            val inbounds = config.getJSONArray("inbounds")
            val inbound = (0 until inbounds.length()).map(inbounds::getJSONObject)
                .firstOrNull { it.optString("protocol") == "socks" }
                ?: error("config has no socks inbound")
            val settings = inbound.optJSONObject("settings") ?: JSONObject()
            val accounts = mutableMapOf<String, String>()
            if (settings.optString("auth") == "password") {
                val list = settings.optJSONArray("accounts")
                for (index in 0 until (list?.length() ?: 0)) {
                    val account = list!!.getJSONObject(index)
                    accounts[account.getString("user")] = account.getString("pass")
                }
                require(accounts.isNotEmpty()) { "socks inbound has no account" }
            }
            val listen = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"))
            val server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress(listen, inbound.getInt("port")))
            return SocksInbound(server, accounts).also { socks ->
                thread(isDaemon = true, name = "xray-socks-inbound") { socks.accept() }
            }
        }
    }
}
