/*
 * Static logger that writes every message under ValvobexConstants.LOG_TAG. Levels follow the
 * enum's declaration order, VERBOSE lowest and ERROR highest. A v, d, i or w message is written
 * only when the global logLevel is at or below that message's level. With the default ERROR, only
 * e output appears.
 */
package com.valvobex.utils;

import android.util.Log;

import com.valvobex.general.ValvobexConstants;

public class ValvobexLogger {

	public static enum ValvobexLogLevel {
		VALVOBEX_LOG_LEVEL_VERBOSE,
		VALVOBEX_LOG_LEVEL_DEBUG,
		VALVOBEX_LOG_LEVEL_INFO,
		VALVOBEX_LOG_LEVEL_WARN,
		VALVOBEX_LOG_LEVEL_ERROR
	}
	
	public static ValvobexLogLevel logLevel = ValvobexLogLevel.VALVOBEX_LOG_LEVEL_ERROR;
	
	public static void setLogLevel(ValvobexLogLevel logLevel) {
		ValvobexLogger.logLevel = logLevel;
	}
	
	/**
	 * Errors ignore logLevel and are always written under the "Valvobex" tag.
	 */
	public static void e(String msg, Throwable exception) {
		Log.e(ValvobexConstants.LOG_TAG, msg, exception);
	}
	
	public static void e(String msg) {
		Log.e(ValvobexConstants.LOG_TAG, msg);
	}
	
	public static void d(String msg) {
		// For example, with logLevel INFO (ordinal 2), DEBUG (ordinal 1) fails this test and is
		// dropped, while a w call passes because WARN's ordinal is 3.
		if (logLevel.ordinal()<=ValvobexLogLevel.VALVOBEX_LOG_LEVEL_DEBUG.ordinal()) {
			Log.d(ValvobexConstants.LOG_TAG, msg);
		}
	}
	public static void v(String msg) {
		if (logLevel.ordinal()<=ValvobexLogLevel.VALVOBEX_LOG_LEVEL_VERBOSE.ordinal()) {
			Log.v(ValvobexConstants.LOG_TAG, msg);
		}
	}
	public static void d(String msg, Throwable exception) {
		if (logLevel.ordinal()<=ValvobexLogLevel.VALVOBEX_LOG_LEVEL_DEBUG.ordinal()) {
			Log.d(ValvobexConstants.LOG_TAG, msg, exception);
		}
	}

	public static void i(String msg) {
		if (logLevel.ordinal()<=ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO.ordinal()) {
			Log.i(ValvobexConstants.LOG_TAG, msg);
		}
	}
	public static void w(String msg) {
		if (logLevel.ordinal()<=ValvobexLogLevel.VALVOBEX_LOG_LEVEL_WARN.ordinal()) {
			Log.w(ValvobexConstants.LOG_TAG, msg);
		}
	}
}
