package nl.ralbelia.protrxptt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "nl.ralbelia.protrxptt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 171;
  public static final String VERSION_NAME = "1.0.0.171";
  public static final String API_BASIS = "https://backend.example/api/v1/";
}
