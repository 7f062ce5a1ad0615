package com.dordalio.filmiking;

/** Android resource IDs. Plain constants, no framework logic. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int google_app_id = 0x7f0f004f;
        public static int admob_app_id = 0x7f0f001b;
        public static int admob_banner_id = 0x7f0f001c;
        public static int admob_interstitial_id = 0x7f0f001d;
        public static int admob_rewarded_id = 0x7f0f001e;
        public static int admob_rewarded_interstitial_id = 0x7f0f001f;
        public static int google_crash_reporting_api_key = 0x7f0f0050;
        public static int project_id = 0x7f0f0060;
        public static int gcm_defaultSenderId = 0x7f0f004a;
        public static int google_storage_bucket = 0x7f0f0051;
        public static int google_api_key = 0x7f0f004e;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f100005;
    }

    public static final class color {
        private color() {}
        public static int notify_accent = 0x7f060054;
        public static int bg = 0x7f060021;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_bg = 0x7f0d0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f08007e;
        public static int ic_stat_notify = 0x7f080082;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f120002;
    }
}
