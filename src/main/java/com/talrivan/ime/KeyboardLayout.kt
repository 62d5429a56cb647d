/*
 * Holds the key rows for every keyboard page as fixed data, plus the lookup from a Page to its
 * rows. Each page is a list of rows. Each row is a list of KeySpec: the key's type decides its
 * action, and its weight counts only against the other keys in the same row. Callers pick a Page
 * and call rowsFor to get the rows to lay out. The lists are built once, when the object is first
 * accessed, and the same instances are returned on every call. The object also keeps cnPunct, a
 * table from ASCII punctuation to the matching full-width Chinese marks.
 */
package com.talrivan.ime

/**
 * Rows use two weight styles. Upper rows give 1 per key and 1.5 to shift and delete, so the third
 * letter row totals 1.5 + 7 + 1.5 = 10, the same as the ten-key top row. Bottom rows use fractions
 * that add to 1.00. In the English row, 0.12 + 0.10 + 0.10 + 0.12 + 0.34 + 0.10 + 0.12 = 1.00, so
 * space gets 34% of the row. Only the Chinese full layout ("九") and T9 ("26") carry a
 * LAYOUT_SWITCH key; the English layout has none.
 */
object KeyboardLayout {
    /**
     * Builds a CHAR key whose label and output code are the same string, so the key types exactly
     * what it shows. For example, ch("q", sub = "1") gives label "q", code "q" and sub "1". Keys
     * whose output differs from their label, and all non-CHAR keys, call KeySpec directly instead,
     * as the T9 digits do to attach their letter groups.
     */
    private fun ch(c: String, w: Float = 1f, sub: String = "") = KeySpec(c, KeyType.CHAR, w, c, sub)

    // 中文模式 — 全键盘
    val letters: List<List<KeySpec>> = listOf(
        listOf(ch("q", sub = "1"), ch("w", sub = "2"), ch("e", sub = "3"), ch("r", sub = "4"), ch("t", sub = "5"), ch("y", sub = "6"), ch("u", sub = "7"), ch("i", sub = "8"), ch("o", sub = "9"), ch("p", sub = "0")),
        listOf(ch("a"), ch("s"), ch("d"), ch("f"), ch("g"), ch("h"), ch("j"), ch("k"), ch("l")),
        listOf(KeySpec("⇧", KeyType.SHIFT, 1.5f), ch("z"), ch("x"), ch("c"), ch("v"), ch("b"), ch("n"), ch("m"), KeySpec("⌫", KeyType.DELETE, 1.5f)),
        listOf(
            KeySpec("123", KeyType.PAGE_NUMBERS, 0.10f),
            KeySpec("符", KeyType.PAGE_SYM1, 0.09f),
            KeySpec("，", KeyType.COMMA, 0.09f),
            KeySpec("中/英", KeyType.LANG, 0.11f),
            KeySpec("空格", KeyType.SPACE, 0.32f),
            KeySpec("。", KeyType.PERIOD, 0.09f),
            KeySpec("九", KeyType.LAYOUT_SWITCH, 0.09f),
            KeySpec("回车", KeyType.ENTER, 0.11f)
        )
    )

    // 英文字母模式 — 全键盘
    val lettersEn: List<List<KeySpec>> = listOf(
        listOf(ch("q", sub = "1"), ch("w", sub = "2"), ch("e", sub = "3"), ch("r", sub = "4"), ch("t", sub = "5"), ch("y", sub = "6"), ch("u", sub = "7"), ch("i", sub = "8"), ch("o", sub = "9"), ch("p", sub = "0")),
        listOf(ch("a"), ch("s"), ch("d"), ch("f"), ch("g"), ch("h"), ch("j"), ch("k"), ch("l")),
        listOf(KeySpec("⇧", KeyType.SHIFT, 1.5f), ch("z"), ch("x"), ch("c"), ch("v"), ch("b"), ch("n"), ch("m"), KeySpec("⌫", KeyType.DELETE, 1.5f)),
        listOf(
            KeySpec("123", KeyType.PAGE_NUMBERS, 0.12f),
            KeySpec("!#", KeyType.PAGE_SYM1, 0.10f),
            KeySpec(",", KeyType.COMMA, 0.10f),
            KeySpec("英/中", KeyType.LANG, 0.12f),
            KeySpec("space", KeyType.SPACE, 0.34f),
            KeySpec(".", KeyType.PERIOD, 0.10f),
            KeySpec("return", KeyType.ENTER, 0.12f)
        )
    )

