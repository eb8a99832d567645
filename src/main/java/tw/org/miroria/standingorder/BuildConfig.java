package tw.org.miroria.standingorder;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tw.org.miroria.standingorder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "publish";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "2.7.4";
  public static final String SERVER_TYPE = "production";
  public static final boolean REPORT_CRASHS = true;
}
