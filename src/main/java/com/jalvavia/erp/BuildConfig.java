package com.jalvavia.erp;

public final class BuildConfig {

    public static final String ERP_HOST = "erp.example";

    public static final String VERSION_NAME = "2.9";

    public static final int VERSION_CODE = 12;

    public static final String BUILD_TYPE = "release";

    public static final String APPLICATION_ID = "com.jalvavia.erp";

    public static final boolean DEBUG = false;
}
