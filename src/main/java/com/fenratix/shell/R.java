package com.fenratix.shell;

public final class R {
    private R() { }

    public static final class style {
        public static int FenraTix = 2131296256;

        private style() { }
    }

    public static final class drawable {
        public static int golden_engine = 2130968576;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131230720;
        public static int launcher_name = 2131230721;

        private string() { }
    }
}
