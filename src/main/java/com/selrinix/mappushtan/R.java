package com.selrinix.mappushtan;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755040;
        public static final int authority = 2131755043;

        private string() {
        }
    }
}
