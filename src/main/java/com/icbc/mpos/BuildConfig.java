package com.icbc.mpos;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
