package com.welnefen.eldercare;

public final class R {
    private R() {}

    public static final class color {
        public static int cinnabar = 0x7f05002f;
        public static int paper = 0x7f0502f9;
        public static int surface = 0x7f050308;
        public static int ink = 0x7f050066;
        public static int ink_muted = 0x7f050067;
        public static int leaf = 0x7f050068;
        public static int elder_paper = 0x7f05005d;
        public static int elder_ink = 0x7f05005b;
        public static int elder_muted = 0x7f05005c;
        public static int elder_cinnabar = 0x7f05005a;
        public static int elder_pine = 0x7f05005e;
        public static int elder_surface = 0x7f05005f;

        private color() {}
    }

    public static final class drawable {
        public static int circle_cinnabar = 0x7f070081;
        public static int ic_calendar = 0x7f070088;
        public static int ic_care_chat = 0x7f07008f;
        public static int ic_care_check = 0x7f070090;
        public static int ic_care_heart = 0x7f070091;
        public static int ic_care_signal = 0x7f070092;
        public static int ic_chevron_right = 0x7f070093;
        public static int ic_cup = 0x7f070096;
        public static int ic_filter = 0x7f070097;
        public static int ic_launcher_background = 0x7f070099;
        public static int ic_launcher_foreground = 0x7f07009a;
        public static int ic_medicine = 0x7f07009e;
        public static int ic_nav_bell = 0x7f0700a3;
        public static int ic_nav_call = 0x7f0700a4;
        public static int ic_nav_home = 0x7f0700a5;
        public static int ic_nav_link = 0x7f0700a6;
        public static int ic_nav_memory = 0x7f0700a7;
        public static int ic_nav_mic = 0x7f0700a8;
        public static int ic_nav_person = 0x7f0700a9;
        public static int ic_nav_report = 0x7f0700aa;
        public static int ic_obj_glasses = 0x7f0700ab;
        public static int ic_obj_key = 0x7f0700ac;
        public static int ic_obj_remote = 0x7f0700ad;
        public static int ic_obj_wallet = 0x7f0700ae;
        public static int ic_play = 0x7f0700af;
        public static int ic_search = 0x7f0700b0;
        public static int ic_shirt = 0x7f0700b2;
        public static int ic_stat_nuanban = 0x7f0700b3;
        public static int ic_stethoscope = 0x7f0700b4;
        public static int ic_toolbar_back = 0x7f0700b5;
        public static int ic_toolbar_more = 0x7f0700b6;
        public static int ic_weather = 0x7f0700b7;
        public static int memory_glasses = 0x7f0700ce;
        public static int memory_key = 0x7f0700cf;
        public static int memory_remote = 0x7f0700d0;
        public static int memory_sprite_sheet = 0x7f0700d1;
        public static int memory_wallet = 0x7f0700d2;
        public static int nuanban_icon_foreground = 0x7f070106;
        public static int rounded_cinnabar = 0x7f070107;
        public static int rounded_leaf = 0x7f070108;
        public static int rounded_surface = 0x7f070109;

        private drawable() {}
    }

    public static final class id {
        public static int nav_child_account = 0x7f080110;
        public static int nav_child_bind = 0x7f080111;
        public static int nav_child_home = 0x7f080112;
        public static int nav_child_report = 0x7f080113;
        public static int nav_elder_emergency = 0x7f080114;
        public static int nav_elder_home = 0x7f080115;
        public static int nav_elder_memory = 0x7f080116;
        public static int nav_elder_reminders = 0x7f080117;
        public static int nav_elder_voice = 0x7f080118;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class menu {
        public static int child_bottom_nav = 0x7f0d0000;
        public static int elder_bottom_nav = 0x7f0d0001;

        private menu() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;

        private style() {}
    }
}
