package UpdateTool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

//starts the update server's stand-in, stubs/UpdateServer.java, on a folder that the tests fill, and points
//Download at it through the setting UpdateTool.server before Download is loaded
class Stub {
    static final Path Folder = Path.of("updates");
    static String Address;

    static void start() throws Exception {
        // Only the first call starts the server; later calls return at once.
        if (Address != null) {return;}
        Files.createDirectories(Folder);
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("basedir"), "stubs", "UpdateServer.java").toString(), Folder.toString(), "0")
                .redirectErrorStream(true).start();
        // This ends the child JVM along with this one.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // This waits for the server's first line, which holds its address and the port it picked.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Address = line.substring(line.indexOf("http://"));
        System.setProperty("UpdateTool.server", Address);
    }
}