    // 数字页
    val numbers: List<List<KeySpec>> = listOf(
        listOf(ch("1"), ch("2"), ch("3"), ch("-")),
        listOf(ch("4"), ch("5"), ch("6"), ch(".")),
        listOf(ch("7"), ch("8"), ch("9"), KeySpec("⌫", KeyType.DELETE)),
        listOf(
            KeySpec("ABC", KeyType.PAGE_LETTERS),
            KeySpec("符", KeyType.PAGE_SYM1),
            ch("0", 1.2f),
            KeySpec("空格", KeyType.SPACE, 1.5f),
            KeySpec("回车", KeyType.ENTER, 1.3f)
        )
    )

    // 符号 1 页
    val sym1: List<List<KeySpec>> = listOf(
        listOf("，","。","、","；","：","？","！","…","—","～").map { ch(it) },
        listOf("“","”","‘","’","（","）","《","》","【","】").map { ch(it) },
        listOf(ch("·"), ch("￥"), ch("%"), ch("@"), ch("#"), ch("&"), ch("*"), KeySpec("⌫", KeyType.DELETE, 1.5f)),
        listOf(
            KeySpec("ABC", KeyType.PAGE_LETTERS, 0.12f),
            KeySpec("123", KeyType.PAGE_NUMBERS, 0.12f),
            KeySpec("空格", KeyType.SPACE, 0.4f),
            KeySpec("更多", KeyType.PAGE_SYM2, 0.14f),
            KeySpec("回车", KeyType.ENTER, 0.22f)
        )
    )

    // 符号 2 页
    val sym2: List<List<KeySpec>> = listOf(
        listOf("←","↑","→","↓","√","π","∞","°","℃","℉").map { ch(it) },
        listOf("≈","≠","≤","≥","±","∓","∑","∏","∫","∂").map { ch(it) },
        listOf(ch("€"), ch("£"), ch("¢"), ch("¤"), ch("©"), ch("®"), ch("™"), KeySpec("⌫", KeyType.DELETE, 1.5f)),
        listOf(
            KeySpec("ABC", KeyType.PAGE_LETTERS, 0.12f),
            KeySpec("123", KeyType.PAGE_NUMBERS, 0.12f),
            KeySpec("空格", KeyType.SPACE, 0.4f),
            KeySpec("返回", KeyType.PAGE_SYM1, 0.14f),
            KeySpec("回车", KeyType.ENTER, 0.22f)
        )
    )

    // 传统 T9 九宫格（每个数字键带字母标注）
    val t9: List<List<KeySpec>> = listOf(
        listOf(
            KeySpec("1", KeyType.CHAR, 1f, "1"),
            KeySpec("2", KeyType.CHAR, 1f, "2", "ABC"),
            KeySpec("3", KeyType.CHAR, 1f, "3", "DEF"),
            KeySpec("⌫", KeyType.DELETE, 1f)
        ),
        listOf(
            KeySpec("4", KeyType.CHAR, 1f, "4", "GHI"),
            KeySpec("5", KeyType.CHAR, 1f, "5", "JKL"),
            KeySpec("6", KeyType.CHAR, 1f, "6", "MNO"),
            KeySpec("符", KeyType.PAGE_SYM1, 1f)
        ),
        listOf(
            KeySpec("7", KeyType.CHAR, 1f, "7", "PQRS"),
            KeySpec("8", KeyType.CHAR, 1f, "8", "TUV"),
            KeySpec("9", KeyType.CHAR, 1f, "9", "WXYZ"),
            KeySpec("回车", KeyType.ENTER, 1f)
        ),
        listOf(
            KeySpec("123", KeyType.PAGE_NUMBERS, 0.95f),
            KeySpec("中/英", KeyType.LANG, 1f),
            KeySpec("26", KeyType.LAYOUT_SWITCH, 0.9f),
            KeySpec("0", KeyType.CHAR, 0.95f, "0"),
            KeySpec("空格", KeyType.SPACE, 2.2f)
        )
    )

    // 中文标点替换表
    val cnPunct = mapOf(
        "," to "，", "." to "。", "?" to "？", "!" to "！",
        ":" to "：", ";" to "；", "(" to "（", ")" to "）",
        "'" to "’", "\"" to "“"
    )

    /**
     * Returns the shared row lists for the given page. The when has no else branch, so each Page
     * value must be listed and a new value needs rows here. LETTERS gives the Chinese-mode full
     * layout, with its "中/英" and "九" keys. LETTERS_EN gives the English layout, which has no
     * layout switch.
     */
    fun rowsFor(page: Page): List<List<KeySpec>> = when (page) {
        Page.LETTERS -> letters
        Page.T9 -> t9
        Page.LETTERS_EN -> lettersEn
        Page.NUMBERS -> numbers
        Page.SYM1 -> sym1
        Page.SYM2 -> sym2
    }
}
