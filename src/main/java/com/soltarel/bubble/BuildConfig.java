package com.soltarel.bubble;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
