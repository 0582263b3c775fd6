package com.velrevik.vault;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int strength = 0x7f030005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f080087;
        public static int ic_stat_velrevik = 0x7f080089;
        public static int lu_arrow_left = 0x7f08008a;
        public static int lu_camera = 0x7f08008b;
        public static int lu_check = 0x7f08008c;
        public static int lu_chevrons_up_down = 0x7f08008d;
        public static int lu_copy = 0x7f08008e;
        public static int lu_ellipsis_vertical = 0x7f08008f;
        public static int lu_external_link = 0x7f080090;
        public static int lu_eye = 0x7f080091;
        public static int lu_eye_off = 0x7f080092;
        public static int lu_fingerprint_pattern = 0x7f080093;
        public static int lu_key_round = 0x7f080094;
        public static int lu_lock = 0x7f080095;
        public static int lu_lock_open = 0x7f080096;
        public static int lu_log_out = 0x7f080097;
        public static int lu_menu = 0x7f080098;
        public static int lu_monitor = 0x7f080099;
        public static int lu_moon = 0x7f08009a;
        public static int lu_notebook_pen = 0x7f08009b;
        public static int lu_pencil = 0x7f08009c;
        public static int lu_pin = 0x7f08009d;
        public static int lu_pin_off = 0x7f08009e;
        public static int lu_plus = 0x7f08009f;
        public static int lu_qr_code = 0x7f0800a0;
        public static int lu_refresh_cw = 0x7f0800a1;
        public static int lu_search = 0x7f0800a2;
        public static int lu_shield_check = 0x7f0800a3;
        public static int lu_sun = 0x7f0800a4;
        public static int lu_sun_moon = 0x7f0800a5;
        public static int lu_timer = 0x7f0800a6;
        public static int lu_trash_2 = 0x7f0800a7;
        public static int lu_triangle_alert = 0x7f0800a8;
        public static int lu_user_plus = 0x7f0800a9;
        public static int lu_user_round = 0x7f0800aa;
        public static int lu_users = 0x7f0800ab;
        public static int lu_vault = 0x7f0800ac;
        public static int lu_wand_sparkles = 0x7f0800ad;
        public static int lu_x = 0x7f0800ae;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f060041;
    }

    public static final class string {
        private string() {}
        public static int account = 0x7f0f001b;
        public static int add_account = 0x7f0f001c;
        public static int all_items = 0x7f0f001d;
        public static int all_vaults = 0x7f0f001e;
        public static int allow_screenshots = 0x7f0f001f;
        public static int app_name = 0x7f0f0021;
        public static int authenticator = 0x7f0f0022;
        public static int back = 0x7f0f0023;
        public static int biometric_disable = 0x7f0f0024;
        public static int biometric_enable = 0x7f0f0025;
        public static int camera_needed = 0x7f0f002d;
        public static int cancel = 0x7f0f002e;
        public static int cannot_decrypt = 0x7f0f002f;
        public static int choose_account_body = 0x7f0f0030;
        public static int choose_account_title = 0x7f0f0031;
        public static int confirm_password = 0x7f0f0047;
        public static int copied = 0x7f0f0048;
        public static int copy = 0x7f0f0049;
        public static int create_vault = 0x7f0f004a;
        public static int creating = 0x7f0f004b;
        public static int delete = 0x7f0f004f;
        public static int delete_confirm_body = 0x7f0f0050;
        public static int delete_confirm_title = 0x7f0f0051;
        public static int edit = 0x7f0f0053;
        public static int empty = 0x7f0f0054;
        public static int generate = 0x7f0f005c;
        public static int get_services = 0x7f0f0060;
        public static int hide = 0x7f0f0061;
        public static int in_vault = 0x7f0f0063;
        public static int issuer = 0x7f0f0065;
        public static int key_fingerprint = 0x7f0f0066;
        public static int lock = 0x7f0f0067;
        public static int logins = 0x7f0f0068;
        public static int menu = 0x7f0f00a2;
        public static int mismatch = 0x7f0f00a3;
        public static int name = 0x7f0f00a4;
        public static int need_account_body = 0x7f0f00a6;
        public static int need_account_title = 0x7f0f00a7;
        public static int need_services_body = 0x7f0f00a8;
        public static int need_services_title = 0x7f0f00a9;
        public static int new_item = 0x7f0f00aa;
        public static int note_body = 0x7f0f00ac;
        public static int notes = 0x7f0f00ad;
        public static int off = 0x7f0f00ae;
        public static int on = 0x7f0f00af;
        public static int open_website = 0x7f0f00b0;
        public static int password = 0x7f0f00d8;
        public static int password_hint = 0x7f0f00d9;
        public static int personal = 0x7f0f00da;
        public static int pin = 0x7f0f00db;
        public static int quick_unlock_body = 0x7f0f00dc;
        public static int quick_unlock_enable = 0x7f0f00dd;
        public static int quick_unlock_later = 0x7f0f00de;
        public static int quick_unlock_on = 0x7f0f00df;
        public static int quick_unlock_title = 0x7f0f00e0;
        public static int quick_unlock_unavailable = 0x7f0f00e1;
        public static int refresh = 0x7f0f00e4;
        public static int retry = 0x7f0f00e5;
        public static int reveal = 0x7f0f00e6;
        public static int save = 0x7f0f00e7;
        public static int scan_qr = 0x7f0f00e8;
        public static int search = 0x7f0f00e9;
        public static int secret_hint = 0x7f0f00eb;
        public static int secret_invalid = 0x7f0f00ec;
        public static int secret_or_uri = 0x7f0f00ed;
        public static int setup_intro = 0x7f0f00ef;
        public static int setup_title = 0x7f0f00f0;
        public static int setup_warning = 0x7f0f00f1;
        public static int signed_in_as = 0x7f0f00f2;
        public static int switch_account = 0x7f0f00f7;
        public static int tap_to_copy = 0x7f0f00fa;
        public static int teams = 0x7f0f00fb;
        public static int theme = 0x7f0f00fd;
        public static int theme_dark = 0x7f0f00fe;
        public static int theme_light = 0x7f0f00ff;
        public static int theme_system = 0x7f0f0100;
        public static int type_login = 0x7f0f0103;
        public static int type_note = 0x7f0f0104;
        public static int type_totp = 0x7f0f0105;
        public static int unlock = 0x7f0f0106;
        public static int unlock_biometric = 0x7f0f0107;
        public static int unlock_intro = 0x7f0f0108;
        public static int unlock_title = 0x7f0f0109;
        public static int unlocking = 0x7f0f010a;
        public static int unpin = 0x7f0f010b;
        public static int updated_on = 0x7f0f0112;
        public static int url = 0x7f0f0113;
        public static int use_password = 0x7f0f0114;
        public static int username = 0x7f0f0115;
        public static int vault_password = 0x7f0f0116;
        public static int wrong_password = 0x7f0f0117;
    }

    public static final class style {
        private style() {}
        public static int Theme_VelrevikVault = 0x7f10010f;
    }

    public static final class font {
        private font() {}
        public static int fraunces_semibold = 0x7f090000;
    }
}
