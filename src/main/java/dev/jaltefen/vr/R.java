package dev.jaltefen.vr;

public final class R {
    private R() { }

    public static final class string {
        public static int app_name = 2130903040;
        private string() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_sh3 = 2130837505;
        private mipmap() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130771968;
        public static int ic_launcher_foreground = 2130771969;
        private drawable() { }
    }
}
