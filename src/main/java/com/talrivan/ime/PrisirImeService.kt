/*
 * Implements an Android input method that turns key taps into committed text through pinyin or
 * nine-key (T9) composition, candidate choice, simplified/traditional conversion and translation.
 * Key events arrive through the KeyboardView.Listener callbacks, which edit `composing` and the
 * shift state and then call refresh. refresh pushes that state to the KeyboardView and hands the
 * Engine lookup to a single worker thread; the worker posts the result back to the main thread,
 * where it is applied only if querySeq still matches. The active scheme comes from LayoutPref and
 * syncLayout re-reads it on key presses, window shows and an in-app broadcast; a changed scheme
 * rebuilds the view through refreshInputView. Committing a word teaches Engine the code-to-word
 * pair and clears both lookup caches.
 */
package com.talrivan.ime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.core.content.ContextCompat

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// 输入法服务：按键、候选、方案切换、简繁与翻译；中文查询走 Engine
class PrisirImeService : InputMethodService(), KeyboardView.Listener {

    /**
     * Null until buildInputView runs. Most view updates return early when it is null, while the
     * state fields are still changed.
     */
    private var keyboard: KeyboardView? = null
    /**
     * Uncommitted input: lowercase letters in the 26-key scheme, or digits 2–9 on the T9 page.
     * Empty means nothing is pending, and refresh then clears the candidates and readings.
     */
    private var composing: String = ""
    private var mode: String = "26"      // "26" | "t9" | "en"（首页方案：26键/九宫/英）
    /**
     * It is assigned only from a non-"en" mode or from LayoutPref.switchPinyin. LANG reads it to
     * return from English.
     */
    private var pinyinMode: String = "26" // 中英切换时记住上一个拼音方案
    private var shift: Boolean = false
    private var shiftLocked: Boolean = false
    /**
     * elapsedRealtime of the previous shift tap. A second tap within 700 ms while shift is on
     * locks caps, and 0 means no tap is pending.
     */
    private var lastShiftTapMs: Long = 0L

    // 单工作线程串行执行 Engine 查询；发起新查询前清掉排队中的旧任务，
    // querySeq 丢弃过期的候选结果。
    private val queryPool = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    /**
     * refresh bumps it on the main thread, and the worker task and the posted callback each
     * compare their captured copy with it. Because of this, a lookup for older input cannot
     * overwrite candidates for newer input.
     */
    @Volatile private var querySeq: Int = 0    // 版本号：候选回来时若已过期则丢弃
    /**
     * Brings worker results back to the UI thread and paces the self-test taps.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 候选查询缓存（按访问顺序）
    private val candCache = LinkedHashMap<String, List<String>>(64, 0.75f, true)
    // 九宫查询缓存：按数字串复用词/读音
    private val t9Cache = LinkedHashMap<String, Engine.T9Result>(32, 0.75f, true)

    // 九宫读音/词：后台线程与主线程共用，加 @Volatile
    @Volatile private var t9Readings: List<String> = emptyList()
    /**
     * Reading picked on the pinyin bar. Empty means the T9 lookup goes by digits alone, and any
     * edit to composing clears it.
     */
    @Volatile private var t9Reading: String = ""
    /**
     * Unconverted words from the last applied lookup, while kb.candidates may hold
     * script-converted copies. commitTop and onCandidate read this list.
     */
    @Volatile private var curCands: List<String> = emptyList()

    // 按键计数（自测用）
    private var keyPressCount = 0
    /**
     * Bumped on every key as well as on every request, so typing also discards a translation still
     * in flight.
     */
    private var translateSeq = 0 // 翻译请求序号：过期的翻译结果不显示
    /**
     * Set by doTranslate and read by onTranslation to decide whether composing text is cleared
     * before the translation is committed.
     */
    private var translationFromCandidates = false

