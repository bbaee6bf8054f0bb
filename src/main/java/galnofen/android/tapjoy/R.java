package galnofen.android.tapjoy;

public final class R 
{
  public static final class string
  {
    public static final int accept = 2131230739;
    public static final int common_google_play_services_enable_button = 2131230740;
    public static final int common_google_play_services_enable_text = 2131230741;
    public static final int common_google_play_services_enable_title = 2131230742;
    public static final int common_google_play_services_install_button = 2131230743;
    public static final int common_google_play_services_install_text = 2131230744;
    public static final int common_google_play_services_install_title = 2131230745;
    public static final int common_google_play_services_notification_ticker = 2131230746;
    public static final int common_google_play_services_unknown_issue = 2131230747;
    public static final int common_google_play_services_unsupported_text = 2131230748;
    public static final int common_google_play_services_update_button = 2131230749;
    public static final int common_google_play_services_update_text = 2131230750;
    public static final int common_google_play_services_update_title = 2131230751;
    public static final int common_google_play_services_updating_text = 2131230752;
    public static final int common_google_play_services_wear_update_text = 2131230753;
    public static final int common_open_on_phone = 2131230754;
    public static final int common_signin_button_text = 2131230755;
    public static final int common_signin_button_text_long = 2131230756;
    public static final int create_calendar_message = 2131230757;
    public static final int create_calendar_title = 2131230758;
    public static final int debug_menu_ad_information = 2131230759;
    public static final int debug_menu_creative_preview = 2131230760;
    public static final int debug_menu_title = 2131230761;
    public static final int debug_menu_troubleshooting = 2131230762;
    public static final int decline = 2131230763;
    public static final int store_picture_message = 2131230766;
    public static final int store_picture_title = 2131230767;
  }
  
  public static final class integer
  {
    public static final int google_play_services_version = 2131492870;
  }
  
  public static final class id
  {
    public static final int adjust_height = 2131689537;
    public static final int adjust_width = 2131689538;
    public static final int auto = 2131689509;
    public static final int dark = 2131689547;
    public static final int icon_only = 2131689544;
    public static final int light = 2131689548;
    public static final int none = 2131689492;
    public static final int standard = 2131689545;
    public static final int wide = 2131689546;
  }
  
  public static final class drawable
  {
    public static final int common_full_open_on_phone = 2130837603;
    public static final int common_google_signin_btn_icon_dark = 2130837604;
    public static final int common_google_signin_btn_icon_dark_disabled = 2130837605;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837606;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837607;
    public static final int common_google_signin_btn_icon_dark_pressed = 2130837608;
    public static final int common_google_signin_btn_icon_light = 2130837609;
    public static final int common_google_signin_btn_icon_light_disabled = 2130837610;
    public static final int common_google_signin_btn_icon_light_focused = 2130837611;
    public static final int common_google_signin_btn_icon_light_normal = 2130837612;
    public static final int common_google_signin_btn_icon_light_pressed = 2130837613;
    public static final int common_google_signin_btn_text_dark = 2130837614;
    public static final int common_google_signin_btn_text_dark_disabled = 2130837615;
    public static final int common_google_signin_btn_text_dark_focused = 2130837616;
    public static final int common_google_signin_btn_text_dark_normal = 2130837617;
    public static final int common_google_signin_btn_text_dark_pressed = 2130837618;
    public static final int common_google_signin_btn_text_light = 2130837619;
    public static final int common_google_signin_btn_text_light_disabled = 2130837620;
    public static final int common_google_signin_btn_text_light_focused = 2130837621;
    public static final int common_google_signin_btn_text_light_normal = 2130837622;
    public static final int common_google_signin_btn_text_light_pressed = 2130837623;
  }
  
  public static final class color
  {
    public static final int common_google_signin_btn_text_dark = 2131558537;
    public static final int common_google_signin_btn_text_dark_default = 2131558433;
    public static final int common_google_signin_btn_text_dark_disabled = 2131558434;
    public static final int common_google_signin_btn_text_dark_focused = 2131558435;
    public static final int common_google_signin_btn_text_dark_pressed = 2131558436;
    public static final int common_google_signin_btn_text_light = 2131558538;
    public static final int common_google_signin_btn_text_light_default = 2131558437;
    public static final int common_google_signin_btn_text_light_disabled = 2131558438;
    public static final int common_google_signin_btn_text_light_focused = 2131558439;
    public static final int common_google_signin_btn_text_light_pressed = 2131558440;
  }
  
  public static final class attr
  {
    public static final int adSize = 2130772001;
    public static final int adSizes = 2130772002;
    public static final int adUnitId = 2130772003;
    public static final int buttonSize = 2130772249;
    public static final int circleCrop = 2130772213;
    public static final int colorScheme = 2130772250;
    public static final int imageAspectRatio = 2130772212;
    public static final int imageAspectRatioAdjust = 2130772211;
    public static final int scopeUris = 2130772251;
  }
  
  public static final class style
  {
    public static final int Theme_IAPTheme = 2131362084;
  }
  
  public static final class styleable
  {
    public static final int[] AdsAttrs = { 2130772001, 2130772002, 2130772003 };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] LoadingImageView = { 2130772211, 2130772212, 2130772213 };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] SignInButton = { 2130772249, 2130772250, 2130772251 };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
}
