/*
 * Exercises the settings screen's buttons while ImeKit's keyboard runs on its probe field, so a
 * change made there can be checked on the keyboard. Clicks run on the main looper, and idleUntil
 * waits out work that finishes on other threads. Browser and word-manager launches are read back
 * as the intents the activity started. Each test stops the keyboard afterwards, which also resets
 * the app's singletons.
 */
package com.talrivan.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.talrivan.ime.ImeKit.Companion.allViews
import com.talrivan.ime.ImeKit.Companion.button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The settings screen, through AboutActivity's own buttons, with the keyboard running beside it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val k = ImeKit()
    private val root get() = k.activity.window.decorView
    private val clipboard get() = k.activity.getSystemService(ClipboardManager::class.java)!!

    @After fun tearDown() = k.stop()

    /**
     * Polls up to 200 times, each round advancing the main looper 10 ms and sleeping 5 ms of real
     * time so background threads can progress; that gives about 2 s of looper time, then the test
     * fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
        error("timed out")
    }

    @Test fun engineStatusShowsOnceTheDictionaryIsInstalled() {
        val first = root.button("引擎状态")
        // ImeKit builds this screen before the service starts, so its status settles on not
        // loaded; a screen built afterwards sees the engine loaded.
        idleUntil { first.text != "引擎状态：加载中…" }
        assertEquals("引擎状态：未加载（词库缺失或损坏）", first.text)
        val again = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val status = again.window.decorView.button("引擎状态")
        idleUntil { status.text != "引擎状态：加载中…" }
        assertEquals("引擎状态：已加载", status.text)
    }

    @Test fun translationSettingAndTestBox() {
        val spinner = root.allViews().filterIsInstance<Spinner>().single()
        // The spinner saves the language only after the looper has run its selection listener.
        spinner.setSelection(LayoutPref.TRANSLATE_LANGS.indexOfFirst { it.first == "zh-CN" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("zh-CN", LayoutPref.translateLang(k.activity))
        root.allViews().filterIsInstance<EditText>().first { it.hint?.startsWith("输入中文或英文") == true }.setText("thank you")
        // The test box translates thank you into the chosen Chinese using the offline dictionary.
        root.button("翻译").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.button("谢谢（离线词库命中）").isShown)
    }

    @Test fun linksAndCardButtonsOpenTheBrowser() {
        root.button("打开官网").performClick()
        assertEquals("https://www.vendor.example/", shadowOf(k.activity).nextStartedActivity.dataString)
        val body = root.allViews().filterIsInstance<TextView>().first { it.text.contains("bbs.vendor.example") }
        (body.text as Spanned).getSpans(0, body.text.length, ClickableSpan::class.java).single().onClick(body)
        // The body's only ClickableSpan starts a view intent, which is read back the same way as
        // the button's.
        val opened = shadowOf(k.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://bbs.vendor.example/forum.html#board=browser/ime&hint=sample", opened.dataString)
    }

    @Test fun personalDictionaryImportsAndExportsThroughTheClipboard() {
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "{\"en\u0001苹果\":\"apple\"}"))
        root.button("导入个人词库").performClick()
        assertTrue(root.button("已导入/合并 1 条 · 离线词库").text.endsWith("个人词库 1 条"))
        root.button("导出个人词库").performClick()
        val json = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("{\"en\\u0001苹果\":\"apple\"}", json)
        assertTrue(root.button("已复制 ${json.length} 字符到剪贴板").isShown)

        k.editor.setText("苹果"); k.editor.setSelection(2)
        // The keyboard now translates 苹果 from the personal entry, and its status has no offline
        // dictionary note.
        k.tap("tool:trans")
        assertEquals(listOf("apple"), k.keyboard.translations)
        assertEquals("苹果 → 英（全文）", k.keyboard.statusLine)
    }

    @Test fun personalDictionaryImportRejectsBadInput() {
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "not json"))
        root.button("导入个人词库").performClick()
        assertTrue(root.button("剪贴板中无可导入词库，或格式不正确").isShown)
    }

    @Test fun openApiToggleStartsAndStopsTheServer() {
        val port = KeyboardTest.freePort()
        LayoutPref.setOpenApiPort(k.activity, port)
        // The toggle is found by its off label; the same view then shows the listening label and
        // switches back off.
        val toggle = root.button("开放 API：已关闭")
        toggle.performClick()
        assertTrue(OpenApiServer.isRunning)
        assertEquals(port, OpenApiServer.activePort())
        assertEquals("开放 API：已监听 · 127.0.0.1:$port（点按关闭）", toggle.text)
        assertTrue(root.button("Agent 可接入 · http://127.0.0.1:$port/ · 正在监听").isShown)
        toggle.performClick()
        assertFalse(OpenApiServer.isRunning)
        assertEquals(AboutCopy.OPENAPI_HINT_OFF, root.button("面向本机 AI Agent").text)
    }

    @Test fun selfTestTapsTheRunningKeyboard() {
        val button = root.button("快速按键自检")
        button.performClick()
        // Advances 1170 ms of looper time so the self test's timed taps run, then settles the
        // keyboard; every tap must pass and nothing may stay composing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90L * 13))
        k.settle()
        assertEquals("快速按键自检：12/12 ✓", button.text)
        assertEquals("", k.keyboard.pinyinLine)
    }

    @Test fun wordManagerOpensFromItsButton() {
        root.button("词库管理").performClick()
        // The button only starts WordActivity, so the test checks the target class of the started
        // intent.
        assertEquals(WordActivity::class.java.name, shadowOf(k.activity).nextStartedActivity.component!!.className)
    }
}
