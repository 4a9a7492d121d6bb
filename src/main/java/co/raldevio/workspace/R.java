package co.raldevio.workspace;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_bg=0x7f04000f;
    public static int navy=0x7f040010;

    private color() {}
  }

  public static final class drawable {
    public static int ic_fg=0x7f06001c;
    public static int ic_stat=0x7f06001d;
    public static int widget_bg=0x7f06002b;

    private drawable() {}
  }

  public static final class id {
    public static int w_c1=0x7f070063;
    public static int w_c2=0x7f070064;
    public static int w_c3=0x7f070065;
    public static int w_c4=0x7f070066;
    public static int w_c5=0x7f070067;
    public static int w_m1=0x7f070068;
    public static int w_m2=0x7f070069;
    public static int w_m3=0x7f07006a;
    public static int w_mhead=0x7f07006b;
    public static int w_none=0x7f07006c;
    public static int w_title=0x7f07006d;

    private id() {}
  }

  public static final class layout {
    public static int widget=0x7f090009;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0a0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0c0001;
    public static int gcm_defaultSenderId=0x7f0c002a;
    public static int google_api_key=0x7f0c002b;
    public static int google_app_id=0x7f0c002c;
    public static int google_crash_reporting_api_key=0x7f0c002d;
    public static int google_storage_bucket=0x7f0c002e;
    public static int offline_title=0x7f0c006c;
    public static int project_id=0x7f0c006d;
    public static int widget_desc=0x7f0c007a;

    private string() {}
  }

  public static final class style {
    public static int Theme_Raldevio=0x7f0d000a;

    private style() {}
  }

  public static final class xml {
    public static int big_paths=0x7f0f0000;
    public static int network_security=0x7f0f0001;
    public static int widget_info=0x7f0f0002;

    private xml() {}
  }
}
