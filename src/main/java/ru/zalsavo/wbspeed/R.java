package ru.zalsavo.wbspeed;

public final class R {
    private R() {}
    public static final class drawable { public static int logo = 0x7f010000; private drawable() {} }
    public static final class raw {
        public static int gps_tone_lost = 0x7f020000;
        public static int gps_tone_recovered = 0x7f020001;
        public static int gps_voice_lost = 0x7f020002;
        public static int gps_voice_recovered = 0x7f020003;
        public static int timer_voice_reset = 0x7f020004;
        public static int timer_voice_start = 0x7f020005;
        public static int wb_update_ca = 0x7f020006;
        private raw() {}
    }
    public static final class style { public static int AppTheme = 0x7f030000; private style() {} }
}
