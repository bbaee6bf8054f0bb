package galnofen.android.mobileapptracking;

public final class R {
    public static final class styleable {
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#adSize}
          * attribute's value can be found in the {@link #AdsAttrs} array.
          *
          * @attr galnofen.android.R.attr#adSize
        */
        public static final int AdsAttrs_adSize = 0;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#adSizes}
          * attribute's value can be found in the {@link #AdsAttrs} array.
          *
          * @attr galnofen.android.R.attr#adSizes
        */
        public static final int AdsAttrs_adSizes = 1;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#adUnitId}
          * attribute's value can be found in the {@link #AdsAttrs} array.
          *
          * @attr galnofen.android.R.attr#adUnitId
        */
        public static final int AdsAttrs_adUnitId = 2;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#imageAspectRatioAdjust}
          * attribute's value can be found in the {@link #LoadingImageView} array.
          *
          * @attr galnofen.android.R.attr#imageAspectRatioAdjust
        */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#imageAspectRatio}
          * attribute's value can be found in the {@link #LoadingImageView} array.
          *
          * @attr galnofen.android.R.attr#imageAspectRatio
        */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#circleCrop}
          * attribute's value can be found in the {@link #LoadingImageView} array.
          *
          * @attr galnofen.android.R.attr#circleCrop
        */
        public static final int LoadingImageView_circleCrop = 2;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#buttonSize}
          * attribute's value can be found in the {@link #SignInButton} array.
          *
          * @attr galnofen.android.R.attr#buttonSize
        */
        public static final int SignInButton_buttonSize = 0;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#colorScheme}
          * attribute's value can be found in the {@link #SignInButton} array.
          *
          * @attr galnofen.android.R.attr#colorScheme
        */
        public static final int SignInButton_colorScheme = 1;
        /**
          * <p>This symbol is the offset where the {@link galnofen.android.R.attr#scopeUris}
          * attribute's value can be found in the {@link #SignInButton} array.
          *
          * @attr galnofen.android.R.attr#scopeUris
        */
        public static final int SignInButton_scopeUris = 2;
        /**
           Attributes that can be used with a AdsAttrs.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AdsAttrs_adSize galnofen.android:adSize}</code></td><td></td></tr>
           <tr><td><code>{@link #AdsAttrs_adSizes galnofen.android:adSizes}</code></td><td></td></tr>
           <tr><td><code>{@link #AdsAttrs_adUnitId galnofen.android:adUnitId}</code></td><td></td></tr>
           </table>
           @see #AdsAttrs_adSize
           @see #AdsAttrs_adSizes
           @see #AdsAttrs_adUnitId
         */
        public static final int[] AdsAttrs = {
            0x7f010021, 0x7f010022, 0x7f010023
        };
        /**
           Attributes that can be used with a LoadingImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #LoadingImageView_circleCrop galnofen.android:circleCrop}</code></td><td></td></tr>
           <tr><td><code>{@link #LoadingImageView_imageAspectRatio galnofen.android:imageAspectRatio}</code></td><td></td></tr>
           <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust galnofen.android:imageAspectRatioAdjust}</code></td><td></td></tr>
           </table>
           @see #LoadingImageView_circleCrop
           @see #LoadingImageView_imageAspectRatio
           @see #LoadingImageView_imageAspectRatioAdjust
         */
        public static final int[] LoadingImageView = {
            0x7f0100f3, 0x7f0100f4, 0x7f0100f5
        };
        /**
           Attributes that can be used with a SignInButton.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SignInButton_buttonSize galnofen.android:buttonSize}</code></td><td></td></tr>
           <tr><td><code>{@link #SignInButton_colorScheme galnofen.android:colorScheme}</code></td><td></td></tr>
           <tr><td><code>{@link #SignInButton_scopeUris galnofen.android:scopeUris}</code></td><td></td></tr>
           </table>
           @see #SignInButton_buttonSize
           @see #SignInButton_colorScheme
           @see #SignInButton_scopeUris
         */
        public static final int[] SignInButton = {
            0x7f010119, 0x7f01011a, 0x7f01011b
        };
    };
    public static final class style {
        public static final int Theme_IAPTheme=0x7f0a0124;
    };
    public static final class string {
        public static final int accept=0x7f080013;
        public static final int common_google_play_services_enable_button = 0x7f080014;
        public static final int common_google_play_services_enable_text = 0x7f080015;
        public static final int common_google_play_services_enable_title = 0x7f080016;
        public static final int common_google_play_services_install_button = 0x7f080017;
        public static final int common_google_play_services_install_text = 0x7f080018;
        public static final int common_google_play_services_install_title = 0x7f080019;
        public static final int common_google_play_services_notification_ticker = 0x7f08001a;
        public static final int common_google_play_services_unknown_issue = 0x7f08001b;
        public static final int common_google_play_services_unsupported_text = 0x7f08001c;
        public static final int common_google_play_services_update_button = 0x7f08001d;
        public static final int common_google_play_services_update_text = 0x7f08001e;
        public static final int common_google_play_services_update_title = 0x7f08001f;
        public static final int common_google_play_services_updating_text = 0x7f080020;
        public static final int common_google_play_services_wear_update_text = 0x7f080021;
        public static final int common_open_on_phone=0x7f080022;
        public static final int common_signin_button_text=0x7f080023;
        public static final int common_signin_button_text_long=0x7f080024;
        public static final int create_calendar_message=0x7f080025;
        public static final int create_calendar_title=0x7f080026;
        public static final int debug_menu_ad_information=0x7f080027;
        public static final int debug_menu_creative_preview=0x7f080028;
        public static final int debug_menu_title=0x7f080029;
        public static final int debug_menu_troubleshooting=0x7f08002a;
        public static final int decline=0x7f08002b;
        public static final int store_picture_message=0x7f08002e;
        public static final int store_picture_title=0x7f08002f;
    };
    public static final class integer {
        public static final int google_play_services_version=0x7f0c0006;
    };
    public static final class id {
        public static final int adjust_height=0x7f0f0041;
        public static final int adjust_width=0x7f0f0042;
        public static final int auto=0x7f0f0025;
        public static final int dark=0x7f0f004b;
        public static final int icon_only=0x7f0f0048;
        public static final int light=0x7f0f004c;
        public static final int none=0x7f0f0014;
        public static final int standard=0x7f0f0049;
        public static final int wide=0x7f0f004a;
    };
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f020063;
        public static final int common_google_signin_btn_icon_dark=0x7f020064;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f020065;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020066;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020067;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020068;
        public static final int common_google_signin_btn_icon_light=0x7f020069;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f02006a;
        public static final int common_google_signin_btn_icon_light_focused=0x7f02006b;
        public static final int common_google_signin_btn_icon_light_normal=0x7f02006c;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f02006d;
        public static final int common_google_signin_btn_text_dark=0x7f02006e;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f02006f;
        public static final int common_google_signin_btn_text_dark_focused=0x7f020070;
        public static final int common_google_signin_btn_text_dark_normal=0x7f020071;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f020072;
        public static final int common_google_signin_btn_text_light=0x7f020073;
        public static final int common_google_signin_btn_text_light_disabled=0x7f020074;
        public static final int common_google_signin_btn_text_light_focused=0x7f020075;
        public static final int common_google_signin_btn_text_light_normal=0x7f020076;
        public static final int common_google_signin_btn_text_light_pressed=0x7f020077;
    };
    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f0d0089;
        public static final int common_google_signin_btn_text_dark_default=0x7f0d0021;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f0d0022;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0d0023;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f0d0024;
        public static final int common_google_signin_btn_text_light=0x7f0d008a;
        public static final int common_google_signin_btn_text_light_default=0x7f0d0025;
        public static final int common_google_signin_btn_text_light_disabled=0x7f0d0026;
        public static final int common_google_signin_btn_text_light_focused=0x7f0d0027;
        public static final int common_google_signin_btn_text_light_pressed=0x7f0d0028;
    };
    public static final class attr {
        public static final int adSize=0x7f010021;
        public static final int adSizes=0x7f010022;
        public static final int adUnitId=0x7f010023;
        public static final int buttonSize=0x7f010119;
        public static final int circleCrop=0x7f0100f5;
        public static final int colorScheme=0x7f01011a;
        public static final int imageAspectRatio=0x7f0100f4;
        public static final int imageAspectRatioAdjust=0x7f0100f3;
        public static final int scopeUris=0x7f01011b;
    };
}
