/*
 * Runs the update tool's window. main first checks and repairs the local VersionFile.txt through
 * versionVerify, then builds a window where a single Continue button steps through phases kept in
 * an AtomicInteger. Phase 0 compares the server version with args[0], phase 1 downloads the jar
 * and maybe the change log on a worker thread, and phase 2 downloads only the change log. The
 * checkbox listener switches between phases 0 and 2 once upToDate is set. Download writes progress
 * into the shared downloadBar, and the last download calls Success, which may relaunch
 * ScoreBoard.jar and exit.
 */
package UpdateTool;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;

public class Window {
    public static JFrame mainWindow;
    public static JPanel mainPanel = new JPanel();
    public static SpringLayout layout = new SpringLayout();

    /**
     * Written as the second line of VersionFile.txt by versionVerify.
     */
    public static String version = "V1.0.3";

    /**
     * Static so Download.download can reach it; it is created in main before any download can
     * start.
     */
    public static JProgressBar downloadBar;

    /**
     * Set only by phase 0 on a version match; the checkbox listener acts only while it is true.
     */
    static boolean upToDate = false;

    public static void main(String[] args) throws IOException {
        // args[0] is the caller's current version string; with no arguments nothing runs and no
        // window appears.
        if (args.length < 1) {return;}

        FlatLightLaf.setup();

        if (args[0].equals("Version_test")) {
            versionVerify();
            return;
        }
        // Runs before mainWindow exists, so any dialog it shows has no parent frame.
        versionVerify();

        //0 = check version, 1 = update, 2 = change log only
        AtomicInteger phase = new AtomicInteger();

        System.out.println(args[0]);
        mainWindow = new JFrame("Update Tool " + version);
        mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainWindow.setPreferredSize(new Dimension(350,280));
        mainWindow.setResizable(false);

        mainPanel.setLayout(layout);
        Font standardFont = new Font("Verdana", Font.BOLD, 16);

        Make.Standards(standardFont, layout, mainPanel);

        //top text
        JLabel mainText = new JLabel("Check for Update?");
        mainText.setFont(standardFont);
        mainPanel.add(mainText);
        Make.move(mainText,0,40,"North","HorizontalCenter");

        //continue button
        JButton cont = new JButton("Continue");
        mainPanel.add(cont);
        Make.move(cont,0,150,"North","HorizontalCenter");

        //update progress
        JLabel progress = new JLabel("Checking Version");
        // Placed now but added to the panel only when Continue is first pressed.
        Make.move(progress,0,180,"North","HorizontalCenter");

        //create progress bar
        downloadBar = new JProgressBar(0);
        downloadBar.setPreferredSize(new Dimension(downloadBar.getPreferredSize().width, 25));
        Make.move(downloadBar,0,100,"North","HorizontalCenter");
        mainPanel.add(downloadBar);
        downloadBar.setIndeterminate(true);

        JCheckBox downloadChangeLog = new JCheckBox("Download ChangeLog?");
        Make.move(downloadChangeLog,0,210,"North","HorizontalCenter");
        mainPanel.add(downloadChangeLog);

        //ACTION LISTENER
        cont.addActionListener(e -> {
            if (phase.get() == 0) {
                mainPanel.add(progress);
                cont.setEnabled(false);

                //check version
                try {
                    // Only the first line of the server file is compared, and it must equal
                    // args[0] exactly: "V2.1" against "V2.1" is up to date, while any other text,
                    // older or newer, offers an update.
                    String read = Download.read(Download.VersionFileLocation);
                    Scanner s = new Scanner(read);
                    String serverVersion = s.nextLine();
                    s.close();

                    if (serverVersion.equals(args[0])) {
                        progress.setText("Already up to date! " + args[0]);
                        upToDate = true;
                        mainText.setText("Close This Window!");
                        // A box ticked before Continue was pressed leads straight to phase 2.
                        if (downloadChangeLog.isSelected()) {
                            mainText.setText("Download Change Log?");
                            phase.set(2);
                            cont.setEnabled(true);
                        }
                    } else {
                        //get size
                        downloadBar.setIndeterminate(false);

                        //update text
                        Object[] fileSize = Download.getFileSize(Download.ScoreboardJarLocation);
                        progress.setText("Update available! " + fileSize[1]);
                        mainText.setText("Restart and Update?");

                        // The Integer size becomes the bar's maximum so downloadPassed fills it.
                        downloadBar.setMaximum((Integer) fileSize[0]);
                        downloadBar.setValue(0);
                        downloadBar.setStringPainted(true);

                        cont.setEnabled(true);

                        phase.set(1);
                    }
                } catch (Throwable ex) {
                    progress.setText("Failed to verify version!");
                    System.out.println(ex);
                }
            } else if (phase.get() == 1) {
                System.out.println("exit");

                cont.setEnabled(false);
                downloadChangeLog.setEnabled(false);
                mainText.setText("Updating...");

                try {
                    // Downloads run off the event thread so the window stays responsive.
                    Executors.newSingleThreadExecutor().execute(() -> {
                        try {
                            // When the change log is also wanted, the jar download skips Success
                            // and the change-log download calls it with restart, so the relaunch
                            // waits for both files.
                            Download.download(Download.ScoreboardJarLocation,!downloadChangeLog.isSelected(),true);
                            if (downloadChangeLog.isSelected()) {
                                Download.download(Download.ChangeLogFileLocation,true,true);
                            }
                        } catch (Throwable ex) {
                            JOptionPane.showMessageDialog(mainWindow,"Download Failed!");
                            // After the dialog, the rethrow ends the worker task while the buttons
                            // stay disabled.
                            throw new RuntimeException(ex);
                        }
                    });
                } catch (Throwable ex) {
                    JOptionPane.showMessageDialog(mainWindow,"Download Failed!");
                    throw new RuntimeException(ex);
                }
            } else if (phase.get() == 2) {
                cont.setEnabled(false);
                downloadChangeLog.setEnabled(false);
                mainText.setText("Downloading...");

                try {
                    Executors.newSingleThreadExecutor().execute(() -> {
                        try {
                            if (downloadChangeLog.isSelected()) {
                                // restart false makes Success show a dialog and leave the tool
                                // open.
                                Download.download(Download.ChangeLogFileLocation,true,false);
                            }
                        } catch (Throwable ex) {
                            JOptionPane.showMessageDialog(mainWindow,"Download Failed!");
                            throw new RuntimeException(ex);
                        }
                    });
                } catch (Throwable ex) {
                    JOptionPane.showMessageDialog(mainWindow,"Download Failed!");
                    throw new RuntimeException(ex);
                }
            }
        });

        // Acts only after an up-to-date result; otherwise the box just decides whether phase 1
        // also fetches the change log.
        downloadChangeLog.addActionListener(e -> {
            if (downloadChangeLog.isSelected()) {
                if (upToDate) {
                    cont.setEnabled(true);
                    mainText.setText("Download Change Log?");
                    phase.set(2);
                }
            } else {
                if (upToDate) {
                    cont.setEnabled(false);
                    progress.setText("Already up to date! " + args[0]);
                    mainText.setText("Close This Window!");
                    // Back to phase 0 with Continue disabled; ticking the box again returns to
                    // phase 2.
                    phase.set(0);
                }
            }
        });

        if (!args[0].equals("Version_test")) {
            mainWindow.getContentPane().add(mainPanel);
            JFrame.setDefaultLookAndFeelDecorated(true);
            mainWindow.pack();
            mainWindow.setVisible(true);
        }
    }
    /**
     * Called from the worker thread. With restart it launches ScoreBoard.jar from the working
     * directory, where download saved it, then ends this JVM.
     */
    public static void Success(Boolean restart) throws IOException {
        if (restart) {
            JOptionPane.showMessageDialog(mainWindow,"Download Complete! Restarting Application!");
            Runtime.getRuntime().exec("java -jar ScoreBoard.jar");
            System.exit(0);
        } else {
            JOptionPane.showMessageDialog(mainWindow,"Download Complete!");
        }
    }
    /**
     * VersionFile.txt keeps its first line and holds this tool's version as its second. It is
     * rewritten when that line is missing or differs, and created with "Unclear" as the first line
     * when absent.
     */
    private static void versionVerify() throws IOException {
        System.out.println("Checking");
        if (new File("VersionFile.txt").exists()) {
            File versionFile = new File("VersionFile.txt");
            Scanner s = new Scanner(versionFile);
            // An empty file makes nextLine throw NoSuchElementException, which leaves main before
            // any window is built.
            String save = s.nextLine();
            if (s.hasNextLine()) {
                //if version is in file and not matching
                if (!Objects.equals(s.nextLine(), version)) {
                    JOptionPane.showMessageDialog(mainWindow,"Version mismatch with file! Replacing!");
                    // FileWriter empties the file, so both lines are written again.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile));
                    writer.write(save + "\n");
                    writer.write(version);
                    s.close();
                    writer.close();
                    System.out.println("Wrote file");
                }
            } else {
                JOptionPane.showMessageDialog(mainWindow,"Version missing in file! Repairing!");
                BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile));
                writer.write(save + "\n");
                writer.write(version);
                s.close();
                writer.close();
                System.out.println("Wrote file");
            }
            s.close();
        } else {
            File versionFile = new File("VersionFile.txt");
            versionFile.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile));
            writer.write("Unclear\n");
            writer.write(version);
            writer.close();
            System.out.println("Wrote file");
        }
    }
}
