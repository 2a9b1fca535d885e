/*
 * Forwards the system download manager's completion broadcast to a single static callback, passing
 * the finished download's id. Nothing is forwarded until setCallback is called.
 */
package com.zenlelix.bgdownloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CompletionReceiver extends BroadcastReceiver
{
  public interface Callback
  {
    void downloadCompleted(long id);
  }

  private static Callback callback;

  public static void setCallback(Callback callback)
  {
    CompletionReceiver.callback = callback;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if(callback == null)
      return;

    try
    {
      if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
      {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        callback.downloadCompleted(downloadId);
      }
    }
    catch(UnsatisfiedLinkError e)
    {
      // If the callback throws UnsatisfiedLinkError, it is dropped, so later broadcasts are
      // ignored until setCallback is called again.
      callback = null;
    }
  }
}
