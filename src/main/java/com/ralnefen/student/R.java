package com.ralnefen.student;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class color {
        private color() {}
        public static int ic_accent      = 0x7f020004;
        public static int ic_launcher_background = 0x7f020005;
        public static int ic_primary     = 0x7f020006;
        public static int ic_primary_dark = 0x7f020007;
        public static int white          = 0x7f02000c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f040007;
        public static int ic_launcher_foreground  = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher           = 0x7f080000;
        public static int ic_launcher_round     = 0x7f080003;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
    }

    public static final class style {
        private style() {}
        public static int Theme_RalneFen = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules          = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
    }
}
