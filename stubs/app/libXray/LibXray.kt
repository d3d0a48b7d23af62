// Stand-in for the libXray library (gomobile AAR), written from its caller (XrayVpnService):
// converting share links to Xray JSON is real; running the core is a plain stand-in that opens the
// config's SOCKS inbound on loopback and relays each CONNECT directly (SocksInbound.kt).
package libXray

import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the app's JSON envelope calls through one synchronized invoke, which dispatches on the
 * method name and turns any thrown exception into a response with success false and the
 * exception's message. runXray closes any open SOCKS inbound before opening a new one and records
 * the config; stopXray clears both. The registered dialer, listener and DNS controllers and the
 * DNS server are only stored here, and nothing in this object calls them, whereas the real core
 * uses the dialer controller to protect its sockets.
 */
object LibXray {
    private var dialerController: DialerController? = null
    private var listenerController: DialerController? = null
    private var dnsController: DialerController? = null
    private var dnsServer = ""
    private var inbound: SocksInbound? = null

    /** The config the running core was started with (read by tests). */
    var runningConfig: JSONObject? = null
        private set

    fun registerDialerController(controller: DialerController) {
        dialerController = controller
    }

    fun registerListenerController(controller: DialerController) {
        listenerController = controller
    }

    fun setDNS(controller: DialerController, server: String) {
        dnsController = controller
        dnsServer = server
    }

    fun resetDNS() {
        dnsController = null
        dnsServer = ""
    }

    // Envelope {"apiVersion", "method", "payload"} in, {"success", "data", "error"} out.
    @Synchronized
    fun invoke(request: String): String {
        val response = JSONObject()
        try {
            val envelope = JSONObject(request)
            val payload = envelope.optJSONObject("payload") ?: JSONObject()
            val data: Any = when (val method = envelope.optString("method")) {
                "convertShareLinksToXrayJson" -> convertShareLinks(payload.getString("text"))
                "testXray" -> {
                    testConfig(payload.getString("configPath"))
                    JSONObject()
                }
                "runXray" -> {
                    val config = testConfig(payload.getString("configPath"))
                    inbound?.close()
                    inbound = null
                    inbound = SocksInbound.open(config)
                    runningConfig = config
                    JSONObject()
                }
                "getXrayState" -> JSONObject().put("running", inbound?.isOpen == true)
                "stopXray" -> {
                    inbound?.close()
                    inbound = null
                    runningConfig = null
                    JSONObject()
                }
                else -> error("unknown method: $method")
            }
            response.put("success", true).put("data", data)
        } catch (failure: Exception) {
            response.put("success", false).put("error", failure.message ?: failure.toString())
        }
        return response.toString()
    }

    private fun testConfig(path: String): JSONObject {
        val config = JSONObject(File(path).readText(Charsets.UTF_8))
        require((config.optJSONArray("inbounds")?.length() ?: 0) > 0) { "config has no inbound" }
        require((config.optJSONArray("outbounds")?.length() ?: 0) > 0) { "config has no outbound" }
        return config
    }

    private fun convertShareLinks(text: String): JSONObject {
        val outbounds = JSONArray()
        text.lines().map(String::trim).filter(String::isNotEmpty).forEach { link ->
            outbounds.put(vlessOutbound(link))
        }
        require(outbounds.length() > 0) { "no share link" }
        return JSONObject().put("outbounds", outbounds)
    }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    // vless://uuid@host:port?query#name
    private fun vlessOutbound(link: String): JSONObject {
        // Only vless links are converted in this stub, and any other scheme fails the whole call,
        // whereas the real library also converts other share link protocols such as vmess, trojan
        // and shadowsocks.
        require(link.startsWith("vless://", ignoreCase = true)) { "unsupported share link: ${link.substringBefore("://")}" }
        val withoutFragment = link.substring("vless://".length).substringBefore('#')
        val name = link.substringAfter('#', "").let(::decode)
        val authority = withoutFragment.substringBefore('?').substringBefore('/')
        val query = withoutFragment.substringAfter('?', "").split('&').filter(String::isNotEmpty)
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val id = decode(authority.substringBeforeLast('@', ""))
        val hostPort = authority.substringAfterLast('@')
        val host: String
        val portText: String
        if (hostPort.startsWith('[')) {
            host = hostPort.substring(1).substringBefore(']')
            portText = hostPort.substringAfter("]:", "")
        } else {
            host = hostPort.substringBeforeLast(':')
            portText = hostPort.substringAfterLast(':', "")
        }
        val port = portText.toIntOrNull()
        require(id.isNotEmpty()) { "vless link has no id" }
        require(host.isNotEmpty() && port != null && port in 1..65535) { "vless link has no valid address" }

        val user = JSONObject().put("id", id).put("encryption", query["encryption"] ?: "none")
        query["flow"]?.takeIf(String::isNotEmpty)?.let { user.put("flow", it) }
        val network = query["type"]?.takeIf(String::isNotEmpty) ?: "tcp"
        val security = query["security"]?.takeIf(String::isNotEmpty) ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" -> stream.put(
                "tlsSettings",
                JSONObject().putNonEmpty("serverName", query["sni"])
                    .putNonEmpty("fingerprint", query["fp"])
                    .apply {
                        query["alpn"]?.takeIf(String::isNotEmpty)?.let { put("alpn", JSONArray(it.split(','))) }
                    }
            )
            "reality" -> stream.put(
                "realitySettings",
                JSONObject().putNonEmpty("serverName", query["sni"])
                    .putNonEmpty("fingerprint", query["fp"])
                    .putNonEmpty("publicKey", query["pbk"])
                    .putNonEmpty("shortId", query["sid"])
                    .putNonEmpty("spiderX", query["spx"])
            )
        }
        when (network) {
            "tcp", "raw" -> query["headerType"]?.takeIf { it.isNotEmpty() && it != "none" }?.let {
                stream.put("${network}Settings", JSONObject().put("header", JSONObject().put("type", it)))
            }
            "ws", "httpupgrade", "xhttp", "splithttp" -> stream.put(
                "${network}Settings",
                JSONObject().putNonEmpty("path", query["path"])
                    .putNonEmpty("host", query["host"])
                    .putNonEmpty("mode", query["mode"].takeIf { network != "ws" && network != "httpupgrade" })
            )
            "grpc" -> stream.put(
                "grpcSettings",
                JSONObject().putNonEmpty("serviceName", query["serviceName"])
                    .put("multiMode", query["mode"] == "multi")
            )
        }
        val outbound = JSONObject()
            .put("protocol", "vless")
            .put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))
                    )
                )
            )
            .put("streamSettings", stream)
        if (name.isNotEmpty()) outbound.put("tag", name)
        return outbound
    }

    private fun JSONObject.putNonEmpty(key: String, value: String?): JSONObject =
        if (value.isNullOrEmpty()) this else put(key, value)
}
