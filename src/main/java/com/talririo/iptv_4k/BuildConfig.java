package com.talririo.iptv_4k;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
