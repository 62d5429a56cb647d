/*
 * Keeps the keyboard's settings in one private SharedPreferences file: layout mode, simplified or
 * traditional output, translation target language, and the open API switch and port. Each getter
 * reads the file again and falls back to a default. Each setter writes through apply(), so a later
 * read sees the new value in memory while the disk write finishes in the background. The cycling
 * helpers read the current value, pick the next one, store it and return it.
 */
package com.talrivan.ime

import android.content.Context

/**
 * 键盘布局偏好：
 *   "26" = 拼音 26 键全键盘（默认）
 *   "t9" = 中文拼音 T9 九宫键盘
 *   "en" = 英文 26 键
 */
object LayoutPref {
    /**
     * mode returns any stored string as it is. For an unknown value, label shows pinyin 26, next
     * moves to PY26 and switchPinyin moves to PY9.
     */
    const val PY26 = "26"      // 拼音26键（默认）
    const val EN26 = "en"     // 英文26键
    const val PY9 = "t9"        // 拼音9键（T9）
    private const val FILE = "talrivan_prefs"
    private const val KEY_LAYOUT = "layout"
    /**
     * scriptMode reads this key whenever it exists and uses the KEY_TRAD boolean only when it is
     * absent. setScriptMode writes both keys so that either read path gives the same answer.
     */
    private const val KEY_SCRIPT = "script_mode"       // 0=简体 1=繁体（简繁已简化为二态，旧值 2 读取时归一为 0）
    private const val KEY_TRAD = "traditional"         // 兼容旧键
    private const val KEY_TLANG = "translate_lang"     // 全局首选翻译目标语言
    private const val KEY_OPEN_API = "open_api_enabled"
    private const val KEY_OPEN_API_PORT = "open_api_port"
    const val SCRIPT_OFF = 0
    const val SCRIPT_S2T = 1
    @Deprecated("简繁已简化为二态（0=简 1=繁），旧值 2 读取时归一为 0")
    const val SCRIPT_T2S = 2

    /** 支持的翻译目标语言（语言代码 → 显示名）。 */
    val TRANSLATE_LANGS: List<Pair<String, String>> = listOf(
        "en" to "英语",
        "zh-CN" to "简体中文",
        "zh-TW" to "繁体中文",
        "ja" to "日语",
        "ko" to "韩语",
        "fr" to "法语",
        "de" to "德语",
        "es" to "西班牙语",
        "ru" to "俄语",
        "it" to "意大利语",
        "pt" to "葡萄牙语",
        "vi" to "越南语",
        "th" to "泰语",
        "ar" to "阿拉伯语",
        "nl" to "荷兰语",
        "pl" to "波兰语",
        "tr" to "土耳其语",
        "id" to "印尼语",
        "ms" to "马来语",
        "hi" to "印地语",
    )

    /** 语言代码 → 单字短码。 */
    private val SHORT_LANG = mapOf(
        "en" to "英", "zh-CN" to "中", "zh-TW" to "繁",
        "ja" to "日", "ko" to "韩", "fr" to "法", "de" to "德",
        "es" to "西", "ru" to "俄", "it" to "意", "pt" to "葡",
        "vi" to "越", "th" to "泰", "ar" to "阿", "nl" to "荷",
        "pl" to "波", "tr" to "土", "id" to "尼", "ms" to "马", "hi" to "印",
    )

    /**
     * getString is nullable to Kotlin, so the elvis operator keeps the result non-null.
     */
    fun mode(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LAYOUT, PY26) ?: PY26

