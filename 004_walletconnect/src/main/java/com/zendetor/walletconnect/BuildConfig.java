package com.zendetor.walletconnect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zendetor.walletconnect";
  public static final String BUILD_TYPE = "release";
  public static final String PN_RPC_API_URL = "https://rpc.sdk-vendor.example";
  public static final String PN_SDK_VERSION = "1.4.41.0";
  public static final String PN_SOLANA_TOKEN_LIST = "https://static.sdk-vendor.example/token-list/";
}
