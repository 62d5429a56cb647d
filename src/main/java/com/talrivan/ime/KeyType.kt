package com.talrivan.ime

/**
 * Non-CHAR keys act by their type, since layouts leave their code empty.
 */
enum class KeyType {
    CHAR,        // 普通字符键
    SHIFT,       // 大小写切换
    DELETE,      // 退格
    ENTER,       // 回车
    SPACE,       // 空格
    LANG,        // 中/英 切换
    PAGE_LETTERS,// -> 字母页
    PAGE_NUMBERS,// -> 数字页
    PAGE_SYM1,   // -> 符号页 1
    PAGE_SYM2,   // -> 符号页 2
    COMMA,       // 逗号
    PERIOD,      // 句号
    LAYOUT_SWITCH // 九宫格 / 全键盘切换
}
