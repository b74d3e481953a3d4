/*
 * Checks that Download.read follows a 302 redirect itself: a second local server answers every
 * path with a redirect to Download.VersionFileLocation. The body read through it must equal the
 * version file put in the stub folder. Redirect following is a JVM-wide flag, so it is switched
 * off only around the call and restored in finally.
 */
package UpdateTool;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class DownloadTest {
    @Test
    void followsRedirect() throws Throwable {
        // Must run before Download is first used, so the property Download reads names the stub
        // server.
        Stub.start();
        Files.writeString(Stub.Folder.resolve("VersionFile.txt"), "V1.1.0\n");
        //a 302 to the stand-in's file; HttpURLConnection's own following is off, so Download follows it
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", Download.VersionFileLocation);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        moved.start();
        HttpURLConnection.setFollowRedirects(false);
        try {
            assertEquals("V1.1.0\n", Download.read("http://127.0.0.1:" + moved.getAddress().getPort() + "/old"));
        } finally {
            HttpURLConnection.setFollowRedirects(true);
            moved.stop(0);
        }
    }
}
