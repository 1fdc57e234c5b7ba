package com.selrinix.map_appshortcuts;

public final class R {
  private R() {
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0e0004;

    private mipmap() {
    }
  }

  public static final class string {
    public static final int app_name = 0x7f100020;

    private string() {
    }
  }
}
