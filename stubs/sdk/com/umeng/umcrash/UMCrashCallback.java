/*
 * Stand-in for the UMeng crash SDK (not served): extra text attached to a crash report.
 */
package com.umeng.umcrash;

public interface UMCrashCallback {
    String onCallback();
}
