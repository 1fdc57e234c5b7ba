package com.selrinix.mapratingweb;

public final class R {
    private R() {}

    public static final class layout {
        public static final int fragment_webview=0x7f0c0061;

        private layout() {}
    }
    public static final class integer {
        public static final int rating_min_launches=0x7f0a000e;
        public static final int rating_min_time=0x7f0a000f;
        public static final int rating_remind_period=0x7f0a0010;

        private integer() {}
    }
    public static final class string {
        public static final int app_name=0x7f100020;
        public static final int map_error_fingerprint_no_encrypted_data_found_code=0x7f10012f;
        public static final int map_error_fingerprint_no_encrypted_data_found_message=0x7f100130;
        public static final int map_error_map_unexpected_error_code=0x7f100139;
        public static final int map_error_map_unexpected_error_message=0x7f10013a;
        public static final int rating_dialog_btn_negative=0x7f10014c;
        public static final int rating_dialog_btn_neutral=0x7f10014d;
        public static final int rating_dialog_btn_positive=0x7f10014e;
        public static final int rating_dialog_msg=0x7f10014f;
        public static final int rating_dialog_title=0x7f100150;
        public static final int rating_market_url=0x7f100151;

        private string() {}
    }
    public static final class id {
        public static final int webView=0x7f09020b;

        private id() {}
    }
}
