package com.qualevan.sakina;

public final class R {
    private R() {}
    public static final class color {
        public static int bg = 0x7f010000;
        private color() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }
    public static final class raw {
        public static int adhan = 0x7f030000;
        public static int adhan_fajr = 0x7f030001;
        private raw() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f040000;
        private style() {}
    }
}
