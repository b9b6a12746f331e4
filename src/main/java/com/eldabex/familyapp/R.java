package com.eldabex.familyapp;

public final class R {
  private R() {
  }

  public static final class color {
    public static int app_icon_background = 2131099677;

    public static int splash_background = 2131101049;

    private color() {
    }
  }

  public static final class drawable {
    public static int app_icon_foreground = 2131230841;

    public static int app_icon_foreground_theme = 2131230842;

    public static int app_icon_monochrome = 2131230843;

    public static int app_logo = 2131230844;

    public static int splash_mark_theme = 2131231024;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131820544;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int bus_arrival_alert = 2131951616;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2132017185;

    public static int gcm_defaultSenderId = 2132017250;

    public static int google_api_key = 2132017251;

    public static int google_app_id = 2132017252;

    public static int google_crash_reporting_api_key = 2132017253;

    public static int google_storage_bucket = 2132017257;

    public static int project_id = 2132017572;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_AmanakWay = 2132083246;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 2132213760;

    private xml() {
    }
  }
}
