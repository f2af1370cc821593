package com.zalrolio.canada;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int orbita_banner = 2131034295;
    public static int orbita_banner_new = 2131034296;
    public static int orbita_launcher = 2131034297;
    public static int orbita_splash = 2131034298;
    public static int orbita_tv_neon = 2131034299;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_orbita = 2131361792;
    public static int ic_orbita_round = 2131361793;
  }

  public static final class color {
    private color() {}

    public static int black = 2130903042;
    public static int orbita_icon_background = 2130903055;
    public static int white = 2130903065;
    public static int purple_200 = 2130903057;
    public static int purple_500 = 2130903058;
    public static int purple_700 = 2130903059;
    public static int teal_200 = 2130903061;
    public static int teal_700 = 2130903062;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;
  }

  public static final class style {
    private style() {}

    public static int Theme_Ktv = 2131558453;
    public static int Theme_Ktv_Starting = 2131558454;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131689472;
    public static int data_extraction_rules = 2131689473;
  }
}
