package com.aldemex.aguilaroja;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
