package com.welbevia.player;

/**
 * Содержит константы, известные на стадии сборки
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.screenikum.player";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 12;

    public static final String VERSION_NAME = "1.3.8";

    public static final String DEFAULT_BASE_URL = "https://api.player.example";

}
