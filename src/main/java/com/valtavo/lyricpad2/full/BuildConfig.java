package com.valtavo.lyricpad2.full;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valtavo.lyricpad2.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "LyricPadFree";
    public static final int VERSION_CODE = 73;
    public static final String VERSION_NAME = "2.52-free";
}
