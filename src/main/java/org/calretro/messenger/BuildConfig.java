package org.calretro.messenger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
