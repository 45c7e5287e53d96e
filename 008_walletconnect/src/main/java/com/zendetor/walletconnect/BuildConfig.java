package com.zendetor.walletconnect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zendetor.walletconnect";
  public static final String BUILD_TYPE = "release";
  public static final String PN_RPC_API_URL = "https://rpc.wallet-sdk.example";
  public static final String PN_SDK_VERSION = "2.1.5";
  public static final String PN_SOLANA_TOKEN_LIST = "https://static.wallet-sdk.example/token-list/";
}
