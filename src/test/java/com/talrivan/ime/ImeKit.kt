package com.talrivan.ime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * Plays the phone and its user under Robolectric: opens the launcher (AboutActivity), focuses its
 * probe field, starts PrisirImeService on that field's InputConnection as the system does, and
 * taps the KeyboardView by touch events at the places it laid out. The host reports no network,
 * so translation never reaches for the online services.
 */
class ImeKit(inputType: Int? = null, beforeStart: (Context) -> Unit = {}) {
    val activity: AboutActivity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    val editor: EditText = activity.window.decorView.allViews().filterIsInstance<EditText>()
        .first { it.hint?.startsWith("在这里试打拼音") == true }
    val service: PrisirImeService
    private val editorInfo = EditorInfo()

    init {
        val ctx = activity.applicationContext
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        beforeStart(ctx)
        inputType?.let { editor.inputType = it }
        editor.requestFocus()
        val ic = editor.onCreateInputConnection(editorInfo)
        service = Robolectric.buildService(PrisirImeService::class.java).create().get()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(ic, editorInfo)
        service.setInputView(service.onCreateInputView())
        service.onStartInputView(editorInfo, false)
        settle()
    }

    val keyboard: KeyboardView get() = peek<KeyboardView>(service, "keyboard")
    val text: String get() = editor.text.toString()
    val candidates: List<String> get() = keyboard.candidates

    /** Lets the main looper and the query thread finish, then lays out and draws the keyboard. */
    fun settle() {
        val pool = peek<ThreadPoolExecutor>(service, "queryPool")
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idle()
            pool.submit {}.get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        val kb = keyboard
        if (kb.width == 0) {
            val w = activity.resources.displayMetrics.widthPixels
            kb.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            kb.layout(0, 0, w, kb.measuredHeight)
        }
        draw()
    }

    /** Draws the keyboard (which lays out its touch targets) and gives back what it wrote. */
    fun draw(): List<String> {
        val kb = keyboard
        val canvas = Canvas(Bitmap.createBitmap(kb.width, kb.height, Bitmap.Config.ARGB_8888))
        kb.draw(canvas)
        val sc = shadowOf(canvas)
        return (0 until sc.textHistoryCount).map { sc.getDrawnTextEvent(it).text }
    }

    /** The places the keyboard laid out, by their ids (key:label:TYPE:code, cand:word, tool:trans …). */
    fun hits(): List<Pair<String, RectF>> = peek<List<Any>>(keyboard, "hits")
        .map { peek<String>(it, "id") to peek<RectF>(it, "rect") }

    private fun place(name: String): RectF {
        val all = hits()
        return (all.firstOrNull { it.first == name } ?: all.firstOrNull { it.first.startsWith("key:$name:") }
            ?: error("no $name on ${keyboard.page}: ${all.map { it.first }}")).second
    }

    private fun touch(action: Int, r: RectF, down: Long, dx: Float = 0f) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, r.centerX() + dx, r.centerY(), 0)
        keyboard.dispatchTouchEvent(e)
        e.recycle()
    }

    /** Taps a key by its label, or any place by its full id; unsettled, its release is still under way. */
    fun tap(name: String, settled: Boolean = true) {
        val r = place(name)
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, r, t)
        touch(MotionEvent.ACTION_UP, r, t)
        if (settled) settle()
    }

    fun type(vararg names: String) = names.forEach { tap(it) }

    /** Taps the nth (from 1) candidate shown on the candidate row. */
    fun tapCandidate(n: Int) = tap(hits().map { it.first }.filter { it.startsWith("cand:") }[n - 1])

    /** Holds a place for ms before letting go. */
    fun hold(name: String, ms: Long) {
        val r = place(name)
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, r, t)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        touch(MotionEvent.ACTION_UP, r, t)
        settle()
    }

    /** Presses a place, slides dx pixels and lets go there. */
    fun slide(name: String, dx: Float) {
        val r = place(name)
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, r, t)
        touch(MotionEvent.ACTION_MOVE, r, t, dx)
        touch(MotionEvent.ACTION_UP, r, t, dx)
        settle()
    }

    /** Swipes the candidate row by dx pixels. */
    fun swipeCandidates(dx: Float) = slide(hits().first { it.first.startsWith("cand:") }.first, dx)

    /** Taps the point (x, y) of the keyboard, whatever lies there. */
    fun tapAt(x: Float, y: Float) {
        val r = RectF(x, y, x, y)
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, r, t)
        touch(MotionEvent.ACTION_UP, r, t)
        settle()
    }

    fun stop() {
        service.onDestroy()
        resetApp()
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <T> peek(target: Any, name: String): T {
            var c: Class<*>? = target.javaClass
            while (c != null) {
                c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(target) as T }
                c = c.superclass
            }
            error("no field $name")
        }

        /** The app's singletons outlive a test in the same JVM: close and forget them. */
        fun resetApp() {
            Engine.close()
            OpenApiServer.stop()
            val tr = Translator::class.java
            tr.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Translator, false)
            peek<MutableMap<*, *>>(Translator, "cache").clear()
        }

        fun View.allViews(): List<View> =
            listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

        /** The first button, else the first text, that starts with label. */
        fun View.button(label: String): TextView = allViews().filterIsInstance<TextView>()
            .sortedBy { it !is android.widget.Button }.first { it.text.toString().startsWith(label) }
    }
}
