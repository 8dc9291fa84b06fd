package at.norvilio.gemeindecockpit;

public final class R {

  private R() {}

  public static final class string {

    private string() {}

    public static int title_activity_main = 2131558459;

    public static int package_name = 2131558456;

    public static int custom_url_scheme = 2131558454;

    public static int app_name = 2131558428;
  }

  public static final class drawable {

    private drawable() {}

    public static int splash = 2131165318;

    public static int ic_tracking = 2131165303;

    public static int ic_launcher_foreground = 2131165302;

    public static int ic_launcher_background = 2131165301;
  }

  public static final class color {

    private color() {}

    public static int ic_launcher_background = 2131034179;
  }

  public static final class style {

    private style() {}

    public static int AppTheme_NoActionBarLaunch = 2131623943;

    public static int AppTheme_NoActionBar = 2131623942;

    public static int AppTheme = 2131623941;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher_round = 2131492866;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher = 2131492864;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 2131755010;

    public static int data_extraction_rules = 2131755009;

    public static int config = 2131755008;
  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 2131427356;
  }
}
