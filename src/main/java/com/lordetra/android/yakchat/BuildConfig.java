package com.lordetra.android.yakchat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
