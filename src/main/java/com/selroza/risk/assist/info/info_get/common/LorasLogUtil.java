/*
 * Gates Android logging behind one global threshold: a call prints only when the threshold is at
 * or below that call's own level value.
 */
package com.selroza.risk.assist.info.info_get.common;

import android.util.Log;

//TODO 移除Log.e()

public class LorasLogUtil {
	private final static String TAG = "RISKSDK";

	/**
	 * Throws so the class cannot be instantiated, even through reflection.
	 */
	private LorasLogUtil(){
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	// v-2
	// d-4
	// i-8
	// w-16
	// e-32
	// no-1024
	public final static int l_all = 0x00;
	/**
	 * Levels rise from v to e. For example, setL(l_i) lets i, w and e through and drops d and v.
	 * l_all (0) passes everything, and l_no (1024) is above every level, so it silences all
	 * output.
	 */
	public final static int l_v = 0x02;      //分支日志
	public final static int l_d = 0x04;      //调试信息
	public final static int l_i = 0x08;      //关键信息
	public final static int l_w = 0x10;      //弹出警告
	public final static int l_e = 0x20;      //程序错误
	public final static int l_no = 1<<10;     //屏蔽全部Log

	private static int logLevel = l_all;

	/**
	 * The largest piece le writes in one Log.e call.
	 */
	private static int LOG_MAXLENGTH = 2000;

	public static void setL(int level) {
		logLevel = level;
	}

	public static void i(String msg) {
		if (logLevel <= l_i){
			Log.i(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (logLevel <= l_d){
			Log.d(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (logLevel <= l_w){
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (logLevel <= l_e){
			Log.e(TAG, msg);
		}
	}

	public static void v(String msg) {
		if (logLevel <= l_v){
			Log.v(TAG, msg);
		}
	}

	public static void i(String m, String msg) {
		if (logLevel <= l_i){
			Log.i(m, msg);
		}
	}

	public static void d(String m, String msg) {
		if (logLevel <= l_d){
			Log.d(m, msg);
		}
	}

	public static void w(String m, String msg) {
		if (logLevel <= l_w){
			Log.w(m, msg);
		}
	}

	public static void e(String m, String msg) {
		if (logLevel <= l_e){
			Log.e(m, msg);
		}
	}

	public static void v(String m, String msg) {
		if (logLevel <= l_v){
			Log.v(m, msg);
		}
	}

	// 分段输出长日志，每段最多LOG_MAXLENGTH个字符
	public static void le(String m, String msg) {
		// Gated on the warning level, although each piece is written at error priority.
		if (logLevel <= l_w) {
			int strLength = msg.length();
			int start = 0;
			int end = LOG_MAXLENGTH;
			// Example with 4500 characters: the pieces are [0,2000), [2000,4000) and [4000,4500).
			// The cap of 1000 rounds means text beyond 2,000,000 characters is not written.
			for (int i = 0; i < 1000; i++) {
				if (strLength > end) {
					Log.e(m, msg.substring(start, end));
					start = end;
					end = end + LOG_MAXLENGTH;
				} else {
					Log.e(m, msg.substring(start, strLength));
					break;
				}
			}
		}
	}
}
