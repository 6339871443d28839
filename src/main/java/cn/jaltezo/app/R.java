package cn.jaltezo.app;

public final class R {

  private R() {}

  public static final class color {
    public static int card = 2131034155;

    public static int forest = 2131034217;

    public static int ink = 2131034220;

    public static int ink_soft = 2131034221;

    public static int line = 2131034222;

    public static int muted = 2131034877;

    public static int on_stamp = 2131034880;

    public static int overlay_bg = 2131034881;

    public static int overlay_disabled = 2131034882;

    public static int overlay_ghost = 2131034883;

    public static int overlay_pause = 2131034884;

    public static int overlay_start = 2131034885;

    public static int overlay_stop = 2131034886;

    public static int overlay_stroke = 2131034887;

    public static int paper = 2131034888;

    public static int paper_2 = 2131034889;

    public static int stamp = 2131034904;

    public static int stamp_dark = 2131034905;

    public static int white = 2131034914;

    private color() {}
  }

  public static final class drawable {
    public static int overlay_btn_disabled = 2131165430;

    public static int overlay_btn_ghost = 2131165431;

    public static int overlay_btn_pause = 2131165432;

    public static int overlay_btn_start = 2131165433;

    public static int overlay_btn_stop = 2131165434;

    public static int overlay_collapsed = 2131165435;

    public static int overlay_handle = 2131165436;

    public static int overlay_panel = 2131165437;

    private drawable() {}
  }

  public static final class id {
    public static int accessState = 2131230735;

    public static int accessText = 2131230736;

    public static int brand = 2131230822;

    public static int btnAccess = 2131230823;

    public static int btnContinue = 2131230824;

    public static int btnFrame = 2131230825;

    public static int btnFrameSync = 2131230826;

    public static int btnInstall = 2131230827;

    public static int btnNotify = 2131230828;

    public static int btnOnboarding = 2131230829;

    public static int btnOverlay = 2131230830;

    public static int btnPair = 2131230831;

    public static int btnPause = 2131230832;

    public static int btnProjection = 2131230833;

    public static int btnSettings = 2131230834;

    public static int btnStart = 2131230835;

    public static int btnStop = 2131230836;

    public static int btnSync = 2131230837;

    public static int btnUnpair = 2131230838;

    public static int btnUpdate = 2131230839;

    public static int connectionText = 2131230865;

    public static int disclaimer = 2131230900;

    public static int flowText = 2131230941;

    public static int frameEmpty = 2131230944;

    public static int frameGrid = 2131230945;

    public static int frameImage = 2131230946;

    public static int frameTime = 2131230947;

    public static int frameTitle = 2131230948;

    public static int inputCode = 2131230977;

    public static int inputName = 2131230978;

    public static int inputServer = 2131230979;

    public static int installState = 2131230980;

    public static int notifyState = 2131231076;

    public static int overlayCollapsed = 2131231096;

    public static int overlayExpanded = 2131231097;

    public static int overlayPause = 2131231098;

    public static int overlayRoot = 2131231099;

    public static int overlayStart = 2131231100;

    public static int overlayState = 2131231101;

    public static int overlayStatus = 2131231102;

    public static int overlayStop = 2131231103;

    public static int overlayText = 2131231104;

    public static int runnerText = 2131231134;

    public static int settingsStatus = 2131231158;

    public static int statusCard = 2131231192;

    public static int subtitle = 2131231197;

    public static int syncText = 2131231199;

    private id() {}
  }

  public static final class layout {
    public static int activity_frame = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_onboarding = 2131427358;

    public static int activity_settings = 2131427359;

    public static int item_frame = 2131427378;

    public static int overlay_controls = 2131427436;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_service_description = 2131689499;

    public static int accessibility_service_label = 2131689500;

    public static int action_pause = 2131689501;

    public static int action_start = 2131689502;

    public static int action_stop = 2131689503;

    public static int app_name = 2131689505;

    public static int notification_channel_desc = 2131689650;

    public static int notification_channel_name = 2131689651;

    public static int notification_idle = 2131689652;

    public static int notification_paused = 2131689653;

    public static int notification_running = 2131689654;

    public static int notification_stop = 2131689655;

    public static int overlay_permission_message = 2131689656;

    public static int overlay_permission_title = 2131689657;

    private string() {}
  }

  public static final class style {
    public static int Theme_JalteZo = 2131755531;

    public static int Theme_JalteZo_Transparent = 2131755532;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 2131886080;

    public static int file_paths = 2131886081;

    public static int network_security_config = 2131886082;

    private xml() {}
  }
}
