package dev.pelbevan.hanzizoo;

public final class R {
  private R() { }

  public static final class drawable {
    private drawable() { }

    public static int zoo = 0x7F040027;
  }

  public static final class string {
    private string() { }

    public static int gcm_defaultSenderId = 0x7F090019;

    public static int google_api_key = 0x7F09001A;

    public static int google_app_id = 0x7F09001B;

    public static int google_crash_reporting_api_key = 0x7F09001C;

    public static int google_storage_bucket = 0x7F09001D;

    public static int project_id = 0x7F09001E;
  }
}
