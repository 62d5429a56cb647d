/*
 * Tests the local Open API over real sockets. Each test takes a free port, saves it in settings
 * and clicks the settings screen's toggle, so the server is listening before any request. http
 * writes one raw HTTP/1.1 request, reads until the server closes the connection, and splits the
 * reply into a status code and a body; rpc posts a JSON body to /rpc and parses the reply. port is
 * a var because one test moves the server.
 */
package com.talrivan.ime

import com.talrivan.ime.ImeKit.Companion.button
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.Socket

/** The Open API over a real socket on 127.0.0.1, switched on from the settings screen. */
@RunWith(RobolectricTestRunner::class)
class OpenApiTest {
    private val k = ImeKit()
    private var port = KeyboardTest.freePort()

    init {
        LayoutPref.setOpenApiPort(k.activity, port)
        k.activity.window.decorView.button("开放 API").performClick()
    }

    @After fun tearDown() = k.stop()

    private fun http(method: String, path: String, body: String = "", headers: String = ""): Pair<Int, String> =
        Socket("127.0.0.1", port).use { s ->
            val bytes = body.toByteArray()
            // Content-Length counts the UTF-8 bytes, not the characters, because a body may carry
            // Chinese.
            s.getOutputStream().write(("$method $path HTTP/1.1\r\nHost: x\r\n${headers}Content-Length: ${bytes.size}\r\n\r\n").toByteArray() + bytes)
            // readBytes waits for end of stream, so each reply must close the socket or the test
            // hangs.
            val reply = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            // The status code is the three characters after the first space of the status line,
            // e.g. 404 from "HTTP/1.1 404 …"; the body is everything after the first blank line.
            reply.substringAfter(' ').take(3).toInt() to reply.substringAfter("\r\n\r\n")
        }

    private fun rpc(body: String) = JSONObject(http("POST", "/rpc", body).second)

    @Test fun healthAndStatus() {
        for (path in listOf("/", "/health?x=1")) {
            val (code, body) = http("GET", path)
            assertEquals(200, code)
            val o = JSONObject(body)
            assertTrue(o.getBoolean("ok")); assertTrue(o.getBoolean("listening")); assertEquals(port, o.getInt("port"))
        }
        val status = JSONObject(http("GET", "/status").second)
        assertTrue(status.getJSONObject("open_api").getBoolean("enabled"))
        assertEquals(port, status.getJSONObject("open_api").getInt("active_port"))
        assertTrue(status.getBoolean("engine_loaded"))
    }

    @Test fun otherPathsAndOptions() {
        assertEquals(404, http("GET", "/nope").first)
        // /rpc answers only POST: a GET there gets 404, while OPTIONS gets 204 with an empty body.
        assertEquals(404, http("GET", "/rpc").first)
        assertEquals(204 to "", http("OPTIONS", "/rpc"))
    }

    @Test fun rpcMethods() {
        val q = rpc("""{"id":7,"method":"query","params":{"pinyin":"nihao"}}""")
        assertEquals(7, q.getInt("id"))
        assertEquals("你好", q.getJSONObject("result").getJSONArray("candidates").getString(0))
        assertTrue(rpc("""{"method":"status"}""").getJSONObject("result").getBoolean("engine_loaded"))
        assertEquals(port, rpc("""{"method":"open_api.get"}""").getJSONObject("result").getInt("port"))
        assertEquals("2.0.0-alpha.3", rpc("""{"method":"version"}""").getJSONObject("result").getString("version"))
        // When the query is a hanzi, the result's pinyin field holds that same text, 你.
        assertEquals("你", rpc("""{"method":"query","params":{"pinyin":"你"}}""").getJSONObject("result").getString("pinyin"))
        val moved = KeyboardTest.freePort()
        assertEquals(moved, rpc("""{"method":"open_api.set","params":{"port":$moved}}""").getJSONObject("result").getInt("active_port"))
        // Later requests, including the switch-off below, must go to the new port.
        port = moved
        val off = rpc("""{"id":"x","method":"open_api.set","params":{"enabled":false}}""").getJSONObject("result")
        assertFalse(off.getBoolean("enabled")); assertFalse(off.getBoolean("listening"))
        assertFalse(OpenApiServer.isRunning)
    }

    @Test fun webPagesAreRefused() {
        // A request that carries a web page Origin is refused with 403 before its method runs, so
        // the server keeps listening.
        val (code, body) = http("POST", "/rpc", """{"method":"open_api.set","params":{"enabled":false}}""", "Origin: http://example.com\r\n")
        assertEquals(403, code)
        assertEquals("forbidden origin", JSONObject(body).getString("error"))
        assertTrue(OpenApiServer.isRunning)
    }

    @Test fun rpcErrors() {
        fun code(body: String) = rpc(body).getJSONObject("error").getInt("code")
        // These are the JSON-RPC codes for missing params, an unknown method and an unparsable
        // body; an empty body gets its own message instead.
        assertEquals(-32602, code("""{"method":"query","params":{}}"""))
        assertEquals(-32601, code("""{"method":"nope"}"""))
        assertEquals(-32700, code("{not json"))
        assertEquals("empty body", rpc("").getJSONObject("error").getString("message"))
    }
}
