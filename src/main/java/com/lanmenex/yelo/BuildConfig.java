package com.lanmenex.yelo;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
