/*
 * Talks to the service's HTTP API for sessions, subscriptions, payments, nodes, error reports and
 * routing data, and checks the routing lists it downloads. Most calls go through requestGet,
 * requestArray or request, which all use execute; execute attaches the stored bearer token and, on
 * a 401, refreshes the token pair once under refreshLock and retries. Tokens, the cached account
 * id and per-account WireGuard private keys all live in secureStore, so clearSession and
 * privateKeyName decide what survives a logout. Routing datasets are cached in routeDatabase with
 * their ETag, re-downloaded conditionally, and fall back to the cache or bundled assets when a
 * download or validation fails.
 */
package com.qualevel.vpn

import com.qualevel.vpn.ApiClient.Companion.MAINLAND_DOMAIN_RULE
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest

/**
 * Public suspend methods move the blocking OkHttp calls onto Dispatchers.IO; the private request
 * helpers block and must run off the main thread.
 */
class ApiClient(context: Context) {
    private val appContext = context.applicationContext
    internal val secureStore = SecureStore(context)
    private val routeDatabase = RouteDatabase(context)
    private val diagnosticsDatabase = DiagnosticsDatabase(context)

    private val client: OkHttpClient = changlianAPIClient()
    /**
     * Guards only the token refresh, so concurrent 401s on one instance refresh the pair once
     * instead of spending each other's refresh tokens.
     */
    private val refreshLock = Any()

    suspend fun authenticate(email: String, password: String, register: Boolean, verificationCode: String = ""): Unit = withContext(Dispatchers.IO) {
        authenticateRequest(email, password, verificationCode, register)
    }

    /**
     * Unauthenticated, so it works before login; missing flags read as false through optBoolean.
     */
    suspend fun emailAuthOptions(): EmailAuthOptions = withContext(Dispatchers.IO) {
        val json = requestGet("/auth/options", authenticated = false)
        EmailAuthOptions(
            registrationVerificationRequired = json.optBoolean("registration_verification_required"),
            passwordResetAvailable = json.optBoolean("password_reset_available"),
        )
    }

    suspend fun sendEmailCode(email: String, purpose: String): JSONObject = withContext(Dispatchers.IO) {
        request(
            "/auth/verification-code",
            "POST",
            JSONObject().put("email", email.trim()).put("purpose", purpose),
            authenticated = false,
        )
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String): JSONObject = withContext(Dispatchers.IO) {
        request(
            "/auth/password-reset",
            "POST",
            JSONObject().put("email", email.trim()).put("code", code.trim()).put("new_password", newPassword),
            authenticated = false,
        )
    }

    /**
     * Upgrades a session holding only a bearer token into a token plus refresh-token pair tied to
     * this device's id; it does nothing when a refresh token already exists or no token is stored.
     */
    suspend fun ensurePersistentSession() = withContext(Dispatchers.IO) {
        val refreshToken = secureStore.get(REFRESH_TOKEN)
        if (refreshToken.isNullOrBlank()) {
            val bearerToken = secureStore.get(TOKEN)
            if (!bearerToken.isNullOrBlank()) {
                val json = request(
                    "/auth/persist",
                    "POST",
                    JSONObject().put("client_id", deviceID()).put("platform", "android"),
                )
                secureStore.put(TOKEN, json.getString("token"))
                secureStore.put(REFRESH_TOKEN, json.getString("refresh_token"))
            }
        }
    }

    suspend fun validateTunnelExit(expectedExit: String): Unit = withContext(Dispatchers.IO) {
        // Fully qualified so the call reaches the package-level function; an unqualified name
        // would resolve to this member and recurse.
        com.qualevel.vpn.validateTunnelExit(expectedExit)
    }

