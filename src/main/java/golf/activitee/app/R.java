package golf.activitee.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int activitee_green = 2131099675;
        public static int ic_launcher_background = 2131099717;
    }

    public static final class drawable {
        private drawable() {}
        public static int activitee_foreground = 2131230800;
        public static int activitee_icon = 2131230801;
        public static int activitee_splash_logo = 2131230802;
        public static int activitee_wordmark = 2131230803;
        public static int ic_launcher_background = 2131230843;
        public static int ic_launcher_foreground = 2131230844;
        public static int ic_stat_notification = 2131230845;
        public static int splash = 2131230860;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int biometric_cancel = 2131689501;
        public static int biometric_cancelled = 2131689502;
        public static int biometric_checking = 2131689503;
        public static int biometric_disable_reason = 2131689504;
        public static int biometric_enable_reason = 2131689505;
        public static int biometric_passcode = 2131689506;
        public static int biometric_unavailable = 2131689507;
        public static int biometric_unlock = 2131689508;
        public static int biometric_unlock_reason = 2131689509;
        public static int custom_url_scheme = 2131689536;
        public static int gcm_defaultSenderId = 2131689546;
        public static int google_api_key = 2131689550;
        public static int google_app_id = 2131689551;
        public static int google_crash_reporting_api_key = 2131689552;
        public static int google_storage_bucket = 2131689553;
        public static int offline_message = 2131689555;
        public static int offline_retry = 2131689556;
        public static int offline_retrying = 2131689557;
        public static int offline_title = 2131689558;
        public static int package_name = 2131689559;
        public static int project_id = 2131689560;
        public static int title_activity_main = 2131689563;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
    }
}
