/*
 * Stand-in for Android's download service behind android.app.DownloadManager. The service is part
 * of the Android host, and Robolectric's own shadow downloads nothing and sends no completion. This
 * Robolectric shadow (registered in src/test/resources/robolectric.properties) serves only the
 * members that BackgroundDownload calls: enqueue downloads the request's URI over HTTP into its
 * file:// destination on a thread of its own and then sends ACTION_DOWNLOAD_COMPLETE to the app,
 * query lists the downloads it keeps, filtered by the Query's ids and status flags, and remove
 * forgets them. The device is taken to be on Wi-Fi (not metered, not roaming): a request whose
 * allowed network types leave out Wi-Fi stays pending, as it would on such a device.
 */
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class StandInDownloadManager {
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();
    private static long nextId = 1;
    /** The application that the downloads belong to: a new one (a new test) starts with none. */
    private static Context owner;

    private static final class Download {
        final long id;
        final Uri uri;
        final File file;
        final String description;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long bytes;
        volatile long total = -1;
        volatile int reason;

        Download(long id, Uri uri, File file, String description) {
            this.id = id;
            this.uri = uri;
            this.file = file;
            this.description = description;
        }
    }

    private static synchronized Map<Long, Download> downloads() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            downloads.clear();
            nextId = 1;
        }
        return downloads;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        CharSequence description = ReflectionHelpers.getField(request, "mDescription");
        Download download;
        Context app;
        synchronized (StandInDownloadManager.class) {
            Map<Long, Download> kept = downloads();
            download = new Download(nextId++, ReflectionHelpers.getField(request, "mUri"),
                    new File(destination.getPath()), description == null ? "" : description.toString());
            kept.put(download.id, download);
            app = owner;
        }
        int networkTypes = ReflectionHelpers.getField(request, "mAllowedNetworkTypes");
        if ((networkTypes & DownloadManager.Request.NETWORK_WIFI) != 0) {
            new Thread(() -> download(download, app), "download-" + download.id).start();
        }
        return download.id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        // Only these seven columns exist, fewer than Android's cursor has (it also has the local
        // URI, title and media type). getColumnIndex gives -1 for any other column.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON});
        synchronized (StandInDownloadManager.class) {
            for (Download download : downloads().values()) {
                int status = download.status;
                if ((ids == null || Arrays.stream(ids).anyMatch(id -> id == download.id))
                        && (statusFlags == null || (statusFlags & status) != 0)) {
                    cursor.addRow(new Object[] {download.id, status, download.description, download.uri.toString(),
                            download.bytes, download.total, download.reason});
                }
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        synchronized (StandInDownloadManager.class) {
            for (long id : ids) {
                // Only forgets the entry. Android's DownloadManager also deletes any partly or
                // fully downloaded file, but here the file stays on disk, and a running copy stops
                // at its next read.
                if (downloads().remove(id) != null) {
                    removed++;
                }
            }
        }
        return removed;
    }

    private static synchronized boolean isKept(Download download) {
        return downloads.get(download.id) == download;
    }

    private static void download(Download download, Context app) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.uri.toString()).openConnection();
            download.status = DownloadManager.STATUS_RUNNING;
            int code = connection.getResponseCode();
            if (!isKept(download)) {
                return; // removed while connecting: its destination may belong to a newer download
            }
            if (code < 200 || code >= 300) {
                download.reason = DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
                download.status = DownloadManager.STATUS_FAILED;
            } else {
                download.total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; isKept(download) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        download.bytes += n;
                    }
                }
                download.total = download.bytes;
                download.status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (IOException e) {
            download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            download.status = DownloadManager.STATUS_FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (isKept(download)) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id).setPackage(app.getPackageName()));
        }
    }
}
