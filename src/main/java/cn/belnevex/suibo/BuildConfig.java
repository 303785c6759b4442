package cn.belnevex.suibo;

public final class BuildConfig {
      public static final boolean DEBUG = false;
      public static final String APPLICATION_ID = "cn.belnevex.suibo";
      public static final String BUILD_TYPE = "release";
      public static final int VERSION_CODE = 29;
      public static final String VERSION_NAME = "2.0.3";
}
