/*
 * Fetches the update tool's files over HTTP: the server's version text, the jar's size, and the
 * jar or change log, which are saved to the working directory. download and read each open a
 * connection and follow 301/302 responses through isRedirected and redirectTarget, then read the
 * body in 4096-byte chunks. download stores the running byte count in downloadPassed and pushes it
 * into Window.downloadBar, so the bar's maximum should already hold the size from getFileSize.
 * When asked, it then hands control to Window.Success.
 */
package UpdateTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Download {
    //the folder of the three files, set with -DUpdateTool.server
    static String ServerLocation = System.getProperty("UpdateTool.server", "https://updates.example/ScoreBoard-Latest/raw/main");
    static String ScoreboardJarLocation = ServerLocation + "/ScoreBoard.jar";
    static String VersionFileLocation = ServerLocation + "/VersionFile.txt";
    static String ChangeLogFileLocation = ServerLocation + "/ChangeLog.txt";
    /**
     * Running byte total of the current download, reset to zero at the start of each call, so a
     * second download restarts the bar's count.
     */
    static int downloadPassed;

    //the status line is stored under the null key
    private static boolean isRedirected(Map<String, List<String>> header) {
        // A status line such as "HTTP/1.1 301 Moved Permanently" matches because the code anywhere
        // in the line counts.
        for (String hv : header.get(null)) {
            if (hv.contains("301") || hv.contains("302 ")) {
                return true;
            }
        }
        return false;
    }

    private static URL redirectTarget(URL current, Map<String, List<String>> header) throws IOException {
        // Location is resolved against the current URL, so a relative value like
        // "/x/ScoreBoard.jar" keeps the current scheme and host; only the first Location value is
        // used.
        URL next = new URL(current, header.get("Location").getFirst());
        // A hop from https to any other scheme raises IOException before the new target is opened,
        // ending download or read; http to https is allowed.
        if ("https".equalsIgnoreCase(current.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol())) {
            throw new IOException("Redirect from " + current + " to " + next + " leaves HTTPS");
        }
        return next;
    }

    public static void download(String link, boolean exit, boolean restart) throws Throwable {
        // The saved name is the link's last path segment, e.g. ".../main/ScoreBoard.jar" gives
        // "ScoreBoard.jar" in the working directory, replacing any file of that name.
        String fileName = new File(link).getName();
        URL url = new URL(link);
        HttpURLConnection http = (HttpURLConnection)url.openConnection();
        Map<String, List<String>> header = http.getHeaderFields();
        // Keeps following for as many hops as the server sends redirects.
        while (isRedirected(header)) {
            url = redirectTarget(url, header);
            http = (HttpURLConnection)url.openConnection();
            header = http.getHeaderFields();
        }
        InputStream input = http.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Both streams close even if a read or write throws, and the file is closed before Success
        // may launch it.
        try (input; OutputStream output = new FileOutputStream(fileName)) {
            downloadPassed = 0;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
                downloadPassed += n;
                // Runs on the caller's thread once per chunk; the bar's maximum comes from
                // getFileSize.
                Window.downloadBar.setValue(downloadPassed);
            }
        }
        if (exit) {Window.Success(restart);}
    }

    public static Object[] getFileSize(String link) throws MalformedURLException {
        URL url = new URL(link);
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // HEAD fetches headers only, and getInputStream is what actually sends the request.
            conn.setRequestMethod("HEAD");
            conn.getInputStream();
            // Returns the byte count as an Integer plus a display form, e.g. 5242880 becomes "5
            // MB"; callers cast element 0 to Integer.
            return new Object[]{conn.getContentLength(),(FileUtils.byteCountToDisplaySize(conn.getContentLength()))};
        } catch (IOException e) {
            // Network errors become unchecked, while a bad link still throws MalformedURLException
            // from the constructor.
            throw new RuntimeException(e);
        }
    }

    public static String read(String link) throws Throwable {
        URL url = new URL(link);
        HttpURLConnection http = (HttpURLConnection)url.openConnection();
        Map<String, List<String>> header = http.getHeaderFields();
        while (isRedirected(header)) {
            url = redirectTarget(url, header);
            http = (HttpURLConnection)url.openConnection();
            header = http.getHeaderFields();
        }
        InputStream input = http.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        StringBuilder text = new StringBuilder();
        while ((n = input.read(buffer)) != -1) {
            for (int x = 0; x < n; x++) {
                // Each byte becomes one char, so plain ASCII text such as a version line comes
                // through unchanged.
                text.append((char) buffer[x]);
            }
        }
        input.close();
        return text.toString();
    }
}
