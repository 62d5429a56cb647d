/*
 * Enumerates six page kinds; declaration order fixes each ordinal.
 */
package com.talrivan.ime

enum class Page { LETTERS, T9, LETTERS_EN, NUMBERS, SYM1, SYM2 }
