package com.bravador.chatiencasa;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f010000;
        public static int tv_banner = 0x7f010001;
    }

    public static final class xml {
        private xml() {}
        public static int chati_dream_info = 0x7f020000;
    }
}
