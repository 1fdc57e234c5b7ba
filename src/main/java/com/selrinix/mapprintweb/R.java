package com.selrinix.mapprintweb;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755040;
        public static final int map_error_fingerprint_no_encrypted_data_found_code = 2131755311;
        public static final int map_error_fingerprint_no_encrypted_data_found_message = 2131755312;
        public static final int map_error_map_unexpected_error_code = 2131755321;
        public static final int map_error_map_unexpected_error_message = 2131755322;

        private string() {
        }
    }

    public static final class layout {
        public static final int fragment_webview = 2131492961;

        private layout() {
        }
    }

    public static final class id {
        public static final int webView = 2131296779;

        private id() {
        }
    }
}
