package com.ralnedor.eyecuraandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnedor.eyecuraandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 243;
  public static final String VERSION_NAME = "1.09-beta";
  public static final String API_KEY = "YOUR_API_KEY";
  public static final String API_URL = System.getProperty("eyecura.api.url", "https://api.example/api/androidUserSubscribe");
  public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
  public static final String ADMOB_AD_UNIT_FULL_SCREEN = "YOUR_ADMOB_AD_UNIT_ID";
  public static final String SUB_PREM_MONTH = "premium_subscription_monthly_fixed";
  public static final String SUB_PREM_YEAR = "premium_subscription_annually";
  public static final String SUB_STAND_MONTH = "standard_subscription_monthly";
  public static final String SUB_STAND_YEAR = "standard_subscription_annually_fixed";
}
