package cn.belnevex.suibo;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher=0x7f050057;

    private drawable() {}
  }
}
