package br.com.melvilio.telaelevador;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webContainer = 0x7f0800c3;
        public static int progress = 0x7f08007d;
        public static int errorOverlay = 0x7f080055;
        public static int errorMessage = 0x7f080054;
        public static int retryButton = 0x7f080082;
        public static int secretHotspot = 0x7f080093;
        public static int updateButton = 0x7f0800bc;
        public static int kioskRoot = 0x7f080066;
        public static int confirmButton = 0x7f080047;
        public static int predioList = 0x7f08007b;
        public static int predioNome = 0x7f08007c;
        public static int predioCidade = 0x7f08007a;
        public static int portraitButton = 0x7f080079;
        public static int landscapeButton = 0x7f080067;
        public static int errorBox = 0x7f080053;
    }

    public static final class layout {
        private layout() {}
        public static int activity_kiosk = 0x7f0b001c;
        public static int activity_selector = 0x7f0b001e;
        public static int activity_orientation = 0x7f0b001d;
        public static int item_predio = 0x7f0b0022;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001e;
        public static int selector_title = 0x7f0c0030;
        public static int selector_subtitle = 0x7f0c002f;
        public static int selector_loading = 0x7f0c002e;
        public static int selector_error = 0x7f0c002d;
        public static int selector_empty = 0x7f0c002c;
        public static int orientation_title = 0x7f0c002a;
        public static int orientation_subtitle = 0x7f0c0029;
        public static int orientation_portrait = 0x7f0c0028;
        public static int orientation_landscape = 0x7f0c0027;
        public static int kiosk_offline = 0x7f0c0026;
        public static int action_retry = 0x7f0c001c;
        public static int action_continue = 0x7f0c001b;
        public static int watchdog_channel = 0x7f0c0034;
        public static int watchdog_notification = 0x7f0c0035;
        public static int update_ready = 0x7f0c0033;
        public static int update_action = 0x7f0c0032;
    }

    public static final class drawable {
        private drawable() {}
        public static int predio_item_bg = 0x7f07006b;
        public static int ic_launcher = 0x7f07005d;
    }

    public static final class style {
        private style() {}
        public static int Theme_TelaElevador = 0x7f0d010a;
        public static int Theme_TelaElevador_Router = 0x7f0d010c;
        public static int Theme_TelaElevador_Kiosk = 0x7f0d010b;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050022;
        public static int surface = 0x7f050054;
        public static int surface_border = 0x7f050055;
        public static int accent = 0x7f050019;
        public static int text_primary = 0x7f05005d;
        public static int text_muted = 0x7f05005c;
        public static int black = 0x7f050023;
        public static int white = 0x7f050060;
    }

    public static final class integer {
        private integer() {}
        public static int selector_span = 0x7f090004;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