    /**
     * The mode string is stored without checking it against the three constants.
     */
    fun setMode(ctx: Context, mode: String) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_LAYOUT, mode).apply()

    fun isT9(ctx: Context) = mode(ctx) == PY9
    fun isEn(ctx: Context) = mode(ctx) == EN26

    /** 布局在 26→9→en→26 循环切换。 */
    fun next(ctx: Context): String {
        // The cycle runs PY26 → PY9 → EN26 → PY26. Any unrecognised stored value also moves on to
        // PY26.
        val next = when (mode(ctx)) {
            PY26 -> PY9
            PY9 -> EN26
            else -> PY26   // EN26 → PY26
        }
        setMode(ctx, next)
        return next
    }

    /** 拼音 26 键 ↔ 拼音 T9 切换。 */
    fun switchPinyin(ctx: Context): String {
        // Only PY9 leads to PY26. From EN26 or any other value this goes to PY9, so calling it in
        // English mode lands in pinyin T9.
        val next = if (mode(ctx) == PY9) PY26 else PY9
        setMode(ctx, next)
        return next
    }

    /** 工具条按钮文字：展示当前布局 */
    fun label(ctx: Context): String = when (mode(ctx)) {
        PY9 -> "拼音 9 键"
        EN26 -> "英文 26 键"
        else -> "拼音 26 键"
    }

    // --- 简体/繁体输出（工具条按钮二态）---
    fun scriptMode(ctx: Context): Int {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // raw can be any int stored earlier, such as the old 2. It becomes the boolean-derived
        // value only when KEY_SCRIPT was never written.
        val raw = if (p.contains(KEY_SCRIPT)) p.getInt(KEY_SCRIPT, SCRIPT_OFF)
        else (if (p.getBoolean(KEY_TRAD, false)) SCRIPT_S2T else SCRIPT_OFF)
        // 简繁已简化为二态：旧 SCRIPT_T2S(2) 归一为「简(0)」
        return if (raw == SCRIPT_S2T) SCRIPT_S2T else SCRIPT_OFF
    }
    fun setScriptMode(ctx: Context, mode: Int) {
        // Only 1 is kept. An input of 2, -1 or any other number is stored as SCRIPT_OFF.
        val norm = if (mode == SCRIPT_S2T) SCRIPT_S2T else SCRIPT_OFF
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putInt(KEY_SCRIPT, norm)
            .putBoolean(KEY_TRAD, norm == SCRIPT_S2T)   // 兼容旧读取路径
            .apply()
    }
    /** 简/繁 点击切换（二态，带回环；旧 SCRIPT_T2S(2) 经 scriptMode 归一为 0）。 */
    fun nextScriptMode(ctx: Context): Int {
        // Because scriptMode has already normalised the value, a stored 2 reads as 0 here and
        // toggles to 1.
        val next = if (scriptMode(ctx) == SCRIPT_S2T) SCRIPT_OFF else SCRIPT_S2T
        setScriptMode(ctx, next)
        return next
    }
    /** 工具条按钮显示（二态）：简 / 繁。 */
    fun scriptLabel(ctx: Context): String = if (scriptMode(ctx) == SCRIPT_S2T) "繁" else "简"

    // 兼容旧调用点（trad→s2t）
    fun traditional(ctx: Context): Boolean = scriptMode(ctx) == SCRIPT_S2T
    /**
     * Maps the old boolean call onto the two-state script mode.
     */
    fun setTraditional(ctx: Context, on: Boolean) = setScriptMode(ctx, if (on) SCRIPT_S2T else SCRIPT_OFF)

    /** 语言代码对应的单字短码，未知代码原样返回。 */
    fun shortLang(code: String): String = SHORT_LANG[code] ?: code

    /**
     * The stored code is not checked against TRANSLATE_LANGS, so nextTranslateLang must handle
     * unknown codes.
     */
    fun translateLang(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_TLANG, "en") ?: "en"
    fun setTranslateLang(ctx: Context, lang: String) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_TLANG, lang).apply()
    /** 循环切换目标语言（按 [TRANSLATE_LANGS] 顺序，到尾后回到首项）。 */
    fun nextTranslateLang(ctx: Context): String {
        val cur = translateLang(ctx)
        val i = TRANSLATE_LANGS.indexOfFirst { it.first == cur }
        // With 20 entries, "hi" at index 19 gives (19+1) % 20 = 0, which wraps to "en". An unknown
        // code (i = -1) also restarts at index 0.
        val next = TRANSLATE_LANGS[((if (i < 0) 0 else i + 1)) % TRANSLATE_LANGS.size].first
        setTranslateLang(ctx, next)
        return next
    }

    // --- Open API（默认关）---
    fun openApiEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_OPEN_API, false)

    fun setOpenApiEnabled(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPEN_API, on).apply()

    fun openApiPort(ctx: Context): Int {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_OPEN_API_PORT, OpenApiServer.DEFAULT_PORT)
        // A stored port outside 1..65535 falls back to DEFAULT_PORT, so callers always get a valid
        // port number.
        return if (p in 1..65535) p else OpenApiServer.DEFAULT_PORT
    }

    /**
     * Out-of-range input such as 0 or 70000 is stored as OpenApiServer.DEFAULT_PORT instead of
     * being rejected, matching the range rule in openApiPort.
     */
    fun setOpenApiPort(ctx: Context, port: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_OPEN_API_PORT, if (port in 1..65535) port else OpenApiServer.DEFAULT_PORT).apply()
}
