package com.teltelio.video;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int purple_200 = 2131034854;
        public static int purple_500 = 2131034855;
        public static int purple_700 = 2131034856;
        public static int teal_200 = 2131034869;
        public static int teal_700 = 2131034870;
        public static int white = 2131034873;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_back = 2131230820;
        public static int btn_refresh = 2131230821;
        public static int ivAdImage = 2131230954;
        public static int main = 2131230969;
        public static int text_title = 2131231180;
        public static int tvSkip = 2131231203;
        public static int webView = 2131231218;
        public static int web_view = 2131231219;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int activity_web = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        public static int splash = 2131558403;
        public static int video_poster = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755055;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int SplashTheme = 2131820948;
        public static int Theme_九色视频 = 2131821171;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
