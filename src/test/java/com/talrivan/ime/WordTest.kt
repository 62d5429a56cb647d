/*
 * Runs the word manager from the intent that the settings screen's button started, and checks each
 * change on the running keyboard. Rows read back as text such as 你   ni   w=7600, with a tag like
 * [禁], [顶] or [自] in front for blocked, pinned or added words. status is the first text that
 * starts with 「 or reads 未选中. Actions report through toasts, and press returns the latest one.
 */
package com.talrivan.ime

import android.widget.EditText
import android.widget.ListView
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
import org.robolectric.shadows.ShadowToast

/** The word manager through its buttons, then the keyboard showing the change. */
@RunWith(RobolectricTestRunner::class)
class WordTest {
    private val k = ImeKit()
    private val words: WordActivity = k.activity.window.decorView.button("词库管理").performClick().let {
        Robolectric.buildActivity(WordActivity::class.java, shadowOf(k.activity).nextStartedActivity).setup().get()
    }
    private val root get() = words.window.decorView
    private val list get() = root.allViews().filterIsInstance<ListView>().single()
    private val rows get() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    private val status get() = root.allViews().filterIsInstance<android.widget.TextView>()
        .first { it.text.startsWith("「") || it.text == "未选中" }.text.toString()

    @After fun tearDown() = k.stop()

    private fun search(term: String) {
        root.allViews().filterIsInstance<EditText>().single().setText(term)
        root.button("搜索").performClick()
    }

    private fun select(word: String) {
        // The row is cut after its last "] " tag, and the word must be followed by the three-space
        // gap, so 你 does not match 你好; a row without a tag is compared whole.
        val pos = rows.indexOfFirst { it.substringAfterLast("] ").startsWith("$word   ") }
        list.performItemClick(null, pos, pos.toLong())
    }

    private fun press(label: String): String { root.button(label).performClick(); return ShadowToast.getTextOfLatestToast() }

    private fun candidates(vararg keys: String): List<String> {
        k.type(*keys)
        // Space commits the top candidate, which clears composing so the next call starts clean.
        return k.candidates.also { k.tap("空格") }
    }

    @Test fun searchesByWordOrPinyinPrefix() {
        search("ni")
        assertEquals("「ni」共 ${rows.size} 条 · 屏蔽 0 · 置顶 0 · 自加 0", status)
        assertTrue(rows.containsAll(listOf("你好   ni hao   w=9000", "你   ni   w=7600", "您   nin   w=2340")))
        search("你")
        assertTrue(rows.all { it.startsWith("你") })
        search("")
        // An empty search covers the whole dictionary, 444 words in the bundled one.
        assertTrue(status.startsWith("「全库」共 444 条"))
    }

    @Test fun blockPinAndLift() {
        search("ni")
        select("你")
        assertEquals("「你」ni w=7600 · 普通词", status)
        assertEquals("已屏蔽「你」", press("屏蔽"))
        assertTrue(rows.contains("[禁] 你   ni   w=7600"))
        select("年")
        assertEquals("已置顶「年」", press("置顶"))
        assertTrue(rows.contains("[顶] 年   nian   w=7000"))
        // Pinned 年 leads ni, and blocked 你 is gone from its candidates.
        assertEquals(listOf("年"), candidates("n", "i").take(1))
        assertFalse(candidates("n", "i").contains("你"))

        select("你")
        assertEquals("已解除「你」", press("解除"))
        select("你")
        // Lifting the same word a second time reports that it was not on any list.
        assertEquals("本来就不在名单里", press("解除"))
        assertTrue(candidates("n", "i").contains("你"))
    }

    @Test fun addAndDeleteWords() {
        search("学中文")
        assertEquals("已加入「学中文」(xue zhong wen)", press("加入"))
        assertEquals("学中文", candidates("x", "u", "e", "z", "h", "o", "n", "g", "w", "e", "n").first())
        search("xuezhongwen")
        // The added word is tagged [自] with weight 1000 and is found by its joined pinyin.
        assertEquals(listOf("[自] 学中文   xue zhong wen   w=1000"), rows)

        search("ni")
        select("你好")
        // As the message says, deleting a bundled word acts as a block, so 你好 leaves both the list
        // and the candidates.
        assertEquals("已删除「你好」（只读安装下等价于屏蔽，可点「加入」恢复）", press("删除"))
        assertFalse(rows.any { it.startsWith("你好 ") })
        assertFalse(candidates("n", "i", "h", "a", "o").contains("你好"))
    }

    @Test fun actionsNeedASelectionOrAWord() {
        search("ni")
        // Each of the four actions refuses when no row is selected; 加入 needs a word, and refuses
        // one whose pinyin cannot be computed, such as abc.
        for (b in listOf("屏蔽", "置顶", "解除", "删除")) assertEquals(b, "先在列表里选一个词", press(b))
        search("")
        assertEquals("先输入一个中文词", press("加入"))
        search("abc")
        assertEquals("拼音算不出来（含非汉字？）", press("加入"))
    }
}