    /**
     * True for the "en" scheme or a password field. Letters are then committed directly, commas
     * and periods stay ASCII, and convertOut skips script conversion.
     */
    private var english: Boolean = false // 英文直输标志

    /**
     * Any mode other than "t9" or "en" falls back to the 26-key letter page.
     */
    private fun homePage(): Page = when (mode) { "t9" -> Page.T9; "en" -> Page.LETTERS_EN; else -> Page.LETTERS }

    // 以 LayoutPref 为准：方案变了就重建键盘，否则把字母页切回当前方案的首页。
    private fun syncLayout() {
        val want = LayoutPref.mode(this)
        // A changed scheme rebuilds the whole view, which already drops composing, readings and
        // shift state, so nothing else here needs adjusting.
        if (want != mode) {
            mode = want
            if (mode != "en") pinyinMode = mode
            english = (mode == "en")
            refreshInputView()
            return
        }
        val kb = keyboard ?: return
        // Only letter-type pages are forced back. Number and symbol pages stay open, so calling
        // syncLayout on every key does not pull the user off them.
        if (kb.page == Page.LETTERS || kb.page == Page.T9 || kb.page == Page.LETTERS_EN) {
            val target = homePage()
            if (kb.page != target) kb.page = target
        }
    }

    // 应用内切换方案的广播：立即重套布局。不 export，仅本应用可发
    private val layoutChanged = object : BroadcastReceiver() {
        // refresh after syncLayout redraws candidates and labels for whatever composition
        // survived.
        override fun onReceive(c: Context?, intent: Intent?) {
            syncLayout()
            refresh()
        }
    }

