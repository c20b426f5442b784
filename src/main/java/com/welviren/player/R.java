package com.welviren.player;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int codeDisplay = 0x7f080078;
        public static int contentGroup = 0x7f08007f;
        public static int contentScroll = 0x7f080081;
        public static int progressBar = 0x7f080164;
        public static int statusText = 0x7f0801aa;
        public static int subtitleText = 0x7f0801af;
        public static int titleText = 0x7f0801d2;
        public static int versionText = 0x7f0801e5;
        public static int webView = 0x7f0801ef;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_pairing = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int foreground_channel_name = 0x7f0f0034;
        public static int pairing_code_label = 0x7f0f009c;
        public static int pairing_offline = 0x7f0f009d;
        public static int pairing_registering = 0x7f0f009e;
        public static int pairing_server_error = 0x7f0f009f;
        public static int pairing_starting = 0x7f0f00a0;
        public static int pairing_subtitle = 0x7f0f00a1;
        public static int pairing_success = 0x7f0f00a2;
        public static int pairing_title = 0x7f0f00a3;
        public static int pairing_waiting = 0x7f0f00a4;
        public static int player_notification_text = 0x7f0f00aa;
        public static int player_notification_title = 0x7f0f00ab;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_brand_mark = 0x7f07008c;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int code_input_bg = 0x7f070085;
    }

    public static final class color {
        private color() {}
        public static int brand_azure = 0x7f050021;
        public static int brand_bg = 0x7f050022;
        public static int brand_border = 0x7f050023;
        public static int brand_muted = 0x7f050024;
        public static int brand_secondary = 0x7f050025;
        public static int brand_surface = 0x7f050026;
        public static int brand_text = 0x7f050027;
        public static int ic_launcher_background = 0x7f050066;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_SignagePlayer = 0x7f100271;
        public static int Theme_SignagePlayer_Fullscreen = 0x7f100272;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f120000;
        public static int file_paths = 0x7f120001;
    }
}
