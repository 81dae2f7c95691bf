/*
 * Runs the ExtGPS MIDlet in MicroEmulator's Headless emulator and checks its status rows, menus,
 * record store and outputs after each pressed command. launch sets the shared midlet field, and
 * every helper (current, commands, press, row) reads it, so a test must launch before calling
 * them. System properties carry the test's choices to the MIDlet: extgps.nmea picks the replayed
 * log, microedition.commports lists the ports, and extgps.comm.USB2 names the file behind USB2.
 * emulators must run before any test, and exit resets these properties after each one. Bluetooth
 * output is read by a client on a second emulated device, and USB output is read from a temporary
 * file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * The jobs of ExtGPS, run in MicroEmulator's Headless emulator as a user runs them: each test
 * starts the MIDlet from the suite's JAD and presses its commands. Bluetooth is BlueCove's emulated
 * stack, in this JVM; the GPS replays stubs/sample.nmea.
 */
public class ExtGPSTest {
    /**
     * Rows 0 to 3 of deviceList when nothing is shared: status, GPS, Bluetooth, USB. Both the
     * first launch and assertIdle compare row i with entry i.
     */
    private static final String[] IDLE_ROWS = {"Status: Not sharing", "GPS: \nNo location data", "Bluetooth: \nNot connected", "USB: \nNot connected"};
    /**
     * Row 1 once a fix has arrived. Fixes come from the replay thread about once a second, so
     * tests await this text rather than assert it.
     */
    private static final String FIX = "GPS: \nSatellite  Fix NMEA-0183";
    /**
     * One or more whole GGA or RMC sentences, each ending in '*', two uppercase hex digits and CR
     * LF. A sentence cut short does not match, so callers first drop everything after the last CR
     * LF.
     */
    private static final String NMEA_LINES = "(\\$GP(GGA|RMC),[^$\r\n]*\\*[0-9A-F]{2}\r\n)+";

    /**
     * Read once, before any test changes the property, so that exit can put the sample log back.
     */
    private static final String SAMPLE = System.getProperty("extgps.nmea");

    /**
     * Set by launch. exit tests it for null because a test may fail before it launches.
     */
    private ExtGPS midlet;

    @BeforeClass
    public static void emulators() throws Exception {
        // MicroEmulator keeps file record stores under user.home; a fresh one for each run
        System.setProperty("user.home", Files.createTempDirectory("extgps-home").toString());
        // Starts the emulated Bluetooth server in this JVM, then gives this thread an emulated
        // stack of its own.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Makes this thread's stack the default, so that threads with no stack of their own, such
        // as those the MIDlet starts, share the test thread's device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    @AfterClass
    public static void stopBluetooth() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /**
     * Ends the sharing that a test left on, so that no earlier service answers a later client, and
     * puts the stand-ins' settings back.
     */
    @After
    public void exit() {
        // press fails when the menu has no such label, so Exit is pressed only while sharing is
        // on.
        if (midlet != null && midlet.sharing) {
            press("Exit");
        }
        System.setProperty("extgps.nmea", SAMPLE);
        // Without this, a later test that lists USB2 but sets no device would still find the
        // previous test's file.
        System.clearProperty("extgps.comm.USB2");
    }

    /** Starts the suite, as a phone does, with the port list given (null: none); the splash comes first. */
    private void launch(String commPorts, String rms) {
        // null removes the port list entirely, which differs from "", a list with no ports;
        // startSharesTheFixAndOffersStop launches with null.
        if (commPorts == null) {
            System.clearProperty("microedition.commports");
        } else {
            System.setProperty("microedition.commports", commPorts);
        }
        // With "--rms file", record stores are kept in files under the temporary user.home, so a
        // later launch sees what an earlier one stored; "memory" serves tests where one launch is
        // enough.
        Headless.main(new String[] {"--rms", rms, "--logCallLocation", "false", "--appclassloader", "system", "ExtGPS",
                "--propertiesjad", new File(System.getProperty("extgps.jad")).getAbsolutePath()});
        // The MIDlet that Headless.main has just started; the casts and helpers below rely on it
        // being ExtGPS.
        midlet = (ExtGPS) MIDletBridge.getCurrentMIDlet();
    }

    /** A launch that shows the disclaimer form, as the first one does. */
    private void launchToTheDisclaimer(String commPorts, String rms) {
        launch(commPorts, rms);
        // The splash is shown first, so the disclaimer has to be awaited.
        await("the disclaimer", () -> current() == midlet.licenseForm);
    }

    /** A first launch, past the disclaimer. */
    private void launchAccepted(String commPorts) {
        launchToTheDisclaimer(commPorts, "memory");
        press("Accept");
        await("the status list", () -> current() == midlet.deviceList);
    }

    private Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    private List<String> commands() {
        List<String> labels = new ArrayList<String>();
        // Labels are collected in the order the emulator's UI holds the commands; tests compare
        // whole lists, where "Exit" can appear twice.
        for (Object ui : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /** Picks the command with this label from the current screen's menu. */
    private void press(String label) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Displayable screen = display.getCurrent();
        // Only the first command with a matching label is pressed. It reaches the MIDlet's
        // listener as a user's choice on the current screen.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, screen);
                return;
            }
        }
        fail("no " + label + " in the menu of " + screen);
    }

