/*
 * Translates a piece of text into a target language, trying cheap local answers before the
 * network. translate trims the input and hands English text straight back for English targets.
 * Otherwise it checks the in-memory LRU cache, then the offline dictionary tables loaded from an
 * asset, and, if a network with internet capability exists, starts a race among four HTTP
 * endpoints. The race uses two AtomicBoolean flags so that at most one Outcome reaches the caller,
 * and a 6000 ms timer reports an error if no result is delivered first. Winning results go into
 * the cache, which is persisted whole as one JSON string in SharedPreferences; exportPersonal and
 * importPersonal read and write the same store. init must run first: without the application
 * context nothing is cached, persisted or logged, and the offline tables stay empty.
 */
package com.talrivan.ime

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talrivan IME 翻译模块
 * 流程: 原文和目标都是英文 → 直接回原文; 否则 [1]缓存(命中不联网) → [2]离线词库 → [3]没网报错
 *       → [4]竞速(全端点同时发,Google 优先)
 */
object Translator {

    /**
     * Result handed to translate's callback; offline is true only when the text came from the
     * offline dictionary, and false for cache, network and English pass-through answers.
     */
    sealed class Outcome {
        data class Ok(val text: String, val offline: Boolean) : Outcome()
        data class Err(val reason: String) : Outcome()
    }

    /**
     * Every callback is posted through this main-looper handler, including the race timeout, so
     * callers always receive results on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Application context, not an Activity, so this singleton does not keep a screen alive; stays
     * null until init runs.
     */
    private var appCtx: Context? = null
    private var initialized = false

    // Libre 公共实例,两个都参与竞速
    private val LIBRE_INSTANCES = listOf(
        "https://translate.astian.org/translate",
        "https://trans.zillyhuhn.com/translate"
    )
    /**
     * Whole-race deadline in milliseconds; any endpoint answer arriving after it is dropped
     * because the done flag is already set.
     */
    private val TOTAL_TIMEOUT = 6000L
    private val CONNECT_TIMEOUT = 2500
    private val READ_TIMEOUT = 4000

