package com.alberex.messenger;

/** Identificadores de recursos. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    public static final class drawable {
        public static int ic_call = 2131165295;
        public static int ic_call_end = 2131165302;
        public static int ic_launcher_background = 2131165303;
        public static int ic_launcher_foreground = 2131165304;
        public static int ic_stat_call = 2131165305;
        public static int ic_videocam = 2131165306;
        public static int splash = 2131165321;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    public static final class raw {
        public static int ring = 2131558403;
        public static int ring_bells = 2131558404;
        public static int ring_chime = 2131558405;
        public static int ring_digital = 2131558406;
        public static int ring_marimba = 2131558407;
        public static int ring_melody = 2131558408;
        public static int ring_pulse = 2131558409;
        public static int ring_soft = 2131558410;

        private raw() {}
    }

    public static final class string {
        public static int accept = 2131623963;
        public static int app_name = 2131623965;
        public static int call_channel_desc = 2131623966;
        public static int call_channel_name = 2131623967;
        public static int custom_url_scheme = 2131623993;
        public static int decline = 2131623994;
        public static int fsi_body = 2131623996;
        public static int fsi_later = 2131623997;
        public static int fsi_open = 2131623998;
        public static int fsi_title = 2131623999;
        public static int gcm_defaultSenderId = 2131624000;
        public static int google_api_key = 2131624001;
        public static int google_app_id = 2131624002;
        public static int google_crash_reporting_api_key = 2131624003;
        public static int google_storage_bucket = 2131624004;
        public static int incoming_group_video = 2131624005;
        public static int incoming_group_voice = 2131624006;
        public static int incoming_video = 2131624007;
        public static int incoming_voice = 2131624008;
        public static int missed_call = 2131624009;
        public static int missed_channel_name = 2131624010;
        public static int missed_video_call = 2131624011;
        public static int package_name = 2131624013;
        public static int project_id = 2131624014;
        public static int proxy_connecting = 2131624015;
        public static int proxy_saved = 2131624016;
        public static int title_activity_main = 2131624019;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
        public static int sphere_update_paths = 2131820547;

        private xml() {}
    }
}
