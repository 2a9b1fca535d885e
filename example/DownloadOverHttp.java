/*
 * Does the Unity scripts' part for HttpDownload: serves a file from a loopback HTTP server,
 * creates and starts a download, polls it until done and prints what it reports.
 * Run: mvn -B test -Dtest=DownloadOverHttp
 */
import com.sun.net.httpserver.HttpServer;
import com.zenlelix.t3game.HttpDownload;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadOverHttp {
    @Test
    public void run() throws Exception {
        // 50000 zero bytes. Each response declares this length, so the client knows the total.
        byte[] body = new byte[50000];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/patch.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The logger is static and is set before create, so messages from create and start
            // reach it.
            HttpDownload.setLogger(new HttpDownload.HttpDownloadLogger() {
                public void log(String value) { System.out.println("log: " + value); }
                public void logError(String value) { System.out.println("error: " + value); }
            });
            File save = new File(Files.createTempDirectory("download").toFile(), "patch.bin");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/patch.bin";
            HttpDownload download = HttpDownload.create(url, save.getPath(), true);
            download.start();
            // start returns while the download goes on, and the loop prints the counters every 20
            // ms until isDone turns true.
            while (!download.isDone()) {
                System.out.println("polling: " + download.getCurrentBytes() + "/" + download.getTotalBytes());
                Thread.sleep(20);
            }
            System.out.println("error: " + download.getError() + ", current " + download.getCurrentBytes()
                    + ", total " + download.getTotalBytes() + ", downloaded " + download.getDownloadBytes()
                    + ", saved file " + save.length() + " bytes");
            // A url with no scheme or host is passed to show what create returns for it.
            System.out.println("create with a malformed url gives " + HttpDownload.create("patch.bin", save.getPath(), false));
        } finally {
            server.stop(0);
        }
    }
}
