package com.calnenex.linglong;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launch_backdrop = 2130771968;
        public static int surface_dark = 2130771969;
        public static int surface_light = 2130771970;

        private color() {
        }
    }

    public static final class drawable {
        public static int icon = 2130837504;
        public static int launch_art = 2130837505;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LinglongLaunch = 2130968576;
        public static int LinglongLaunchBase = 2130968577;

        private style() {
        }
    }
}
