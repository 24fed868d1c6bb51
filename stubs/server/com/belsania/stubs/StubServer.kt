// Stand-in for the maker's services (accounts, membership and orders, cloud projects and libraries,
// calculations, releases), which can't be had here: one small HTTPS server on 127.0.0.1:443 for
// every host the app names. stubs/hosts points those names at this machine and
// stubs/truststore.p12 trusts its certificate (stubs/server.p12). Sign-in is a plain stand-in
// (one user per Alipay identity named in the auth code) and billing always stays unpaid;
// projects, libraries and calculations do the real work (revisioned stores, a guillotine layout
// from stubs/server/.../Guillotine.kt).
package com.belsania.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object StubServer {
    const val FREE_CALCULATIONS = 5
    private const val MAX_PROJECT_BYTES = 1_000_000

    /**
     * Starts the server once per JVM. Robolectric loads this class again in each sandbox, and a
     * sandbox can end before the JVM does, so the server always runs in the JVM's own copy.
     */
    fun start() {
        val system = ClassLoader.getSystemClassLoader()
        if (javaClass.classLoader !== system) {
            val type = system.loadClass(javaClass.name)
            type.getMethod("start").invoke(type.getField("INSTANCE").get(null))
            return
        }
        startHere()
    }

    private fun startHere(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty("stubs.server.started") != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("stubs/server.p12").inputStream().use { load(it, "standin".toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "standin".toCharArray()) }.keyManagers, null, null)
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        System.setProperty("stubs.server.started", "true")
        Unit
    }

    private class Reply(val status: Int, val body: String, val type: String = "application/json")
    private class Failure(val status: Int, val body: String = "{}") : Exception()

    private class User(val id: String, val identity: String) {
        val projects = mutableMapOf<String, JsonObject>()
        var sequence = 0L
        val libraries = mutableMapOf<String, JsonObject>()
        val orders = mutableListOf<JsonObject>()
        var freeRemaining = FREE_CALCULATIONS
        val calculations = mutableMapOf<String, Calculation>()
    }

    private class Calculation(val request: JsonObject) {
        var polls = 0
        var state = "RUNNING"
        var solution: JsonObject? = null
    }

    private val lock = Any()
    private val challenges = mutableMapOf<String, Long>()
    private val usedCodes = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, User>()
    private val users = mutableMapOf<String, User>()
    private val json = Json { ignoreUnknownKeys = true }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            if (body.size > MAX_PROJECT_BYTES) throw Failure(413)
            synchronized(lock) { route(exchange, String(body)) }
        } catch (failure: Failure) {
            Reply(failure.status, failure.body)
        } catch (error: Exception) {
            Reply(400, buildJsonObject { put("error", error.toString()) }.toString())
        }
        val bytes = if (reply.type == "image/png") avatar() else reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", reply.type)
        // One exchange per connection: the server never closes a connection a client still
        // counts on for its next call.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, text: String): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val body by lazy { json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject }
        val parts = path.trim('/').split('/')
        when {
            method == "GET" && path == "/android-release.json" -> return Reply(200, File("stubs/android-release.json").readText())
            method == "GET" && path == "/images/avatar.png" -> return Reply(200, "", "image/png")
            method == "POST" && path == "/v1/auth/alipay/challenge" -> {
                val id = UUID.randomUUID().toString()
                val expiresAt = System.currentTimeMillis() + 300_000
                challenges[id] = expiresAt
                return ok(buildJsonObject {
                    put("challengeId", id)
                    // This authorization string has no sign or sign_type, unlike the signed
                    // authorization info the Alipay SDK takes. Its target_id is the challenge id.
                    put("authorizationInfo", "apiname=com.alipay.account.auth&app_id=stand-in&target_id=$id&scope=kuaijie")
                    put("expiresAt", expiresAt)
                })
            }
            method == "POST" && path == "/v1/auth/alipay/login" -> {
                val identity = accept(body)
                val user = users.getOrPut(identity) { User(UUID.randomUUID().toString(), identity) }
                val token = UUID.randomUUID().toString()
                tokens[token] = user
                return ok(buildJsonObject { put("userId", user.id); put("token", token); put("expiresIn", 2_592_000) })
            }
            method == "GET" && path == "/v1/membership/plans" -> return Reply(200, PLANS.toString())
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token] ?: throw Failure(401)
        return when {
            method == "POST" && path == "/v1/me/device" -> ok(JsonObject(emptyMap()))
            method == "GET" && path == "/v1/me" -> ok(buildJsonObject {
                put("userId", user.id)
                put("nickname", "用户" + user.id.take(4))
                put("avatarUrl", "https://tfs.alipayobjects.com/images/avatar.png")
            })
            method == "POST" && path == "/v1/auth/logout" -> { tokens.remove(token); ok(JsonObject(emptyMap())) }
            method == "POST" && path == "/v1/me/close" -> {
                if (accept(body) != user.identity) throw Failure(403, code("CLOSURE_IDENTITY_MISMATCH"))
                if (user.orders.any { it.string("status") == "PENDING" }) throw Failure(409, code("CLOSURE_PENDING_ORDER"))
                if (user.calculations.values.any { it.state == "RUNNING" }) throw Failure(409, code("CLOSURE_RUNNING_CALCULATION"))
                tokens.values.removeAll { it === user }
                // Its projects, libraries and orders go; the identity keeps the free calculations
                // it used, and signs in next as a new account.
                users[user.identity] = User(UUID.randomUUID().toString(), user.identity).also { it.freeRemaining = user.freeRemaining }
                ok(JsonObject(emptyMap()))
            }
            path == "/v1/membership" -> ok(buildJsonObject {
                put("active", false)
                put("expiresAt", JsonNull)
                put("freeCalculationsRemaining", user.freeRemaining)
                put("freeCalculationsReserved", user.calculations.values.count { it.state == "RUNNING" })
            })
            path.startsWith("/v1/orders") -> orders(user, method, parts, body)
            path.startsWith("/v1/projects") -> projects(user, method, parts, query, body)
            path.startsWith("/v1/libraries/") -> libraries(user, method, parts[2], body)
            path.startsWith("/v1/calculations") -> calculations(user, method, parts, query, body)
            else -> throw Failure(404)
        }
    }

    /**
     * A code is accepted once, for a challenge this server gave that has not expired; it answers
     * the Alipay identity that the code names.
     */
    private fun accept(body: JsonObject): String {
        val challenge = body.string("challengeId")
        val code = body.string("authorizationCode")
        val expiresAt = challenges.remove(challenge) ?: throw Failure(401)
        // A code passes only if it is the challenge id, a dot and then an identity: "c1.alice" for
        // challenge c1 signs in alice. A real Alipay auth code is opaque, and the user id comes
        // from exchanging it with Alipay.
        if (expiresAt < System.currentTimeMillis() || !code.startsWith("$challenge.") || !usedCodes.add(code)) throw Failure(401)
        return code.substringAfter('.')
    }

    private fun orders(user: User, method: String, parts: List<String>, body: JsonObject): Reply {
        if (parts.size == 2) return when (method) {
            "GET" -> Reply(200, JsonArray(user.orders.sortedByDescending { it.getValue("createdAt").jsonPrimitive.long }).toString())
            else -> {
                val requestId = body.string("requestId")
                val plan = PLANS.firstOrNull { it.jsonObject.string("id") == body.string("plan") }?.jsonObject ?: throw Failure(400)
                val order = user.orders.firstOrNull { it.string("requestId") == requestId } ?: buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("ownerId", user.id)
                    put("requestId", requestId)
                    put("plan", plan.string("id"))
                    put("months", plan.getValue("months"))
                    put("priceFen", plan.getValue("priceFen"))
                    put("status", "PENDING")
                    put("createdAt", System.currentTimeMillis())
                    put("paidAt", JsonNull)
                    put("tradeId", JsonNull)
                }.also { user.orders += it }
                // The payment string is unsigned and carries only the app id and the order id,
                // unlike a signed Alipay order string. No call here marks an order paid, so it
                // stays PENDING until closed.
                ok(buildJsonObject { put("order", order); put("paymentOrder", "app_id=stand-in&out_trade_no=${order.string("id")}") })
            }
        }
        val index = user.orders.indexOfFirst { it.string("id") == parts[2] }.takeIf { it >= 0 } ?: throw Failure(404)
        if (parts.getOrNull(3) == "close" && user.orders[index].string("status") == "PENDING")
            user.orders[index] = JsonObject(user.orders[index] + ("status" to JsonPrimitive("CLOSED")))
        return ok(user.orders[index])
    }

    private fun projects(user: User, method: String, parts: List<String>, query: Map<String, String>, body: JsonObject): Reply {
        if (parts.size == 2) {
            val cursor = query["cursor"]?.toLong() ?: 0
            val limit = query["limit"]?.toInt() ?: 100
            val changes = user.projects.values.filter { it.long("sequence") > cursor }.sortedBy { it.long("sequence") }
            val page = changes.take(limit)
            return ok(buildJsonObject {
                put("projects", JsonArray(page))
                put("nextCursor", page.lastOrNull()?.long("sequence") ?: cursor)
                put("hasMore", changes.size > page.size)
            })
        }
        val id = parts[2]
        val current = user.projects[id]
        if (method == "GET") return ok(current ?: throw Failure(404))
        if (parts.getOrNull(3) == "delete" && current == null) throw Failure(404)
        if ((current?.long("revision") ?: 0L) != body.getValue("baseRevision").jsonPrimitive.long)
            throw Failure(409, buildJsonObject { put("current", current ?: JsonNull) }.toString())
        val deleted = parts.getOrNull(3) == "delete"
        val next = buildJsonObject {
            put("id", id)
            put("name", if (deleted) current!!.getValue("name") else body.getValue("name"))
            put("data", if (deleted) current!!.getValue("data") else body.getValue("data"))
            put("revision", (current?.long("revision") ?: 0L) + 1)
            put("sequence", ++user.sequence)
            put("deleted", deleted)
            put("updatedAt", System.currentTimeMillis())
        }
        user.projects[id] = next
        return ok(next)
    }

    private fun libraries(user: User, method: String, kind: String, body: JsonObject): Reply {
        if (kind !in setOf("materials", "stocks", "edges", "project-defaults")) throw Failure(404)
        val current = user.libraries[kind] ?: buildJsonObject {
            put("kind", kind); put("revision", 0); put("items", JsonArray(emptyList())); put("updatedAt", 0)
        }
        if (method == "GET") return ok(current)
        if (current.long("revision") != body.getValue("baseRevision").jsonPrimitive.long)
            throw Failure(409, buildJsonObject { put("current", current) }.toString())
        val next = buildJsonObject {
            put("kind", kind)
            put("revision", current.long("revision") + 1)
            put("items", body.getValue("items").jsonArray)
            put("updatedAt", System.currentTimeMillis())
        }
        user.libraries[kind] = next
        return ok(next)
    }

    /**
     * A task answers RUNNING for nine polls, its percentage rising by ten each time, with a result
     * available from the start (handed over when the task is stopped with acceptResult=true), then
     * FINISHED with its layout; a free calculation is used when a result is produced.
     */
    private fun calculations(user: User, method: String, parts: List<String>, query: Map<String, String>, body: JsonObject): Reply {
        if (parts.size == 2) {
            val reserved = user.calculations.values.count { it.state == "RUNNING" }
            if (user.freeRemaining - reserved <= 0) throw Failure(403)
            val id = UUID.randomUUID().toString()
            user.calculations[id] = Calculation(body)
            return ok(buildJsonObject { put("statusCode", "0"); put("taskId", id) })
        }
        val task = user.calculations[parts[2]] ?: throw Failure(404)
        if (method == "DELETE") {
            if (task.state == "RUNNING") {
                if (query["acceptResult"] == "true") finish(user, task) else task.state = "STOPPED"
            }
        } else if (task.state == "RUNNING" && ++task.polls >= 10) finish(user, task)
        return ok(buildJsonObject {
            put("status", task.state)
            put("percentageDone", if (task.state == "RUNNING") task.polls * 10 else 100)
            put("solution", task.solution ?: JsonNull)
            put("resultAvailable", task.state != "STOPPED")
        })
    }

    private fun finish(user: User, task: Calculation) {
        task.solution = Guillotine.solve(task.request)
        task.state = "FINISHED"
        user.freeRemaining -= 1
    }

    private fun avatar(): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color(0x1E, 0x5A, 0xA8); fillOval(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private val PLANS = JsonArray(listOf(
        buildJsonObject { put("id", "monthly"); put("title", "月度会员"); put("priceFen", 1990); put("months", 1); put("purchasable", true) },
        buildJsonObject { put("id", "yearly"); put("title", "年度会员"); put("priceFen", 16800); put("months", 12); put("purchasable", true) },
    ))

    private fun ok(value: JsonElement) = Reply(200, value.toString())
    private fun code(code: String) = buildJsonObject { put("code", code) }.toString()
    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.long(key: String) = getValue(key).jsonPrimitive.long
}
