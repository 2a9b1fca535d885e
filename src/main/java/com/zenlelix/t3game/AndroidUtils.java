/*
 * Static helpers that report free bytes on the data partition and the Android release string.
 */
package com.zenlelix.t3game;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class AndroidUtils
{
    @TargetApi(18)
    public static long GetFreeDiskSpace()
    {
        try
        {
            StatFs statsInternal = new StatFs(Environment.getDataDirectory().getPath());
            return statsInternal.getAvailableBytes();
        }
        catch (Throwable e)
        {
            // -1 signals failure, for example getAvailableBytes being missing below API 18, which
            // is why Throwable is caught rather than only Exception.
            return -1;
        }

    }

    public static String GetAndroidVersion() { return Build.VERSION.RELEASE; }
}
