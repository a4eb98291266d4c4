package com.motorola.blur.provider.suggestions;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
