package com.velrevik.core.designsystem;

public final class R {
    private R() {}

    public static final class font {
        public static int tajawal_bold = 0x7f090001;
        public static int tajawal_medium = 0x7f090002;
        public static int tajawal_regular = 0x7f090003;
        private font() {}
    }
}
