/*
 * Drives the input method end to end through ImeKit: each test starts the keyboard on the settings
 * screen's probe field, taps keys, candidates and tool slots at their laid-out places, then checks
 * the field text, the pinyin line, the candidate list, the page or the status line. A test either
 * calls start, optionally with an input type, or builds ImeKit itself with a hook that prepares
 * files or settings before the service starts. Both ways must assign k, because tearDown stops it
 * and resets the app's singletons for the next test in the same JVM.
 */
package com.talrivan.ime

import android.database.sqlite.SQLiteDatabase
import android.text.InputType
import com.talrivan.ime.ImeKit.Companion.button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The keyboard's jobs, by taps on the KeyboardView that PrisirImeService made on the probe field. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    private lateinit var k: ImeKit
    private fun start(inputType: Int? = null) = ImeKit(inputType).also { k = it }

    @After fun tearDown() = k.stop()

    @Test fun startShowsTheHomePageWithTheDictionaryInstalled() {
        start()
        assertTrue(Engine.loaded)
        assertTrue(File(k.activity.filesDir, "ciku.db").length() > 0)
        assertEquals(Page.LETTERS, k.keyboard.page)
        assertFalse(k.draw().any { it.startsWith("词库未就绪") })
    }

    @Test fun startWithoutADictionarySaysItIsNotReady() {
        // Creating a file inside ciku.db makes that path a directory, so there is no database file
        // to open; the engine stays unloaded and the word manager counts zero words.
        k = ImeKit { ctx -> File(ctx.filesDir, "ciku.db/x").apply { parentFile!!.mkdirs(); writeText("x") } }
        assertFalse(Engine.loaded)
        assertTrue(k.draw().contains("词库未就绪（请重装完整 APK）"))
        val words = Robolectric.buildActivity(WordActivity::class.java).setup().get()
        assertTrue(words.window.decorView.button("「全库」共 0 条 · 屏蔽 0 · 置顶 0 · 自加 0").isShown)
    }

    @Test fun startInstallsANewerExternalDictionary() {
        // Copies the bundled dictionary to external storage, adds one high-weight row and dates
        // the copy a minute ahead, so startup must see a newer external file and take it; 灵犀 then
        // tops lingxi.
        k = ImeKit { ctx ->
            val ext = File(ctx.getExternalFilesDir(null), "ciku.db")
            ctx.assets.open("ciku.db").use { i -> ext.outputStream().use { i.copyTo(it) } }
            SQLiteDatabase.openDatabase(ext.path, null, SQLiteDatabase.OPEN_READWRITE).use {
                it.execSQL("INSERT INTO dict VALUES ('lingxi', 'ling xi', '灵犀', 9999)")
            }
            ext.setLastModified(System.currentTimeMillis() + 60_000)
        }
        k.type("l", "i", "n", "g", "x", "i")
        assertEquals("灵犀", k.candidates.first())
    }

    @Test fun startAppliesTheOpenApiSetting() {
        // Both settings are written in the hook, before the service starts, so only startup can
        // have launched the server.
        k = ImeKit { ctx -> LayoutPref.setOpenApiEnabled(ctx, true); LayoutPref.setOpenApiPort(ctx, freePort()) }
        assertTrue(OpenApiServer.isRunning)
    }

    @Test fun pinyinComposesQueriesCommitsAndLearns() {
        start()
        k.type("n", "i", "h", "a", "o")
        assertEquals("nihao", k.keyboard.pinyinLine)
        assertEquals("你好", k.candidates.first())
        k.tapCandidate(1)
        assertEquals("你好", k.text)
        assertEquals("", k.keyboard.pinyinLine)

        k.type("n", "i")
        val before = k.candidates
        assertEquals("你", before.first())
        // 年 is picked over 你 for ni, and the next ni query must rank it first, which shows the
        // choice was learned; space then commits that top candidate, giving 你好年年.
        k.tap("cand:年")
        k.type("n", "i")
        assertEquals("年", k.candidates.first())
        k.tap("空格")
        assertEquals("你好年年", k.text)
    }

    @Test fun deleteTrimsComposingThenTheText() {
        start()
        k.type("n", "i", "h", "⌫")
        assertEquals("ni", k.keyboard.pinyinLine)
        // The three deletes go from ni to n, then from n to empty, then act on the field text,
        // which is still empty.
        k.type("⌫", "⌫", "⌫")
        assertEquals("", k.keyboard.pinyinLine)
        k.editor.setText("你好"); k.editor.setSelection(2)
        k.tap("⌫")
        assertEquals("你", k.text)
    }

    @Test fun keysThatLeaveCommitTheTopCandidateFirst() {
        start()
        // Each line composes wo and then presses a key that leaves the current mode; each must
        // commit 我 first, and Enter adds no newline, so the field ends with four 我.
        k.type("w", "o", "回车")
        k.type("w", "o", "123", "ABC")
        k.type("w", "o", "中/英", "英/中")
        k.type("w", "o", "九")
        assertEquals("我我我我", k.text)
    }

    @Test fun punctuationIsFullWidthInChinese() {
        start()
        // Trace: ， and 。 come from the Chinese letters page; 123 keeps Chinese, so . gives 。; ABC
        // returns, 中/英 switches to English, and , . stay half-width.
        k.type("，", "。", "123", ".", "ABC", "中/英", ",", ".")
        assertEquals("，。。,.", k.text)
    }

    @Test fun t9ComposesDigitsAndNarrowsByReading() {
        start()
        k.tap("九")
        assertEquals(Page.T9, k.keyboard.page)
        // On T9, 1 and 0 commit straight away, while 6 then 4 compose, and the readings list ni
        // before mi.
        k.type("1", "0")
        assertEquals("10", k.text)
        k.type("6", "4")
        assertEquals(listOf("ni", "mi"), k.keyboard.readings.take(2))
        assertEquals("ni", k.keyboard.pinyinLine)
        assertTrue(k.candidates.containsAll(listOf("你", "米")))
        // syl:mi narrows the candidates to words whose pinyin starts with mi; tapping it again
        // clears the filter.
        k.tap("syl:mi")
        assertEquals("mi", k.keyboard.activeReading)
        assertTrue(k.candidates.all { Engine.pinyinOf(it)!!.replace(" ", "").startsWith("mi") })
        k.tap("syl:mi")
        assertEquals("", k.keyboard.activeReading)
        assertTrue(k.candidates.contains("你"))
        k.tap("cand:米")
        assertEquals("10米", k.text)
        // After 米 is committed, the same digits rank it first.
        k.type("6", "4")
        assertEquals("米", k.candidates.first())
    }

    @Test fun englishTypesLettersAndShiftsAndReturnsToItsScheme() {
        start()
        k.tap("九"); k.tap("中/英")
        assertEquals(Page.LETTERS_EN, k.keyboard.page)
        k.type("⇧", "h", "i")
        // One ⇧ capitalizes only the next letter (H, then i); two in a row lock capitals (O, K)
        // until the next ⇧ (x).
        k.type("⇧", "⇧", "o", "k", "⇧", "x")
        assertEquals("HiOKx", k.text)
        // Leaving English returns to the scheme it came from, T9 here, not to 26 keys.
        k.tap("英/中")
        assertEquals(Page.T9, k.keyboard.page)
    }

    @Test fun passwordFieldsForceEnglish() {
        start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // In a password field letters commit at once and nothing composes, on 26 keys and on T9
        // alike.
        k.type("a", "b")
        assertEquals("ab", k.text)
        assertEquals("", k.keyboard.pinyinLine)
        k.tap("九"); k.type("6", "4")
        assertEquals(Page.T9, k.keyboard.page)
        assertEquals("ab64", k.text)
        assertEquals("", k.keyboard.pinyinLine)
    }

    @Test fun otherWebFieldsKeepPinyin() {
        // Only passwords force English: a web edit field still composes ab as pinyin.
        start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)
        k.type("a", "b")
        assertEquals("", k.text)
        assertEquals("ab", k.keyboard.pinyinLine)
    }

    @Test fun layoutKeysAndTheSettingsButtonSwitchSchemes() {
        start()
        k.tap("九")
        assertEquals(LayoutPref.PY9, LayoutPref.mode(k.service))
        k.tap("26")
        assertEquals(Page.LETTERS, k.keyboard.page)
        val btn = k.activity.window.decorView.button("输入方式")
        // Each click advances the scheme one step from 26 keys: T9, then English, then 26 keys
        // again; the label then names the current scheme.
        val pages = (1..3).map { btn.performClick(); k.settle(); k.keyboard.page }
        assertEquals(listOf(Page.T9, Page.LETTERS_EN, Page.LETTERS), pages)
        assertEquals("输入方式：拼音 26 键（点按切换）", btn.text)
    }

    @Test fun numberAndSymbolPagesTypeTheirLabels() {
        start()
        k.tap("九")
        k.tap("123"); k.type("5", "-", "0")
        k.tap("符"); k.tap("、")
        k.tap("更多"); assertEquals(Page.SYM2, k.keyboard.page); k.tap("π")
        k.tap("返回"); assertEquals(Page.SYM1, k.keyboard.page)
        k.tap("ABC")
        assertEquals(Page.T9, k.keyboard.page)
        assertEquals("5-0、π", k.text)
    }

    @Test fun holdingDeleteRepeats() {
        start()
        k.editor.setText("一二三四五六"); k.editor.setSelection(6)
        // A 470 ms hold must delete exactly three of the six characters, so this test depends on
        // the keyboard's repeat timing; any change there shifts the count.
        k.hold("⌫", 350 + 55 * 2 + 10)
        assertEquals("一二三", k.text)
    }

    @Test fun traditionalModeShowsAndCommitsTraditional() {
        start()
        k.tap("tool:trad")
        assertEquals("繁", k.keyboard.traditionalState)
        // With 繁 on, candidates and commits are traditional; the settings button turns it back to
        // 简, but text already committed stays traditional.
        k.type("x", "i", "e", "x", "i", "e")
        assertEquals("謝謝", k.candidates.first())
        k.tapCandidate(1)
        assertEquals("謝謝", k.text)
        k.activity.window.decorView.button("文字转换").performClick(); k.settle()
        assertEquals("简", k.keyboard.traditionalState)
        k.type("x", "i", "e", "x", "i", "e", "空格")
        assertEquals("謝謝谢谢", k.text)
    }

    @Test fun candidatesPageBySwipeAndArrows() {
        start()
        k.type("s", "h", "i")
        // shi has more than nine candidates, so a second page exists; the row shows nine per page.
        assertTrue(k.candidates.size > 9)
        fun shown() = k.hits().map { it.first }.filter { it.startsWith("cand:") }.map { it.removePrefix("cand:") }
        val first = shown()
        assertEquals(k.candidates.take(9), first)
        k.tap("page:+")
        assertEquals(k.candidates.drop(9).take(9), shown())
        k.tap("page:-")
        assertEquals(first, shown())
        // A swipe of -60 px moves forward a page and +60 px moves back; neither commits anything.
        k.swipeCandidates(-60f)
        assertEquals(k.candidates.drop(9).take(9), shown())
        k.swipeCandidates(60f)
        assertEquals(first, shown())
        assertEquals("", k.text)
    }

    @Test fun abandonedPressesFireNothing() {
        start()
        // The first tap is left unsettled, the point 5,5 is a gap, and the slide lifts 200 px off
        // the i key, so only n may reach the pinyin line.
        k.tap("n", settled = false)
        k.tapAt(5f, 5f)          // a gap in the pinyin row, right after a key
        k.slide("i", 200f)       // pressed, slid far off, lifted
        assertEquals("n", k.keyboard.pinyinLine)
    }

    @Test fun translateKeyTranslatesTheWholeTextOffline() {
        start()
        k.type("n", "i", "h", "a", "o", "空格")
        // With nothing composing and nothing selected, the whole text is translated; the status
        // names the direction, the scope and the offline source.
        k.tap("tool:trans")
        assertEquals(listOf("hello"), k.keyboard.translations)
        assertEquals("你好 → 英（全文）（离线词库）", k.keyboard.statusLine)
        k.tap("trans:hello")
        assertEquals("你好hello", k.text)
    }

    @Test fun translateKeyTranslatesTheSelection() {
        start()
        k.editor.setText("你好世界"); k.editor.setSelection(2, 4)
        k.tap("tool:trans")
        assertEquals(listOf("world"), k.keyboard.translations)
        assertEquals("世界 → 英（离线词库）", k.keyboard.statusLine)
    }

    @Test fun translationOfTheTopCandidateReplacesComposing() {
        start()
        k.type("x", "i", "e", "x", "i", "e")
        // While xiexie is still composing, its top candidate is translated, and tapping the
        // translation replaces the composing text.
        k.tap("tool:trans")
        k.tap("trans:thank you")
        assertEquals("thank you", k.text)
        assertEquals("", k.keyboard.pinyinLine)
    }

    @Test fun holdingTranslatePicksALanguageAndTranslatesAgain() {
        start()
        k.tap("中/英"); k.type("h", "e", "l", "l", "o")
        // A 500 ms hold opens the language picker; picking a language saves it and translates
        // again at once. Japanese fails with no network and no offline entry, while Chinese from
        // hello succeeds.
        k.hold("tool:trans", 500)
        assertTrue(k.keyboard.langPicker)
        k.tap("lang:ja")
        assertEquals("ja", LayoutPref.translateLang(k.service))
        assertEquals("翻译失败：当前无网络，离线词库也没有这个词", k.keyboard.statusLine)
        k.hold("tool:trans", 500)
        k.tap("lang:zh-CN")
        assertEquals(listOf("你好"), k.keyboard.translations)
    }

    @Test fun holdingACandidateTranslatesIt() {
        start()
        k.type("p", "e", "n", "g")
        k.hold("cand:朋友", 500)
        assertEquals(listOf("friend"), k.keyboard.translations)
    }

    @Test fun nothingToTranslateSaysSo() {
        start()
        val r = k.hits().first { it.first == "tool:trans" }.second
        // A tap 4 px in from the slot's left edge must still count as 译, not as the 简/繁 toggle
        // beside it; the unchanged 简 shows the toggle was not hit.
        k.tapAt(r.left + 4f, r.centerY())   // the 译 slot's left edge, beside 简/繁
        assertEquals("先打点字再翻译", k.keyboard.statusLine)
        assertEquals("简", k.keyboard.traditionalState)
    }

    @Test fun otherLanguagesAreTranslatedIntoEnglish() {
        start()
        k.editor.setText("Привет")
        // Text that is neither Chinese nor English goes to English, which needs the network, so it
        // fails here.
        k.tap("tool:trans")
        assertEquals("翻译失败：当前无网络，离线词库也没有这个词", k.keyboard.statusLine)
    }

    companion object {
        /**
         * Binding port 0 lets the system pick a port that is free at that moment; the socket
         * closes before the port is used.
         */
        fun freePort() = java.net.ServerSocket(0).use { it.localPort }
    }
}