    /**
     * Anonymous request; any non-2xx status yields null rather than an error.
     */
    suspend fun availableUpdate(): AppUpdate? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://api.vpn-service.example/api/v1/public/app-release")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) return@withContext null
            val json = JSONObject(body)
            val versionCode = json.optInt("version_code")
            val rawURL = json.optString("android_download_url")
            // Only a release flagged available, with a version_code above 65 and a non-blank URL,
            // counts as an update; a missing version_code reads as 0 and is rejected.
            if (!json.optBoolean("android_available") || versionCode <= 65 || rawURL.isBlank()) {
                return@withContext null
            }
            // The download URL resolves relative paths against the API base, whose last segment
            // has no trailing slash: /files/app.apk keeps only the host, files/app.apk replaces
            // the v1 segment to give the path /api/files/app.apk, and a full URL stays unchanged.
            AppUpdate(
                versionName = json.optString("version_name"),
                versionCode = versionCode,
                downloadURL = URI("https://api.vpn-service.example/api/v1").resolve(rawURL).toString(),
            )
        }
    }

    /**
     * True when either token is present, since a lone refresh token can still obtain a new access
     * token through execute.
     */
    fun hasSession(): Boolean = !(secureStore.get(TOKEN).isNullOrBlank() && secureStore.get(REFRESH_TOKEN).isNullOrBlank())

    suspend fun membership(): Membership = withContext(Dispatchers.IO) {
        val json = requestGet("/client/subscription")
        // serviceUntil falls back to expires_at when the server omits it; the other fields are
        // required, and getString, getLong or getInt throw JSONException when one is absent.
        Membership(
            planName = json.getString("plan_name"),
            expiresAt = json.getString("expires_at"),
            trafficBytes = json.getLong("traffic_bytes"),
            trafficUsed = json.getLong("traffic_used"),
            trafficRemaining = json.getLong("traffic_remaining"),
            deviceLimit = json.getInt("device_limit"),
            deviceCount = json.getInt("device_count"),
            serviceUntil = json.optString("service_until", json.getString("expires_at"))
        )
    }

    /**
     * Treats HTTP 402 as having no active membership; every other failure propagates.
     */
    suspend fun membershipOrNull(): Membership? = try {
        membership()
    } catch (error: ApiException) {
        if (error.status == 402) null else throw error
    }

    suspend fun plans(): List<ServicePlan> = withContext(Dispatchers.IO) {
        val array = requestArray("/client/plans")
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // currency defaults to CNY when absent, as in paymentOrder below.
            ServicePlan(
                id = item.getLong("id"),
                name = item.getString("name"),
                priceCents = item.getLong("price_cents"),
                currency = item.optString("currency", "CNY"),
                durationDays = item.getInt("duration_days"),
                trafficBytes = item.getLong("traffic_bytes"),
                deviceLimit = item.getInt("device_limit"),
            )
        }
    }

    suspend fun paymentChannels(): List<PaymentChannelOption> = withContext(Dispatchers.IO) {
        val array = requestArray("/client/payment-channels")
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            PaymentChannelOption(
                channel = item.getString("channel"),
                name = item.getString("name"),
            )
        }
    }

    /**
     * The server's reply is parsed by the private paymentOrder(JSONObject) overload, not the
     * suspend lookup by order number.
     */
    suspend fun createPaymentOrder(planID: Long, channel: String): PaymentOrder = withContext(Dispatchers.IO) {
        paymentOrder(
            request(
                "/client/payment-orders",
                "POST",
                JSONObject()
                    .put("plan_id", planID)
                    .put("channel", channel)
                    .put("platform", "android"),
            ),
        )
    }

    suspend fun paymentOrder(orderNo: String): PaymentOrder = withContext(Dispatchers.IO) {
        paymentOrder(requestGet("/client/payment-orders/$orderNo"))
    }

    suspend fun paymentOrders(): List<PaymentOrder> = withContext(Dispatchers.IO) {
        val array = requestArray("/client/payment-orders")
        List(array.length()) { index -> paymentOrder(array.getJSONObject(index)) }
    }

    /**
     * Only order_no and status are required; missing optional fields become empty strings or 0,
     * and currency defaults to CNY.
     */
    private fun paymentOrder(json: JSONObject): PaymentOrder = PaymentOrder(
        orderNo = json.getString("order_no"),
        status = json.getString("status"),
        paymentURL = json.optString("payment_url"),
        channel = json.optString("channel"),
        amountCents = json.optLong("amount_cents"),
        currency = json.optString("currency", "CNY"),
    )

    /**
     * GFW rules are refreshed first; if that throws, the mainland datasets are not attempted.
     */
    suspend fun refreshSmartRoutingData() = withContext(Dispatchers.IO) {
        refreshedGFWRules()
        refreshedMainlandRoutes()
    }

    /**
     * Returns the GFW rule text and keeps routeDatabase in step: a valid download replaces the
     * stored set along with its ETag, a 304 returns the cached set, and any failure falls back to
     * the cached set or, without one, to the bundled asset stored under the tag bundled.
     */
    internal fun refreshedGFWRules(): String {
        // Stored lines are joined back into text and kept only if they still pass validation, so
        // an invalid cache neither answers a 304 nor blocks the asset fallback.
        val cachedRules = routeDatabase.load(GFW_DATASET)?.joinToString("\n")?.takeIf { validGFWRules(it) }
        return runCatching {
            val builder = Request.Builder()
                .url("https://api.vpn-service.example/api/v1/public/routes/gfw")
                .get()
            // The ETag is sent only with a usable cache, since only a cache can answer a 304.
            cachedRules?.let { rules ->
                routeDatabase.etag(GFW_DATASET)?.takeIf(String::isNotBlank)?.let { etag ->
                    builder.header("If-None-Match", etag)
                }
            }
            client.newCall(builder.build()).execute().use { response ->
                if (response.code == 304) {
                    // The return leaves the whole function and skips getOrElse; if a 304 arrives
                    // with no cached set, the ApiException is caught by runCatching and the asset
                    // fallback runs.
                    return cachedRules ?: throw ApiException("本機 GFW 路由快取不存在")
                }
                if (!response.isSuccessful) {
                    throw ApiException("GFW 路由更新失敗（${response.code}）", response.code)
                }
                val body = response.body
                // contentLength is -1 when the server sends no length, which passes here;
                // validGFWRules then caps the text at the same 8,388,608 characters.
                if ((body?.contentLength() ?: -1) > MAX_ROUTE_FILE_SIZE) {
                    throw ApiException("服務端 GFW 路由檔案過大")
                }
                val rules = body?.string()?.trim().orEmpty()
                if (!validGFWRules(rules)) throw ApiException("服務端 GFW 路由檔案無效")
                routeDatabase.replace(GFW_DATASET, rules.lines(), response.header("ETag").orEmpty())
                rules
            }
        }.getOrElse { error ->
            cachedRules ?: appContext.assets.open(GFW_ROUTE_FILE).bufferedReader().use { it.readText() }.trim()
                .also { rules ->
                    if (validGFWRules(rules)) routeDatabase.replace(GFW_DATASET, rules.lines(), "bundled") else {
                        // Reached only when there is no valid cache and the bundled asset also
                        // fails validation; the message carries the download error rather than the
                        // asset's.
                        throw ApiException("GFW 分流規則不可用：${error.message ?: "下載失敗"}")
                    }
                }
        }
    }

    /**
     * Refreshes both mainland datasets in order; a failure in the IP set throws before the domain
     * set is tried.
     */
    internal fun refreshedMainlandRoutes() {
        // The IP list arrives comma-separated, while the domain list below has one entry per line
        // and no bundled asset, so it can only come from the server or the cache.
        refreshRouteDataset(
            dataset = CHINA_IP_DATASET,
            endpoint = "/public/routes/china",
            parse = { it.split(',').map(String::trim).filter(String::isNotBlank) },
            validate = ::validMainlandCIDRs,
            assetFile = CHINA_IP_ROUTE_FILE,
            failureMessage = "內地 IPv4/IPv6 路由不可用",
        )
        refreshRouteDataset(
            dataset = CHINA_DOMAIN_DATASET,
            endpoint = "/public/routes/china-domains",
            parse = { it.lines().map(String::trim).filter(String::isNotBlank) },
            validate = ::validMainlandDomains,
            assetFile = null,
            failureMessage = "內地域名路由不可用",
        )
    }

    /**
     * Unlike refreshedGFWRules this returns nothing; the result lives in routeDatabase. It keeps a
     * valid cache on any failure, and otherwise installs the bundled asset or throws.
     */
    private fun refreshRouteDataset(
        dataset: String,
        endpoint: String,
        parse: (String) -> List<String>,
        validate: (List<String>) -> Boolean,
        assetFile: String?,
        failureMessage: String,
    ) {
        // A stored list that fails validate is treated as absent, so it neither sends an ETag nor
        // survives a failed download.
        val cached = routeDatabase.load(dataset)?.takeIf(validate)
        runCatching {
            val builder = Request.Builder().url("https://api.vpn-service.example/api/v1$endpoint").get()
            cached?.let {
                routeDatabase.etag(dataset)?.takeIf(String::isNotBlank)?.let { etag ->
                    builder.header("If-None-Match", etag)
                }
            }
            client.newCall(builder.build()).execute().use { response ->
                if (response.code == 304 && cached != null) return
                if (!response.isSuccessful) {
                    throw ApiException("${failureMessage}（${response.code}）", response.code)
                }
                val body = response.body
                if ((body?.contentLength() ?: -1) > MAX_ROUTE_FILE_SIZE) {
                    throw ApiException("$failureMessage：檔案過大")
                }
                // Parsing happens before validation, so validate checks exactly the list that gets
                // stored.
                val values = parse(body?.string()?.trim().orEmpty())
                if (!validate(values)) throw ApiException("$failureMessage：格式無效")
                routeDatabase.replace(dataset, values, response.header("ETag").orEmpty())
            }
        }.onFailure { error ->
            if (cached != null) return
            // Fall back to the copy shipped in the app's assets.
            val bundled = assetFile?.let { fileName ->
                runCatching {
                    parse(appContext.assets.open(fileName).bufferedReader().use { it.readText() }.trim())
                }.getOrNull()
            }
            // An asset that cannot be read or parsed becomes null through runCatching and ends in
            // the same ApiException as an invalid one.
            if (bundled == null || !validate(bundled)) {
                throw ApiException("$failureMessage：${error.message ?: "下載失敗"}")
            }
            // The literal tag bundled is stored as the ETag and, being non-blank, is later sent as
            // If-None-Match.
            routeDatabase.replace(dataset, bundled, "bundled")
        }
    }

    /**
     * Accepts text of 10,000 to 8,388,608 characters holding 1,000 to 50,000 non-blank lines in
     * strictly ascending order, which also rules out duplicates, with at least 1,000 lines
     * starting with + and every line matching GFW_RULE; for example +example.com fits the pattern,
     * while example.com without a sign does not.
     */
    private fun validGFWRules(content: String): Boolean {
        if (content.length !in 10_000..8_388_608) return false
        val lines = content.lines().filter(String::isNotBlank)
        return lines.size in 1_000..50_000 &&
            lines.zipWithNext().all { (left, right) -> left < right } &&
            lines.count { it.startsWith('+') } >= 1_000 &&
            lines.all(GFW_RULE::matches)
    }

    fun logout() {
        clearSession()
    }

    /**
     * clearSession runs in finally, so the local session is dropped even when the server call
     * fails or throws; the failure still reaches the caller.
     */
    suspend fun logoutRemote() = withContext(Dispatchers.IO) {
        try {
            val refreshToken = secureStore.get(REFRESH_TOKEN)
            val body = JSONObject()
                .put("refresh_token", refreshToken.orEmpty())
                .put("client_id", deviceID())
            val builder = Request.Builder()
                .url("https://api.vpn-service.example/api/v1/auth/logout")
                .post(body.toString().toRequestBody(JSON))
            execute(builder, authenticated = true).use { response ->
                if (!response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    throw ApiException(errorMessage(responseBody, response.code), response.code)
                }
            }
        } finally {
            clearSession()
        }
    }

    /**
     * The account id is resolved first, while the session is still valid, because it names the key
     * to remove; if the DELETE throws, neither the key nor the session is touched.
     */
    suspend fun deleteAccount(password: String) = withContext(Dispatchers.IO) {
        val userID = currentAccountID()
        request("/client/account", "DELETE", JSONObject().put("password", password))
        secureStore.remove(privateKeyName(userID))
        clearSession()
    }

    suspend fun nodes(): List<VpnNode> = withContext(Dispatchers.IO) {
        val array = requestArray("/client/nodes")
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // probeHost and probePort default to the connection host and port, and routePolicy
            // defaults to international.
            VpnNode(
                id = item.getLong("id"),
                name = item.getString("name"),
                region = item.optString("region"),
                host = item.getString("host"),
                port = item.getInt("port"),
                protocol = item.getString("protocol"),
                probeHost = item.optString("probe_host", item.getString("host")),
                probePort = item.optInt("probe_port", item.getInt("port")),
                routePolicy = item.optString("route_policy", "international")
            )
        }
    }

    suspend fun measureLatency(node: VpnNode) = withContext(Dispatchers.IO) {
        // Fully qualified for the same reason as validateTunnelExit, so this member does not call
        // itself.
        com.qualevel.vpn.measureLatency(node)
    }

    /**
     * Keeps one WireGuard private key per account, generated on first use and stored as base64, so
     * that account's public key stays the same across connections.
     */
    suspend fun tunnelKeyPair(): KeyPair = withContext(Dispatchers.IO) {
        val userID = currentAccountID()
        val name = privateKeyName(userID)
        val stored = secureStore.get(name)
        if (!stored.isNullOrBlank()) {
            KeyPair(Key.fromBase64(stored))
        } else {
            KeyPair().also { secureStore.put(name, it.privateKey.toBase64()) }
        }
    }

    suspend fun provision(node: VpnNode, keyPair: KeyPair, wireGuardName: String) = withContext(Dispatchers.IO) {
        provisionTunnel(node, keyPair, wireGuardName)
    }

    /**
     * Sends each pending report and deletes it only after the server accepts it. A 401 or 429, or
     * any non-API exception such as a network error, stops the loop and leaves the rest for a
     * later call; other API errors skip that entry, which stays pending.
     */
    suspend fun uploadPendingErrors() = withContext(Dispatchers.IO) {
        if (!hasSession()) return@withContext
        for (entry in diagnosticsDatabase.pending()) {
            val report = JSONObject()
                .put("platform", entry.platform)
                .put("app_version", entry.appVersion)
                .put("version_code", entry.versionCode)
                .put("category", entry.category)
                .put("message", entry.message)
                .put("stack_trace", entry.stackTrace)
                .put("device_model", entry.deviceModel)
                .put("os_version", entry.osVersion)
                .put("node_name", entry.nodeName)
                .put("route_mode", entry.routeMode)
            try {
                request("/client/app-errors", "POST", report)
                diagnosticsDatabase.delete(entry.id)
            } catch (error: ApiException) {
                if (error.status == 401 || error.status == 429) return@withContext
            } catch (_: Exception) {
                return@withContext
            }
        }
    }

    /**
     * Reads the token before sending so refreshAccessToken can tell whether another caller has
     * already replaced it. A 401 on an authenticated request closes that response, refreshes the
     * token and retries exactly once; a second 401 is returned to the caller as is.
     */
    private fun execute(builder: Request.Builder, authenticated: Boolean): Response {
        val requestToken = secureStore.get(TOKEN)
        if (authenticated) builder.header("Authorization", "Bearer ${requestToken.orEmpty()}")
        val response = client.newCall(builder.build()).execute()
        if (!authenticated || response.code != 401) return response
        // Retry once with a refreshed access token.
        response.close()
        refreshAccessToken(requestToken)
        // header replaces the earlier Authorization value on the same builder rather than adding a
        // second one.
        builder.header("Authorization", "Bearer ${secureStore.get(TOKEN).orEmpty()}")
        return client.newCall(builder.build()).execute()
    }

    /**
     * Exchanges the refresh token for a new pair and stores both, so the refresh token changes on
     * every refresh.
     */
    private fun refreshAccessToken(rejectedToken: String?) {
        synchronized(refreshLock) {
            // Another request may already have replaced the rejected token.
            val currentToken = secureStore.get(TOKEN)
            // Skip when another thread has already stored a different non-blank token since this
            // request was sent; a blank or unchanged token still needs refreshing.
            if (!currentToken.isNullOrBlank() && currentToken != rejectedToken) return
            // With no refresh token stored, fail with status 401 so callers treat it as an expired
            // session.
            val refreshToken = secureStore.get(REFRESH_TOKEN)
                ?: throw ApiException("登入會話已失效，請重新登入", 401)
            val body = JSONObject()
                .put("refresh_token", refreshToken)
                .put("client_id", deviceID())
                .put("platform", "android")
            val builder = Request.Builder()
                .url("https://api.vpn-service.example/api/v1/auth/refresh")
                .post(body.toString().toRequestBody(JSON))
            client.newCall(builder.build()).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Only a 401 from the refresh endpoint clears the session; other failures keep
                    // the tokens for a later retry.
                    if (response.code == 401) clearSession()
                    throw ApiException(errorMessage(responseBody, response.code), response.code)
                }
                val json = JSONObject(responseBody)
                secureStore.put(TOKEN, json.getString("token"))
                secureStore.put(REFRESH_TOKEN, json.getString("refresh_token"))
            }
        }
    }

    /**
     * The per-account private key is kept, so logging back into the same account reuses it; only
     * deleteAccount removes it.
     */
    private fun clearSession() {
        secureStore.remove(TOKEN)
        secureStore.remove(REFRESH_TOKEN)
        secureStore.remove(ACCOUNT_ID)
    }

    /**
     * A value that is missing, non-numeric or not positive counts as uncached and is fetched again
     * from the profile.
     */
    private fun currentAccountID(): Long {
        val cached = secureStore.get(ACCOUNT_ID)?.toLongOrNull()
        if (cached != null && cached > 0) return cached
        val identifier = requestGet("/client/profile").getJSONObject("user").getLong("id")
        secureStore.put(ACCOUNT_ID, identifier.toString())
        return identifier
    }

    private fun privateKeyName(userID: Long): String = "wireguard_private_key_user_$userID"

    /**
     * requestGet, requestArray and request follow one pattern: a non-2xx reply becomes an
     * ApiException with the server's error text and status, and a 2xx body must parse as JSON or
     * JSONException escapes.
     */
    private fun requestGet(path: String, authenticated: Boolean = true): JSONObject {
        val builder = Request.Builder()
            .url("https://api.vpn-service.example/api/v1$path")
            .get()
        return execute(builder, authenticated).use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw ApiException(errorMessage(body, response.code), response.code)
            JSONObject(body)
        }
    }

    private fun requestArray(path: String): JSONArray {
        val builder = Request.Builder()
            .url("https://api.vpn-service.example/api/v1$path")
            .get()
        return execute(builder, authenticated = true).use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw ApiException(errorMessage(body, response.code), response.code)
            JSONArray(body)
        }
    }

    internal fun request(path: String, method: String, body: JSONObject, authenticated: Boolean = true): JSONObject {
        val requestBody = body.toString().toRequestBody(JSON)
        val builder = Request.Builder()
            .url("https://api.vpn-service.example/api/v1$path")
            .method(method, requestBody)
        return execute(builder, authenticated).use { response ->
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) throw ApiException(errorMessage(responseBody, response.code), response.code)
            JSONObject(responseBody)
        }
    }

    /**
     * A body that is not JSON, or that lacks a non-blank error field, yields the generic message
     * with the status code.
     */
    private fun errorMessage(body: String, status: Int): String {
        val message = runCatching { JSONObject(body).optString("error") }.getOrNull()?.takeIf(String::isNotBlank)
        return message ?: "伺服器請求失敗（$status）"
    }

    /**
     * Hashes packageName:ANDROID_ID with SHA-256 into 64 lowercase hex characters; %02x prints
     * negative bytes in their unsigned two-digit form, and a missing ANDROID_ID hashes as the
     * package name followed by a colon.
     */
    internal fun deviceID(): String = MessageDigest.getInstance("SHA-256")
        .digest("${appContext.packageName}:${Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()}".toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Joins the DNS servers of the network returned by selectUnderlyingNetwork into one
     * comma-separated string, using FALLBACK_SYSTEM_DNS when that list is empty.
     */
    internal fun systemDNSServers(): String {
        val servers = selectUnderlyingNetwork(appContext).dnsServers.ifEmpty { listOf(FALLBACK_SYSTEM_DNS) }
        return servers.joinToString(", ")
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * 8 MiB, or 8,388,608 bytes, compared with Content-Length only when the server declares
         * one.
         */
        private const val MAX_ROUTE_FILE_SIZE = 8 * 1024 * 1024
        /**
         * These three secureStore keys make up the session that clearSession removes.
         */
        private const val TOKEN = "api_token"
        private const val REFRESH_TOKEN = "refresh_token"
        private const val ACCOUNT_ID = "account_id"
        const val CHINA_IP_DATASET = "china_ip"
        const val CHINA_DOMAIN_DATASET = "china_domain"
        private const val GFW_DATASET = "gfw"
        private const val DEFAULT_ALLOWED_IPS = "0.0.0.0/0, ::/0"
        internal const val FALLBACK_SYSTEM_DNS = "114.114.114.114"
        private const val GFW_ROUTE_FILE = "gfw_domains.txt"
        private const val LATENCY_TIMEOUT_MS = 1500
        /**
         * After a + or - sign come 3 to 253 characters of at least two lowercase labels joined by
         * dots, each label starting and ending with a letter, digit or underscore and allowing
         * hyphens inside.
         */
        internal val GFW_RULE = Regex("^[+-](?=.{3,253}$)[a-z0-9_](?:[a-z0-9_-]*[a-z0-9_])?(?:\\.[a-z0-9_](?:[a-z0-9_-]*[a-z0-9_])?)+$")
        /**
         * Same label rules behind a domain: or full: prefix, but a single label is allowed and
         * only the caller's length check limits the whole entry.
         */
        internal val MAINLAND_DOMAIN_RULE = Regex("^(?:domain|full):[a-z0-9_](?:[a-z0-9_-]*[a-z0-9_])?(?:\\.[a-z0-9_](?:[a-z0-9_-]*[a-z0-9_])?)*$")
        private const val CHINA_IP_ROUTE_FILE = "china_cidrs.txt"
    }
}

