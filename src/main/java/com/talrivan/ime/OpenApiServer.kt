/*
 * Runs a small HTTP/1.1 server on the loopback interface that answers with JSON. applyPref or
 * start binds a ServerSocket and starts a daemon accept loop. Each accepted socket gets its own
 * thread running serve, which parses the request, rejects requests that carry an Origin header,
 * and passes the rest to route, which sends /rpc bodies to handleRpc. The running flag and
 * volatile fields are shared across threads, and stop clears them. The open_api.set call saves
 * preferences and reapplies them, so a request can rebind or stop the server that is handling it.
 */
package com.talrivan.ime

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本机 Open API（默认关闭，开关与端口由 LayoutPref 保存）。
 * 仅绑定 127.0.0.1；带 Origin 头的请求（网页发出的）一律 403。
 * GET / 或 /health, GET /status, POST /rpc(JSON-RPC)
 */
object OpenApiServer {
    private const val TAG = "TalrivanOpenApi"
    /**
     * Used when a requested port falls outside 1..65535, and reported as the port while no context
     * has been saved.
     */
    const val DEFAULT_PORT = 23331

    /**
     * Set true only after a successful bind, and cleared by stop or a failed bind; the accept loop
     * and isRunning read it from other threads.
     */
    private val running = AtomicBoolean(false)
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var thread: Thread? = null
    /**
     * Holds the bound socket's local port while listening and 0 otherwise.
     */
    @Volatile private var activePort = 0
    /**
     * Application context kept for preference reads in route and handleRpc; while it is null,
     * their replies report disabled and DEFAULT_PORT.
     */
    @Volatile private var appCtx: Context? = null

    val isRunning: Boolean get() = running.get()
    fun activePort(): Int = activePort

    /**
     * Makes the listener match the saved preference; start skips rebinding when the saved port is
     * already active.
     */
    fun applyPref(ctx: Context) {
        appCtx = ctx.applicationContext
        if (LayoutPref.openApiEnabled(ctx)) start(ctx, LayoutPref.openApiPort(ctx)) else stop()
    }

