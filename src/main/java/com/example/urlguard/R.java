package com.example.urlguard;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_message = 0x7f070061;
        public static int ic_shield = 0x7f070063;
        public static int ic_bell = 0x7f07005a;
        public static int ic_scan = 0x7f070062;
        public static int brand_logo = 0x7f07004f;
        public static int brand_shield = 0x7f070051;
        public static int brand_phone = 0x7f070050;
        public static int welcome_guard = 0x7f070074;
        private drawable() {}
    }

    public static final class color {
        public static int brand_icon_background = 0x7f050021;
        private color() {}
    }

    public static final class style {
        public static int Theme_URLGuard = 0x7f0e010a;
        public static int Theme_URLGuard_Settings = 0x7f0e010b;
        public static int Theme_URLGuard_Transparent = 0x7f0e010c;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
}
