package com.ixretor.itexaspro.tr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
