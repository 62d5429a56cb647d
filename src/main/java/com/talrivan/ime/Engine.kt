/*
 * Wraps a native input-method library behind a singleton that holds one native handle, where zero
 * means nothing is loaded. load() opens the handle and may also attach an mmap index. Queries,
 * dictionary edits and script conversions then check the handle, call native code under the shared
 * lock, and decode the returned JSON into Kotlin lists or rows. When the engine is unloaded or the
 * JSON cannot be parsed, they fall back to empty, null, false or zero. close() frees the handle
 * under the same lock, after which calls behave as unloaded until load() succeeds again.
 */
package com.talrivan.ime

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 灵析引擎：通过 JNI 调用原生库。
 * 引擎未加载时 load() 返回 false，查询类方法返回空结果。
 */
object Engine {

    /**
     * Runs once when Engine is first accessed, so the native library is linked before any external
     * function here can be called; a missing library makes that first access throw.
     */
    init {
        System.loadLibrary("prisir_ime")
    }

    /**
     * Each public method tests this value first, so a zero value returns the method's empty result
     * without touching native code.
     */
    private var handle: Long = 0L   // 原生句柄；0 = 未加载
    /**
     * Written only by load() through the private setter; volatile so other threads can read it as
     * a status flag.
     */
    @Volatile var usingMmap: Boolean = false
        private set
    /**
     * Serialises every native call on the loaded handle, and close().
     */
    private val lock = Any()

    /**
     * Each external function below takes the handle returned by nativeLoad; the public wrappers
     * pass it only when it is nonzero and, except for load(), only while holding lock.
     */
    private external fun nativeLoad(dbPath: String, buildIndex: Boolean): Long
    private external fun nativeLoadMmap(handle: Long, dbPath: String): Int
    private external fun nativeQuery(handle: Long, input: String): String
    private external fun nativeSmartSentence(handle: Long, input: String): String
    private external fun nativeQueryT9(handle: Long, digits: String): String
    private external fun nativeQueryReading(handle: Long, reading: String): String
    private external fun nativeFree(handle: Long)
    private external fun nativeLearn(handle: Long, input: String, word: String)
    private external fun nativeQueryProfile(handle: Long, input: String): String
    // 简繁（0 关 1 简>繁）
    @Deprecated("简繁已简化为二态（0=简 1=繁），旧值 2 不再由上层产生")
    const val SCRIPT_T2S: Int = 2
    private external fun nativeResolvePinyin(handle: Long, input: String): String?
    private external fun nativePinyinOf(handle: Long, word: String): String?
    private external fun nativeSetScript(handle: Long, mode: Int): Int
    private external fun nativeScript(handle: Long): Int
    private external fun nativeToScript(handle: Long, text: String): String
    private external fun nativeUserList(handle: Long): String
    private external fun nativeDictSearchPage(handle: Long, term: String, limit: Int, offset: Int): String?
    private external fun nativeDictCount(handle: Long, term: String): Long
    private external fun nativeNameList(handle: Long, black: Boolean): String
    private external fun nativeNameAdd(handle: Long, black: Boolean, word: String, reason: String): Int
    private external fun nativeNameRemove(handle: Long, black: Boolean, word: String): Int
    private external fun nativeUserAdd(handle: Long, pinyin: String, word: String): Boolean
    private external fun nativeUserRemove(handle: Long, pinyin: String, word: String): Int
    private external fun nativeMainUpsert(handle: Long, pinyin: String, word: String, weight: Long): Int
    private external fun nativeMainDelete(handle: Long, pinyin: String, word: String): Int
    private external fun nativePinyinFor(handle: Long, word: String): String?
    private external fun nativeT9Readings(handle: Long, digits: String): String
    private external fun nativeT9Query(handle: Long, digits: String): String

    /**
     * Values for setScript and script(): 0 leaves text unchanged and 1 converts simplified to
     * traditional, per the comment above.
     */
    const val SCRIPT_OFF = 0
    const val SCRIPT_S2T = 1

    val loaded: Boolean get() = handle != 0L

