package jp.co.welrirel.printsystem.sharpdeskmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.welrirel.printsystem.sharpdeskmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Japan";
  public static final int VERSION_CODE = 495;
  public static final String VERSION_NAME = "2.5.4";
  // Fields from product flavor: Japan
  public static final String appReleaseCount = "21";
}
