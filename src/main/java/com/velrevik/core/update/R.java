package com.velrevik.core.update;

public final class R {
    private R() {}

    public static final class string {
        public static int update_failed = 0x7f0f010c;
        public static int update_install = 0x7f0f010d;
        public static int update_later = 0x7f0f010e;
        public static int update_pending_more = 0x7f0f010f;
        public static int update_ready = 0x7f0f0110;
        public static int update_title = 0x7f0f0111;
        private string() {}
    }

    public static final class xml {
        public static int velrevik_update_paths = 0x7f120000;
        private xml() {}
    }
}