    // 内存 LRU 缓存 + 持久化
    private const val CACHE_MAX = 5000
    /**
     * Access-ordered LinkedHashMap (third argument true), so even a get moves an entry to the
     * tail; removeEldestEntry drops the least recently used entry once size exceeds 5000. Keys
     * come from cacheKey, and every access holds the cache lock.
     */
    private val cache = object : LinkedHashMap<String, String>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > CACHE_MAX
    }
    /**
     * Outer key is "src>tgt", such as "zh>en"; the inner map goes from source phrase to
     * translation.
     */
    private val offline = HashMap<String, Map<String, String>>() // "src>tgt"
    private const val PREF_CACHE = "talrivan_tr_cache"
    private const val OFFLINE_ASSET = "offline_dict.txt"

    /**
     * The flag is set under the lock before loading, so a second call returns at once, even while
     * the first is still reading the asset and preferences on its own thread.
     */
    fun init(ctx: Context) {
        synchronized(this) { if (initialized) return; initialized = true; appCtx = ctx.applicationContext }
        loadOffline(appCtx!!)
        loadCache(appCtx!!)
    }

    /**
     * Sums the entries of every offline table and counts cached personal entries, each under its
     * own lock.
     */
    fun stats(): String {
        var o = 0; synchronized(offline) { for (m in offline.values) o += m.size }
        val c = synchronized(cache) { cache.size }
        return "离线词库 $o 条 · 个人词库 $c 条"
    }

    fun exportPersonal(): String = synchronized(cache) {
        val o = JSONObject(); for ((k,v) in cache) o.put(k,v); o.toString()
    }
    // 返回导入后个人词库的总条数;出错返回 0
    fun importPersonal(raw: String): Int {
        // Blank input, a missing context or any parse failure gives 0. Imported keys overwrite
        // existing ones, and the LRU limit may evict older entries during the merge.
        if (raw.isBlank()) return 0; var n = 0
        try { val o = JSONObject(raw); val ctx = appCtx ?: return 0
            // Keys are stored exactly as given, so only keys in cacheKey's format can ever match a
            // later lookup.
            synchronized(cache) { o.keys().forEach { k -> cache[k] = o.optString(k) } }
            val prefs = ctx.getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE)
            val t = synchronized(cache) { val z = JSONObject(); for ((k,v) in cache) z.put(k,v); z.toString() }
            prefs.edit().putString("data", t).apply()
            n = synchronized(cache) { cache.size }
        } catch (_: Throwable) {}
        return n
    }

    /** 主入口。缓存或离线命中不联网;否则竞速;回调永远在主线程。
     *  语言归一: 原文是英文且目标也是英文就直接回原文,不翻译;并发保护用 AtomicBoolean。 */
    fun translate(text: String, target: String, callback: (Outcome) -> Unit) {
        // Trimmed text is used for every later step, so cache keys and offline lookups never see
        // leading or trailing whitespace.
        val t = text.trim()
        if (t.isEmpty()) { main.post { callback(Outcome.Err("没有可翻译的内容")) }; return }

        // [语言归一] 原文识别为英文且目标是英文,直接回原文
        val src = guessSource(t)
        // Only these three English targets short-circuit. guessSource returns "en" only for plain
        // ASCII text without CJK ideographs or kana.
        if (src == "en" && (target == "en" || target == "en-US" || target == "en-GB")) {
            main.post { callback(Outcome.Ok(t, false)) }; return
        }

        // [1] 缓存: 同词直出
        synchronized(cache) {
            // The get runs inside the lock because, in access-order mode, a read changes the map's
            // ordering.
            cache[cacheKey(t, target)]?.let { main.post { callback(Outcome.Ok(it, false)) }; return }
        }
        // [2] 离线词库: 精确命中,不联网
        offlineLookup(t, target)?.let { main.post { callback(Outcome.Ok(it, true)) }; return }
        // [3] 没网: 直接报 Err,不联网(离线词库已经查过了)
        if (!hasNetwork()) {
            // Only reached when hasNetwork finds no network with internet capability; if it cannot
            // tell, the race runs anyway.
            main.post { callback(Outcome.Err("当前无网络，离线词库也没有这个词")) }; return
        }
        // [4] 竞速 + 并发保护 + Google 优先
        race(t, target, callback)
    }

    /** 4 端点并发竞速。用 AtomicBoolean 保证只有一个回调生效。
     *  Google 优先: 只要 Google 先返回就用它;Google 已返回后,其余端点的结果全部丢弃。
     *  端点: [Google] [MyMemory] [Libre1] [Libre2],超时 TOTAL_TIMEOUT 后报错。 */
    private fun race(text: String, target: String, callback: (Outcome) -> Unit) {
        // The guessed source language is sent only to MyMemory; the Google and Libre requests ask
        // the service to detect it.
        val src = guessSource(text)
        val done = AtomicBoolean(false)
        val googleDone = AtomicBoolean(false)  // Google 是否已经返回过
        val jobs = listOf<Triple<Boolean, String, () -> String?>>(
            Triple(true,  "google",    { google(text, target) }),
            Triple(false, "mymemory",  { mymemory(text, src, target) }),
            Triple(false, "libre-1",   { libre(text, target, LIBRE_INSTANCES[0]) }),
            Triple(false, "libre-2",   { libre(text, target, LIBRE_INSTANCES[1]) })
        )
        for ((isGoogle, epName, job) in jobs) {
            // Each endpoint gets its own plain thread. Exceptions and blank answers are swallowed,
            // so a failing endpoint simply never reports, and if all four fail the caller only
            // hears from the timer after 6000 ms.
            Thread {
                val r = try { job() } catch (_: Throwable) { null }
                if (!r.isNullOrBlank()) {
                    logEndpoint(epName, text, r)
                    deliver(googleDone, done, text, target, callback, r, isGoogle)
                }
            }.start()
        }
        // The timer always fires; if a result has already claimed done, compareAndSet fails and
        // nothing happens.
        main.postDelayed({
            if (done.compareAndSet(false, true))
                callback(Outcome.Err("翻译服务不可用（网络不通或超时）"))
        }, TOTAL_TIMEOUT)
    }

    /** Google 优先投递逻辑:
     *  - Google 返回: 标记 googleDone,尚无结果时直接用
     *  - 非 Google 返回: 只有在 Google 还没返回时才用 */
    private fun deliver(
        googleDone: AtomicBoolean, done: AtomicBoolean,
        text: String, target: String, callback: (Outcome) -> Unit,
        result: String, fromGoogle: Boolean
    ) {
        // A Google answer sets googleDone even when it loses the race, and from then on any
        // non-Google answer that arrives is ignored.
        if (fromGoogle) {
            googleDone.set(true)
            if (done.compareAndSet(false, true)) {
                putCache(text, target, result)
                main.post { callback(Outcome.Ok(result, false)) }
            }
        } else {
            // 非 Google: 只在 Google 还没返回时才接管
            if (!googleDone.get()) {
                // Example: if MyMemory answers first while Google is still pending, MyMemory
                // claims done and is cached, and Google's later answer is then dropped by its own
                // compareAndSet.
                if (done.compareAndSet(false, true)) {
                    putCache(text, target, result)
                    main.post { callback(Outcome.Ok(result, false)) }
                }
            }
        }
    }

    // 日志: 仅调试构建(FLAG_DEBUGGABLE)打印端点via,发布版跳过
    private fun logEndpoint(ep: String, text: String, result: String) {
        // Runs only on debug builds, checked through the FLAG_DEBUGGABLE bit, and needs init to
        // have run; any error while checking is ignored.
        val ctx = appCtx ?: return
        try {
            if ((ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                Log.d("TalrivanT", "translate '$text' via $ep -> '$result'")
        } catch (_: Throwable) {}
    }

    // --- 端点1: Google 非官方 ---
    private fun google(text: String, target: String): String? {
        // Unofficial Google endpoint: sl=auto lets the service detect the source, and dt=t asks
        // for translated text segments only.
        val url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=" +
            URLEncoder.encode(target, "UTF-8") + "&dt=t&q=" + URLEncoder.encode(text, "UTF-8")
        val body = get(url) ?: return null
        // The response is a nested array whose first element lists sentence segments; each
        // segment's first item is its translated piece, and the pieces are joined in order.
        val arr = JSONArray(body).optJSONArray(0) ?: return null
        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            val seg = arr.optJSONArray(i) ?: continue
            sb.append(seg.optString(0))
        }
        return decodeEntities(sb.toString())
    }

    // --- 端点2: MyMemory ---
    private fun mymemory(text: String, src: String, target: String): String? {
        // The language pair is sent as "src|target", with src possibly "auto", and URL-encoded as
        // a single value.
        val url = "https://api.mymemory.translated.net/get?q=" + URLEncoder.encode(text, "UTF-8") +
            "&langpair=" + URLEncoder.encode("$src|$target", "UTF-8")
        val body = get(url) ?: return null
        // MyMemory can report quota or language-pair problems as if they were translated text, so
        // those strings are filtered out and treated as no answer.
        val rd = JSONObject(body).optJSONObject("responseData") ?: return null
        val t = rd.optString("translatedText")
        // 过滤免费额度警告和错误语言对
        if (t.isNullOrBlank() || t.contains("MYMEMORY WARNING", true) ||
            t.contains("INVALID LANGUAGE PAIR", true) || t.contains("QUERY LENGTH LIMIT", true)) return null
        return decodeEntities(t)
    }

    // --- 端点3/4: Libre 公共实例 ---
    private fun libre(text: String, target: String, base: String): String? {
        // Libre takes a JSON POST body and detects the source language itself.
        val body = JSONObject()
            .put("q", text).put("source", "auto")
            .put("target", target).put("format", "text").toString()
        val resp = post(base, body) ?: return null
        val t = JSONObject(resp).optString("translatedText")
        return if (t.isNullOrBlank()) null else decodeEntities(t)
    }

    // --- HTTP (零依赖) ---
    private fun get(url: String): String? = request(url, null)
    private fun post(url: String, body: String): String? = request(url, body)

    /**
     * A body of null means GET; anything else is sent as a UTF-8 JSON POST. Any non-2xx status or
     * exception returns null, and the connection is disconnected on every path.
     */
    private fun request(url: String, body: String?): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TalrivanIME/2.0")
                if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
            }
            if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error statuses are turned into null here, before inputStream is read.
            if (code !in 200..299) {
                try { conn.disconnect() } catch (_: Throwable) {}
                return null
            }
            val r = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            try { conn.disconnect() } catch (_: Throwable) {}
            r
        } catch (_: Throwable) {
            try { conn?.disconnect() } catch (_: Throwable) {}
            null
        }
    }

    // --- 网络预判: 没有任何带 INTERNET 能力的网络时返回 false;无法判断时当作有网 ---
    private fun hasNetwork(): Boolean {
        // With no context, no ConnectivityManager or an exception, the answer is true, so a failed
        // check never blocks the network race.
        val ctx = appCtx ?: return true
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
            for (n in cm.allNetworks) {
                val c = cm.getNetworkCapabilities(n) ?: continue
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true
            }
            false
        } catch (_: Throwable) { true }
    }

    // --- 缓存 ---
    private fun cacheKey(text: String, target: String) = "$target\u0001$text"
    private fun putCache(text: String, target: String, value: String) {
        // Without init nothing is stored, not even in memory.
        val ctx = appCtx ?: return
        synchronized(cache) { cache[cacheKey(text, target)] = value }
        // 每次写入都整体持久化
        try {
            val prefs = ctx.getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE)
            // The full cache is rewritten on each insert (up to 5000 entries), serialised under
            // the lock and saved with apply, which writes asynchronously.
            val o = JSONObject(); synchronized(cache) { for ((k,v) in cache) o.put(k,v) }
            prefs.edit().putString("data", o.toString()).apply()
        } catch (_: Throwable) {}
    }
    private fun loadCache(ctx: Context) {
        try {
            // Missing or empty data leaves the cache untouched; corrupt JSON is ignored, leaving
            // the cache as it was.
            val raw = ctx.getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE).getString("data", "") ?: ""
            if (raw.isEmpty()) return
            val o = JSONObject(raw)
            // Replaces the whole in-memory cache with what was persisted.
            synchronized(cache) { cache.clear(); o.keys().forEach { k -> cache[k] = o.optString(k) } }
        } catch (_: Throwable) {}
    }

    // --- 离线词库 ---
    // 查找策略: 先找 "src>target" 表,没有再找备用表; 表内先精确匹配,再用去掉首尾空白的文本匹配。
    private fun offlineLookup(text: String, target: String): String? {
        val src = guessSource(text)
        val key = "$src>$target"
        // Example: "你好" with target "zh-CN" tries "zh>zh-CN" and then "zh>zh"; with target "en" it
        // tries "zh>en" and then "auto>en".
        val fallbackKey = if (target == "zh-CN") "$src>zh" else "auto>$target"
        val table = offline[key] ?: offline[fallbackKey] ?: return null
        // 1) 精确
        table[text]?.let { return it }
        // 2) 去掉首尾空白
        table[text.trim()]?.let { return it }
        return null
    }
    private fun loadOffline(ctx: Context) {
        try {
            ctx.assets.open(OFFLINE_ASSET).bufferedReader(Charsets.UTF_8).use { br ->
                var key = "zh>en"; val buf = HashMap<String, HashMap<String, String>>()
                // Lines before the first header go into the "zh>en" table, and a header missing
                // src or tgt falls back to zh or en.
                br.lineSequence().forEach { raw ->
                    val line = raw.trim()
                    if (line.isEmpty()) return@forEach
                    // A header switches the current table and creates it even if no entries
                    // follow; lines starting with a single # are comments.
                    if (line.startsWith("#!")) {               // 表头 #! src=zh tgt=en
                        val h = line.removePrefix("#!").trim()
                        val s = Regex("src=(\\S+)").find(h)?.groupValues?.get(1) ?: "zh"
                        val t = Regex("tgt=(\\S+)").find(h)?.groupValues?.get(1) ?: "en"
                        key = "$s>$t"; buf.getOrPut(key) { HashMap() }; return@forEach
                    }
                    if (line.startsWith("#")) return@forEach
                    val tab = line.indexOf('\t')
                    // Entries are "key<TAB>value". A line with no tab, or with a tab at position
                    // 0, is skipped, and a repeated key keeps its last value.
                    if (tab > 0) {
                        val k = line.substring(0, tab).trim(); val v = line.substring(tab + 1).trim()
                        if (k.isNotEmpty() && v.isNotEmpty()) buf.getOrPut(key) { HashMap() }[k] = v
                    }
                }
                // The new tables are built off to the side and swapped in under the lock in one
                // step.
                synchronized(offline) { offline.clear(); offline.putAll(buf) }
            }
        } catch (_: Throwable) {}
    }

    // --- [语言归一] 猜原文语言; 含中文字符或日文假名→zh, 纯 ASCII→en, 否则→auto ---
    // 用法: translate() 里判断,原文是英文且目标也是英文 → 直接回原文
    private fun guessSource(text: String): String {
        // Example: "hello" gives en, "你好" or "こんにちは" gives zh, and "café" gives auto because é is
        // not ASCII.
        val hasCjk = text.any { it.code in 0x4E00..0x9FFF }
        val hasJa = text.any { it.code in 0x3040..0x30FF }   // 日文假名
        return if (hasCjk || hasJa) "zh" else if (text.all { it.code < 0x80 }) "en" else "auto"
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private fun decodeEntities(s: String): String = s
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&nbsp;", " ").replace("&amp;", "&")
}
