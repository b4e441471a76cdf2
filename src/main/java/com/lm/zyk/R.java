package com.lm.zyk;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002f;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        private color() {}
    }

    public static final class drawable {
        public static int btn_menu_bg = 0x7f07007d;
        public static int ic_category = 0x7f07008e;
        public static int ic_changelog = 0x7f07008f;
        public static int ic_contact = 0x7f070092;
        public static int ic_home = 0x7f070093;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int ic_menu = 0x7f07009a;
        public static int img_error = 0x7f0700a0;
        public static int img_loading = 0x7f0700a1;
        private drawable() {}
    }

    public static final class id {
        public static int btn_baidu = 0x7f080058;
        public static int btn_menu = 0x7f080059;
        public static int btn_quark = 0x7f08005a;
        public static int btn_xunlei = 0x7f08005b;
        public static int img_contact = 0x7f0800c8;
        public static int menu_category = 0x7f0800f4;
        public static int menu_changelog = 0x7f0800f5;
        public static int menu_contact = 0x7f0800f6;
        public static int menu_home = 0x7f0800f7;
        public static int menu_panel = 0x7f0800f8;
        public static int progress_bar = 0x7f08014a;
        public static int web_view = 0x7f0801cc;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_contact = 0x7f0b002d;
        public static int dialog_update = 0x7f0b002e;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int app_version = 0x7f0f001d;
        public static int contact_unavailable = 0x7f0f0030;
        public static int link_unavailable = 0x7f0f0039;
        public static int nav_category = 0x7f0f009e;
        public static int nav_changelog = 0x7f0f009f;
        public static int nav_contact = 0x7f0f00a0;
        public static int nav_home = 0x7f0f00a1;
        public static int no_app_found = 0x7f0f00a2;
        public static int pan_baidu = 0x7f0f00a3;
        public static int pan_quark = 0x7f0f00a4;
        public static int pan_xunlei = 0x7f0f00a5;
        public static int update_message = 0x7f0f00b2;
        public static int update_title = 0x7f0f00b3;
        private string() {}
    }

    public static final class style {
        public static int Theme_LMApp = 0x7f100227;
        public static int UpdateDialog = 0x7f1002e7;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;
        private xml() {}
    }
}
