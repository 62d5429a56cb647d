package com.talrivan.ime;

/** Resource ID constants. */
public final class R {
    private R() {
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int method = 2131492864;

        private xml() {
        }
    }

    public static final class color {
        public static int page_bg = 2130837528;
        public static int card_bg = 2130837510;
        public static int card_stroke = 2130837511;
        public static int text_primary = 2130837530;
        public static int text_secondary = 2130837531;
        public static int kb_bg = 2130837514;
        public static int kb_shadow = 2130837521;
        public static int kb_tool_bg = 2130837524;
        public static int kb_key = 2130837515;
        public static int kb_key_func = 2130837516;
        public static int kb_key_pressed = 2130837517;
        public static int kb_key_pressed_func = 2130837518;
        public static int kb_sep = 2130837520;
        public static int kb_text = 2130837522;
        public static int kb_text_func = 2130837523;
        public static int kb_accent = 2130837512;
        public static int kb_accent_fill = 2130837513;
        public static int kb_translate_bg = 2130837525;
        public static int kb_pinyin_capsule = 2130837519;
        public static int cand_bg = 2130837509;
        public static int status_green = 2130837529;
        public static int accent_pressed = 2130837504;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int subtype_zh = 2131296269;
        public static int subtype_en = 2131296267;
        public static int subtype_t9 = 2131296268;
        public static int ime_name = 2131296265;
        public static int word_manager = 2131296270;

        private string() {
        }
    }
}
