// Stand-in for the operator's API server (https://api.vpn-service.example/api/v1) and for the exit-check
// sites (https://www.google.com/generate_204, https://www.baidu.com/): an in-memory HTTPS server on
// 127.0.0.1:443, reached through the run's hosts file (stubs/hosts) and trusted through the run's trust
// store (stub-tls.p12). Nodes, plans and payment channels come from stubs/data/service.json. Billing
// answers unpaid: orders stay pending, and only test code may mark one paid (markOrderPaid).
package com.qualevel.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

object ApiServer {
    const val API_HOST = "api.vpn-service.example"
    private const val PREFIX = "/api/v1"
    private const val PORT = 443
    private const val CODE_TTL_MS = 10 * 60_000L
    private const val ACCESS_TTL_MS = 2 * 3_600_000L
    private const val REFRESH_TTL_MS = 30 * 86_400_000L
    private const val DAY_MS = 86_400_000L
    private const val TLS_PASSWORD = "stub-tls"
    private const val OWNER = "api-stand-in-owner"
    private val LOOPBACK = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val DATASET_FILES = mapOf(
        "gfw" to "src/main/assets/gfw_domains.txt",
        "china" to "src/main/assets/china_cidrs.txt",
        "china-domains" to "stubs/data/china_domains.txt",
    )

    private class Account(val id: Long, val email: String, var salt: ByteArray, var hash: String) {
        var membership: Membership? = null
    }
    private class Membership(val planName: String, val expiresAt: Long, val trafficBytes: Long, val trafficUsed: Long, val deviceLimit: Int)
    private class Token(val accountID: Long, var expiresAt: Long)
    private class Code(val code: String, val expiresAt: Long)
    private class Device(val index: Int, var publicKey: String, var name: String)
    private class Node(
        val id: Long, val name: String, val region: String, val host: String, val port: Int, val protocol: String,
        val probePort: Int, val probeListener: Boolean, val routePolicy: String, val dns: String, val publicKey: String,
    )
    private class Plan(val id: Long, val name: String, val priceCents: Long, val currency: String, val durationDays: Int, val trafficBytes: Long, val deviceLimit: Int)
    private class Order(val orderNo: String, val accountID: Long, val plan: Plan, val channel: String, var status: String, val createdAt: Long)
    private class Release(val versionCode: Int, val versionName: String, val apk: ByteArray?, val available: Boolean, val bytesPerSecond: Long)
    private class Reply(
        val status: Int,
        val body: ByteArray = ByteArray(0),
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
        val bytesPerSecond: Long = 0,
    )
    private class Failure(val status: Int, message: String) : Exception(message)
    private class Call(val method: String, val path: String, val exchange: HttpExchange, val body: Map<String, Any?>)

    private val lock = Any()
    // Requests being answered, and when the last one ended: tests wait for quiet between runs.
    private val answering = AtomicInteger()
    @Volatile private var lastAnswered = 0L
    private val random = SecureRandom()
    private val root = File(System.getProperty("stub.project.dir") ?: ".")
    private var server: HttpsServer? = null
    private var owner: Thread? = null
    private val probes = HashMap<Long, ServerSocket>()

    private val accounts = LinkedHashMap<Long, Account>()
    private var nextAccountID = 1000L
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val codes = HashMap<String, Code>()
    private val devices = HashMap<Long, LinkedHashMap<String, Device>>()
    private var nextDevice = 2
    private var nodes = listOf<Node>()
    private val hiddenNodes = HashSet<Long>()
    private val nodeFailures = HashMap<Long, Int>()
    private val plans = ArrayList<Plan>()
    private var channels = listOf<Map<String, Any?>>()
    private val orders = LinkedHashMap<String, Order>()
    private var orderCounter = 0
    private val errors = ArrayList<Map<String, Any?>>()
    private var appErrorFailure: Int? = null
    private var exitFailure: Int? = null
    private val datasets = HashMap<String, String>()
    private var release = Release(65, "1.0.65", null, true, 0)

    // ---- Public members for the start and for tests ----

