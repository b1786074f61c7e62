package com.jalvavia.erp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand = 2130903042;

        public static int brand_dark = 2130903043;

        public static int ic_launcher_background = 2130903046;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notify = 2131034118;

        public static int splash = 2131034132;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_foreground = 2131296257;

        public static int ic_launcher_round = 2131296258;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 2131558400;
    }
}
