package com.meltador.rateyourdate;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