    /** Starts the stand-in once per class loader; a copy started by another Robolectric sandbox is stopped first. */
    fun start() {
        synchronized(lock) {
            if (server != null) return
            // Each Robolectric sandbox loads its own copy of this object: the one holding the port stops when its
            // owner thread is interrupted.
            Thread.getAllStackTraces().keys.filter { it.name == OWNER }.forEach { other ->
                other.interrupt()
                other.join(5_000)
            }
            loadData()
            val https = bind()
            https.httpsConfigurator = HttpsConfigurator(sslContext())
            https.executor = Executors.newCachedThreadPool { task -> Thread(task, "api-stand-in").apply { isDaemon = true } }
            https.createContext("/") { exchange -> handle(exchange) }
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            thread(isDaemon = true) { https.start() }.join()
            server = https
            openProbes()
            owner = thread(isDaemon = true, name = OWNER) {
                try {
                    Thread.sleep(Long.MAX_VALUE)
                } catch (_: InterruptedException) {
                    stop()
                }
            }
            log("listening on https://127.0.0.1:$PORT ($API_HOST$PREFIX, www.google.com, www.baidu.com)")
        }
    }

    fun stop() {
        synchronized(lock) {
            server?.stop(0)
            server = null
            probes.values.forEach { it.close() }
            probes.clear()
            owner?.takeIf { it != Thread.currentThread() }?.interrupt()
            owner = null
        }
    }

    /** Clears accounts, sessions, codes, orders, errors and every test setting, and reloads the data file. */
    fun reset() {
        synchronized(lock) {
            accounts.clear(); accessTokens.clear(); refreshTokens.clear(); codes.clear(); devices.clear()
            hiddenNodes.clear(); nodeFailures.clear(); orders.clear(); errors.clear(); datasets.clear()
            appErrorFailure = null
            exitFailure = null
            release = Release(65, "1.0.65", null, true, 0)
            loadData()
            if (server != null) {
                probes.values.forEach { it.close() }
                probes.clear()
                openProbes()
            }
        }
    }

    /** No request is being answered, and none ended in the last [millis] ms. */
    fun quietFor(millis: Long): Boolean = answering.get() == 0 && System.currentTimeMillis() - lastAnswered >= millis

    /** The unexpired verification code last sent to [email] for [purpose] ("register" or "password_reset"). */
    fun lastCode(email: String, purpose: String): String? = synchronized(lock) {
        codes["${email.trim().lowercase()}|$purpose"]?.takeIf { it.expiresAt > now() }?.code
    }

    fun createAccount(email: String, password: String): Long = synchronized(lock) {
        newAccount(email.trim().lowercase(), password).id
    }

    fun hasAccount(email: String): Boolean = synchronized(lock) { accountByEmail(email.trim().lowercase()) != null }

    /** A fresh token pair for [email], as a sign-in would give: (access token, refresh token). */
    fun issueTokens(email: String): Pair<String, String> = synchronized(lock) {
        val session = issue(accountByEmail(email.trim().lowercase()) ?: error("no account $email"))
        session["token"] as String to session["refresh_token"] as String
    }

    /** Number of refresh tokens of [email] still valid (sessions not logged out). */
    fun sessionCount(email: String): Int = synchronized(lock) {
        val account = accountByEmail(email.trim().lowercase()) ?: return 0
        refreshTokens.values.count { it.accountID == account.id && it.expiresAt > now() }
    }

    /** Ends every session of [email]: its access and refresh tokens answer 401 from now on. */
    fun revokeSessions(email: String) = synchronized(lock) {
        accountByEmail(email.trim().lowercase())?.let { account -> endSessions(account.id) }
    }

