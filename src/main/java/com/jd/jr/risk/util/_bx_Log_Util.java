/*
 * Filters Android log output by one shared static level: each subclass supplies its tag through
 * getTAG, and LOGE, LOGW and LOGD each print only when the message's level is at or below
 * logLevel.
 */
package com.jd.jr.risk.util;

import android.util.Log;

/**
 * Base of the risk classes that log: a message is written when its level is at or below the
 * current level, under the subclass's tag.
 */
public abstract class _bx_Log_Util {

    public static final int LOG_LEVEL_RELEASE = 1;
    public static final int LOG_LEVEL_DEBUG = 2;
    public static final int LOG_LEVEL_ALL = 3;

    /**
     * Static and shared by every subclass; at the default of 1 only level-1 messages print, while
     * 3 prints all of them.
     */
    public static int logLevel = LOG_LEVEL_RELEASE;

    protected abstract String getTAG();

    protected void LOGE(String msg, int level) {
        if (level <= logLevel) {
            Log.e(getTAG(), msg);
        }
    }

    protected void LOGW(String msg, int level) {
        if (level <= logLevel) {
            Log.w(getTAG(), msg);
        }
    }

    protected void LOGD(String msg, int level) {
        if (level <= logLevel) {
            Log.d(getTAG(), msg);
        }
    }
}
