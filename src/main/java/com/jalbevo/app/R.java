package com.jalbevo.app;

public final class R {

    public static final class color {
        public static final int accent = 0x7f060000;
        public static final int bg = 0x7f060001;
    }

    public static final class string {
        public static final int app_name = 0x7f040003;
        public static final int channel_name = 0x7f040005;
        public static final int channel_desc = 0x7f040004;
        public static final int notif_playing = 0x7f040007;
        public static final int notif_paused = 0x7f040006;
        public static final int action_play = 0x7f040001;
        public static final int action_pause = 0x7f040000;
        public static final int action_stop = 0x7f040002;
    }

    public static final class drawable {
        public static final int ic_stat_radio = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
