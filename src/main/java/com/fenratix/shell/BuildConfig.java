package com.fenratix.shell;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenratix.erp.test";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "erp";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
    public static final boolean PAYROLL_ONLY = false;
}