    /**
     * Returns whether the server is listening after the call. Example: port 0 or 70000 binds
     * 23331, and asking again for the active port returns true without rebinding.
     */
    fun start(ctx: Context, port: Int = DEFAULT_PORT): Boolean {
        appCtx = ctx.applicationContext
        val listenPort = if (port in 1..65535) port else DEFAULT_PORT
        // Listening on another port: close the old socket and bind the new one.
        if (running.get()) { if (listenPort == activePort) { Log.i(TAG, "already listening on $activePort"); return true }; stop() }
        return try {
            val ss = ServerSocket(listenPort, 8, InetAddress.getByName("127.0.0.1"))
            serverSocket = ss
            activePort = ss.localPort
            running.set(true)
            thread = Thread({
                Log.i(TAG, "listening on http://127.0.0.1:$activePort/")
                // A closed socket ends this thread even when a later start has set running again.
                while (running.get() && !ss.isClosed) {
                    try {
                        val sock = ss.accept()
                        // One thread per connection keeps a slow client from blocking accept;
                        // serve closes the socket.
                        Thread({ serve(sock) }, "talrivan-openapi-conn").start()
                    } catch (t: Throwable) {
                        // stop closes the socket, which makes accept throw; running is already
                        // false then, so nothing is logged.
                        if (running.get()) Log.w(TAG, "accept: ${t.message}")
                    }
                }
            }, "talrivan-openapi").apply { isDaemon = true; start() }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "bind failed: ${t.message}")
            running.set(false); activePort = 0; false
        }
    }

    fun stop() {
        // Cleared before close so the accept loop treats the resulting exception as a shutdown.
        running.set(false)
        try { serverSocket?.close() } catch (_: Throwable) {}
        serverSocket = null; activePort = 0; thread = null
        Log.i(TAG, "stopped")
    }

    private fun serve(sock: Socket) {
        try {
            // A client that stalls for 5 seconds makes a read throw; the catch logs it and finally
            // closes the socket.
            sock.soTimeout = 5000
            val rd = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
            val first = rd.readLine() ?: return
            // Example: "POST /rpc?x=1 HTTP/1.1" gives POST and /rpc, dropping the query; missing
            // parts default to GET and /.
            val parts = first.split(' ')
            val method = parts.getOrNull(0)?.uppercase() ?: "GET"
            val path = parts.getOrNull(1)?.substringBefore('?') ?: "/"
            var contentLength = 0
            var fromPage = false
            while (true) {
                val h = rd.readLine() ?: break
                if (h.isEmpty()) break
                if (h.lowercase().startsWith("content-length:"))
                    // An unparsable length becomes 0, so no body is read.
                    contentLength = h.substringAfter(':').trim().toIntOrNull() ?: 0
                // Any Origin header counts, whatever its value.
                if (h.lowercase().startsWith("origin:")) fromPage = true
            }
            // Content-Length counts UTF-8 bytes: read characters until their bytes add up to it.
            val body = if (contentLength > 0) {
                val buf = StringBuilder()
                var got = 0
                while (got < contentLength.coerceAtMost(65536)) {
                    val c = rd.read(); if (c < 0) break
                    // Counts UTF-8 bytes per char: 'a' is 1, U+00E9 is 2, U+4E2D is 3, and each
                    // surrogate half is 2, so a pair is 4; reading stops at 65536 counted bytes.
                    buf.append(c.toChar()); got += if (c < 0x80) 1 else if (c < 0x800 || c in 0xD800..0xDFFF) 2 else 3
                }
                buf.toString()
            } else ""
            // Browsers send Origin with a web page's requests; the API is for local agents only.
            val (code, json) = if (fromPage) 403 to JSONObject().put("error", "forbidden origin").toString()
                else route(method, path, body)
            val out = OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8)
            // The status line carries only the code, with no reason phrase.
            out.write("HTTP/1.1 $code\r\n")
            out.write("Content-Type: application/json; charset=utf-8\r\n")
            // Measured in UTF-8 bytes to match what the writer sends.
            out.write("Content-Length: ${json.toByteArray(Charsets.UTF_8).size}\r\n")
            out.write("Connection: close\r\n")
            out.write("\r\n")
            out.write(json)
            out.flush()
        } catch (t: Throwable) {
            Log.w(TAG, "serve: ${t.message}")
        } finally {
            try { sock.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Maps method and path to a status code and JSON text; anything unmatched gets 404 with the
     * path echoed.
     */
    private fun route(method: String, path: String, body: String): Pair<Int, String> {
        if (method == "GET" && (path == "/" || path == "/health")) return 200 to JSONObject()
            .put("ok", true)
            .put("service", "prisir-ime-open-api")
            .put("platform", "android")
            .put("purpose", "Local Open API for AI agents to help customize a personalized IME. Default off; enable in settings.")
            .put("purpose_zh", "供本机 AI Agent 定制个性化输入法；默认关闭；请在设置页开启「开放 API」。")
            .put("listening", isRunning)
            .put("port", activePort)
            .put("bind", "127.0.0.1")
            .put("version", "2.0.0-alpha.3").toString()
        if (method == "GET" && path == "/status") {
            val ctx = appCtx
            return 200 to JSONObject()
                .put("open_api", JSONObject()
                    .put("enabled", ctx?.let { LayoutPref.openApiEnabled(it) } ?: false)
                    .put("port", ctx?.let { LayoutPref.openApiPort(it) } ?: DEFAULT_PORT)
                    .put("bind", "127.0.0.1")
                    .put("listening", isRunning)
                    .put("active_port", activePort))
                .put("engine_loaded", Engine.loaded)
                .put("using_mmap", Engine.usingMmap).toString()
        }
        // RPC replies always use 200, and errors go in the body.
        if (method == "POST" && path == "/rpc") return 200 to handleRpc(body.trim())
        // OPTIONS on any path gets 204 with an empty body.
        if (method == "OPTIONS") return 204 to ""
        return 404 to JSONObject().put("error", "not found").put("path", path).toString()
    }

    /**
     * Builds a JSON-RPC-style reply: a result with the request id echoed, or an error object.
     */
    private fun handleRpc(raw: String): String {
        if (raw.isEmpty()) return JSONObject().put("error",
            JSONObject().put("code", -32700).put("message", "empty body")).toString()
        return try {
            val req = JSONObject(raw)
            // The id is echoed in whatever JSON type it came; a missing id becomes JSON null.
            val id = if (req.has("id")) req.get("id") else JSONObject.NULL
            val method = req.optString("method", "")
            // Params that are missing or not an object are treated as empty.
            val params = req.optJSONObject("params") ?: JSONObject()
            val result: JSONObject = when (method) {
                "query" -> {
                    val py = params.optString("pinyin", "")
                    // Returning here exits handleRpc with the error string.
                    if (py.isEmpty()) return err(id, -32602, "missing params.pinyin")
                    JSONObject().put("pinyin", py).put("candidates", JSONArray(Engine.query(py)))
                }
                "status" -> JSONObject()
                    .put("listening", isRunning)
                    .put("port", activePort)
                    .put("engine_loaded", Engine.loaded)
                "open_api.get" -> JSONObject()
                    .put("enabled", appCtx?.let { LayoutPref.openApiEnabled(it) } ?: false)
                    .put("port", appCtx?.let { LayoutPref.openApiPort(it) } ?: DEFAULT_PORT)
                    .put("bind", "127.0.0.1")
                    .put("listening", isRunning)
                    .put("active_port", activePort)
                "open_api.set" -> {
                    val ctx = appCtx ?: return err(id, -32000, "no context")
                    // getBoolean and getInt throw on the wrong type, which the outer catch reports
                    // as -32700.
                    if (params.has("enabled")) LayoutPref.setOpenApiEnabled(ctx, params.getBoolean("enabled"))
                    if (params.has("port")) LayoutPref.setOpenApiPort(ctx, params.getInt("port"))
                    // A rebind or stop closes only the listening socket; this connection stays
                    // open, so the reply describes the new state.
                    applyPref(ctx)
                    JSONObject()
                        .put("enabled", LayoutPref.openApiEnabled(ctx))
                        .put("port", LayoutPref.openApiPort(ctx))
                        .put("listening", isRunning)
                        .put("active_port", activePort)
                }
                "version" -> JSONObject().put("platform", "android").put("version", "2.0.0-alpha.3").put("service", "prisir-ime-open-api")
                else -> return err(id, -32601, "method not found: $method")
            }
            JSONObject().put("result", result).put("id", id).toString()
        } catch (e: Throwable) {
            JSONObject().put("error",
                JSONObject().put("code", -32700).put("message", e.message ?: "parse error")).toString()
        }
    }

    /**
     * A null id becomes JSON null so the key is still written.
     */
    private fun err(id: Any?, code: Int, msg: String): String =
        JSONObject().put("error", JSONObject().put("code", code).put("message", msg))
            .put("id", id ?: JSONObject.NULL).toString()
}
