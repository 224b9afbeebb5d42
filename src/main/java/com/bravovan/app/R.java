package com.bravovan.app;

/**
 * Application resource id constants.
 */
public final class R {

    private R() {}

    // ── drawables ──────────────────────────────────────────────────────────
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background    = 2131165309;
        public static int ic_launcher_foreground    = 2131165310;
        public static int ew_widget_scrim           = 2131165300;
        public static int ew_widget_outline         = 2131165294;
        public static int ew_widget_placeholder     = 2131165295;
        public static int ew_splash_icon            = 2131165293;
        public static int ew_widget_preview_metar   = 2131165296;
        public static int ew_widget_preview_notam   = 2131165297;
        public static int ew_widget_preview_radar   = 2131165298;
        public static int ew_widget_preview_study   = 2131165299;
        public static int splash                    = 2131165326;
    }

    // ── xml (home-screen widget resources) ─────────────────────────────────
    public static final class xml {
        private xml() {}
        public static int ew_widget_metar           = 2131820546;
        public static int ew_widget_notam           = 2131820547;
        public static int ew_widget_radar           = 2131820548;
        public static int ew_widget_study           = 2131820549;
        public static int file_paths                = 2131820550;
        public static int config                    = 2131820545;
    }

    // ── string ─────────────────────────────────────────────────────────────
    public static final class string {
        private string() {}
        public static int title_activity_main       = 2131624010;
        public static int package_name              = 2131624006;
        public static int app_name                  = 2131623964;
        public static int custom_url_scheme         = 2131623991;
        public static int ew_widget_loading         = 2131623992;
        public static int ew_widget_metar_label     = 2131623994;
        public static int ew_widget_metar_desc      = 2131623993;
        public static int ew_widget_notam_label     = 2131623996;
        public static int ew_widget_notam_desc      = 2131623995;
        public static int ew_widget_radar_desc      = 2131623997;
        public static int ew_widget_radar_label     = 2131623998;
        public static int ew_widget_study_desc      = 2131624000;
        public static int ew_widget_study_label     = 2131624001;
        public static int ew_widget_refresh         = 2131623999;
        public static int server_client_id          = 2131624008;
    }

    // ── color ──────────────────────────────────────────────────────────────
    public static final class color {
        private color() {}
        public static int ic_launcher_background    = 2131034185;
        public static int ew_splash_bg              = 2131034179;
        public static int ew_widget_scrim           = 2131034180;
    }

    // ── id ─────────────────────────────────────────────────────────────────
    public static final class id {
        private id() {}
        public static int ew_hit                    = 2131230822;
        public static int ew_hitbox                 = 2131230823;
        public static int ew_card                   = 2131230821;
    }

    // ── layout ─────────────────────────────────────────────────────────────
    public static final class layout {
        private layout() {}
        public static int activity_main             = 2131427356;
        public static int ew_widget                 = 2131427362;
        public static int ew_widget_loading         = 2131427363;
        public static int ew_widget_preview_metar   = 2131427364;
        public static int ew_widget_preview_notam   = 2131427365;
        public static int ew_widget_preview_radar   = 2131427366;
        public static int ew_widget_preview_study   = 2131427367;
    }

    // ── mipmap ─────────────────────────────────────────────────────────────
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher               = 2131492864;
        public static int ic_launcher_foreground    = 2131492865;
        public static int ic_launcher_monochrome    = 2131492866;
        public static int ic_launcher_round         = 2131492867;
    }

    // ── raw ────────────────────────────────────────────────────────────────
    public static final class raw {
        private raw() {}
        public static int ew_india_map = 2131558402;
    }

    // ── style ──────────────────────────────────────────────────────────────
    public static final class style {
        private style() {}
        public static int AppTheme                  = 2131689477;
        public static int AppTheme_NoActionBar      = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int EWWidgetConfigTheme       = 2131689643;
    }
}
