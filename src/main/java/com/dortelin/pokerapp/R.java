package com.dortelin.pokerapp;

public final class R {
    private R() {
    }

    public static final class string {
         // app名字
        public static int app_name = 2131492866;
        // google service
        public static int default_web_client_id = 2131492886;
        public static int gcm_defaultSenderId = 2131492891;
        public static int google_api_key = 2131492893;
        public static int google_app_id = 2131492894;
        public static int google_crash_reporting_api_key = 2131492895;
        public static int google_storage_bucket = 2131492896;
        public static int project_id = 2131492898;
        // google service end
        private string() {
        }
    }

    public static final class mipmap {
        // appIcon
        public static int ic_launcher = 2131361792;
        private mipmap() {
        }
    }

    public static final class xml {


        public static int file_paths=2131689472;



        public static int network_security_config=2131689474;

        private xml() {
        }
    }
}
