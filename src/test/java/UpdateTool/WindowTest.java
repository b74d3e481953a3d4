/*
 * Drives Window.main end to end against the local update server from Stub, checking the panel's
 * texts, enabled states and geometry, and the files written to the working folder. Window keeps
 * static state, so reset clears it before each test and again between scenarios inside one test.
 * main runs on its own thread because modal dialogs block it. Tests find those dialogs by polling
 * the open windows for a JOptionPane with a given message, and press buttons on the event thread.
 * Components are picked by type and by their order in mainPanel.
 */
package UpdateTool;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

//runs in surefire's working folder, target/work, under Xvfb
class WindowTest {
    /**
     * Relative path, so it resolves in the working folder, where Version_test reads and writes it;
     * reset deletes it so each test starts without one.
     */
    static final Path VersionFile = Path.of("VersionFile.txt");

    @BeforeAll
    static void serve() throws Exception {
        Stub.start();
    }

    @BeforeEach
    void reset() throws Exception {
        //Window.mainPanel is static: empty it for each start
        Window.mainPanel.removeAll();
        // Cleared with mainPanel so a check result or window from an earlier run cannot leak into
        // assertions such as assertNull(mainWindow).
        Window.upToDate = false;
        Window.mainWindow = null;
        Files.deleteIfExists(VersionFile);
    }

    //Window.main on a thread of its own, as its dialogs are modal
    static Thread start(String arg) {
        Thread main = new Thread(() -> {
            try {
                Window.main(new String[]{arg});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        main.start();
        return main;
    }

    static void run(String arg) throws Exception {
        Thread main = start(arg);
        // run suits only starts that raise no modal dialog; after ten seconds a thread still alive
        // fails the test instead of hanging it.
        main.join(10000);
        assertFalse(main.isAlive(), "Window.main did not end");
    }

    //the open message dialog that says message
    static JDialog dialog(String message) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds; the sleep sits in the update clause,
        // so it runs only after a pass that found nothing.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                // Expects the option pane as the first child of the dialog's content pane, as in
                // dialogs JOptionPane builds.
                if (w instanceof JDialog d && d.isVisible() && d.getContentPane().getComponent(0) instanceof JOptionPane p
                        && message.equals(p.getMessage())) {
                    return d;
                }
            }
        }
        // fail always throws; its generic return type only lets it stand as the return value.
        return fail("no dialog: " + message);
    }

    static void click(Component button) throws Exception {
        // invokeAndWait returns only after doClick and its action listeners finish on the event
        // thread, so the assertions after a click see their effects.
        SwingUtilities.invokeAndWait(((javax.swing.AbstractButton) button)::doClick);
    }

    static <T extends Component> T part(Class<T> type, int index) {
        // index counts only components of the given type, in mainPanel's component order; one out
        // of range throws IndexOutOfBoundsException.
        return Arrays.stream(Window.mainPanel.getComponents()).filter(type::isInstance).map(type::cast).toList().get(index);
    }