    /** Every access token issued so far answers 401 from now on. */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.values.forEach { it.expiresAt = 0L } }

    /** Test code standing in for billing: gives [email] a membership (trafficBytes <= 0 is unlimited). */
    fun grantMembership(
        email: String,
        planName: String = "月付方案",
        days: Int = 30,
        trafficBytes: Long = 100L * 1024 * 1024 * 1024,
        deviceLimit: Int = 3,
        trafficUsed: Long = 0L,
    ) = synchronized(lock) {
        val account = accountByEmail(email.trim().lowercase()) ?: error("no account $email")
        account.membership = Membership(planName, now() + days * DAY_MS, trafficBytes, trafficUsed, deviceLimit)
    }

    /** Adds a plan (the shipped data has no free plan; a test may add one with priceCents 0). Returns its id. */
    fun addPlan(name: String, priceCents: Long, durationDays: Int = 30, trafficBytes: Long = 100L * 1024 * 1024 * 1024, deviceLimit: Int = 3, currency: String = "CNY"): Long =
        synchronized(lock) {
            val id = (plans.maxOfOrNull { it.id } ?: 0L) + 1
            plans.add(Plan(id, name, priceCents, currency, durationDays, trafficBytes, deviceLimit))
            id
        }

    /** Removes every payment channel (the dashboard then shows its no-channel notice). */
    fun clearPaymentChannels() = synchronized(lock) { channels = emptyList() }

    /** The order numbers of [email], newest last. */
    fun orderNumbers(email: String): List<String> = synchronized(lock) {
        val account = accountByEmail(email.trim().lowercase()) ?: return emptyList()
        orders.values.filter { it.accountID == account.id }.map { it.orderNo }
    }

    /** Test code standing in for billing: marks the order paid and gives its account the plan's membership. */
    fun markOrderPaid(orderNo: String) = synchronized(lock) {
        markPaid(orders[orderNo] ?: error("no order $orderNo"))
    }

    /** Hides a node from /client/nodes and refuses /client/connect for it (or offers it again). */
    fun setNodeOffered(nodeID: Long, offered: Boolean) = synchronized(lock) {
        if (offered) hiddenNodes.remove(nodeID) else hiddenNodes.add(nodeID)
    }

    /** Opens or closes the node's probe listener, so its measured latency answers or not. */
    fun setProbeOpen(nodeID: Long, open: Boolean) = synchronized(lock) {
        if (open) {
            nodes.find { it.id == nodeID }?.let { node -> if (nodeID !in probes) openProbe(node) }
        } else {
            probes.remove(nodeID)?.close()
        }
    }

    /** /client/connect for the node answers [status] (null: normal again). */
    fun failNodeConnect(nodeID: Long, status: Int?) = synchronized(lock) {
        if (status == null) nodeFailures.remove(nodeID) else nodeFailures[nodeID] = status
    }

    /** The exit-check URLs answer [status] (null: 204 / 200 again). */
    fun failExitChecks(status: Int?) = synchronized(lock) { exitFailure = status }

    /** Reports posted to /client/app-errors, oldest first, each with the posting account's "account_id". */
    val appErrors: List<Map<String, Any?>> get() = synchronized(lock) { errors.toList() }

    /** /client/app-errors answers [status] (e.g. 401, 429, 500) without keeping the report; null: normal again. */
    fun failAppErrorsWith(status: Int?) = synchronized(lock) { appErrorFailure = status }

    /** Replaces the body of route dataset "gfw", "china" or "china-domains" (null: the shipped file again). */
    fun setDataset(name: String, body: String?) = synchronized(lock) {
        require(name in DATASET_FILES) { "unknown dataset $name" }
        if (body == null) datasets.remove(name) else datasets[name] = body
    }

    /**
     * The release /public/app-release offers, downloaded from /downloads/app-<versionCode>.apk. A null
     * [apkBytes] makes the download answer 500; [bytesPerSecond] > 0 slows the download down.
     */
    fun setRelease(versionCode: Int, versionName: String, apkBytes: ByteArray?, available: Boolean = true, bytesPerSecond: Long = 0) =
        synchronized(lock) { release = Release(versionCode, versionName, apkBytes, available, bytesPerSecond) }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        log("running; verification codes are printed here. Stop with Ctrl-C.")
        Thread.sleep(Long.MAX_VALUE)
    }

    // ---- Server ----

    private fun bind(): HttpsServer {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress(LOOPBACK, PORT), 64)
            } catch (error: BindException) {
                // Another JVM's stand-in may still hold the port: wait for it a while.
                if (System.currentTimeMillis() > deadline) throw IllegalStateException("port $PORT is in use", error)
                Thread.sleep(500)
            }
        }
    }

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("javax.net.ssl.trustStore") ?: File(root, "target/stub-tls.p12").path)
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: TLS_PASSWORD).toCharArray()
        if (!file.isFile) {
            // The build makes this file; a stand-alone run without it makes its own.
            file.absoluteFile.parentFile.mkdirs()
            val names = listOf(API_HOST, "www.google.com", "www.baidu.com", "*.nodes.vpn-service.example")
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=$API_HOST",
                "-ext", "SAN=" + names.joinToString(",") { "dns:$it" }, "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", String(password), "-keypass", String(password),
            ).inheritIO().start().waitFor()
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        // Inside Robolectric this is Conscrypt's TLS (the JDK's own breaks once Conscrypt is the first provider).
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun openProbes() {
        nodes.filter { it.probeListener }.forEach { node -> openProbe(node) }
    }

    private fun openProbe(node: Node) {
        val socket = runCatching { probeListener(node.probePort) }.getOrElse { error ->
            log("probe port ${node.probePort} of node ${node.id} not opened: ${error.message}")
            return
        }
        probes[node.id] = socket
        thread(isDaemon = true, name = "api-stand-in-probe-${node.probePort}") {
            while (!socket.isClosed) runCatching { socket.accept().close() }
        }
    }

    private fun probeListener(port: Int): ServerSocket {
        // A listener just closed may hold its port a moment longer (its accept thread still has to wake up).
        repeat(20) {
            try {
                return ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(LOOPBACK, port), 50)
                }
            } catch (_: BindException) {
                Thread.sleep(50)
            }
        }
        throw BindException("port $port is in use")
    }

    private fun loadData() {
        @Suppress("UNCHECKED_CAST")
        val data = StubJson.read(File(root, "stubs/data/service.json").readText()) as Map<String, Any?>
        val keyPairs = KeyPairGenerator.getInstance("X25519")
        nodes = (data["nodes"] as List<*>).map { item ->
            val node = item as Map<*, *>
            // The last 32 bytes of the X.509 encoding are the raw Curve25519 public key.
            val encoded = keyPairs.generateKeyPair().public.encoded
            Node(
                id = (node["id"] as Number).toLong(),
                name = node["name"] as String,
                region = node["region"] as? String ?: "",
                host = node["host"] as String,
                port = (node["port"] as Number).toInt(),
                protocol = node["protocol"] as String,
                probePort = (node["probe_port"] as Number).toInt(),
                probeListener = node["probe_listener"] != false,
                routePolicy = node["route_policy"] as? String ?: "international",
                dns = node["dns"] as? String ?: "10.66.0.1",
                publicKey = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size)),
            )
        }
        plans.clear()
        (data["plans"] as List<*>).forEach { item ->
            val plan = item as Map<*, *>
            plans.add(
                Plan(
                    (plan["id"] as Number).toLong(), plan["name"] as String, (plan["price_cents"] as Number).toLong(),
                    plan["currency"] as? String ?: "CNY", (plan["duration_days"] as Number).toInt(),
                    (plan["traffic_bytes"] as Number).toLong(), (plan["device_limit"] as Number).toInt(),
                ),
            )
        }
        channels = (data["payment_channels"] as List<*>).map { item ->
            val channel = item as Map<*, *>
            mapOf("channel" to channel["channel"], "name" to channel["name"])
        }
    }

    private fun handle(exchange: HttpExchange) {
        answering.incrementAndGet()
        val reply = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(lock) { route(exchange, text) }
        } catch (failure: Failure) {
            json(failure.status, mapOf("error" to failure.message))
        } catch (error: Exception) {
            json(500, mapOf("error" to "伺服器內部錯誤：${error.message}"))
        }
        log("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host").orEmpty()}${exchange.requestURI} -> ${reply.status}")
        try {
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            val noBody = reply.status == 204 || reply.status == 304 || reply.body.isEmpty()
            if (!noBody) exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
            if (!noBody) {
                exchange.responseBody.use { output ->
                    if (reply.bytesPerSecond <= 0) {
                        output.write(reply.body)
                    } else {
                        val chunk = (reply.bytesPerSecond / 10).coerceAtLeast(1).toInt()
                        for (offset in reply.body.indices step chunk) {
                            output.write(reply.body, offset, minOf(chunk, reply.body.size - offset))
                            output.flush()
                            Thread.sleep(100)
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // The client went away (for example a cancelled download).
        } finally {
            exchange.close()
            lastAnswered = System.currentTimeMillis()
            answering.decrementAndGet()
        }
    }

    private fun route(exchange: HttpExchange, text: String): Reply {
        val path = exchange.requestURI.path
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        when {
            path == "/generate_204" -> return exitCheck(204)
            path == "/" && host != API_HOST -> return exitCheck(200)
            path.startsWith("/pay/") -> return payPage(path.removePrefix("/pay/"))
            path.startsWith("/downloads/") -> return download(path.removePrefix("/downloads/"))
            !path.startsWith("$PREFIX/") -> fail(404, "找不到資源")
        }
        @Suppress("UNCHECKED_CAST")
        val body = if (text.isBlank()) emptyMap() else {
            runCatching { StubJson.read(text) }.getOrNull() as? Map<String, Any?> ?: fail(400, "請求格式無效")
        }
        return api(Call(exchange.requestMethod.uppercase(), path.removePrefix(PREFIX), exchange, body))
    }

    private fun api(call: Call): Reply = when (call.path) {
        "/auth/options" -> call.on("GET") {
            ok(mapOf("registration_verification_required" to true, "password_reset_available" to true))
        }
        "/auth/verification-code" -> call.on("POST") { sendCode(call) }
        "/auth/password-reset" -> call.on("POST") { resetPassword(call) }
        "/auth/register" -> call.on("POST") { register(call) }
        "/auth/login" -> call.on("POST") { login(call) }
        "/auth/persist" -> call.on("POST") {
            val account = call.account()
            accessTokens.remove(call.bearer())
            ok(issue(account))
        }
        "/auth/refresh" -> call.on("POST") {
            val token = refreshTokens.remove(call.string("refresh_token"))?.takeIf { it.expiresAt > now() }
            val account = token?.let { accounts[it.accountID] } ?: fail(401, "登入會話已失效，請重新登入")
            ok(issue(account))
        }
        "/auth/logout" -> call.on("POST") {
            val account = call.account()
            accessTokens.remove(call.bearer())
            val refresh = call.optString("refresh_token")
            if (refreshTokens[refresh]?.accountID == account.id) refreshTokens.remove(refresh)
            ok(mapOf("ok" to true))
        }
        "/client/profile" -> call.on("GET") {
            val account = call.account()
            ok(mapOf("user" to mapOf("id" to account.id, "email" to account.email)))
        }
        "/client/subscription" -> call.on("GET") { subscription(call.account()) }
        "/client/plans" -> call.on("GET") {
            call.account()
            ok(plans.map { plan ->
                mapOf(
                    "id" to plan.id, "name" to plan.name, "price_cents" to plan.priceCents, "currency" to plan.currency,
                    "duration_days" to plan.durationDays, "traffic_bytes" to plan.trafficBytes, "device_limit" to plan.deviceLimit,
                )
            })
        }
        "/client/payment-channels" -> call.on("GET") {
            call.account()
            ok(channels)
        }
        "/client/payment-orders" -> if (call.method == "GET") {
            val account = call.account()
            ok(orders.values.filter { it.accountID == account.id }.reversed().map(::orderJson))
        } else call.on("POST") { createOrder(call) }
        "/client/nodes" -> call.on("GET") {
            call.account()
            ok(nodes.filter { it.id !in hiddenNodes }.map { node ->
                mapOf(
                    "id" to node.id, "name" to node.name, "region" to node.region, "host" to node.host, "port" to node.port,
                    "protocol" to node.protocol, "probe_host" to node.host, "probe_port" to node.probePort,
                    "route_policy" to node.routePolicy,
                )
            })
        }
        "/client/connect" -> call.on("POST") { connect(call) }
        "/client/account" -> call.on("DELETE") { deleteAccount(call) }
        "/client/app-errors" -> call.on("POST") {
            val account = call.account()
            appErrorFailure?.let { status -> fail(status, if (status == 429) "請求過於頻繁" else "診斷回報暫時不可用") }
            errors.add(call.body + ("account_id" to account.id))
            ok(mapOf("ok" to true))
        }
        "/public/app-release" -> call.on("GET") {
            ok(
                mapOf(
                    "version_code" to release.versionCode, "version_name" to release.versionName,
                    "android_available" to release.available,
                    "android_download_url" to "/downloads/app-${release.versionCode}.apk",
                ),
            )
        }
        "/public/routes/gfw", "/public/routes/china", "/public/routes/china-domains" -> call.on("GET") {
            dataset(call, call.path.removePrefix("/public/routes/"))
        }
        else -> if (call.path.startsWith("/client/payment-orders/")) {
            call.on("GET") {
                val account = call.account()
                val order = orders[call.path.removePrefix("/client/payment-orders/")]
                    ?.takeIf { it.accountID == account.id } ?: fail(404, "訂單不存在")
                ok(orderJson(order))
            }
        } else {
            fail(404, "找不到資源")
        }
    }

    // ---- Accounts and sessions ----

    private fun sendCode(call: Call): Reply {
        val email = call.email()
        val purpose = call.string("purpose")
        when (purpose) {
            "register" -> if (accountByEmail(email) != null) fail(409, "此電郵已註冊")
            "password_reset" -> if (accountByEmail(email) == null) fail(404, "此電郵尚未註冊")
            else -> fail(400, "驗證碼用途無效")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$email|$purpose"] = Code(code, now() + CODE_TTL_MS)
        log("verification code for $email ($purpose): $code")
        return ok(mapOf("sent" to true, "expires_in" to CODE_TTL_MS / 1000))
    }

    private fun useCode(email: String, purpose: String, code: String) {
        val stored = codes["$email|$purpose"]
        if (stored == null || stored.expiresAt <= now() || stored.code != code) fail(400, "驗證碼錯誤或已過期")
        codes.remove("$email|$purpose")
    }

    private fun register(call: Call): Reply {
        val email = call.email()
        val password = call.string("password")
        if (accountByEmail(email) != null) fail(409, "此電郵已註冊")
        if (password.length < 6) fail(400, "密碼至少需要 6 個字元")
        useCode(email, "register", call.optString("verification_code").trim())
        return ok(issue(newAccount(email, password)))
    }

    private fun login(call: Call): Reply {
        val email = call.email()
        val account = accountByEmail(email)?.takeIf { hash(it.salt, call.string("password")) == it.hash }
            ?: fail(401, "電郵或密碼錯誤")
        return ok(issue(account))
    }

    private fun resetPassword(call: Call): Reply {
        val email = call.email()
        val password = call.string("new_password")
        val account = accountByEmail(email) ?: fail(404, "此電郵尚未註冊")
        if (password.length < 6) fail(400, "密碼至少需要 6 個字元")
        useCode(email, "password_reset", call.string("code").trim())
        account.salt = ByteArray(16).also(random::nextBytes)
        account.hash = hash(account.salt, password)
        // A new password ends every session of the account.
        endSessions(account.id)
        return ok(mapOf("ok" to true))
    }

    private fun deleteAccount(call: Call): Reply {
        val account = call.account()
        if (hash(account.salt, call.string("password")) != account.hash) fail(403, "密碼錯誤")
        accounts.remove(account.id)
        endSessions(account.id)
        devices.remove(account.id)
        orders.values.removeIf { it.accountID == account.id }
        codes.keys.removeIf { it.startsWith("${account.email}|") }
        return ok(mapOf("deleted" to true))
    }

    private fun newAccount(email: String, password: String): Account {
        require(accountByEmail(email) == null) { "account $email exists" }
        val salt = ByteArray(16).also(random::nextBytes)
        val account = Account(nextAccountID++, email, salt, hash(salt, password))
        accounts[account.id] = account
        return account
    }

    private fun accountByEmail(email: String): Account? = accounts.values.find { it.email == email }

    private fun hash(salt: ByteArray, password: String): String =
        hex(MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray()))

    private fun issue(account: Account): Map<String, Any?> {
        val access = token()
        val refresh = token()
        accessTokens[access] = Token(account.id, now() + ACCESS_TTL_MS)
        refreshTokens[refresh] = Token(account.id, now() + REFRESH_TTL_MS)
        return mapOf(
            "token" to access,
            "refresh_token" to refresh,
            "expires_in" to ACCESS_TTL_MS / 1000,
            "user" to mapOf("id" to account.id, "email" to account.email),
        )
    }

    private fun endSessions(accountID: Long) {
        accessTokens.values.removeIf { it.accountID == accountID }
        refreshTokens.values.removeIf { it.accountID == accountID }
    }

    private fun token(): String = hex(ByteArray(32).also(random::nextBytes))

    // ---- Membership, plans, orders ----

    private fun activeMembership(account: Account): Membership? = account.membership?.takeIf { it.expiresAt > now() }

    private fun subscription(account: Account): Reply {
        val membership = activeMembership(account) ?: fail(402, "尚未開通服務")
        val remaining = if (membership.trafficBytes <= 0) -1L else (membership.trafficBytes - membership.trafficUsed).coerceAtLeast(0L)
        return ok(
            mapOf(
                "plan_name" to membership.planName,
                "expires_at" to iso(membership.expiresAt),
                "traffic_bytes" to membership.trafficBytes,
                "traffic_used" to membership.trafficUsed,
                "traffic_remaining" to remaining,
                "device_limit" to membership.deviceLimit,
                "device_count" to (devices[account.id]?.size ?: 0),
                "service_until" to iso(membership.expiresAt),
            ),
        )
    }

    private fun createOrder(call: Call): Reply {
        val account = call.account()
        val planID = call.long("plan_id")
        val plan = plans.find { it.id == planID } ?: fail(404, "方案不存在")
        val channel = call.string("channel")
        if (channel == "free") {
            if (plan.priceCents > 0) fail(400, "此方案需要付款")
        } else if (channels.none { it["channel"] == channel }) {
            fail(400, "付款方式不可用")
        }
        val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.now())
        val order = Order("Q$stamp%04d".format(++orderCounter % 10_000), account.id, plan, channel, "pending", now())
        orders[order.orderNo] = order
        // A free plan is active at once; a priced one waits for billing, which answers unpaid.
        if (plan.priceCents == 0L) markPaid(order)
        return ok(orderJson(order))
    }

    private fun markPaid(order: Order) {
        if (order.status == "paid") return
        order.status = "paid"
        val account = accounts[order.accountID] ?: return
        val start = activeMembership(account)?.expiresAt ?: now()
        val plan = order.plan
        account.membership = Membership(plan.name, start + plan.durationDays * DAY_MS, plan.trafficBytes, 0L, plan.deviceLimit)
    }

    private fun orderJson(order: Order): Map<String, Any?> = mapOf(
        "order_no" to order.orderNo,
        "status" to order.status,
        "payment_url" to if (order.status == "pending") "https://$API_HOST/pay/${order.orderNo}" else "",
        "channel" to order.channel,
        "amount_cents" to order.plan.priceCents,
        "currency" to order.plan.currency,
        "plan_id" to order.plan.id,
        "plan_name" to order.plan.name,
        "created_at" to iso(order.createdAt),
    )

    private fun payPage(orderNo: String): Reply {
        val order = orders[orderNo] ?: fail(404, "訂單不存在")
        val html = "<!doctype html><meta charset=utf-8><title>收銀台</title>" +
            "<p>訂單 ${order.orderNo}（${order.plan.name}）：${order.status}</p>" +
            "<p>This is a stand-in cashier: it takes no payment, and the order stays pending.</p>"
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    // ---- Nodes and provisioning ----

    private fun connect(call: Call): Reply {
        val account = call.account()
        val nodeID = call.long("node_id")
        val node = nodes.find { it.id == nodeID && it.id !in hiddenNodes } ?: fail(404, "節點不存在或已下線")
        nodeFailures[node.id]?.let { status -> fail(status, "節點暫時不可用") }
        val membership = activeMembership(account) ?: fail(402, "尚未開通服務")
        if (membership.trafficBytes > 0 && membership.trafficUsed >= membership.trafficBytes) fail(402, "流量已用完")
        val publicKey = call.string("public_key")
        if (runCatching { Base64.getDecoder().decode(publicKey).size }.getOrNull() != 32) fail(400, "公鑰格式無效")
        val clientID = call.string("client_id")
        val accountDevices = devices.getOrPut(account.id) { LinkedHashMap() }
        val device = accountDevices[clientID] ?: run {
            if (accountDevices.size >= membership.deviceLimit) fail(403, "設備數量已達上限")
            Device(nextDevice++, publicKey, "").also { accountDevices[clientID] = it }
        }
        device.publicKey = publicKey
        device.name = call.optString("name")
        val remote = if (node.protocol == "vless") {
            mapOf(
                "protocol" to "vless", "name" to node.name, "xray_uri" to vlessLink(account, node),
                "route_policy" to node.routePolicy, "dns" to node.dns,
            )
        } else {
            mapOf(
                "protocol" to node.protocol, "name" to node.name, "public_key" to node.publicKey, "host" to node.host,
                "port" to node.port, "dns" to node.dns, "route_policy" to node.routePolicy,
            )
        }
        return ok(
            mapOf(
                "device" to mapOf(
                    "assigned_ip" to "10.66.${device.index shr 8 and 255}.${device.index and 255}/32",
                    "assigned_ipv6" to "fd66::${Integer.toHexString(device.index)}/128",
                    "name" to device.name,
                ),
                "node" to remote,
            ),
        )
    }

    private fun vlessLink(account: Account, node: Node): String {
        val id = UUID.nameUUIDFromBytes("${account.id}:${node.id}".toByteArray())
        val name = URLEncoder.encode(node.name, "UTF-8").replace("+", "%20")
        return "vless://$id@${node.host}:${node.port}?encryption=none&security=tls&sni=${node.host}&fp=chrome&type=tcp#$name"
    }

    // ---- Public data ----

    private fun dataset(call: Call, name: String): Reply {
        val body = datasets[name] ?: File(root, DATASET_FILES.getValue(name)).takeIf(File::isFile)?.readText()
            ?: fail(404, "路由資料不存在")
        val bytes = body.toByteArray()
        val etag = "\"${hex(MessageDigest.getInstance("SHA-256").digest(bytes)).take(32)}\""
        if (call.exchange.requestHeaders.getFirst("If-None-Match") == etag) return Reply(304, headers = mapOf("ETag" to etag))
        return Reply(200, bytes, "text/plain; charset=utf-8", mapOf("ETag" to etag))
    }

    private fun download(name: String): Reply {
        if (name != "app-${release.versionCode}.apk") fail(404, "找不到安裝包")
        val apk = release.apk ?: fail(500, "安裝包暫時不可用")
        return Reply(200, apk, "application/vnd.android.package-archive", bytesPerSecond = release.bytesPerSecond)
    }

    private fun exitCheck(status: Int): Reply {
        exitFailure?.let { failing -> return Reply(failing, "exit check failing".toByteArray(), "text/plain") }
        // The 200 body is a short placeholder page, not Baidu's real front page. While
        // failExitChecks has set exitFailure, both checks answer that status with a plain-text
        // body instead.
        return if (status == 204) Reply(204) else Reply(200, "<!doctype html><title>ok</title>".toByteArray(), "text/html; charset=utf-8")
    }

    // ---- Helpers ----

    private inline fun Call.on(expected: String, answer: () -> Reply): Reply =
        if (method == expected) answer() else fail(405, "不支援的請求方法")

    private fun Call.bearer(): String {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        return if (header.startsWith("Bearer ")) header.removePrefix("Bearer ").trim() else ""
    }

    private fun Call.account(): Account {
        val token = accessTokens[bearer()]?.takeIf { it.expiresAt > now() }
        return token?.let { accounts[it.accountID] } ?: fail(401, "登入已過期，請重新登入")
    }

    private fun Call.string(name: String): String = body[name] as? String ?: fail(400, "缺少欄位 $name")

    private fun Call.optString(name: String): String = body[name] as? String ?: ""

    private fun Call.long(name: String): Long =
        (body[name] as? Number)?.toLong() ?: (body[name] as? String)?.toLongOrNull() ?: fail(400, "缺少欄位 $name")

    private fun Call.email(): String =
        string("email").trim().lowercase().also { if (!EMAIL.matches(it)) fail(400, "電郵格式無效") }

    private fun ok(value: Any?): Reply = json(200, value)

    private fun json(status: Int, value: Any?): Reply = Reply(status, StubJson.write(value).toByteArray())

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, message)

    private fun now(): Long = System.currentTimeMillis()

    private fun iso(millis: Long): String = Instant.ofEpochSecond(millis / 1000).toString()

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private fun log(message: String) = println("[api-stand-in] $message")
}