internal fun validMainlandCIDRs(values: List<String>): Boolean {
    if (values.size !in 1_000..50_000) return false
    var hasIPv4 = false
    var hasIPv6 = false
    // all stops at the first bad entry, so the family flags only decide the result when every
    // entry has passed.
    return values.all { value ->
        val parts = value.split('/')
        // The character check passes only hex digits, colons and dots on to InetAddress.getByName.
        if (parts.size != 2 || !parts[0].matches(Regex("^[0-9a-fA-F:.]+$"))) return@all false
        val prefix = parts[1].toIntOrNull() ?: return@all false
        val address = runCatching { InetAddress.getByName(parts[0]) }.getOrNull() ?: return@all false
        if (address is Inet4Address) {
            hasIPv4 = true
            prefix in 1..32
        } else {
            hasIPv6 = true
            prefix in 1..128
        }
    } && hasIPv4 && hasIPv6
}

/**
 * Accepts 1,000 to 200,000 entries in strictly ascending order, each 6 to 2,048 characters long;
 * domain: and full: entries must match MAINLAND_DOMAIN_RULE, a regexp: entry only needs some text
 * after its prefix, and any other prefix fails.
 */
internal fun validMainlandDomains(values: List<String>): Boolean =
    values.size in 1_000..200_000 &&
        values.zipWithNext().all { (left, right) -> left < right } &&
        values.all { value ->
            value.length in 6..2_048 && when {
                value.startsWith("domain:") || value.startsWith("full:") -> MAINLAND_DOMAIN_RULE.matches(value)
                value.startsWith("regexp:") -> value.length > 7
                else -> false
            }
        }
