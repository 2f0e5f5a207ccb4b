package com.valvorio.reader.tsdq;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvorio.reader.kdmfxs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "base";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.0.31";
}
