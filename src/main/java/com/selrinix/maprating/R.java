package com.selrinix.maprating;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755040;
        public static final int rating_dialog_btn_negative = 2131755340;
        public static final int rating_dialog_btn_neutral = 2131755341;
        public static final int rating_dialog_btn_positive = 2131755342;
        public static final int rating_dialog_msg = 2131755343;
        public static final int rating_dialog_title = 2131755344;
        public static final int rating_market_url = 2131755345;

        private string() {
        }
    }

    public static final class integer {
        public static final int rating_min_launches = 2131361806;
        public static final int rating_min_time = 2131361807;
        public static final int rating_remind_period = 2131361808;

        private integer() {
        }
    }
}
