package com.elnelor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
