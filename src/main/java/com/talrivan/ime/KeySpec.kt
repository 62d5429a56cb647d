package com.talrivan.ime

/**
 * Describes one key; only CHAR keys in KeyboardLayout set code.
 */
data class KeySpec(
    val label: String,
    val type: KeyType,
    // 占行中的相对宽度权重（用于填满整行）
    val weight: Float = 1f,
    // 对应输出的字符（CHAR 类型使用）
    val code: String = "",
    // 副标签（次要标注，如 ABC）
    val sub: String = "",
)