    // 自测入口：收到广播后按 interval/count 合成快打，结果广播回传。不 export，仅本应用可发。
    private val selfTestReq = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // A null intent or missing extras fall back to 90 ms and 12 taps.
            val interval = intent?.getLongExtra("interval", 90L) ?: 90L
            val count = intent?.getIntExtra("count", 12) ?: 12
            val svc = this@PrisirImeService
            svc.selfTestFastTyping(interval, count) { got, sent ->
                svc.sendBroadcast(Intent(ACTION_SELFTEST_RESULT).setPackage(svc.packageName).putExtra("got", got).putExtra("sent", sent))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Publishes this instance through the companion's `current`; onDestroy clears it again.
        current = this
        ContextCompat.registerReceiver(this, layoutChanged, IntentFilter(ACTION_LAYOUT_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, selfTestReq, IntentFilter(ACTION_SELFTEST), ContextCompat.RECEIVER_NOT_EXPORTED)
        // A failure here is only logged. resolve still runs below, and Engine.load gets whatever
        // path it returns.
        try { DbLocator.ensureFromAssets(this); DbLocator.ensureInstalled(this) }
        catch (t: Throwable) { Log.w("TalrivanE", "词库落位: ${t.message}") }
        val path = DbLocator.resolve(this).absolutePath
        Engine.load(path)
        // A failure to start the translator is ignored; the keyboard works without it.
        try { Translator.init(this) } catch (_: Throwable) {}
        // 后台预热首次查询
        queryPool.execute { try { Engine.query("ni"); Engine.t9Query("64") } catch (_: Throwable) {} }
        // 应用 OpenApiServer 的偏好设置
        try { OpenApiServer.applyPref(this) } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        try { unregisterReceiver(layoutChanged) } catch (_: Throwable) {}
        try { unregisterReceiver(selfTestReq) } catch (_: Throwable) {}
        current = null
        // shutdown refuses new tasks but lets an already queued lookup finish.
        queryPool.shutdown()
        super.onDestroy()
    }

    // 自测：按 intervalMs 向键盘注入 count 次合成触摸，结束后回调实际收到的按键数与发送数。
    fun selfTestFastTyping(intervalMs: Long, count: Int, onDone: (Int, Int) -> Unit) {
        // Without a view, one is built through onCreateInputView, which also stores it in
        // `keyboard`. It is then measured, laid out and drawn offscreen at 1200×760 so that key
        // positions exist before touches are injected.
        var v = keyboard
        if (v == null) {
            v = onCreateInputView() as? KeyboardView
            if (v != null) {
                v.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.EXACTLY))
                v.layout(0, 0, 1200, 760)
                v.draw(Canvas(Bitmap.createBitmap(1200, 760, Bitmap.Config.ARGB_8888)))
            }
        }
        val kb = v
        // A zero-width view or a missing character-key center reports 0 keys received out of
        // `count` sent.
        if (kb == null || kb.width <= 0) { onDone(0, count); return }
        val c = kb.debugCharKeyCenter() ?: run { onDone(0, count); return }
        // keyPressCount rises once per onKey call, so the difference at the end is the number of
        // taps that reached onKey.
        val startLen = keyPressCount
        val savedComposing = composing
        val base = SystemClock.uptimeMillis()
        var sent = 0
        fun step() {
            if (sent >= count) {
                val got = keyPressCount - startLen
                composing = savedComposing   // 还原：不留残留串
                refresh()
                onDone(got, count)
                return
            }
            // Event times sit on a synthetic timeline: with interval 90, the third tap (sent=2)
            // goes down at base+180 and up at base+205. The actual pacing comes from postDelayed.
            val t = base + sent * intervalMs
            val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.first, c.second, 0)
            kb.dispatchTouchEvent(down)
            down.recycle()
            val up = MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_UP, c.first, c.second, 0)
            kb.dispatchTouchEvent(up)
            up.recycle()
            sent++
            // 下一键排到 interval 之后
            mainHandler.postDelayed({ step() }, intervalMs)
        }
        mainHandler.post { step() }
    }

    // 每次切到输入法都重读方案（避免呼出时仍是上次的九宫/默认 26 键）
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) { super.onStartInputView(info, restarting); syncLayout(); refresh() }

    /**
     * Re-reads the scheme each time the window appears, like onStartInputView.
     */
    override fun onWindowShown() { super.onWindowShown(); syncLayout(); refresh() }

    // 创建视图：按当前方案建键盘
    override fun onCreateInputView(): View = buildInputView()

    // 配置变化（如旋转、分屏）时重建键盘
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); if (keyboard != null) refreshInputView() }

    /**
     * Called for a new view and by refreshInputView. mode and pinyinMode are re-read from
     * LayoutPref here, so a preference must be saved before a rebuild for the rebuild to use it.
     */
    private fun buildInputView(): View {
        mode = LayoutPref.mode(this)
        if (mode != "en") pinyinMode = mode
        // A password field forces english while mode keeps the stored scheme.
        english = (mode == "en") || isPassword(currentInputEditorInfo)
        val kb = KeyboardView(this)
        kb.listener = this
        kb.page = homePage()
        keyboard = kb
        return kb
    }

    private fun refreshInputView() {
        // The new view starts empty, so composition and shift state are dropped with the old view.
        composing = ""; shift = false; shiftLocked = false; lastShiftTapMs = 0L
        t9Reading = ""; t9Readings = emptyList()
        keyboard?.resetCandidates()
        setInputView(buildInputView())
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Only a password field changes state here; other fields keep the current english flag.
        if (isPassword(attribute)) { english = true; composing = ""; refresh() }
    }

    private fun isPassword(attribute: EditorInfo?): Boolean {
        // 密码框强制英文，不掺中文
        val t = (attribute?.inputType ?: 0) and InputType.TYPE_MASK_VARIATION
        // Any of the password variations forces direct English. Only the english flag changes,
        // not mode, and onFinishInput resets it; a keyboard built for the field keeps it.
        return t == InputType.TYPE_TEXT_VARIATION_PASSWORD
            || t == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            || t == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
    }

    // 结束输入：清组字、英文标志和上档状态
    override fun onFinishInput() {
        super.onFinishInput()
        composing = ""; english = false; shift = false; shiftLocked = false; lastShiftTapMs = 0L
        refresh()
    }

    /* ---- KeyboardView.Listener ---- */
    override fun onKey(key: KeySpec) { keyPressCount++; translateSeq++; syncLayout(); val ic = currentInputConnection ?: return; val t9 = (keyboard?.page == Page.T9)
        // Every key first counts toward the self-test, invalidates pending translations and
        // re-syncs the scheme. With no input connection nothing else happens. t9 is taken from the
        // page shown, not from mode.
        when (key.type) {
            // Pending composition is committed as the top candidate first, so it never carries
            // over a page change.
            KeyType.PAGE_LETTERS, KeyType.PAGE_NUMBERS, KeyType.PAGE_SYM1, KeyType.PAGE_SYM2 -> {
                if (composing.isNotEmpty()) commitTop()
                keyboard?.page = when (key.type) {
                    KeyType.PAGE_LETTERS -> homePage()
                    KeyType.PAGE_NUMBERS -> Page.NUMBERS
                    KeyType.PAGE_SYM1 -> Page.SYM1
                    else -> Page.SYM2
                }
            }
            KeyType.CHAR -> {
                // The key code wins; an empty code falls back to the lowercased label, e.g. label
                // "A" gives "a".
                val ch = key.code.ifEmpty { key.label.lowercase() }
                // Digits count as code only on the t9 page outside password fields. Elsewhere they
                // fall through to the english, letter or punctuation branches.
                val isDigit = t9 && !english && ch.length == 1 && ch[0] in '0'..'9'
                val isLetter = ch.length == 1 && ch[0] in 'a'..'z'
                when {
                    isDigit -> { // 九宫：1、0 直接上屏，其余数字攒码
                        // On the T9 page, 1 and 0 commit at once even while a code is pending,
                        // while 2–9 extend it. For example, tapping 6 then 4 makes composing "64".
                        if (ch == "1" || ch == "0") ic.commitText(ch, 1)
                        else { composing += ch; t9Reading = ""; t9Readings = emptyList(); refresh() }
                    }
                    english -> {
                        // shift=单次大写；锁定=大写锁定
                        val s = if (shift && isLetter) ch.uppercase() else ch
                        ic.commitText(s, 1)
                        // A one-shot shift clears after one committed character; a locked shift
                        // stays on.
                        if (shift && !shiftLocked) { shift = false; refresh() }
                    }
                    // In Chinese input, letters extend the code and drop any chosen reading; other
                    // characters are mapped through cnPunct when an entry exists.
                    isLetter -> { composing += ch; t9Reading = ""; t9Readings = emptyList(); refresh() }
                    else -> ic.commitText(KeyboardLayout.cnPunct[ch] ?: ch, 1) // 中文下按标点表转换
                }
            }
            KeyType.SHIFT -> {
                val now = SystemClock.elapsedRealtime()
                when {
                    shiftLocked -> { shift = false; shiftLocked = false; lastShiftTapMs = 0L }
                    // Locked goes to off; shift on plus a tap within 700 ms locks; otherwise shift
                    // toggles. Taps at 0 and 500 ms turn shift on and then lock it, while taps at
                    // 0 and 900 ms turn it on and then off.
                    shift && now - lastShiftTapMs < 700L -> { shift = true; shiftLocked = true; lastShiftTapMs = now }
                    else -> { shift = !shift; lastShiftTapMs = now }
                }
                refresh()
            }
            KeyType.DELETE -> {
                // Deletes one code character while composing, and only deletes a character before
                // the cursor when nothing is pending.
                if (composing.isNotEmpty()) { composing = composing.dropLast(1); t9Reading = ""; t9Readings = emptyList(); refresh() }
                else ic.deleteSurroundingText(1, 0)
            }
            // With a pending code, space only commits the top candidate and adds no space.
            KeyType.SPACE -> { if (composing.isNotEmpty()) { commitTop(); } else ic.commitText(" ", 1) }
            // Enter reaches the editor as a raw key down/up pair after any composition has been
            // committed.
            KeyType.ENTER -> { if (composing.isNotEmpty()) commitTop(); sendDown(ic, KeyEvent.KEYCODE_ENTER); sendUp(ic, KeyEvent.KEYCODE_ENTER) }
            KeyType.LANG -> {
                if (composing.isNotEmpty()) commitTop()
                // Toggles between "en" and the remembered pinyin scheme. For example, in "t9" LANG
                // goes to "en" with pinyinMode "t9", and the next LANG returns to "t9".
                val target = if (mode == "en") pinyinMode else "en"
                if (mode != "en") pinyinMode = mode
                // Saved before refreshInputView, because buildInputView reads the scheme back from
                // LayoutPref.
                LayoutPref.setMode(this, target)
                mode = target
                english = (target == "en")
                shift = false; shiftLocked = false; lastShiftTapMs = 0L
                refreshInputView()
                // The broadcast also reaches this service's own receiver, whose syncLayout then
                // finds mode already matching.
                notifyLayoutChanged()
            }
            KeyType.LAYOUT_SWITCH -> {
                if (composing.isNotEmpty()) commitTop()
                val target = LayoutPref.switchPinyin(this)
                // Always leaves English and takes LayoutPref's returned scheme as both mode and
                // pinyinMode.
                mode = target; pinyinMode = target; english = false
                shift = false; shiftLocked = false; lastShiftTapMs = 0L
                refreshInputView()
                notifyLayoutChanged()
            }
            KeyType.COMMA, KeyType.PERIOD -> {
                if (composing.isNotEmpty()) commitTop()
                val raw = if (key.type == KeyType.COMMA) "," else "."
                // In English the raw mark is committed; otherwise its cnPunct mapping is used if
                // present.
                ic.commitText(if (english) raw else (KeyboardLayout.cnPunct[raw] ?: raw), 1)
            }
        }
    }

    override fun onCandidate(word: String) {
        val ic = currentInputConnection ?: return
        // word 可能是已转繁的那份，回查原词（当前激活的简体候选）
        val orig = curCands.firstOrNull { Engine.toScript(it) == word } ?: word
        val out = convertOut(orig)
        ic.commitText(out, 1)
        // 九宫：优先按词反查拼音学习，查不到再用当前读音
        val reading = if (mode == "t9") {
            (Engine.pinyinOf(orig)?.replace(" ", "")?.ifEmpty { null }
                ?: t9Reading.replace(" ", "").ifEmpty { null })?.also { Engine.learn(it, orig) }
        } else {
            // 26-key input learns the typed code, and also the word's own pinyin when that differs
            // from the code.
            Engine.learn(composing, orig)
            // 另按词自身拼音再学一遍
            val own = Engine.pinyinOf(orig)?.replace(" ", "")
            if (own != null && own.isNotEmpty() && own != composing) Engine.learn(own, orig)
            null
        }
        // Learning changes the ranking, so both caches are emptied before refresh queries again.
        forgetCached()
        composing = ""; t9Reading = ""; t9Readings = emptyList(); shift = false; shiftLocked = false; lastShiftTapMs = 0L
        refresh()
    }

    override fun onTranslation(text: String) {
        val ic = currentInputConnection ?: return
        // When the source was the composition or a candidate, any composing span in the editor is
        // cleared before the translation is committed.
        if (translationFromCandidates && composing.isNotEmpty()) {
            try { ic.setComposingText("", 1) } catch (_: Throwable) {}
        }
        ic.commitText(text, 1)
        composing = ""; t9Reading = ""; t9Readings = emptyList(); curCands = emptyList()
        shift = false; shiftLocked = false; lastShiftTapMs = 0L
        translationFromCandidates = false
        keyboard?.resetCandidates()
        refresh()
    }

    override fun onTool(action: KeyboardView.ToolAction) {
        when (action) {
            KeyboardView.ToolAction.TOGGLE_TRADITIONAL -> {
                // nextScriptMode advances and returns the stored script setting, which is applied
                // to Engine at once; refresh then redraws the label and candidates.
                Engine.setScript(LayoutPref.nextScriptMode(this))
                refresh()
            }
            KeyboardView.ToolAction.TRANSLATE -> doTranslate()
            KeyboardView.ToolAction.OPEN_LANG_PICKER -> {
                val kb = keyboard ?: return
                kb.langPicker = !kb.langPicker
                // Picker entries pair each language code with its short label.
                val items = LayoutPref.TRANSLATE_LANGS.map { it.first to LayoutPref.shortLang(it.first) }
                kb.langItems = items
                kb.invalidate()
            }
        }
    }

    // 九宫：点拼音条切换读音并重查候选。
    override fun onReading(reading: String) {
        // The next refresh re-runs the lookup with the new reading, or by digits when it was
        // cleared.
        t9Reading = if (t9Reading == reading) "" else reading   // 再点同一读音→取消
        refresh()
    }

    override fun onTranslateWord(word: String) { doTranslate(word) }

    override fun onSelectLang(code: String) {
        // The choice is saved before the view check, so it is kept even without a keyboard.
        LayoutPref.setTranslateLang(this, code)
        val kb = keyboard ?: return
        kb.langPicker = false
        kb.translateLangLabel = LayoutPref.shortLang(code)
        kb.invalidate()
        // 选完语言直接重译
        doTranslate()
    }

    private fun doTranslate(source: String? = null) {
        val kb = keyboard ?: return
        val ic = currentInputConnection ?: return

        // fromCandidates=true 表示翻译的是传入的词或候选/组字，上屏译文时先清掉组字。
        var src = source?.trim().orEmpty()
        var fromCandidates = (source != null)

        // 1) 选区
        if (src.isEmpty()) {
            try {
                src = ic.getSelectedText(0)?.toString()?.trim().orEmpty()
            } catch (_: Throwable) {}
        }

        // 2) 无选区则整段抓上下文发译
        var fromFullText = false
        // Whole-field text is used only while nothing is composing, so a pending code goes to step
        // 3 instead. Up to 10000 characters are read on each side of the cursor.
        if (src.isEmpty() && composing.isEmpty()) {
            try {
                val before = ic.getTextBeforeCursor(10000, 0)?.toString().orEmpty()
                val after = ic.getTextAfterCursor(10000, 0)?.toString().orEmpty()
                val fullText = (before + after).trim()
                if (fullText.isNotEmpty()) {
                    src = fullText
                    fromFullText = true
                }
            } catch (_: Throwable) {}
        }

        if (src.isEmpty()) {
            // 3) 无选区/无全文：拿当前候选或组字原文
            src = kb.candidates.firstOrNull() ?: composing
            // Marked so that onTranslation clears the composing text before committing the
            // translation.
            fromCandidates = src.isNotEmpty()
        }

        if (src.isEmpty()) {
            kb.statusLine = "先打点字再翻译"
            kb.invalidate()
            return
        }

        val tl = LayoutPref.translateLang(this)
        translationFromCandidates = fromCandidates
        // Any key press or newer request bumps translateSeq, so this callback is then dropped.
        val seq = ++translateSeq
        kb.statusLine = "翻译中…"
        kb.invalidate()
        Translator.translate(src, tl) { outcome ->
            val k = keyboard ?: return@translate
            if (seq != translateSeq) return@translate // 旧请求过期丢弃
            // A 20-character source shows as its first 12 characters plus "…".
            val preview = if (src.length > 12) src.take(12) + "…" else src
            val scopeLabel = if (fromFullText) "（全文）" else ""
            when (outcome) {
                is Translator.Outcome.Ok -> {
                    k.translations = listOf(outcome.text)
                    k.statusLine = "$preview → ${LayoutPref.shortLang(tl)}$scopeLabel${if (outcome.offline) "（离线词库）" else ""}"
                }
                is Translator.Outcome.Err -> {
                    k.translations = emptyList()
                    k.statusLine = "翻译失败：${outcome.reason}"
                }
            }
            k.invalidate()
        }
    }

    /**
     * The English flag or the "en" scheme skips script conversion.
     */
    private fun convertOut(word: String): String =
        if (english || mode == "en") word else Engine.toScript(word)

    private fun notifyLayoutChanged() {
        // 显式 package：只发给本应用
        sendBroadcast(Intent(ACTION_LAYOUT_CHANGED).setPackage(packageName))
    }

    private fun commitTop() {
        // If no lookup has landed yet, the raw code is committed, and in that case nothing is
        // learned.
        val top = curCands.firstOrNull() ?: composing
        val ic = currentInputConnection ?: return
        ic.commitText(convertOut(top), 1)
        if (top != composing) Engine.learn(composing, top)   // 上屏的不是原码时记下对应关系
        forgetCached()
        composing = ""; t9Reading = ""; t9Readings = emptyList(); shift = false; shiftLocked = false; lastShiftTapMs = 0L
        refresh()
    }

    private fun refresh() {
        val kb = keyboard ?: return
        // The script setting may change outside this service, so it is pushed to Engine on each
        // refresh.
        syncScript()   // 简繁设置同步到 Engine
        kb.shift = shift   // 同步上档键外观
        kb.composing = composing   // 键盘自己画组字行
        kb.traditionalState = LayoutPref.scriptLabel(this)
        kb.translateLangLabel = LayoutPref.shortLang(LayoutPref.translateLang(this))
        // Every refresh clears translations and the status line, so any key press hides a shown
        // translation.
        kb.translations = emptyList()
        kb.statusLine = ""
        if (composing.isEmpty()) {
            kb.candidates = emptyList(); kb.readings = emptyList()
            kb.activeReading = ""; kb.pinyinLine = ""
            curCands = emptyList(); t9Readings = emptyList(); t9Reading = ""
            kb.invalidate()
            return
        }
        // Decided by mode here, while onKey uses the page shown.
        val t9 = (mode == "t9")
        if (t9) {
            // 按当前数字串取读音列表
            val code = composing.filter { it.isDigit() }
            // Readings are fetched on the main thread; only words go to the worker.
            val readings = Engine.t9Readings(code)
            t9Readings = readings
            kb.readings = readings
            kb.activeReading = t9Reading
            // The pinyin line shows the chosen reading, else the first reading, else the digits.
            kb.pinyinLine = if (t9Reading.isEmpty()) readings.firstOrNull() ?: code else t9Reading
        } else {
            kb.pinyinLine = composing
            kb.readings = emptyList(); kb.activeReading = ""
        }
        kb.invalidate()
        val seq = ++querySeq
        val txt = composing
        val reading = t9Reading
        // Drops lookups that have not started. A lookup already running finishes, but its post is
        // discarded by the seq check.
        try { queryPool.queue.clear() } catch (_: Throwable) {}
        queryPool.execute {
            // Re-checked in the worker because newer input may arrive while this task waits.
            if (seq != querySeq) return@execute          // 已被更新的输入取代
            if (t9) {
                val code = txt.filter { it.isDigit() }
                var noWords = false
                // The cache is keyed by digits and used only when no reading is chosen. When it
                // holds more than 64 entries it is emptied completely rather than trimmed.
                val r = if (reading.isEmpty()) {
                    // 无指定读音：复用缓存
                    synchronized(t9Cache) { t9Cache[code] } ?: Engine.t9Query(code).also {
                        synchronized(t9Cache) { if (t9Cache.size > 64) t9Cache.clear(); t9Cache[code] = it }
                    }
                } else {
                    // 指定读音：按读音查词，查不到则清掉读音并退回按码查
                    val readingWords = Engine.queryReading(reading)
                    // With no words the reading is cleared by the main-thread post below, only if
                    // no newer input came meanwhile; it then takes the readings from this fallback
                    // result.
                    noWords = readingWords.isEmpty()
                    // If the reading has no words, the lookup falls back to the plain digit query.
                    if (noWords) Engine.t9Query(code)
                    else Engine.T9Result(listOf(reading), readingWords)
                }
                mainHandler.post {
                    if (seq != querySeq) return@post
                    if (noWords) t9Reading = ""
                    val k = keyboard ?: return@post
                    curCands = r.words
                    // Display copies are converted unless the script mode is off, while curCands
                    // keeps the originals for commit and learning.
                    k.candidates = if (LayoutPref.scriptMode(this) != LayoutPref.SCRIPT_OFF) r.words.map { Engine.toScript(it) } else r.words
                    // 未指定读音时拼音条跟随查询结果的读音
                    val cur = t9Reading
                    // With no reading chosen, the bar takes the readings that came with this
                    // result.
                    if (cur.isEmpty()) {
                        if (r.readings.isNotEmpty()) {
                            t9Readings = r.readings
                            k.readings = r.readings
                            k.pinyinLine = r.readings.firstOrNull() ?: txt
                        }
                    } else { k.readings = t9Readings; k.activeReading = cur; k.pinyinLine = cur }
                    k.invalidate()
                }
            } else {
                // 26-key lookups go through candCache.
                val rs = queryCandidates(txt)
                mainHandler.post {
                    if (seq != querySeq) return@post
                    val k = keyboard ?: return@post
                    curCands = rs
                    k.candidates = if (LayoutPref.scriptMode(this) != LayoutPref.SCRIPT_OFF) rs.map { Engine.toScript(it) } else rs
                    k.invalidate()
                }
            }
        }
    }

    // 学习改变了排序：丢掉缓存的候选，下次重查
    private fun forgetCached() {
        // Each cache is locked separately because the worker thread also reads and fills it.
        synchronized(candCache) { candCache.clear() }
        synchronized(t9Cache) { t9Cache.clear() }
    }

    /**
     * Returns the cached list for the exact code, or queries Engine and stores the result.
     */
    private fun queryCandidates(txt: String): List<String> {
        val hit = synchronized(candCache) { candCache[txt] }
        if (hit != null) return hit
        val r = Engine.query(txt)
        // Past 200 entries the whole cache is emptied before the new entry goes in.
        synchronized(candCache) { if (candCache.size > 200) candCache.clear(); candCache[txt] = r }
        return r
    }

    // 按 LayoutPref 的简繁设置对齐 Engine
    private fun syncScript() {
        // setScript is called only when the values differ.
        val s = LayoutPref.scriptMode(this)
        if (Engine.script() != s) Engine.setScript(s)
    }

    /**
     * A bare key event with no timestamps or modifiers; ENTER sends this and sendUp as a pair.
     */
    private fun sendDown(ic: InputConnection, code: Int) = ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun sendUp(ic: InputConnection, code: Int) = ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))

    /**
     * Action strings for in-app broadcasts that are sent with an explicit package, and the live
     * service instance set in onCreate and cleared in onDestroy.
     */
    companion object {
        const val ACTION_SELFTEST = "com.talrivan.ime.action.SELFTEST"
        const val ACTION_SELFTEST_RESULT = "com.talrivan.ime.action.SELFTEST_RESULT"
        // 当前运行中的服务实例
        @Volatile var current: PrisirImeService? = null
        // 应用内改方案后让运行中的键盘立即重套（不重启输入法/不切框）
        const val ACTION_LAYOUT_CHANGED = "com.talrivan.ime.action.LAYOUT_CHANGED"
    }
}
