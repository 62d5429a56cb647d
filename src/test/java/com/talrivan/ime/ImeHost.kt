package com.talrivan.ime

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric hosts the app as a phone would. Opens the settings screen, focuses its
 * probe field with the keyboard on it, then taps what -Dtaps names (comma-separated: a key by its
 * label, #n for the nth candidate, or a place by its id such as tool:trans) and prints the field,
 * the pinyin line and the candidate row after each tap.
 */
@RunWith(RobolectricTestRunner::class)
class ImeHost {
    @Test fun run() {
        val k = ImeKit()
        show(k, "start")
        for (t in System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }) {
            if (t.startsWith("#")) k.tapCandidate(t.drop(1).toInt()) else k.tap(t)
            show(k, t)
        }
        k.stop()
    }

    private fun show(k: ImeKit, tap: String) {
        val kb = k.keyboard
        val row = kb.translations.ifEmpty { kb.candidates }
            .ifEmpty { if (Engine.loaded) emptyList() else listOf("词库未就绪") }
        println("[$tap] 文本「${k.text}」 拼音 ${kb.pinyinLine} 候选 $row ${kb.statusLine}")
    }
}
