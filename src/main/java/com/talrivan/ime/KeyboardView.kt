/*
 * Draws a soft keyboard in three bands and turns touches into listener calls: a pinyin line with
 * reading chips and two tool buttons, a candidate row, and a weighted grid of keys. The candidate
 * row shows one of three things: a language picker, translations, or paged candidates. Host-set
 * properties invalidate the view, and those that change layout also mark the cached hit list
 * dirty, so the next onDraw rebuilds it through buildHits before painting. The layout helpers are
 * shared by drawing and hit building, which keeps painted and tappable areas in step. onTouchEvent
 * picks a hit on ACTION_DOWN, tracks press animation, swipe and long-press state, and reports one
 * action on ACTION_UP. Delayed long-press and repeat-delete tasks all run on one main-looper
 * Handler that cancelPending clears.
 */
package com.talrivan.ime

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat

/**
 * 键盘视图：拼音行 → 候选行 → 按键区。
 */
class KeyboardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Callbacks raised only from touch handling. ACTION_UP picks one by hit kind. Long presses
     * call onTool(OPEN_LANG_PICKER) or onTranslateWord, and repeat delete calls onKey with a
     * delete KeySpec.
     */
    interface Listener {
        fun onKey(key: KeySpec)
        fun onCandidate(word: String)
        fun onTranslateWord(word: String)
        fun onTranslation(text: String)
        fun onReading(reading: String)
        fun onSelectLang(code: String)
        fun onTool(action: ToolAction)
    }

    /**
     * TOGGLE_TRADITIONAL and TRANSLATE are attached to the two tool slots; OPEN_LANG_PICKER is
     * only sent by a long press on the translate slot.
     */
    enum class ToolAction { TOGGLE_TRADITIONAL, TRANSLATE, OPEN_LANG_PICKER }

    /**
     * Every callback is made through a safe call, so with no listener taps still animate but
     * report nothing.
     */
    var listener: Listener? = null
    /** 语言选择时在候选行排列的语言列表 (code,label) */
    var langItems: List<Pair<String, String>> = emptyList()
        set(value) { field = value; hitsDirty = true; invalidate() }
    /**
     * When true, the candidate row shows langItems chips instead of translations or candidates,
     * and swipe paging is off.
     */
    var langPicker = false
        set(value) { field = value; hitsDirty = true; invalidate() }

    /**
     * Chooses the rows from KeyboardLayout.rowsFor. It also decides whether keys use the two-line
     * T9 drawing and whether the space key shows its own label, which happens only on LETTERS_EN.
     */
    var page: Page = Page.LETTERS
        set(value) { field = value; hitsDirty = true; invalidate() }
    var composing: String = ""
        set(value) { field = value; invalidate() }
    var pinyinLine: String = ""
        set(value) { field = value; invalidate() }      // formatted 主拼音行
    /**
     * At most the first five become chips. With one reading or none and an empty activeReading, no
     * chips are laid out.
     */
    var readings: List<String> = emptyList()            // 多音字读音
        set(value) { field = value; hitsDirty = true; invalidate() }
    /**
     * The chip whose text equals this value gets the accent fill. A non-empty value also lets a
     * single reading show as a chip.
     */
    var activeReading: String = ""
        set(value) { field = value; hitsDirty = true; invalidate() }
    /**
     * When non-empty, only these are shown and tappable in the candidate row; candidate hits, page
     * arrows and swipe paging are all skipped.
     */
    var translations: List<String> = emptyList()       // 译文条（非空时取代候选）
        set(value) { field = value; hitsDirty = true; invalidate() }
    /**
     * The tool slot 0 label, highlighted only when it equals 繁.
     */
    var traditionalState: String = "简"                // 拼音行「简/繁」按钮
        set(value) { field = value; invalidate() }
    /**
     * A new list always returns to page 0, so an old page index cannot point past the new list's
     * end.
     */
    var candidates: List<String> = emptyList()
        set(value) { field = value; candPage = 0; hitsDirty = true; invalidate() }
    /**
     * Only a redraw is needed, since key rects do not depend on shift; it changes labels and the
     * SHIFT key fill only.
     */
    var shift: Boolean = false
        set(value) { field = value; invalidate() }
    /** 状态条文案 */
    var statusLine: String = ""
        set(value) { field = value; invalidate() }
    /**
     * Appended to the translate tool label; in the language picker, the chip whose label equals
     * this string is drawn as selected.
     */
    var translateLangLabel = "英"
        set(value) { field = value; invalidate() }

    /**
     * Zero-based page; page p shows candidates from index p*9, so page 2 starts at index 18.
     */
    private var candPage = 0
    private val candPerPage = 9

    /**
     * Pixels per dp; every size below is scaled by it.
     */
    private val dp = resources.displayMetrics.density
    private fun dpToPx(v: Float) = v * dp

    // ---- 尺寸 ----
    private val pyH = dpToPx(42f)        // 拼音行
    /**
     * Height of the tappable candidate row under the pinyin line.
     */
    private val candH = dpToPx(46f)      // 候选行（可点击）
    /**
     * The key area starts at barH + pad, and the separator line is drawn at this y.
     */
    private val barH = pyH + candH       // 顶部条总高
    private val pad = dpToPx(5f)
    private val hGap = dpToPx(3f)
    private val vGap = dpToPx(6f)
    private val radius = dpToPx(10f)

    // ---- 画笔 ----
    private val bgPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.kb_bg) }
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_key) }
    private val funcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_key_func) }
    private val pressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_key_pressed) }
    private val pressedFuncPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_key_pressed_func) }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_shadow) }
    private val barPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.cand_bg) }
    private val sepPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_sep); strokeWidth = dpToPx(1f)
    }
    private val toolBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_tool_bg) }
    private val translateBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_translate_bg) }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_text)
        textSize = dpToPx(20f)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val funcTextPaint = Paint(textPaint).apply {
        color = ContextCompat.getColor(context, R.color.kb_text_func)
        textSize = dpToPx(15f)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val candPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_text)
        textSize = dpToPx(19f)
        textAlign = Paint.Align.LEFT
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val composingPaint = Paint(candPaint).apply {
        color = ContextCompat.getColor(context, R.color.kb_accent)
        textSize = dpToPx(16f)
    }
    private val pinyinCapsulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_pinyin_capsule)
    }
    private val cand0Paint = Paint(candPaint).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val statusPaint = Paint(candPaint).apply {
        color = ContextCompat.getColor(context, R.color.kb_text_func)
        textSize = dpToPx(13f); textAlign = Paint.Align.RIGHT
    }
    private val toolPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_text_func)
        textSize = dpToPx(17f); textAlign = Paint.Align.CENTER
    }
    private val toolLangPaint = Paint(toolPaint).apply { textSize = dpToPx(15f) }
    private val toolHiPaint = Paint(toolPaint).apply { color = ContextCompat.getColor(context, R.color.kb_accent) }
    private val toolLangHiPaint = Paint(toolLangPaint).apply { color = ContextCompat.getColor(context, R.color.kb_accent) }
    private val t9DigitPaint = Paint(textPaint).apply {
        color = ContextCompat.getColor(context, R.color.kb_text_func); textSize = dpToPx(13f)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val t9LetterPaint = Paint(textPaint).apply {
        color = ContextCompat.getColor(context, R.color.kb_text); textSize = dpToPx(16f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val cornerHintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_text_func)
        textSize = dpToPx(10f)
        textAlign = Paint.Align.RIGHT
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    /**
     * Tap targets in insertion order: tools, reading chips, candidate-row items, then keys. Touch
     * lookup takes the first rect containing the point, so where padded rects overlap the earlier
     * entry wins.
     */
    private var hits = emptyList<Hit>()
    private var hitsDirty = true
    /**
     * Screen position of the view's top-left corner as last seen; a change marks hits dirty.
     */
    private val lastOrigin = intArrayOf(0, 0)
    /**
     * Set by the first ACTION_DOWN, which supplies the origin from the event; after that onDraw
     * stops polling getLocationOnScreen.
     */
    private var originTrusted = false
    /**
     * Lets the debug hit dump run at most once per 120 ms, except right after a rebuild.
     */
    private var lastHitLogAt = 0L
    /**
     * Reads FLAG_DEBUGGABLE on every call. Any exception yields false, which turns the debug
     * polling and logging off.
     */
    private fun debuggable() = runCatching {
        (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }.getOrDefault(false)

    /**
     * Height is fixed by content, not by the spec. At density 2: barH 176 px + 4 rows × 112 + vGap
     * 12 × 5 + pad 10 × 2 = 704 px. Width is taken from the spec size whatever its mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val keyRows = 4
        val h = (barH + dpToPx(56f) * keyRows + vGap * 5 + pad * 2).toInt()
        setMeasuredDimension(w, h)
    }

    /**
     * Hit rects depend on width and height, so a resize forces a rebuild on the next draw.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        hitsDirty = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        hitsDirty = true; invalidate()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        hitsDirty = true; invalidate()
    }

    /**
     * Hits are refreshed here, just before the bands are painted, so touch lookup always uses the
     * geometry of the latest frame.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        val bar = RectF(0f, 0f, width.toFloat(), barH)
        canvas.drawRect(bar, barPaint)
        canvas.drawLine(0f, barH, width.toFloat(), barH, sepPaint)

        // 触摸尚未校准 origin 时，origin 变化 → 失效缓存
        if (debuggable() && !originTrusted) {
            val loc = IntArray(2)
            runCatching {
                getLocationOnScreen(loc)
                if (loc[0] != lastOrigin[0] || loc[1] != lastOrigin[1]) {
                    lastOrigin[0] = loc[0]; lastOrigin[1] = loc[1]; hitsDirty = true
                }
            }
        }
        // 缓存命中区，脏时才重建
        var rebuilt = false
        // An empty list also triggers a rebuild, which covers the very first draw.
        if (hitsDirty || hits.isEmpty()) { hits = buildHits(); hitsDirty = false; rebuilt = true }
        if (debuggable()) {
            // 调试：打印命中区（重建时或限频）
            val now = SystemClock.uptimeMillis()
            if (rebuilt || now - lastHitLogAt > 120L) {
                lastHitLogAt = now
                runCatching {
                    Log.d("TalrivanK", "HITS origin=(${lastOrigin[0]},${lastOrigin[1]}) " +
                        hits.joinToString(" ") { "${it.id}@${it.rect.left.toInt()},${it.rect.top.toInt()},${it.rect.right.toInt()},${it.rect.bottom.toInt()}" })
                }
            }
        }

        drawPinyinLine(canvas)
        drawCandidateRow(canvas)
        drawKeys(canvas)
    }

    /**
     * Tool slots narrow to 54 dp on views under 360 dp wide. The tool area is two slots plus their
     * 6 dp gap, and status text and reading chips stop short of it.
     */
    private fun toolW() = dpToPx(if (width < dpToPx(360f)) 54f else 60f)
    private fun toolAreaWidth() = toolW() * 2 + dpToPx(6f)

    /** 拼音行右侧工具槽：i=0 繁简，1 翻译 */
    private fun toolRect(i: Int): RectF {
        val w = toolW(); val gap = dpToPx(6f)
        val right = width - dpToPx(8f)
        // Both slots are w wide with gap between them: slot 0 starts 2w + gap left of right, slot 1
        // starts w left of it.
        val left = right - (2 - i) * w - (1 - i) * gap
        // Slots are 34 dp tall and centred vertically in the pinyin line.
        val h = dpToPx(34f)
        val top = (pyH - h) / 2f
        return RectF(left, top, left + w, top + h)
    }

    /**
     * The hit area grows the slot by 3 dp each side and 2 dp top and bottom, which stays inside
     * the 6 dp gap, so the two tools never overlap.
     */
    private fun toolHitRect(i: Int): RectF {
        val r = toolRect(i)
        return RectF(r.left - dpToPx(3f), r.top - dpToPx(2f), r.right + dpToPx(3f), r.bottom + dpToPx(2f))
    }

    /**
     * Shared by drawPinyinLine and buildHits. Chips start after the capsule: a 6 dp margin, plus
     * the text width, plus 20 dp of capsule padding, plus 8 dp spacing, or at 10 dp with no
     * pinyin. Each chip is text width + 14 dp, with 6 dp between chips.
     */
    private fun layoutReadings(): List<Pair<String, RectF>> {
        val out = ArrayList<Pair<String, RectF>>(5)
        if (readings.size <= 1 && activeReading.isEmpty()) return out
        if (readings.isEmpty()) return out
        // 从拼音胶囊后开始排；胶囊宽度用同一 composingPaint 量
        var x = if (pinyinLine.isEmpty()) dpToPx(10f)
            else dpToPx(6f) + composingPaint.measureText(pinyinLine) + dpToPx(20f) + dpToPx(8f)
        val h = pyH - dpToPx(10f); val top = (pyH - h) / 2f
        val limit = width - toolAreaWidth() - dpToPx(10f)
        for (r in readings.take(5)) {
            val w = readingPaint.measureText(r) + dpToPx(14f)
            val rr = RectF(x, top, x + w, top + h)
            out.add(r to rr); x = rr.right + dpToPx(6f)
            // The limit is checked after adding, so a chip that starts before the limit is kept
            // even if it runs past it; only the next chip is dropped.
            if (x > limit) break
        }
        return out
    }

    private val readingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_text)
        textSize = dpToPx(15f); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val readingOnPaint = Paint(readingPaint).apply {
        color = ContextCompat.getColor(context, R.color.kb_accent)
    }
    private val accentFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_accent_fill)
    }

    private fun drawPinyinLine(canvas: Canvas) {
        val fm = composingPaint.fontMetrics
        // Baseline that centres the text vertically on the pinyin line, using the font's ascent
        // and descent.
        val cy = pyH / 2f - (fm.descent + fm.ascent) / 2f
        if (pinyinLine.isNotEmpty()) {
            val w = composingPaint.measureText(pinyinLine)
            val h = pyH - dpToPx(10f)
            // The capsule is 10 dp shorter than the line and has round ends (radius h/2). The text
            // sits 10 dp inside its left edge (16 dp − 6 dp), with 10 dp of slack on the right.
            val r = RectF(dpToPx(6f), (pyH - h) / 2f, dpToPx(6f) + w + dpToPx(20f), (pyH + h) / 2f)
            canvas.drawRoundRect(r, h / 2f, h / 2f, pinyinCapsulePaint)
            canvas.drawText(pinyinLine, dpToPx(16f), cy, composingPaint)
        }
        // 多音字读音
        for ((r, rr) in layoutReadings()) {
            val active = r == activeReading
            val rrf = rr.height() / 2f
            canvas.drawRoundRect(rr, rrf, rrf, if (active) accentFillPaint else toolBgPaint)
            val p = if (active) readingOnPaint else readingPaint
            canvas.drawText(r, rr.left + dpToPx(6f), rr.centerY() - (p.descent() + p.ascent()) / 2f, p)
        }
        if (statusLine.isNotEmpty()) {
            // Right-aligned just left of the tool area, on the same baseline as the pinyin text.
            val right = width - dpToPx(12f) - toolAreaWidth()
            canvas.drawText(statusLine, right, cy, statusPaint)
        }
        // These ids must equal those given in buildHits, because drawTool compares them with
        // pressedId to show the pressed state.
        drawTool(canvas, toolRect(0), traditionalState, traditionalState == "繁", "tool:trad", toolPaint, toolHiPaint)
        drawTool(canvas, toolRect(1), "译·$translateLangLabel", false, "tool:trans", toolLangPaint, toolLangHiPaint)
    }

    /**
     * A pressed tool gets pressedPaint behind it and the highlight text paint. A hi flag alone
     * only changes the text colour.
     */
    private fun drawTool(canvas: Canvas, r: RectF, text: String, hi: Boolean, id: String, paint: Paint, hiPaint: Paint) {
        val pr = id == pressedId
        val h = r.height() / 2f
        canvas.drawRoundRect(r, h, h, if (pr) pressedPaint else toolBgPaint)
        val p = if (hi || pr) hiPaint else paint
        val fm = p.fontMetrics; val cy = r.centerY() - (fm.descent + fm.ascent) / 2f
        canvas.drawText(text, r.centerX(), cy, p)
    }

    /**
     * Lays translations left to right from 10 dp with 22 dp between texts, stopping at the first
     * one that would pass width − 56 dp; later items are dropped, not wrapped. Each rect pads the
     * text by 6 dp on each side and is inset 6 dp from the candidate row's top and bottom.
     */
    private fun layoutTranslations(): List<Pair<String, RectF>> {
        val out = ArrayList<Pair<String, RectF>>()
        var x = dpToPx(10f)
        for (t in translations) {
            val w = candPaint.measureText(t)
            if (x + w > width - dpToPx(56f)) break
            val r = RectF(x - dpToPx(6f), pyH + dpToPx(6f), x + w + dpToPx(6f), barH - dpToPx(6f))
            out.add(t to r)
            x += w + dpToPx(22f)
        }
        return out
    }

    /**
     * Chips are label width + 10 dp, placed edge to edge from 6 dp, stopping at the first that
     * would cross width − 6 dp. Each rect is paired with the code so buildHits can report it.
     */
    private fun layoutLangItems(): List<Pair<String, RectF>> {
        val out = ArrayList<Pair<String, RectF>>(langItems.size)
        var x = dpToPx(6f)
        for ((code, label) in langItems) {
            val w = readingPaint.measureText(label) + dpToPx(10f)
            if (x + w > width - dpToPx(6f)) break
            out.add(code to RectF(x, pyH + dpToPx(5f), x + w, barH - dpToPx(5f)))
            x += w
        }
        return out
    }

    /**
     * Modes are checked in priority order: language picker, then translations, then paged
     * candidates, and each earlier mode returns before the later ones are drawn.
     */
    private fun drawCandidateRow(canvas: Canvas) {
        var x = dpToPx(10f)
        val fm = candPaint.fontMetrics
        val cy = pyH + candH / 2f - (fm.descent + fm.ascent) / 2f
        if (langPicker) {
            val cur = translateLangLabel
            for ((code, r) in layoutLangItems()) {
                // Layout returns codes, so the label is looked up again; with duplicate codes the
                // first label wins.
                val label = langItems.firstOrNull { it.first == code }?.second ?: code
                val sel = label == cur
                canvas.drawRoundRect(r, dpToPx(6f), dpToPx(6f), if (sel) accentFillPaint else toolBgPaint)
                val p = if (sel) readingOnPaint else readingPaint
                canvas.drawText(label, r.left + dpToPx(5f), r.centerY() - (p.descent() + p.ascent()) / 2f, p)
            }
            return
        }
        for ((t, r) in layoutTranslations()) {
            canvas.drawRoundRect(r, dpToPx(6f), dpToPx(6f), translateBgPaint)
            canvas.drawText(t, r.left + dpToPx(6f), cy, candPaint)
            x = r.right + dpToPx(12f)
        }
        if (translations.isNotEmpty()) return
        val start = candPage * candPerPage
        // Slice for the current page. For example, 20 candidates on page 2 gives start 18 and two
        // items.
        val pageCands = candidates.drop(start).take(candPerPage)
        if (pageCands.isEmpty() && translations.isEmpty()) {
            // The hint text is chosen only when nothing is on the page; it stays empty while
            // Engine.loaded is true.
            val hint = when {
                Engine.loaded -> ""
                else -> "词库未就绪（请重装完整 APK）"
            }
            if (hint.isNotEmpty()) canvas.drawText(hint, x, cy, hintPaint)
            return
        }
        // The first candidate uses the medium typeface. buildHits repeats the same measuring and
        // break rule, so hit rects match the drawn words.
        for ((i, w) in pageCands.withIndex()) {
            val p = if (i == 0) cand0Paint else candPaint
            val cw = p.measureText(w)
            if (x + cw > width - dpToPx(56f)) break
            canvas.drawText(w, x, cy, p)
            x += cw + dpToPx(22f)
        }
        // Arrows appear only with more than one page. With 20 candidates on page 1, start 9 + 9 =
        // 18 < 20, so › shows, and ‹ shows because the page is above 0.
        if (candidates.size > candPerPage) {
            val dotPaint = Paint(candPaint).apply { textAlign = Paint.Align.RIGHT }
            val rx = width - dpToPx(10f)
            if (start + candPerPage < candidates.size) canvas.drawText("›", rx, cy, dotPaint)
            if (candPage > 0) canvas.drawText("‹", rx - dpToPx(22f), cy, dotPaint)
        }
    }

    private val hintPaint = Paint(candPaint).apply {
        color = ContextCompat.getColor(context, R.color.kb_text_func)
        textSize = dpToPx(13f)
    }

    // ---- 触摸弹性 ----
    internal var pressedId: String = ""
    /**
     * Scale applied only to the pressed hit, animated toward 0.93 on press and back to 1 on
     * release.
     */
    internal var pressScale = 1f
    /** 按压动画代数：只有最新一次动画结束时才复位按下状态 */
    internal var pressGen = 0
    /**
     * Running press or release animator; a new one cancels it.
     */
    private var pressAnim: ValueAnimator? = null
    /**
     * One handler for all delayed work, so cancelPending can drop everything with a single call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null while repeat delete runs; ACTION_UP then skips the normal key dispatch.
     */
    private var repeatDelete: Runnable? = null
    private var longPressTool: Runnable? = null
    /**
     * Set when a long-press task fires, so the following ACTION_UP does not also send the tap.
     */
    private var longPressToolFired = false

    // ---- 候选行横滑翻页 ----
    private var swipeFromCandidates = false
    private var swipeStartX = 0f
    /**
     * Makes one swipe turn at most one page and suppresses the tap on release.
     */
    private var swipeConsumed = false

    // ---- 绘制（按键） ----
    private fun pressScaleFor(h: Hit) = if (h.id == pressedId) pressScale else 1f

    /**
     * Shadows are drawn in a first pass so no key body is covered by a neighbour's shadow. The
     * shadow sinks by 3 dp × (1 − scale), which is 0.21 dp at scale 0.93 and zero at rest.
     */
    private fun drawKeys(canvas: Canvas) {
        for (h in hits) {
            if (h.key == null) continue
            val sc = pressScaleFor(h)
            val drop = dpToPx(3f) * (1f - sc)
            val r = h.rect
            canvas.drawRoundRect(RectF(r.left, r.top + drop, r.right, r.bottom + drop),
                keyRadius(h), keyRadius(h), shadowPaint)
        }
        for (h in hits) {
            val k = h.key ?: continue
            val sc = pressScaleFor(h)
            canvas.save()
            // Scaling is done around the key centre inside save and restore, so it does not carry
            // over to the next key.
            if (sc != 1f) canvas.scale(sc, sc, h.rect.centerX(), h.rect.centerY())
            val pr = h.id == pressedId
            // Pressed colours take priority over the shift highlight on the SHIFT key.
            val p = when {
                pr && k.type == KeyType.CHAR -> pressedPaint
                pr -> pressedFuncPaint
                k.type == KeyType.SHIFT && shift -> accentFillPaint
                k.type == KeyType.CHAR -> keyPaint
                else -> funcPaint
            }
            canvas.drawRoundRect(h.rect, keyRadius(h), keyRadius(h), p)
            drawKeyText(canvas, h.rect, k)
            canvas.restore()
        }
    }
    /**
     * Non-CHAR keys are pill shaped (radius half their height); CHAR keys use the fixed 10 dp
     * radius.
     */
    private fun keyRadius(h: Hit) = if (h.key != null && h.key.type != KeyType.CHAR)
        h.rect.height() / 2f else radius

    private fun drawKeyText(canvas: Canvas, rect: RectF, k: KeySpec) {
        val label = when {
            k.type == KeyType.SHIFT && shift -> "⇪"
            // Only single-letter a–z CHAR labels are upper-cased under shift; other labels are
            // drawn as given.
            k.type == KeyType.CHAR && shift && k.label.length == 1 && k.label[0] in 'a'..'z' ->
                k.label.uppercase()
            else -> k.label
        }
        // Function keys draw one centred label and return before any sub-text handling.
        if (k.type != KeyType.CHAR) {
            val shownLabel = when {
                k.type == KeyType.SPACE && page != Page.LETTERS_EN -> "灵犀拼音"
                else -> label
            }
            val p = if (k.type == KeyType.SHIFT && shift) toolHiPaint else funcTextPaint
            canvas.drawText(shownLabel, rect.centerX(), rect.centerY() - (p.descent() + p.ascent()) / 2f, p)
            return
        }
        // T9 keys with sub text draw the label 6 dp above centre and the sub text 12 dp below.
        if (page == Page.T9 && k.sub.isNotEmpty()) {
            canvas.drawText(label, rect.centerX(), rect.centerY() - dpToPx(6f), t9DigitPaint)
            canvas.drawText(k.sub, rect.centerX(), rect.centerY() + dpToPx(12f), t9LetterPaint)
        } else if (page == Page.T9) {
            canvas.drawText(label, rect.centerX(), rect.centerY() - (t9LetterPaint.descent() + t9LetterPaint.ascent()) / 2f, t9LetterPaint)
        } else {
            canvas.drawText(label, rect.centerX(), rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            if (k.sub.isNotEmpty()) {
                // On other pages the sub text is a small hint in the key's top-right corner.
                canvas.drawText(k.sub, rect.right - dpToPx(5f), rect.top + dpToPx(12f), cornerHintPaint)
            }
        }
    }

    // ---- 命中区 ----
    private class Hit(
        val rect: RectF,
        val key: KeySpec? = null,
        val candidate: String? = null,
        val pageDelta: Int = 0,
        val tool: ToolAction? = null,
        val isTranslation: Boolean = false,
        val reading: String? = null,
        val langCode: String? = null,
        val id: String = ""
    )

    /**
     * The order of insertion sets tap priority, because onTouchEvent takes the first matching
     * rect. Tools come first, so they win over any reading chip that reaches the tool area.
     */
    private fun buildHits(): List<Hit> {
        val list = ArrayList<Hit>(96)
        // 拼音行工具槽
        list.add(Hit(toolHitRect(0), tool = ToolAction.TOGGLE_TRADITIONAL, id = "tool:trad"))
        list.add(Hit(toolHitRect(1), tool = ToolAction.TRANSLATE, id = "tool:trans"))
        // 多音字读音（须与 layoutReadings 一致）
        for ((r, rr) in layoutReadings())
            /**
             * Reading hits are 2 dp taller than the drawn chip above and below.
             */
            list.add(Hit(RectF(rr.left, rr.top - dpToPx(2f), rr.right, rr.bottom + dpToPx(2f)),
                reading = r, id = "syl:$r"))
        if (langPicker) {
            for ((code, r) in layoutLangItems())
                list.add(Hit(r, langCode = code, id = "lang:$code"))
        } else {
            for ((t, r) in layoutTranslations())
                list.add(Hit(r, candidate = t, isTranslation = true, id = "trans:$t"))
            // 译文与候选/翻页互斥
            if (translations.isEmpty()) {
            var x = dpToPx(10f)
            for ((_, r) in layoutTranslations()) x = r.right + dpToPx(12f)
            val candTop = pyH
            val start = candPage * candPerPage
            // Uses the same page slice, measuring and break rule as drawCandidateRow, so every
            // drawn candidate has a hit and hidden ones have none.
            for ((i, w) in candidates.drop(start).take(candPerPage).withIndex()) {
                val p = if (i == 0) cand0Paint else candPaint
                val cw = p.measureText(w)
                if (x + cw > width - dpToPx(56f)) break
                // The hit pads the word by 4 dp on each side and spans the full height of the
                // candidate row.
                list.add(Hit(RectF(x - dpToPx(4f), candTop, x + cw + dpToPx(4f), barH),
                    candidate = w, id = "cand:$w"))
                x += cw + dpToPx(22f)
            }
            if (candidates.size > candPerPage) {
                val rx = width - dpToPx(6f)
                if (start + candPerPage < candidates.size)
                    // The next-page target is the 26 dp strip ending 6 dp from the right edge; the
                    // previous-page target is the 24 dp strip to its left.
                    list.add(Hit(RectF(rx - dpToPx(26f), candTop, rx, barH), pageDelta = 1, id = "page:+"))
                if (candPage > 0)
                    list.add(Hit(RectF(rx - dpToPx(52f), candTop, rx - dpToPx(28f), barH), pageDelta = -1, id = "page:-"))
            }
            }
        }
        val rows = KeyboardLayout.rowsFor(page)
        val top = barH + pad
        /**
         * Height left after the bar, the two pads and the gaps between rows, split evenly across
         * the rows.
         */
        val rowH = (height - top - pad - vGap * (rows.size - 1)) / rows.size
        val contentW = width - pad * 2
        for ((ri, row) in rows.withIndex()) {
            val totalW = row.sumOf { it.weight.toDouble() }.toFloat()
            // 按权重分配每行宽度
            val u = (contentW - hGap * (row.size - 1)) / totalW
            var x = pad
            val y = top + ri * (rowH + vGap)
            for (k in row) {
                val w = k.weight * u
                // The id combines label, type and code, so keys that match in all three share an
                // id.
                list.add(Hit(RectF(x, y, x + w, y + rowH), key = k, id = "key:${k.label}:${k.type.name}:${k.code}"))
                x += w + hGap
            }
        }
        return list
    }


    /** 首个字母键中心（view 局部坐标）。 */
    fun debugCharKeyCenter(): Pair<Float, Float>? {
        // Reads the cached hits, so it returns null until a draw has built them.
        val h = hits.firstOrNull { it.key?.type == KeyType.CHAR } ?: return null
        return h.rect.centerX() to h.rect.centerY()
    }

    /**
     * Every branch returns true, so the view keeps receiving the rest of each gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // origin 变化时重建命中区缓存
                val ox = (event.rawX - event.x).toInt()
                val oy = (event.rawY - event.y).toInt()
                if (ox != lastOrigin[0] || oy != lastOrigin[1]) {
                    lastOrigin[0] = ox; lastOrigin[1] = oy; hitsDirty = true; invalidate()
                }
                originTrusted = true
                val idx = hits.indexOfFirst { it.rect.contains(event.x, event.y) }
                if (debuggable()) runCatching { Log.d("TalrivanK",
                    "TOUCH raw=(${event.rawX.toInt()},${event.rawY.toInt()}) view=(${event.x.toInt()},${event.y.toInt()}) origin=(${lastOrigin[0]},${lastOrigin[1]}) hit=${if (idx>=0) hits[idx].id else "NONE"}") }
                // Swiping is possible only for touches that start in the candidate row while
                // candidates, not translations or the language picker, are shown.
                swipeFromCandidates = event.y >= pyH && event.y <= barH && translations.isEmpty() && !langPicker
                swipeStartX = event.x
                swipeConsumed = false
                // Touches that miss every hit are still consumed, so MOVE and UP keep arriving for
                // candidate-row swipes; they drop a previous key's press, so UP fires nothing.
                if (idx < 0) { pressedId = ""; return true }
                longPressToolFired = false
                pressedId = hits[idx].id
                animatePress(0.93f)
                val hit = hits[idx]
                // 长按
                if (hit.key?.type == KeyType.DELETE) {
                    // After 350 ms of holding delete, repeating starts; lifting earlier cancels it
                    // through cancelPending.
                    handler.postDelayed({ startRepeatDelete() }, 350)
                }
                // A 450 ms hold on the translate tool opens the language picker instead of
                // translating.
                if (hit.tool == ToolAction.TRANSLATE) {
                    longPressTool = Runnable {
                        longPressToolFired = true
                        listener?.onTool(ToolAction.OPEN_LANG_PICKER)
                    }
                    handler.postDelayed(longPressTool!!, 450)
                } else if (hit.candidate != null && !hit.isTranslation) {
                    longPressTool = Runnable {
                        longPressToolFired = true
                        listener?.onTranslateWord(hit.candidate)
                    }
                    handler.postDelayed(longPressTool!!, 450)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // State is read before cancelPending resets the flags that decide whether the tap
                // is suppressed.
                val hit = hits.firstOrNull { it.id == pressedId }
                val deleting = repeatDelete != null
                val toolLong = longPressToolFired
                cancelPending()
                releasePress()
                // No tap is sent after a swipe page turn, a repeat delete, or a fired long press.
                if (hit == null || swipeConsumed || deleting || toolLong) return true
                when {
                    hit.reading != null -> listener?.onReading(hit.reading)
                    hit.langCode != null -> listener?.onSelectLang(hit.langCode)
                    hit.candidate != null -> {
                        if (hit.isTranslation) listener?.onTranslation(hit.candidate)
                        else listener?.onCandidate(hit.candidate)
                    }
                    hit.pageDelta != 0 -> {
                        // Only the lower bound is clamped here; the next-page hit exists only when
                        // a later page does.
                        candPage = (candPage + hit.pageDelta).coerceAtLeast(0)
                        hitsDirty = true; invalidate()
                    }
                    hit.tool != null -> listener?.onTool(hit.tool)
                    hit.key != null -> listener?.onKey(hit.key)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // 候选行横滑翻页
                if (swipeFromCandidates && !swipeConsumed && candidates.size > candPerPage) {
                    val dx = event.x - swipeStartX
                    val threshold = dpToPx(36f)
                    if (dx <= -threshold) {
                        val maxPage = (candidates.size - 1) / candPerPage
                        if (candPage < maxPage) {
                            candPage++
                            hitsDirty = true; invalidate()
                        }
                        // The swipe is consumed even at the last page, so lifting the finger sends
                        // no tap.
                        swipeConsumed = true
                        cancelPending(); releasePress()
                        return true
                    }
                    if (dx >= threshold) {
                        if (candPage > 0) {
                            candPage--
                            hitsDirty = true; invalidate()
                        }
                        swipeConsumed = true
                        cancelPending(); releasePress()
                        return true
                    }
                }
                if (pressedId.isEmpty()) return true
                val hit = hits.firstOrNull { it.id == pressedId } ?: return true
                // 移出按键超过容差则取消按下：松手时不再触发它
                val slop = dpToPx(10f)
                val r = hit.rect
                val outFar = event.x < r.left - slop || event.x > r.right + slop
                    || event.y < r.top - slop || event.y > r.bottom + slop
                // releasePress starts the return animation first. Clearing the id afterwards means
                // ACTION_UP finds no hit, and the key stops using pressScale at once.
                if (outFar) { cancelPending(); releasePress(); pressedId = "" }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture releases the press and drops pending tasks without reporting
                // anything.
                cancelPending(); releasePress()
                return true
            }
        }
        return true
    }

    /**
     * Each call bumps pressGen and cancels the previous animator. That cancel fires the old end
     * listener, which returns early on the stale generation. Animation starts from the current
     * scale, so an interrupted press moves smoothly: 90 ms decelerating when pressing, 240 ms with
     * overshoot when releasing.
     */
    private fun animatePress(target: Float) {
        val gen = ++pressGen
        pressAnim?.cancel()
        pressAnim = ValueAnimator.ofFloat(pressScale, target).apply {
            duration = if (target < 1f) 90L else 240L
            interpolator = if (target < 1f) DecelerateInterpolator() else OvershootInterpolator(1.4f)
            addUpdateListener { pressScale = it.animatedValue as Float; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (gen != pressGen) return
                    // Only a finished release clears the pressed id and resets the scale.
                    if (target >= 1f) { pressedId = ""; pressScale = 1f; invalidate() }
                }
            })
        }.also { it.start() }
    }

    private fun releasePress() {
        // Does nothing when no hit is pressed.
        if (pressedId.isNotEmpty()) animatePress(1f)
    }

    private fun cancelPending() {
        // Removes every callback on this handler at once, including the delete delay, the repeat
        // task and both long-press tasks.
        handler.removeCallbacksAndMessages(null)
        repeatDelete = null
        longPressTool = null
        longPressToolFired = false
    }

    /** 长按连删：立即删一次，之后每 55ms 一次 */
    private fun startRepeatDelete() {
        repeatDelete = object : Runnable {
            override fun run() {
                listener?.onKey(KeySpec("⌫", KeyType.DELETE))
                handler.postDelayed(this, 55)
            }
        }
        handler.postDelayed(repeatDelete!!, 0)
    }

    fun resetCandidates() {
        // These setters already mark hits dirty and redraw, and the candidates setter resets
        // candPage as well.
        composing = ""; candidates = emptyList(); translations = emptyList()
        statusLine = ""
        candPage = 0; hitsDirty = true
    }
}