    /** 连续 T9 数字 → 拼音串列表 + 词候选列表（解析失败降级空）。 */
    fun t9Query(digits: String): T9Result {
        if (handle == 0L || digits.isEmpty()) return T9Result(emptyList(), emptyList())
        val json = synchronized(lock) { nativeT9Query(handle, digits) }
        return try {
            // Expects an object such as {"pinyins":["ni",""],"words":[{"word":"你"},{}]}; empty
            // strings and entries without a word are dropped, giving readings ["ni"] and words
            // ["你"], and malformed JSON gives two empty lists.
            val o = JSONObject(json)
            val pins = o.optJSONArray("pinyins")?.let { a ->
                (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotEmpty) }
            } ?: emptyList()
            val wordsArr = o.optJSONArray("words")
            val words = if (wordsArr != null) (0 until wordsArr.length()).mapNotNull {
                wordsArr.optJSONObject(it)?.optString("word")?.takeIf(String::isNotEmpty)
            } else emptyList()
            T9Result(pins, words)
        } catch (_: Throwable) { T9Result(emptyList(), emptyList()) }
    }

    data class T9Result(val readings: List<String>, val words: List<String>)

    /**
     * Returns true at once when a handle already exists, so a second call with a different dbPath
     * keeps the first database; an exception from nativeLoad is treated like a zero handle.
     */
    fun load(dbPath: String): Boolean {
        if (handle != 0L) return true  // 已加载
        handle = try { nativeLoad(dbPath, false) } catch (_: Throwable) { 0L }
        if (handle == 0L) return false
        // mmap 索引加载失败不影响主连接
        usingMmap = try { nativeLoadMmap(handle, dbPath) == 1 } catch (_: Throwable) { false }
        /**
         * The mmap result is only recorded and logged; an mmap failure or exception still returns
         * true, because the main handle is usable.
         */
        Log.i("TalrivanE", "引擎已加载，mmap 索引：$usingMmap")
        return true
    }

    /** 扩展条目 JSON。未加载 → "{}" */
    fun queryProfile(input: String): String {
        if (handle == 0L) return "{}"
        return synchronized(lock) { nativeQueryProfile(handle, input) }
    }

    fun pinyinOf(word: String): String? {
        if (handle == 0L || word.isEmpty()) return null
        return synchronized(lock) { nativePinyinOf(handle, word) }
    }
    /**
     * setScript and script report 0 when unloaded, the same value as SCRIPT_OFF; toScript returns
     * its input unchanged when unloaded or for empty text.
     */
    fun setScript(mode: Int): Int = if (handle == 0L) 0 else synchronized(lock) { nativeSetScript(handle, mode) }
    fun script(): Int = if (handle == 0L) 0 else synchronized(lock) { nativeScript(handle) }
    fun toScript(text: String): String = if (handle == 0L || text.isEmpty()) text else synchronized(lock) { nativeToScript(handle, text) }
    data class Row(val key: String, val value: String, val weight: Long)
    /** 词条反查编码；未加载 → null。 */
    fun pinyinFor(word: String): String? = if (handle == 0L) null else synchronized(lock) { nativePinyinFor(handle, word) }

    fun resolvePinyin(input: String): String? {
        if (handle == 0L || input.isEmpty()) return null
        // A null native result yields null; otherwise only a non-empty "pinyin" field of the
        // returned object is accepted, and malformed JSON also yields null.
        val json = synchronized(lock) { nativeResolvePinyin(handle, input) } ?: return null
        return try { JSONObject(json).optString("pinyin").takeIf { it.isNotEmpty() } } catch (_: Throwable) { null }
    }

    /**
     * Decodes an array of objects with key, value and weight; non-object entries are skipped and
     * missing fields become "" or 0, so [{"value":"x"}] gives one Row("", "x", 0). Null, blank or
     * malformed input yields an empty list.
     */
    private fun rows(json: String?): List<Row> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val a = JSONArray(json)
            (0 until a.length()).mapNotNull {
                val o = a.optJSONObject(it) ?: return@mapNotNull null
                Row(o.optString("key"), o.optString("value"), o.optLong("weight"))
            }
        } catch (_: Throwable) { emptyList() }
    }
    /** 用户词条列表。 */
    fun userRows(): List<Row> = if (handle == 0L) emptyList() else rows(synchronized(lock) { nativeUserList(handle) })
    /** 词库条目（按 term 筛选，分页）。 */
    fun dictRows(term: String, limit: Int = 50, offset: Int = 0): List<Row> =
        if (handle == 0L) emptyList() else rows(synchronized(lock) { nativeDictSearchPage(handle, term, limit, offset) })
    /**
     * The name-list helpers below reuse rows() and keep only each row's value field, so a row's
     * key and weight are discarded.
     */
    fun dictCount(term: String): Long = if (handle == 0L) 0L else synchronized(lock) { nativeDictCount(handle, term) }
    /** 黑/白名单词列表。 */
    fun nameList(black: Boolean): List<String> =
        if (handle == 0L) emptyList() else rows(synchronized(lock) { nativeNameList(handle, black) }).map { it.value }
    /**
     * nameAdd sends a fixed reason label chosen by list type and, like mainUpsert, succeeds only
     * when native code returns exactly 1; nameRemove, userRemove and mainDelete accept any
     * positive count.
     */
    fun nameAdd(black: Boolean, word: String): Boolean =
        if (handle == 0L) false else synchronized(lock) { nativeNameAdd(handle, black, word, if (black) "用户屏蔽" else "用户置顶") } == 1
    fun nameRemove(black: Boolean, word: String): Boolean =
        if (handle != 0L) synchronized(lock) { nativeNameRemove(handle, black, word) } > 0 else false
    fun userAdd(pinyin: String, word: String): Boolean =
        if (handle != 0L) synchronized(lock) { nativeUserAdd(handle, pinyin, word) } else false
    fun userRemove(pinyin: String, word: String): Boolean =
        if (handle != 0L) synchronized(lock) { nativeUserRemove(handle, pinyin, word) } > 0 else false
    fun mainUpsert(pinyin: String, word: String, weight: Long): Boolean =
        if (handle != 0L) synchronized(lock) { nativeMainUpsert(handle, pinyin, word, weight) } == 1 else false
    fun mainDelete(pinyin: String, word: String): Boolean =
        if (handle != 0L) synchronized(lock) { nativeMainDelete(handle, pinyin, word) } > 0 else false

    /** 查词 → 候选词数组（失败空）。 */
    fun query(input: String): List<String> {
        if (handle == 0L || input.isEmpty()) return emptyList()
        return synchronized(lock) { parse(nativeQuery(handle, input)) }
    }

    /** T9 数字键序 → 候选词数组。 */
    fun queryT9(digits: String): List<String> {
        if (handle == 0L || digits.isEmpty()) return emptyList()
        return synchronized(lock) { parse(nativeQueryT9(handle, digits)) }
    }

    /** 拼音输入 → 引擎整句候选（取首个）。输入不足 2 字符、失败或空 → null。 */
    fun sentence(input: String): String? {
        // Inputs shorter than two characters skip the native call; only the first parsed candidate
        // is returned, so an empty array gives null.
        if (handle == 0L || input.length < 2) return null
        return parse(synchronized(lock) { nativeSmartSentence(handle, input) }).firstOrNull()
    }

    /** T9 数字 → 拼音数组。解析失败降级空。 */
    fun t9Readings(digits: String): List<String> {
        if (handle == 0L || digits.isEmpty()) return emptyList()
        val json = synchronized(lock) { nativeT9Readings(handle, digits) }
        // Expects a flat array of strings; empty entries are filtered out, and malformed JSON
        // yields an empty list instead of an exception.
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } }
        } catch (_: Throwable) { emptyList() }
    }

    /** 按读音反查 → 候选数组。未加载空。 */
    fun queryReading(reading: String): List<String> {
        if (handle == 0L || reading.isEmpty()) return emptyList()
        return synchronized(lock) { parse(nativeQueryReading(handle, reading)) }
    }

    /** 学习：记录输入与所选词。失败静默。 */
    fun learn(input: String, word: String) {
        // An empty input or word returns without calling native code; any throwable from the
        // native call is swallowed, so a failed learn never reaches the caller.
        if (handle == 0L || input.isEmpty() || word.isEmpty()) return
        try { synchronized(lock) { nativeLearn(handle, input, word) } } catch (_: Throwable) {}
    }

    fun close() = synchronized(lock) {
        // Under the lock, so the handle is not freed while another thread's query still uses it.
        if (handle != 0L) {
            try { nativeFree(handle) } catch (_: Throwable) {}
            // Resetting to zero after freeing makes later calls take the unloaded path and lets
            // load() open a fresh handle.
            handle = 0L
        }
    }

    /** 解析候选 JSON 数组 → 候选数组；结果已滤空字符串，解析失败返回空。 */
    private fun parse(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    // Plain strings are taken as they are. An object contributes its "word", or
                    // its "value" when "word" is empty or absent. Any other element becomes "" and
                    // is dropped by the check below. For example,
                    // ["你",{"word":"好"},{"value":"吗"},3] yields [你, 好, 吗].
                    val w: String = when (val v = arr.opt(i)) {
                        is String -> v
                        is JSONObject -> v.optString("word").ifEmpty { null }
                            ?: v.optString("value")
                            ?: v.optString("sentence")
                            ?: ""
                        else -> ""
                    }
                    if (w.isNotEmpty()) add(w)
                }
            }
        } catch (_: Throwable) { emptyList() }
    }
}
