package com.eldabex.familyapp.sharedUI;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int amanakone_mark = 2131230840;

    public static int parent_splash_mark = 2131230998;

    public static int splash_icon = 2131231023;

    private drawable() {
    }
  }

  public static final class font {
    public static int cairo_variable = 2131296256;

    private font() {
    }
  }
}
