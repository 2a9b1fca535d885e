/*
 * Does the Unity scripts' part for background downloads: launches the game, serves two files from
 * a loopback HTTP server, sets up BackgroundDownload with the running activity, adds and starts
 * both downloads, and prints what it polls until the status is Done (4).
 * Run: mvn -B test -Dtest=BackgroundDownloads
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.zenlelix.bgdownloader.BackgroundDownload;
import com.zenlelix.t3game.GamePlayerActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloads {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the urls.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in big.bin get 400000 zero bytes and anything else gets 20000. These
            // match the sizes given to AddDownload.
            byte[] body = new byte[exchange.getRequestURI().getPath().endsWith("big.bin") ? 400000 : 20000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // UnityPlayer.currentActivity, which Setup is given, is only set by launching
            // GamePlayerActivity, so the launch must come first.
            Robolectric.buildActivity(GamePlayerActivity.class).setup();
            File folder = Files.createTempDirectory("bundles").toFile();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            BackgroundDownload downloads = new BackgroundDownload();
            downloads.Setup(UnityPlayer.currentActivity, 60, 1, new BackgroundDownload.DownloadLogger() {
                public void onLog(String msg) { System.out.println("log: " + msg); }
                public void onError(String errMsg) { System.out.println("error: " + errMsg); }
            });
            downloads.AddDownload(base + "big.bin", "file://" + folder + "/big.bin", 400000);
            downloads.AddDownload(base + "small.bin", "file://" + folder + "/small.bin", 20000);
            downloads.Start();
            // Stops on status 4 or after 200 rounds of about 100 ms (20 s), so a download that
            // never finishes cannot hang the run.
            for (int i = 0; i < 200 && downloads.GetStatus() != 4; i++) {
                System.out.println("status " + downloads.GetStatus() + ", progress " + downloads.GetProgress()
                        + ", " + downloads.GetCurrentBytes() + "/" + downloads.GetTotalBytes()
                        + " bytes, speed " + downloads.GetSpeed() + ", error '" + downloads.GetError() + "'");
                // Robolectric's main looper runs posted work only when idled. Without this, the
                // main-thread callbacks would not run between polls.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("status " + downloads.GetStatus() + ", progress " + downloads.GetProgress()
                    + ", big.bin " + new File(folder, "big.bin").length() + " bytes, small.bin "
                    + new File(folder, "small.bin").length() + " bytes");
        } finally {
            // Stopping in finally frees the port even when a step throws.
            server.stop(0);
        }
    }
}