    private String row(int i) {
        return midlet.deviceList.getString(i);
    }

    private static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 10 s. The condition is checked before the deadline, so a
        // condition that becomes true late still passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                fail("waited 10 s for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static String record(int id) throws Exception {
        // false opens "myRMS" without creating it, so a store the MIDlet never wrote makes this
        // throw.
        RecordStore store = RecordStore.openRecordStore("myRMS", false);
        try {
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    private void assertIdle() {
        for (int i = 0; i < 4; i++) {
            assertEquals(IDLE_ROWS[i], row(i));
        }
        assertTrue(commands().contains("Start"));
        assertFalse(commands().contains("Stop"));
    }

    @Test
    public void launchShowsTheSplashThenTheIdleRowsUnderTheDisclaimer() {
        // "" lists no comm ports. The splash is checked first because the disclaimer replaces it.
        launch("", "memory");
        await("the splash", () -> current() instanceof SplashCanvas);
        await("the disclaimer", () -> current() == midlet.licenseForm);
        for (int i = 0; i < 4; i++) {
            assertEquals(IDLE_ROWS[i], row(i));
            // Every row also carries an icon.
            assertNotNull("icon of row " + i, midlet.deviceList.getImage(i));
        }
        // On the disclaimer the menu is exactly these three commands, in this order.
        assertEquals(List.of("Reject", "Accept", "Start"), commands());
    }

    @Test
    public void acceptIsStoredAndLaterLaunchesPromptWhoseNoStaysIdleAndYesShares() throws Exception {
        // File storage lets the stored acceptance survive into the two launches below, which then
        // show the start prompt instead of the disclaimer.
        launchToTheDisclaimer("", "file");
        press("Accept");
        await("the status list", () -> current() == midlet.deviceList);
        assertEquals("Accepted", record(1));
        assertEquals(List.of("Start", "Help", "About", "Disclaimer", "Exit", "Exit"), commands());

        // The second launch answers No and stays idle; the third answers Yes and starts sharing.
        launch("", "file");
        await("the start prompt", () -> current() == midlet.startPromptAlert);
        press("No");
        await("the status list", () -> current() == midlet.deviceList);
        assertIdle();

        launch("", "file");
        await("the start prompt", () -> current() == midlet.startPromptAlert);
        press("Yes");
        await("the status list", () -> current() == midlet.deviceList);
        await("sharing", () -> row(0).equals("Status: Sharing GPS"));
    }

    @Test
    public void rejectIsStoredAndEndsTheMidlet() throws Exception {
        launchToTheDisclaimer("", "memory");
        press("Reject");
        // The answer is stored by the time press returns; the MIDlet's end is awaited.
        assertEquals("Rejected", record(1));
        await("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void startOnTheDisclaimerAcceptsAndShares() throws Exception {
        launchToTheDisclaimer("", "memory");
        // A single Start on the disclaimer both stores the acceptance and starts sharing.
        press("Start");
        assertEquals("Accepted", record(1));
        await("the status list", () -> current() == midlet.deviceList);
        await("the fix", () -> row(1).equals(FIX));
        assertEquals("Status: Sharing GPS", row(0));
    }

    @Test
    public void startSharesTheFixAndOffersStop() {
        launchAccepted(null);
        press("Start");
        await("sharing", () -> row(0).equals("Status: Sharing GPS"));
        await("the fix", () -> row(1).equals(FIX));
        assertTrue(commands().contains("Stop"));
        assertFalse(commands().contains("Start"));
    }

    @Test
    public void anUnreadableLogMeansGpsMissingAndEachLaterStartShowsTheFix() throws Exception {
        launchAccepted("");
        // No file exists at this path, so the log can't be read; the status shows GPS missing and
        // sharing stays off.
        System.setProperty("extgps.nmea", SAMPLE + ".missing");
        press("Start");
        await("GPS missing", () -> row(0).equals("Status: GPS missing"));
        assertFalse(midlet.sharing);

        System.setProperty("extgps.nmea", validFixesOnly());
        // Two rounds show that a Start after a Stop brings the fix back, not just the first Start.
        for (int start = 1; start <= 2; start++) {
            press("Start");
            await("the fix after Start " + start, () -> row(1).equals(FIX));
            press("Stop");
        }
    }

    /** The sample's valid fixes alone, so that only a Start can redraw row 1. */
    private static String validFixesOnly() throws Exception {
        File log = File.createTempFile("valid", ".nmea");
        // Keeps the sample's first four lines; subList throws if the sample has fewer.
        Files.write(log.toPath(), Files.readAllLines(new File(SAMPLE).toPath()).subList(0, 4));
        return log.getPath();
    }

    /** A Bluetooth client on a device of its own: finds the serial-port service, reads, leaves. */
    private static String readFromBluetooth(int bytes) throws Exception {
        // One-element arrays carry the result and any failure out of the lambda, which can capture
        // only effectively final locals.
        final String[] got = new String[1];
        final Exception[] failed = new Exception[1];
        // The client runs on a new emulated stack, a second device, so it reaches ExtGPS's service
        // through discovery as a real laptop would.
        Thread client = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(0x1101),
                        ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                StreamConnection connection = (StreamConnection) MicroeditionConnector.open(url);
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                // Reads one byte at a time until the requested count, so the last sentence is
                // usually cut short.
                while (read.size() < bytes) {
                    read.write(in.read());
                }
                in.close();
                connection.close();
                got[0] = read.toString();
            } catch (Exception e) {
                failed[0] = e;
            } finally {
                // the client's device leaves, so that the next inquiry finds ExtGPS's alone
                BlueCoveImpl.shutdownThreadBluetoothStack();
            }
        });
        // Waits at most 20 s. A failure in the client thread is rethrown here on the test thread.
        client.join(20000);
        if (failed[0] != null) {
            throw failed[0];
        }
        return got[0];
    }

    @Test
    public void bluetoothClientsOneAfterAnotherReceiveTheNmea() throws Exception {
        launchAccepted("");
        press("Start");
        await("discoverable", () -> row(2).equals("Bluetooth: \nDiscoverable"));
        await("the fix", () -> row(1).equals(FIX));
        for (int client = 1; client <= 2; client++) {
            // 400 bytes span several sentences. Only the text up to the last CR LF is matched,
            // which leaves out the cut tail.
            String read = readFromBluetooth(400);
            assertTrue(read, read.substring(0, read.lastIndexOf("\r\n") + 2).matches(NMEA_LINES));
            // Checked right after the read, while row 2 still names the connected client device.
            assertTrue(row(2), row(2).startsWith("Bluetooth client: \nEmuDevice"));
            // Each client must find the service published again before the next one searches.
            await("the service back for the next client", () -> row(2).equals("Bluetooth: \nDiscoverable"));
        }
        // This thread's stack is the MIDlet's device (set in emulators), which stays
        // general-inquiry discoverable after both clients.
        assertEquals(DiscoveryAgent.GIAC, LocalDevice.getLocalDevice().getDiscoverable());
    }

    @Test
    public void theUsbPortReceivesTheNmea() throws Exception {
        // The comm: protocol writes USB2's output to the file named by extgps.comm.USB2, so the
        // test reads the port's output from this file.
        File port = File.createTempFile("usb2", ".tty");
        System.setProperty("extgps.comm.USB2", port.getPath());
        launchAccepted("COM1,USB2");
        press("Start");
        await("USB connected", () -> row(3).equals("USB: \nConnected"));
        // More than 400 bytes means that at least three fixes have been written.
        await("three fixes on the port", () -> port.length() > 400);
        // a bare line end comes first when the port opens before the first fix
        String written = new String(Files.readAllBytes(port.toPath())).replaceFirst("^\n", "");
        // As with Bluetooth, only whole sentences up to the last CR LF are matched.
        assertTrue(written, written.substring(0, written.lastIndexOf("\r\n") + 2).matches(NMEA_LINES));
    }

    @Test
    public void aListedUsbPortWithNoDeviceIsNotConnected() {
        // USB2 is listed but extgps.comm.USB2 is unset, so opening the port fails and row 3 stays
        // unchanged.
        launchAccepted("USB2");
        press("Start");
        await("the fix", () -> row(1).equals(FIX));
        assertEquals("USB: \nNot connected", row(3));
    }

    @Test
    public void stopClosesAllAndTheNextStartShowsTheFixAgain() throws Exception {
        System.setProperty("extgps.nmea", validFixesOnly());
        launchAccepted("");
        // A snapshot taken before Start means the PollingThread found afterwards is the one this
        // Start created.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        press("Start");
        await("the fix", () -> row(1).equals(FIX));
        Thread accepting = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof PollingThread && !before.contains(t)).findFirst().get();
        press("Stop");
        assertIdle();
        await("the end of the Bluetooth thread", () -> !accepting.isAlive());
        assertFalse(midlet.gpsReceiver.isActive());
        // Longer than the one-second update period, so a fix arriving after Stop would have
        // redrawn row 1 before the second assertIdle.
        Thread.sleep(1500);
        assertIdle();

        press("Start");
        await("the fix again", () -> row(1).equals(FIX));
        await("discoverable again", () -> row(2).equals("Bluetooth: \nDiscoverable"));
    }

    @Test
    public void helpGoesBackAndOpensTheMoreInfoLink() throws Exception {
        // A Vector, because the listener may add to it from a thread other than the test's.
        List<String> requests = new Vector<String>();
        // The emulator reports the MIDlet's platform requests as messages, and their texts are
        // collected here.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        launchAccepted("");
        press("Help");
        await("the help form", () -> current() instanceof Form && ((Form) current()).getTitle().equals("Acme ExtGPS Help"));
        Item moreInfo = ((Form) current()).get(1);
        // openCommand is private, so it is fetched by reflection and sent to the MIDlet's item
        // command handler with the link item.
        Field open = ExtGPS.class.getDeclaredField("openCommand");
        open.setAccessible(true);
        midlet.commandAction((Command) open.get(midlet), moreInfo);
        await("the platform request", () -> requests.contains("MIDlet requests that the device handle the following URL: http://www.acme-works.example"));
        press("Back");
        await("the status list", () -> current() == midlet.deviceList);
    }

    @Test
    public void aboutShowsTheSuiteVersionThenReturns() {
        launchAccepted("");
        press("About");
        await("the version alert", () -> current() instanceof Alert);
        // The version comes from the suite's JAD. The alert is not dismissed by the test; it
        // leaves on its own, so the list is awaited.
        assertTrue(((Alert) current()).getString(), ((Alert) current()).getString().contains("Version:  1.0.0"));
        await("the status list", () -> current() == midlet.deviceList);
    }

    @Test
    public void disclaimerShowsTheFormAndBackReturns() {
        launchAccepted("");
        press("Disclaimer");
        // The disclaimer shown from the menu is a form other than licenseForm, the one shown at
        // launch.
        await("the disclaimer form", () -> current() instanceof Form && current() != midlet.licenseForm);
        assertEquals("Acme ExtGPS Disclaimer", ((Form) current()).getTitle());
        press("Back");
        await("the status list", () -> current() == midlet.deviceList);
    }

    @Test
    public void exitClosesTheSharingAndEndsTheMidlet() {
        launchAccepted("");
        press("Start");
        await("the fix", () -> row(1).equals(FIX));
        press("Exit");
        // Checked without waiting, so Exit must stop the GPS receiver and set exiting before press
        // returns.
        assertFalse(midlet.gpsReceiver.isActive());
        assertTrue(midlet.exiting);
        await("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
