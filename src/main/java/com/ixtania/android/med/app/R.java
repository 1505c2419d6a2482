package com.ixtania.android.med.app;

public final class R {
    private R() {}

    public static final class bool {
        public static final int use_light_system_bars = 2130968579;

        private bool() {}
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int burgerMenu = 2131034156;
        public static final int buttonBackgroundInaktiv = 2131034157;
        public static final int buttonBackgroundRot = 2131034158;
        public static final int buttonIconFarbe = 2131034159;
        public static final int colorAccent = 2131034164;
        public static final int colorForeground = 2131034165;
        public static final int colorPrimary = 2131034166;
        public static final int colorPrimaryDark = 2131034167;
        public static final int ic_launcher_background = 2131034189;
        public static final int maincolor = 2131034190;
        public static final int maincolorSub = 2131034191;
        public static final int progressBar = 2131034215;
        public static final int scrollbarColor = 2131034218;
        public static final int sub_font = 2131034223;
        public static final int textColor = 2131034230;
        public static final int textColorPrimary = 2131034231;
        public static final int textColorPrimaryInverse = 2131034232;
        public static final int textColorSecondary = 2131034233;
        public static final int textColorSecondaryInverse = 2131034234;
        public static final int white = 2131034237;

        private color() {}
    }

    public static final class dimen {
        public static final int logoAppLoadingAnimationPaddingTop = 2131099753;
        public static final int logoAppLoadingHeight = 2131099754;
        public static final int logoAppLoadingMargin = 2131099755;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165302;
        public static final int logo_apploading = 2131165303;
        public static final int signet_notification = 2131165318;

        private drawable() {}
    }

    public static final class id {
        public static final int contentFrame = 2131230844;
        public static final int introImage = 2131230922;
        public static final int loadingContainer = 2131230937;
        public static final int loadingImageContainer = 2131230938;
        public static final int mainWebView = 2131230941;

        private id() {}
    }

    public static final class layout {
        public static final int ca_activity = 2131427359;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_foreground = 2131492865;
        public static final int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class raw {
        public static final int proguard = 2131558401;

        private raw() {}
    }

    public static final class string {
        public static final int asset_statements = 2131623964;
        public static final int bluetoothMissingOK = 2131623965;
        public static final int bluetoothMissingText = 2131623966;
        public static final int bluetoothMissingTitel = 2131623967;
        public static final int bluetoothNotEnabledSettings = 2131623968;
        public static final int bluetoothNotEnabledText = 2131623969;
        public static final int bluetoothNotEnabledTitel = 2131623970;
        public static final int bluetoothNotEnabledVerstanden = 2131623971;
        public static final int bluetoothScanPermissionDeniedPositiveButton = 2131623972;
        public static final int bluetoothScanPermissionDeniedText = 2131623973;
        public static final int bluetoothScanPermissionDeniedTitel = 2131623974;
        public static final int bluetoothScanPermissionDescriptionOK = 2131623975;
        public static final int bluetoothScanPermissionDescriptionText = 2131623976;
        public static final int bluetoothScanPermissionDescriptionTitel = 2131623977;
        public static final int cameraPermissionDeniedAbbrechen = 2131623985;
        public static final int cameraPermissionDeniedSettings = 2131623986;
        public static final int cameraPermissionDeniedTextProfilbild = 2131623987;
        public static final int cameraPermissionDeniedTitel = 2131623988;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131623991;
        public static final int cu_app_name = 2131624012;
        public static final int dataConnectionDescription = 2131624013;
        public static final int dataConnectionTitle = 2131624014;
        public static final int filePermissionDeniedAbbrechen = 2131624021;
        public static final int filePermissionDeniedSettings = 2131624022;
        public static final int filePermissionDeniedText = 2131624023;
        public static final int filePermissionDeniedTitel = 2131624024;
        public static final int fragmentQRCodeScannerNotSupportet = 2131624025;
        public static final int fragmentQRCodeScannerTitel = 2131624026;
        public static final int gcm_defaultSenderId = 2131624031;
        public static final int google_api_key = 2131624032;
        public static final int google_app_id = 2131624033;
        public static final int google_crash_reporting_api_key = 2131624034;
        public static final int google_storage_bucket = 2131624035;
        public static final int locationDisabledSettings = 2131624038;
        public static final int locationDisabledText = 2131624039;
        public static final int locationDisabledTitel = 2131624040;
        public static final int locationDisabledVerstanden = 2131624041;
        public static final int locationPermissionDeniedSettings = 2131624042;
        public static final int locationPermissionDeniedText = 2131624043;
        public static final int locationPermissionDeniedTitel = 2131624044;
        public static final int project_id = 2131624051;

        private string() {}
    }

    public static final class style {
        public static final int CUAlertDialog = 2131689634;
        public static final int CUAppTheme = 2131689635;
        public static final int CUBurgerAndArrowStyle = 2131689636;
        public static final int CUProgressBar = 2131689637;

        private style() {}
    }
}
