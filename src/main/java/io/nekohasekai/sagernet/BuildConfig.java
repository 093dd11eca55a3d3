package io.nekohasekai.sagernet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "example.vpnclient";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 604;
  public static final String VERSION_NAME = "0.0.5 beta";
  public static final String FLAVOR = "oss";
  public static final String PRE_VERSION_NAME = "";
}