    @Test
    void opensWindowPlacedByMake() throws Exception {
        // With no argument main opens no window, so it can run on this thread.
        Window.main(new String[0]);
        assertNull(Window.mainWindow);

        run("V1.0.0");
        // Geometry and texts are read on the event thread, where Swing sets them.
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Update Tool V1.0.3", Window.mainWindow.getTitle());
            assertEquals(350, Window.mainWindow.getWidth());
            assertEquals(280, Window.mainWindow.getHeight());
            JLabel title = part(JLabel.class, 0);
            assertEquals("Check for Update?", title.getText());
            assertEquals(40, title.getY());
            // The centres may differ by one pixel, allowing for integer halving: a panel of 334
            // and a label 121 wide at x 107 gives 107 + 60 = 167 = 334 / 2.
            assertEquals(Window.mainPanel.getWidth() / 2, title.getX() + title.getWidth() / 2, 1);
            assertEquals("Continue", part(JButton.class, 0).getText());
            assertTrue(part(JProgressBar.class, 0).getY() > title.getY());
            assertEquals("Download ChangeLog?", part(JCheckBox.class, 0).getText());
        });
    }

    @Test
    void versionTestKeepsVersionFileRight() throws Exception {
        // With no version file, Version_test writes Unclear and the version with no trailing
        // newline, and opens no window.
        run("Version_test");
        assertEquals("Unclear\nV1.0.3", Files.readString(VersionFile));
        assertNull(Window.mainWindow);

        // A file that is already right, trailing newline included, is left as it was.
        Files.writeString(VersionFile, "Stable\nV1.0.3\n");
        run("Version_test");
        assertEquals("Stable\nV1.0.3\n", Files.readString(VersionFile));

        // Each pair is the file content and the dialog it must raise; every case ends rewritten as
        // Stable with the current version.
        String[][] cases = {{"Stable\nV1.0.2", "Version mismatch with file! Replacing!"},
                {"Stable", "Version missing in file! Repairing!"}};
        for (String[] c : cases) {
            Files.writeString(VersionFile, c[0]);
            // start, not run, since the dialog holds main until it is disposed.
            Thread main = start("Version_test");
            JDialog d = dialog(c[1]);
            SwingUtilities.invokeAndWait(d::dispose);
            main.join(10000);
            assertEquals("Stable\nV1.0.3", Files.readString(VersionFile));
        }
        assertNull(Window.mainWindow);
    }

    @Test
    void checksForUpdate() throws Exception {
        // The server offers V1.1.0 and a 5000-byte jar; the three starts cover the same version,
        // an older one and a missing version file.
        Files.writeString(Stub.Folder.resolve("VersionFile.txt"), "V1.1.0\n");
        Files.write(Stub.Folder.resolve("ScoreBoard.jar"), new byte[5000]);
        run("V1.1.0");
        click(part(JButton.class, 0));
        assertEquals("Close This Window!", part(JLabel.class, 0).getText());
        assertEquals("Already up to date! V1.1.0", part(JLabel.class, 1).getText());
        assertFalse(part(JButton.class, 0).isEnabled());

        reset();
        run("V1.0.0");
        click(part(JButton.class, 0));
        assertEquals("Restart and Update?", part(JLabel.class, 0).getText());
        // 5000 bytes shows as 4 KB (5000 / 1024 = 4 in integer division), while the bar's maximum
        // keeps the exact byte count.
        assertEquals("Update available! 4 KB", part(JLabel.class, 1).getText());
        assertEquals(5000, part(JProgressBar.class, 0).getMaximum());
        assertTrue(part(JButton.class, 0).isEnabled());

        reset();
        Files.delete(Stub.Folder.resolve("VersionFile.txt"));
        run("V1.0.0");
        click(part(JButton.class, 0));
        assertEquals("Failed to verify version!", part(JLabel.class, 1).getText());
        // After a failed check the first label asks again, so the check can be repeated.
        assertEquals("Check for Update?", part(JLabel.class, 0).getText());
    }

    @Test
    void updateDownloadsJarAndRestarts() throws Exception {
        // A fixed seed gives the same 20000 bytes on each run for the byte-by-byte comparison.
        byte[] jar = new byte[20000];
        new java.util.Random(7).nextBytes(jar);
        Files.writeString(Stub.Folder.resolve("VersionFile.txt"), "V1.1.0\n");
        Files.write(Stub.Folder.resolve("ScoreBoard.jar"), jar);
        // Removes a jar left by an earlier run, so the final comparison sees only this download.
        Files.deleteIfExists(Path.of("ScoreBoard.jar"));
        //the jar gone from the server between the check and the download
        run("V1.0.0");
        click(part(JButton.class, 0));
        // Deleted between the check click and the update click, so only the download finds no
        // file.
        Files.delete(Stub.Folder.resolve("ScoreBoard.jar"));
        click(part(JButton.class, 0));
        JDialog failed = dialog("Download Failed!");
        SwingUtilities.invokeAndWait(failed::dispose);

        reset();
        Files.write(Stub.Folder.resolve("ScoreBoard.jar"), jar);
        run("V1.0.0");
        click(part(JButton.class, 0));
        click(part(JButton.class, 0));
        //the box is read again after the jar: it cannot change while the jar comes
        assertFalse(part(JCheckBox.class, 0).isEnabled());
        //left open: its OK would start ScoreBoard.jar and end this JVM
        dialog("Download Complete! Restarting Application!");
        // Checked with the completion dialog still open: the jar is already written and the bar
        // stands at the full size.
        assertArrayEquals(jar, Files.readAllBytes(Path.of("ScoreBoard.jar")));
        assertEquals(20000, part(JProgressBar.class, 0).getValue());
    }

    @Test
    void downloadsChangeLogOnly() throws Exception {
        // The versions match, so only the change log box gives Continue something to do.
        Files.writeString(Stub.Folder.resolve("VersionFile.txt"), "V1.1.0\n");
        Files.writeString(Stub.Folder.resolve("ChangeLog.txt"), "V1.1.0\n- Boards load faster\n");
        Files.deleteIfExists(Path.of("ChangeLog.txt"));
        run("V1.1.0");
        JButton cont = part(JButton.class, 0);
        JCheckBox box = part(JCheckBox.class, 0);
        click(box);
        click(cont);
        // While up to date, ticking the box turns the prompt to the change log and enables
        // Continue; unticking brings back the closed state.
        assertEquals("Download Change Log?", part(JLabel.class, 0).getText());
        assertTrue(cont.isEnabled());
        click(box);
        assertEquals("Close This Window!", part(JLabel.class, 0).getText());
        assertFalse(cont.isEnabled());
        click(box);
        click(cont);
        JDialog done = dialog("Download Complete!");
        SwingUtilities.invokeAndWait(done::dispose);
        assertEquals("V1.1.0\n- Boards load faster\n", Files.readString(Path.of("ChangeLog.txt")));

        reset();
        // With ChangeLog.txt gone from the server, the same steps must end in Download Failed!
        Files.delete(Stub.Folder.resolve("ChangeLog.txt"));
        run("V1.1.0");
        click(part(JCheckBox.class, 0));
        click(part(JButton.class, 0));
        click(part(JButton.class, 0));
        JDialog failed = dialog("Download Failed!");
        SwingUtilities.invokeAndWait(failed::dispose);
    }
}
