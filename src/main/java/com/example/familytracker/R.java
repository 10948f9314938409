package com.example.familytracker;

/**
 * Resource identifiers of the application.
 */
public final class R {
  private R() { }

  public static final class string {
    private string() { }
    public static int app_name = 2131689500;
    public static int gcm_defaultSenderId = 2131689548;
    public static int google_api_key = 2131689549;
    public static int google_app_id = 2131689550;
    public static int google_crash_reporting_api_key = 2131689551;
    public static int google_storage_bucket = 2131689552;
    public static int project_id = 2131689723;
  }

  public static final class style {
    private style() { }
    public static int Theme_App = 2131755534;
  }

  public static final class xml {
    private xml() { }
    public static int app_update_file_paths = 2131886080;
    public static int backup_rules = 2131886081;
    public static int data_extraction_rules = 2131886082;
  }
}
