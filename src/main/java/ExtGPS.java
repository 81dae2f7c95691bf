/*
 * Shares the handset's location output with external devices over a Bluetooth serial-port client
 * and a USB comm port, pumping data through writers built from a GpsLocationListener. startApp
 * builds the four-row status list, the forms, the alerts and the commands, then starts a
 * StartupThread. The Start command or the start prompt calls startSharing, which launches location
 * and comm worker threads and publishes a Bluetooth service. Worker threads reach back in through
 * static package-level helpers and shared state fields. run loops until exiting, turning integer
 * state codes into row texts and icons, while commandAction switches screens and stops or exits. A
 * one-record store holds whether the disclaimer was accepted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** ExtGPS is an application for forwarding NMEA-data from phone to an external device via Bluetooth or USB cable.
 * Handset is required to have a positioning device.
 * 
 * High level operation for this application is:
 * 
 * 1. query for basic functionality and show errors if needed
 * 
 * 2. run thread to detect GPS, Bluetooth and USB
 * 
 * 3. execute GPS/BT/USB event handlers:
 *    on BT active, start SPP Bluetooth server
 *    on BT connecting, obtain a streaming connection
 *    on USB active, start USB connection
 *    on GPS NMEA ready, write data into BT/USB streams
 *
 * 4. quit / clean up
 */
public class ExtGPS extends MIDlet
        implements Runnable, CommandListener, ItemCommandListener  {

    /**
     * HYPERLINK item whose text is passed to platformRequest by the item commandAction when its
     * Open command fires. The same instance is placed in helpForm, so the identity check there
     * matches.
     */
    private StringItem moreInfoItem = new StringItem("More info \nFor more info and user guide, please visit: \n", "http://www.acme-works.example", Item.HYPERLINK);
    //title of the Help -screen
    private Form helpForm = new Form("Acme ExtGPS Help", new Item[]{
                new InfoItem("Acme ExtGPS", "Share mobile's built-in GPS module via Bluetooth or USB-cable connection"),
                this.moreInfoItem,
                new InfoItem("Using the application \n", "After starting the application, user will be asked to allow GPS location sharing."
                + "After successful startup, the system will immediately start obtaining the location information from the GPS and also from other advanced positioning services if available."
                + "The main status of system is displayed on the first row. When a satellite fix and NMEA-compatible data are available, you should see NMEA-0183 text or similar on second row."
                + "Also the GPS status indicator should change from yellow to green."
                + "Now, connecting the external device to ExtGPS Bluetooth service should update the Bluetooth status to show the name of the remote device and also the icon should transformed be green."
                + "When using the USB sharing option your mobile device must be connected via USB-cable to remote device."
                + "When USB-connection is set properly the USB indicator should be green.\n\n"),
                new InfoItem("Receiving NMEA data \n", "When the GPS data is available and Bluetooth/USB link(s) are connected, the GPS position data is being updated over the Bluetooth/USB link at interval of approximately one position per second."
                + "Creating the Bluetooth and/or USB serial link between your mobile device and laptop is described more specifically in additional User Guide. \n\n"
                + "After you are finished, you can either disconnect from your mapping software, or stop/exit from application menu for disconnecting from the handset side.\n\n\n"
                + "Copyright\n"
                + "2011 © Acme Works Inc \n www.acme-works.example")
            });
    //disclaimer form with accept/reject commands
    Form licenseForm = new Form("Acme ExtGPS Disclaimer", new Item[]{
                new InfoItem("Disclaimer ", "Disclaimer for Acme ExtGPS Application later referred as Software. \n"
                + "This material, including, but not limited to, documentation and/or any related computer programs, is protected and copyright controlled by Acme Works Inc referred as Company. "
                + "\n\nBy installing Software you automatically accept these terms of service. "
                + "Before Software installation it's assumed by Company that these terms are fully read and understood. "
                + "\n\nUsing the Software impacts the phone battery consumption, and with some phone models the increased battery consumption may heat the phone when Software is used continually for longer periods of time. "),
                new InfoItem("Company is not liable for any such impact of use of the Software. Software shares location data which is get from phone’s built-in positioning system, accuracy of location is not better than what is provided by phone and location data can be incorrect and inaccuracy. Company is not liable for any such impact of use of the Software. "
                + "", "Company is not liable for any direct, indirect, incidental, misuse, mal-functionality, compatibility, special or consequential damages or costs of or inability to use the Software. "
                + "\nYou may not distribute or sublicense software to any other party without written license agreement with Company. There is no guarantee and no warranty. "
                + "\n\nBy using the Software you accept the Software \"as is\" and understand that the Software may contain errors. "
                + "\n\n")
            });
    //disclaimer alert
    private Alert disclaimerAlert = new Alert("Acme ExtGPS", "Disclaimer for Acme ExtGPS Application later referred as Software. \n"
                + "This material, including, but not limited to, documentation and/or any related computer programs, is protected and copyright controlled by Acme Works Inc referred as Company. "
                + "\nBy installing Software you automatically accept these terms of service. "
                + "\nBefore Software installation it's assumed by Company that these terms are fully read and understood. "
                + "\nUsing the Software impacts the phone battery consumption, and with some phone models the increased battery consumption may heat the phone when Software is used continually for longer periods of time. "
                + "Company is not liable for any such impact of use of the Software. "
                + "\nCompany is not liable for any direct, indirect, incidental, misuse, mal-functionality, compatibility, special or consequential damages or costs of or inability to use the Software. "
                + "\nYou may not distribute or sublicense software to any other party without written license agreement with Company. There is no guarantee and no warranty. "
                + "\nBy using the Software you accept the Software \"as is\" and understand that the Software may contain errors. "
                + "\n\n", null, AlertType.CONFIRMATION);
    //title of disclaimer form
    private Form disclaimerForm = new Form("Acme ExtGPS Disclaimer", new Item[]{
                new InfoItem("Disclaimer \n ", "Disclaimer for Acme ExtGPS Application later referred as Software. \n"
                + "This material, including, but not limited to, documentation and/or any related computer programs, is protected and copyright controlled by Acme Works Inc referred as Company. "
                + "\nBy installing Software you automatically accept these terms of service. "
                + "\nBefore Software installation it's assumed by Company that these terms are fully read and understood. "
                + "\nUsing the Software impacts the phone battery consumption, and with some phone models the increased battery consumption may heat the phone when Software is used continually for longer periods of time. "),
                new InfoItem("Company is not liable for any such impact of use of the Software. "
                + "", "\nCompany is not liable for any direct, indirect, incidental, misuse, mal-functionality, compatibility, special or consequential damages or costs of or inability to use the Software. "
                + "\nYou may not distribute or sublicense software to any other party without written license agreement with Company. There is no guarantee and no warranty. "
                + "\nBy using the Software you accept the Software \"as is\" and understand that the Software may contain errors. "
                + "\n\n")
            });

    //Form indicating user a need to restart in case of positioning permissions are not granted
    private Form permissionForm = new Form("Acme ExtGPS", new Item[]{
                new InfoItem("Initializing", "This application requires positioning permission.  Please answer yes to permission request, or exit application.")});
    //Form indicating user a need to restart, in case of Bluetooth permissions are not granted
    private Form btPermissionForm = new Form("Acme ExtGPS", new Item[]{
                new InfoItem("Initializing", "This application requires Bluetooth connectivity permission.  Please enable Bluetooth and answer yes to permission request, or exit application.")});
    /**
     * These are created in startApp rather than at construction. commandAction matches commands by
     * reference, so only these instances, once added to licenseForm, trigger the disclaimer
     * branches.
     */
    private Command rejectCommand;
    private Command acceptCommand;
    private Command startAfterAcceptCommand;
    //alert with version information, shown by the About command
    private Alert versionAlert = new Alert("Acme ExtGPS", "\nVersion:  " + getAppProperty("MIDlet-Version") + "\t\n\n\n2011 © Acme Works Inc \n www.acme-works.example", null, AlertType.INFO);

    //warns user (before positioning permissions are asked) to be sure before continuing
    Alert startPromptAlert = new Alert("Attention", "Start GPS sharing now?", null, AlertType.INFO);
    /**
     * Yes and No on startPromptAlert are also built in startApp. Yes shows deviceList and calls
     * startSharing; No only shows deviceList.
     */
    private Command noCommand;
    private Command yesCommand;
    // Permission alert ...
    private Alert permissionAlert = new Alert("Attention", "Positioning permission not granted. Please re-start application", null, AlertType.WARNING);
    /**
     * Close on permissionAlert exits the application through exitApp.
     */
    private Command closeCommand;
    /**
     * Holds four rows, set up in startApp: 0 overall status, 1 GPS, 2 Bluetooth, 3 USB.
     * resetStatus, run, updateGpsStatus and showRemoteDevice address them by these indexes.
     */
    List deviceList;   //list modifiers...(changes icon/texts depending on status of apps BT and USB connectivity
    private Command openCommand = new Command("Open", Command.SCREEN, 1);
    private Command helpBackCommand = new Command("Back", Command.BACK, 1);
    private Command disclaimerBackCommand;
    /**
     * updateCommands keeps only one of Start and Stop on deviceList, chosen by sharing.
     */
    private final Command startCommand = new Command("Start", Command.SCREEN, 1);  //command for starting sharing
    private final Command stopCommand = new Command("Stop", Command.SCREEN, 2); //command for stopping sharing
    private final Command helpCommand = new Command("Help", Command.SCREEN, 4); //command for help-form
    private final Command aboutCommand = new Command("About", Command.SCREEN, 5);
    private final Command disclaimerCommand = new Command("Disclaimer", Command.SCREEN, 6); //for disclaimer form 
    private final Command exitCommand = new Command("Exit", Command.EXIT, 7); //command for exiting MIDlet from first form
    /**
     * Both exit commands run exitApp. updateCommands re-adds them on every call, and addCommand
     * has no effect for a command already present.
     */
    private final Command exitLowPriorityCommand = new Command("Exit", Command.EXIT, 10); //same command with lower priority
    /**
     * Created in startApp before StartupThread starts. Its valid and nmea fields and awaitUpdate
     * drive the GPS row in run, and closeConnections resets it when it is active.
     */
    GpsLocationListener gpsReceiver;
    /**
     * Ends the run loop. exitApp sets it before notifyDestroyed.
     */
    boolean exiting = false;   // set when exit action is triggered
    /**
     * Writer for the current Bluetooth client. acceptBluetoothClient creates a new one for each
     * accepted connection, and closeConnections closes it.
     */
    private NmeaStreamWriter btClientHandler;
    /**
     * Writer for the USB port. startUsbConnection closes the previous one before creating a new
     * one.
     */
    private NmeaStreamWriterChecked usbHandler;
    // The Bluetooth connection notifier, accept-open to obtain actual connection...
    StreamConnectionNotifier btNotifier;
    /**
     * Set by acceptAndOpen in acceptBluetoothClient. It is reset to null there at the start of
     * each wait and after an IOException.
     */
    private StreamConnection btConnection;    // Bluetooth client connection
    private StreamConnection usbConnection;   // USB client connection   
    /**
     * USB row code read by run: 1 connected, 3 not connected, 4 permission denied. Any other value
     * shows a bare USB row with the unavailable icon.
     */
    private int usbState = 3;  //for USB status queries - set to not active
    /**
     * Value of the microedition.commports property, or an empty string when the property is
     * absent, so the indexOf checks never see null. It is searched as plain text, so for example
     * COM0,USB2 matches both COM0 and USB2.
     */
    private String commPorts;            // available CommConnection ports
    /**
     * Runs this object's run method once started. It is created at the end of startApp.
     */
    Thread runThread;                        // Thread for detecting/connecting GPS,USB,BT
    /**
     * Workers started by startSharing and interrupted by the Stop command. run also interrupts
     * btThread when btFailed is set and commThread when usbFailed is set.
     */
    private Thread btThread, commThread, locationThread;
    boolean ready = false;

    //bt_...=Bluetooth icons, gps_..=GPS icons, usb_..=USB icons
    private Image emptyIcon, btUnavailableIcon, btActiveIcon, btInactiveIcon, btDiscoverableIcon, gpsUnavailableIcon, gpsActiveIcon, gpsInactiveIcon, gpsSearchingIcon, usbUnavailableIcon, usbActiveIcon, usbInactiveIcon, serviceIdleIcon, serviceActiveIcon, serviceErrorIcon;
    /**
     * Bluetooth codes read by run: 0 not available, 1 discoverable, 2 client connected (row left
     * as showRemoteDevice drew it), 3 turned off, 4 not supported, 5 permission denied. GPS codes:
     * 1 active (row left as updateGpsStatus drew it), 3 searching, 4 permission denied, 0 not
     * supported; other values show no location data.
     */
    private int btState = 0, gpsState = 0;   // Bluetooth or GPS status for updating items in deviceList()
    /**
     * When set, resetStatus shows GPS missing with inactive icons and leaves the state codes
     * untouched.
     */
    boolean gpsMissing = false;  // set when broken phone can't do GPS at all
    private int statusCode = 0;
    /**
     * run reads it to choose between the live status rows and resetStatus, and updateCommands
     * reads it to choose Start or Stop.
     */
    boolean sharing = false;     // set if sharing should be on (though might not be)
    /**
     * Guards startApp, so a second call, for example on resume after pauseApp, does not rebuild
     * the screens or restart StartupThread.
     */
    private boolean started = false;
    /**
     * Store named myRMS. Record 1 holds the text Accepted or Rejected.
     */
    private RecordStore recordStore = null;
    /**
     * When set, updateCommands removes Stop and shows permissionAlert over deviceList.
     */
    boolean positioningDenied = false;
    /**
     * Cleared by Start and set by startSharing on any Bluetooth setup failure. A set flag keeps
     * PollingThread from starting and makes run interrupt btThread.
     */
    private boolean btFailed = false;
    /**
     * Cached by startSharing, so later starts reuse the same LocalDevice.
     */
    private LocalDevice localDevice = null;
    /**
     * Set only after a USB1 stream has been opened and pumped. It is cleared at the start of
     * startUsbConnection and in each USB1 failure branch.
     */
    private boolean usb1Active = false;  // check for USB1 used
    /**
     * Cleared by Start and set on any USB failure. While it is set, run interrupts commThread.
     */
    private boolean usbFailed = false;

    /** Determine if handset allows access to low-level location data.
     *  @return true if allowed, else false */
    private static boolean isLocationAvailable() {
        // Class.forName throws ClassNotFoundException when the location API is absent; catching
        // Throwable also covers linkage errors raised while loading it. startApp throws when this
        // returns false.
        try {
            // See if the LocationProvider API is available...
            Class.forName("javax.microedition.location.LocationProvider");

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Determine if handset allows access to Bluetooth.
     *  @return true if allowed, else false */
    private static boolean isBluetoothAvailable() {
        // Uses the same probe as isLocationAvailable, for the Bluetooth API. When it fails,
        // startSharing sets btState 4, shown as Not supported.
        try {
            // See if the LocalDevice API is available...
            Class.forName("javax.bluetooth.LocalDevice");

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Plain substring test on commPorts; for example, a value of COM0,USB2 returns true. startApp
     * must already have set commPorts.
     */
    private boolean isUsb2Present() {
        int usb2Index = this.commPorts.indexOf("USB2", 0);

        if (usb2Index == -1) {
            return false;
        }

        return true;
    }

    /**
     * Same test for USB1. startSharing uses both tests to decide whether to start the comm worker.
     */
    private boolean isUsb1Present() {
        int usb1Index = this.commPorts.indexOf("USB1", 0);

        if (usb1Index == -1) {
            return false;
        }

        return true;
    }

    /**
     * On failure it shows a warning alert with no timeout and returns null, so the list row shows
     * text without an icon.
     */
    private Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (Exception ex) {
            Alert alert = new Alert(null, new StringBuffer().append("Unable to load image: ").append(fileName).toString(), null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert);

            return null;
        }
    }

    /**
     * Runs once per MIDlet instance. It opens the acceptance store, checks for the location API
     * and starts StartupThread, then builds icons, commands and the status list. runThread is
     * created here only.
     */
    protected void startApp() {
        if (!this.started) {
            this.started = true;
        } else {
            return;
        }

        Display d = Display.getDisplay(this);

        /*
         * Open record store for storing acceptance information of disclaimer
         */
        try {
            // open empty or create ...
            this.recordStore = RecordStore.openRecordStore("myRMS", true);
            // A freshly created store has no records. Adding one here makes it record 1, which
            // saveAcceptance and readAcceptance address directly.
            int num = this.recordStore.getNumRecords();

            if (num == 0) {
                addInitialRecord();
            }
        } catch (Exception e) {
        }

        // Thrown out of startApp, so none of the initialisation below runs when the positioning
        // classes are missing.
        if (!isLocationAvailable()) {
            throw new RuntimeException("\nPositioning (GPS) not available with the device\n Not supported");
        }

        // Must exist before the updateGpsStatus call below, which reads its fix type.
        this.gpsReceiver = new GpsLocationListener();
        //init the startup in its own thread
        StartupThread stThread = new StartupThread(this, d);
        // Started before the icons, commands and status list below are built. It receives this
        // MIDlet and the Display.
        stThread.start();

        this.btInactiveIcon = loadImage("/bt_inactive.png");
        this.btActiveIcon = loadImage("/bt_active.png");
        this.btUnavailableIcon = loadImage("/bt_unavailable.png");
        this.btDiscoverableIcon = loadImage("/bt_discoverable.png");
        this.gpsInactiveIcon = loadImage("/gps_inactive.png");
        this.gpsActiveIcon = loadImage("/gps_active.png");
        this.gpsUnavailableIcon = loadImage("/gps_unavailable.png");
        this.gpsSearchingIcon = loadImage("/gps_searching.png");
        this.usbInactiveIcon = loadImage("/usb_inactive.png");
        this.usbActiveIcon = loadImage("/usb_active.png");
        this.usbUnavailableIcon = loadImage("/usb_unavailable.png");
        this.serviceIdleIcon = loadImage("/extgps_service_idle.png");
        this.serviceActiveIcon = loadImage("/extgps_service_active.png");
        this.serviceErrorIcon = loadImage("/extgps_service_error.png");
        this.emptyIcon = loadImage("/empty.png");
        // Platform list of comm port names, or null when the device reports none.
        this.commPorts = System.getProperty("microedition.commports");
        if (this.commPorts == null) {
            // a device with no comm ports
            this.commPorts = "";
        }
        //Command(String,int,int) - label that is placed on screen(identifies command), 
        // command type (indicates what is command for) and priority
        this.rejectCommand = new Command("Reject", Command.BACK, 1);
        this.acceptCommand = new Command("Accept", Command.OK, 1);
        // command if user wants to start app after accepting disclaimer from licenseForm
        this.startAfterAcceptCommand = new Command("Start", Command.SCREEN, 1);

        //add above defined commands as cmd options to Form-screen
        this.licenseForm.addCommand(this.rejectCommand);
        this.licenseForm.addCommand(this.acceptCommand);
        this.licenseForm.addCommand(this.startAfterAcceptCommand);
        this.licenseForm.setCommandListener(this);
        // Disclaimer form ans its set of command
        this.disclaimerBackCommand = new Command("Back", Command.BACK, 1);
        this.disclaimerForm.addCommand(this.disclaimerBackCommand);
        this.disclaimerForm.setCommandListener(this);

        //add yes or no command to startPromptAlert (gives user yes or no options to ask -Do you want start GPS sharing?)
        this.noCommand = new Command("No", Command.BACK, 1);
        this.yesCommand = new Command("Yes", Command.OK, 1);
        // Adding commands to an Alert replaces its default dismiss command, so the user has to
        // pick Yes or No.
        this.startPromptAlert.addCommand(this.noCommand);
        this.startPromptAlert.addCommand(this.yesCommand);
        this.startPromptAlert.setCommandListener(this);

        // Exit command
        this.closeCommand = new Command("Close", Command.EXIT, 1);
        // Gives a 4000 ms timeout. Close is handled in commandAction and exits the application.
        this.permissionAlert.setTimeout(4000);
        this.permissionAlert.addCommand(this.closeCommand);
        this.permissionAlert.setCommandListener(this);

        // IMPLICIT list used as the status display. The four rows are appended empty below, then
        // filled by resetStatus.
        this.deviceList = new List("Acme ExtGPS", List.IMPLICIT);
        this.deviceList.setFitPolicy(List.TEXT_WRAP_ON);
        this.versionAlert.setTimeout(4000);
        this.deviceList.addCommand(this.startCommand);
        this.deviceList.addCommand(this.helpCommand);
        this.deviceList.addCommand(this.aboutCommand);
        this.deviceList.addCommand(this.disclaimerCommand);
        this.deviceList.addCommand(this.exitCommand);
        this.deviceList.addCommand(this.exitLowPriorityCommand);
        this.deviceList.setCommandListener(this);

        // Statusfield for GPS/BT/USB and sharing, BT client, USB client, GPS status
        // Adds initial status texts and icons to status items
        this.deviceList.append("", this.emptyIcon);
        this.deviceList.append("", this.emptyIcon);
        this.deviceList.append("", this.emptyIcon);
        this.deviceList.append("", this.emptyIcon);

        this.deviceList.setSelectCommand(null);

        this.deviceList.setCommandListener(this);

        //set view of status information
        Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.deviceList.setFont(0, largeFont);
        this.deviceList.setFont(2, smallFont);
        this.deviceList.setFont(3, smallFont);
        this.deviceList.setFont(1, smallFont);
        // With null, showRemoteDevice only sets btState to 1; the Bluetooth row text is left for
        // resetStatus.
        showRemoteDevice(null);
        // Reads gpsReceiver.getFixType, so gpsReceiver must already be assigned at this point.
        updateGpsStatus(false, false);

        // Set help form
        this.helpForm.addCommand(this.helpBackCommand);
        this.helpForm.setCommandListener(this);

        // Open on the link item is routed to the item commandAction, which calls platformRequest.
        this.moreInfoItem.addCommand(this.openCommand);
        this.moreInfoItem.setItemCommandListener(this);

        // resetStatus runs after updateGpsStatus. Its texts are what the rows start with, and it
        // clears the stored hash, so the first location update redraws row 1.
        resetStatus();
        this.runThread = new Thread(this);
    }

    /**
     * Writes the text Rejected as the store's first record, so an unanswered disclaimer reads as
     * not accepted. Any failure is ignored.
     */
    private void addInitialRecord() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        String name = "Rejected";

        try {
            // get bytes from string objects
            byte[] radioName = name.getBytes();

            this.recordStore.addRecord(radioName, 0, radioName.length);

            // reset output streams so they may be reused
            baos.reset();
            baos.close();
            dos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites record 1 with Accepted or Rejected. It returns the argument unchanged, whether or
     * not the write succeeded.
     */
    private boolean saveAcceptance(boolean accepted) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        String acceptanceName = accepted ? "Accepted" : "Rejected";

        try {
            byte[] acceptance = acceptanceName.getBytes();
            // Record 1 must exist. Otherwise the InvalidRecordIDException is swallowed and nothing
            // is stored.
            this.recordStore.setRecord(1, acceptance, 0, acceptance.length);

            // reset output streams so they may be reused
            baos.reset();
            baos.close();
            dos.close();
        } catch (Exception e) {
        }

        return accepted;
    }

    /**
     * Reads record 1 as text and returns true only for exactly Accepted. Any other content, a read
     * error or a closed store gives false. A missing record 1 is first recreated as Rejected.
     */
    private boolean readAcceptance() {
        String result = "";

        try {
            // The 10-byte buffer fits both Accepted and Rejected, at 8 bytes each. A larger record
            // gets a buffer of its exact size, since getRecord throws when the buffer is too
            // small.
            byte[] data = new byte[10];
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            if (this.recordStore.getRecordSize(1) > data.length) {
                data = new byte[this.recordStore.getRecordSize(1)];
            }

            int len = this.recordStore.getRecord(1, data, 0);
            // Only the len bytes reported by getRecord form the string, so unused buffer bytes are
            // ignored.
            result = new String(data, 0, len);
            bais.close();
            dis.close();
        } catch (InvalidRecordIDException ex) {
            addInitialRecord();

            return false;
        } catch (EOFException eof) {
        } catch (Exception ex) {
        }

        if (result.equals("Accepted")) {
            return true;
        }

        return false;
    }

    /** Reset the status fields of sharing screen, according to current state. */
    final void resetStatus() {
        // Both branches overwrite row 1, so the next location update redraws it and sets gpsState.
        this.lastStateHash = -1;
        // In the missing-GPS case the state codes stay as they are. Otherwise the codes go back to
        // USB 3, Bluetooth 0 and GPS 0, so run starts from known values on the next Start.
        if (this.gpsMissing) {
            this.deviceList.set(0, "Status: GPS missing", this.serviceErrorIcon);
            this.deviceList.set(2, "Bluetooth: \nNot connected", this.btInactiveIcon);
            this.deviceList.set(3, "USB: \nNot connected", this.usbInactiveIcon);
            this.deviceList.set(1, "GPS: \nNot active", this.gpsInactiveIcon);
        } else {
            this.usbState = 3;
            this.btState = 0;
            this.gpsState = 0;
            this.deviceList.set(0, "Status: Not sharing", this.serviceIdleIcon);  //service not running
            this.deviceList.set(2, "Bluetooth: \nNot connected", this.btUnavailableIcon); //bt not connected
            this.deviceList.set(3, "USB: \nNot connected", this.usbUnavailableIcon); //no usb connection
            this.deviceList.set(1, "GPS: \nNo location data", this.gpsUnavailableIcon); //no gps connection
        }
    }

    /** Quit and clean-up */
    private void exitApp() {
        // First close connections
        if (this.sharing) {
            closeConnections();
        }

        // Setting exiting stops run's loop after its current pass. Clearing sharing makes that
        // last pass show the reset rows.
        this.exiting = true;
        this.sharing = false;

        this.notifyDestroyed();
    }

    /**
     * Dispatches screen commands. Start, Stop and the exit commands are matched by identity on any
     * screen; the other branches first check which Displayable sent the command.
     */
    public void commandAction(Command c, Displayable d) {
        if ((c == this.exitLowPriorityCommand) || (c == this.exitCommand)) {
            exitApp();
            return;
        } else if (c == this.startCommand) {
            // The failure flags are cleared so that run does not interrupt the freshly started
            // worker threads.
            this.usbFailed = false;
            this.btFailed = false;
            try {
                // Any exception from startSharing is rethrown as a RuntimeException with a fixed
                // message, so the original cause is not kept.
                startSharing();
            } catch (SecurityException ex) {
                throw new RuntimeException("Starting failed: reason 1");
            } catch (Exception exc) {
                throw new RuntimeException("Starting failed: reason 2");
            }
        } else if (c == this.stopCommand) {
            // sharing is cleared first, so run switches to resetStatus and updateCommands swaps
            // Stop for Start. Connections and worker threads are shut down afterwards.
            this.sharing = false;
            resetStatus();
            updateCommands();
            closeConnections();

            // Each thread is interrupted only when it exists and is still alive. A Stop before a
            // thread was ever created passes the null check.
            if (this.btThread != null) {
                if (this.btThread.isAlive()) {
                    this.btThread.interrupt();
                }
            }

            if (this.commThread != null) {
                if (this.commThread.isAlive()) {
                    this.commThread.interrupt();
                }
            }

            if (this.locationThread != null) {
                if (this.locationThread.isAlive()) {
                    this.locationThread.interrupt();
                }
            }
        } else if (d == this.startPromptAlert) {
            if (c == this.yesCommand) {
                Display.getDisplay(this).setCurrent(this.deviceList);
                startSharing();
                return;
            } else if (c == this.noCommand) {
                Display.getDisplay(this).setCurrent(this.deviceList);
                return;
            }
        } else if ((d == this.permissionAlert) && (c == this.closeCommand)) {
            exitApp();
            return;
        } else if (d == this.helpForm) {
            Display.getDisplay(this).setCurrent(this.deviceList);
            return;
        } else if (d == this.licenseForm) {
            // Accept and Start both store acceptance and close the record store. Start
            // additionally begins sharing after showing deviceList.
            if (c == this.acceptCommand) {
                saveAcceptance(true);
                closeRecordStore();
                Display.getDisplay(this).setCurrent(this.deviceList);

                return;
            } else if (c == this.rejectCommand) {
                saveAcceptance(false);
                this.notifyDestroyed();

                return;
            } else if (c == this.startAfterAcceptCommand) {
                saveAcceptance(true);
                closeRecordStore();
                Display.getDisplay(this).setCurrent(this.deviceList);

                startSharing();

                return;
            }
        } else if (d == this.disclaimerForm) {
            Display.getDisplay(this).setCurrent(this.deviceList);

            return;
        } else if (d == this.deviceList) {
            if (c == this.helpCommand) {
                Display.getDisplay(this).setCurrent(this.helpForm);
                return;
            } else if (c == this.aboutCommand) {
                // versionAlert is shown with deviceList as the screen to return to when the alert
                // times out.
                Display.getDisplay(this).setCurrent(this.versionAlert, this.deviceList);

                return;
            } else if (c == this.disclaimerCommand) {
                Display.getDisplay(this).setCurrent(this.disclaimerForm);

                return;
            }
        }
    }

    /** Close application record-store*/
    private void closeRecordStore() {
        // Both RMS exceptions are only printed. A store that is already fully closed raises
        // RecordStoreNotOpenException here.
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException rnoe) {
            rnoe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }

    /** Close any active connections */
    private void closeConnections() {
        // Close connections
        if (this.btClientHandler != null) {
            // The teardown order is Bluetooth writer, notifier, Bluetooth connection, USB
            // connection, then the location receiver. Each close error is rethrown as a
            // RuntimeException, which skips every later step. The writer's reference is kept after
            // closing.
            this.btClientHandler.close();
        }

        if (this.btNotifier != null) {
            try {
                // Closing the notifier makes a pending acceptAndOpen in acceptBluetoothClient end
                // with an IOException; clearing it ends PollingThread's loop.
                this.btNotifier.close();
                this.btNotifier = null;
            } catch (NullPointerException nullerror) {
                throw new RuntimeException("NullPointer Exception ID:bt0");
            } catch (IOException ioCloseNotifiererror) {
                throw new RuntimeException("Runtime exception while closing - ID:bt0");
            }
        }

        if (this.btConnection != null) {
            try {
                this.btConnection.close();
            } catch (IOException IOcloseBtError) {
                throw new RuntimeException("Runtime exception while closing - ID:1");
            } catch (NullPointerException close_NullPointer) {
                throw new RuntimeException("NullPointer Exception ID:1 connectionBt");
            }
        }

        if (this.usbConnection != null) {
            try {
                this.usbConnection.close();
            } catch (IOException ioCloseUsbError) {
                throw new RuntimeException("Runtime exception while closing - ID:2");
            } catch (NullPointerException close_NullPointer) {
                throw new RuntimeException("NullPointer Exception ID:2 connectionUsb");
            } finally {
                // usbConnection is cleared even when close throws. btConnection keeps its
                // reference. A close error aborts the rest of this method with a
                // RuntimeException.
                this.usbConnection = null;
            }
        }

        // The receiver is reset only while it is active. Its provider is reset before the listener
        // itself.
        if (this.gpsReceiver != null) {
            if (this.gpsReceiver.isActive()) {
                this.gpsReceiver.provider.reset();
                this.gpsReceiver.reset();
            }
        }
    }

    /** Update commands for current state */
    private void updateCommands() {
        //if stopped, only Start..Exit-menu commands are visible
        if (!this.sharing) {
            // Called after each change to sharing or to the permission state. Start and Stop are
            // swapped by sharing, and both exit commands are always present.
            this.deviceList.addCommand(this.startCommand);
            this.deviceList.removeCommand(this.stopCommand);
            this.deviceList.addCommand(this.exitCommand);
            this.deviceList.addCommand(this.exitLowPriorityCommand);
        }

        if (this.sharing) {
            this.deviceList.removeCommand(this.startCommand);
            this.deviceList.addCommand(this.stopCommand);
            this.deviceList.addCommand(this.exitCommand);
            this.deviceList.addCommand(this.exitLowPriorityCommand);
        }

        // Prompt for positioning permission if denied
        if (this.positioningDenied) {
            // A denied positioning permission removes Stop whether or not sharing is on.
            // permissionAlert is then shown with deviceList behind it.
            this.deviceList.removeCommand(this.stopCommand);
            Display.getDisplay(this).setCurrent(this.permissionAlert, this.deviceList);
        }
    }

    /** Start sharing */
    private void startSharing() {
        // Sets sharing, starts LocationStartThread and starts LocationRetryThread when a comm port
        // is listed. It then publishes the Bluetooth serial service and starts PollingThread if
        // that succeeded. updateCommands runs at both ends, so the menu follows sharing and any
        // permission denial.
        this.sharing = true;
        updateCommands();
        this.locationThread = new LocationStartThread(this);
        this.locationThread.start();

        // The condition below reduces to starting the comm worker if any of COM0, COM1, USB1 or
        // USB2 appears in commPorts. For example, COM1 alone starts it; an empty list does not.
        boolean commPortsAvailable = (this.commPorts.indexOf("COM0", 0) != -1) || (this.commPorts.indexOf("COM1", 0) != -1);

        if ((commPortsAvailable) || (!commPortsAvailable && (isUsb2Present() || isUsb1Present()))) {
            this.commThread = new LocationRetryThread(this);
            this.commThread.start();
        }

        // Without the Bluetooth API, state 4 shows Not supported and no polling thread is created.
        if (!isBluetoothAvailable()) {
            this.btFailed = true;
            this.btState = 4;
        } else {
            try {
                if (this.localDevice == null) {
                    this.localDevice = LocalDevice.getLocalDevice();
                }

                // State 1, shown as Discoverable, is set before the calls that can fail; each
                // catch overwrites it.
                this.btState = 1;

                // Turning on discoverability (general inquiry access code)
                this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);

                // Creating a notifier with an "open" SPP service
                this.btNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:39872349873298473298749823794743;name=Acme ExtGPS");

                // Getting the service record...
                ServiceRecord record = this.localDevice.getRecord(this.btNotifier);
                // An now applying interesting attributes to the record...
                // using definitive "service name"
                DataElement serviceNameElement = new DataElement(DataElement.STRING, getAppProperty("MIDlet-Description"));
                // Attribute IDs 1, 5, 257 and 258 are filled from the DataElements built here. The
                // string values come from the MIDlet-Description and MIDlet-Vendor application
                // properties.
                DataElement serviceClassIds = new DataElement(DataElement.DATSEQ);
                serviceClassIds.addElement(new DataElement(DataElement.UUID, new UUID(4353L)));
                record.setAttributeValue(1, serviceClassIds);

                record.setAttributeValue(257, serviceNameElement);

                record.setAttributeValue(258, new DataElement(DataElement.STRING, getAppProperty("MIDlet-Vendor")));

                DataElement serviceClass = new DataElement(DataElement.DATSEQ);

                serviceClass.addElement(new DataElement(DataElement.UUID, new UUID(4098L)));

                record.setAttributeValue(5, serviceClass);

                // Setting/applying all the attributes...
                record.setDeviceServiceClasses(65536);

                this.localDevice.updateRecord(record);
            } catch (NullPointerException exc_serialPort) {
                this.btFailed = true;
                this.btState = 0;
            } catch (BluetoothStateException btDisabled) {
                this.btFailed = true;
                this.btState = 0;
            } catch (SecurityException ex_btPermission) {
                this.btFailed = true;
                this.btState = 5;
            } catch (IOException ioe_bt) {
                this.btFailed = true;
                this.btState = 0;
            } catch (Exception exc_bt) {
                this.btFailed = true;
                this.btState = 0;
            }

            // A new PollingThread is created on every start but run only when setup succeeded.
            // After a failed start, btThread holds an unstarted thread that the isAlive checks in
            // run and Stop report as not alive.
            this.btThread = new PollingThread(this);

            if ((!this.btFailed) && (!this.btThread.isAlive())) {
                this.btThread.start();
            }
        }

        updateCommands();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     *  Start USB connection
     */
    final void startUsbConnection() throws IOException {

        // Cleared first, so it is true only when the USB1 branch below succeeds.
        this.usb1Active = false;

        // The previous connection and writer are closed before reopening; their fields keep the
        // old references until reassigned below.
        if (this.usbConnection != null) {
            this.usbConnection.close();
        }

        if (this.usbHandler != null) {
            this.usbHandler.close();
        }

        // USB2 takes priority whenever it is listed in commPorts.
        if (isUsb2Present()) {
            try {
                this.usbState = 1;
                // usbState is set to 1 before the open here, so a failing open relies on the catch
                // blocks to set 3, or 4 for a SecurityException.
                this.usbConnection = (CommConnection) Connector.open("comm:USB2", Connector.READ_WRITE);
                this.usbHandler = new NmeaStreamWriterChecked(this.gpsReceiver);
                this.usbHandler.pump(this.usbConnection);

                if ((this.usbConnection == null) || (this.usbHandler == null)) {
                    this.usbState = 3;

                    if (this.usbHandler != null) {
                        this.usbHandler.close();
                    }

                    if (this.usbConnection != null) {
                        this.usbConnection.close();
                    }

                    this.usbFailed = true;
                }
            } catch (NullPointerException nullerror) {
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (SecurityException es) {
                this.usbFailed = true;
                this.usbState = 4;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (IOException IO) {
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (Exception ex) {
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            }
        } else {

            if (isUsb1Present()) {
                isUsb2Present();
            }

            // USB1 is tried whenever USB2 is not present
            try {
                // If USB1 cannot be opened, the open fails into one of the catch blocks below,
                // which set usbFailed and usbState 3 or 4.
                this.usbConnection = (CommConnection) Connector.open("comm:USB1", Connector.READ_WRITE);
                // Unlike the USB2 branch, state 1 is set only after the open succeeds.
                this.usbState = 1;
                this.usbHandler = new NmeaStreamWriterChecked(this.gpsReceiver);
                this.usbHandler.pump(this.usbConnection);

                this.usb1Active = true;

                if ((this.usbConnection == null) || (this.usbHandler == null)) {
                    this.usbState = 3;

                    if (this.usbHandler != null) {
                        this.usbHandler.close();
                    }

                    if (this.usbConnection != null) {
                        this.usbConnection.close();
                    }

                    this.usbFailed = true;
                }
            } catch (IllegalArgumentException iae) {
                this.usb1Active = false;
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (NullPointerException ex) {
                this.usb1Active = false;
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (ConnectionNotFoundException cnfe) {
                this.usb1Active = false;
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (SecurityException es) {
                this.usb1Active = false;
                this.usbFailed = true;
                this.usbState = 4;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (IOException IO) {
                this.usb1Active = false;
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            } catch (Exception ex) {
                this.usb1Active = false;
                this.usbFailed = true;
                this.usbState = 3;

                if (this.usbHandler != null) {
                    this.usbHandler.close();
                }

                if (this.usbConnection != null) {
                    this.usbConnection.close();
                }
            }
        }
    }

    /**
     * For a connected device it sets btState 2 and writes the client's name into row 2. For null
     * it only sets btState 1 and leaves the row for run to redraw as Discoverable.
     */
    private void showRemoteDevice(RemoteDevice remoteDevice) {

        String friendlyName = "Not connected";
        if (remoteDevice != null) {
            try {
                // getFriendlyName(true) asks the remote device itself rather than a cached name.
                // An IOException falls back to ??? as the displayed name.
                friendlyName = remoteDevice.getFriendlyName(true);
            } catch (IOException ex) {
                friendlyName = "???";
            }
        }

        if (remoteDevice != null) {
            this.btState = 2;
            this.deviceList.set(2, new StringBuffer().append("Bluetooth client: \n").append(friendlyName).toString(), this.btActiveIcon);
        } else {
            this.btState = 1;
        }
    }

    /**
     * Handling the Command-actions
     */
    public void commandAction(Command c, Item itm) {
        // platformRequest returns true when the MIDlet must exit before the platform can handle
        // the request, in which case exitApp runs. An IOException from a refused request is
        // ignored.
        if (itm == this.moreInfoItem) {
            try {
                if (platformRequest(this.moreInfoItem.getText())) {
                    exitApp();
                }
            } catch (IOException ex) {
            }
        }
    }

    private void updateGpsStatus(boolean isValid, boolean isNmea) {
        // Builds a text key from the two flags, for example truefalse for a fix without NMEA, and
        // compares its hash with lastStateHash. Row 1 is rewritten only when that hash changes.
        int newStateHash = new StringBuffer().append(isValid).append(isNmea).toString().hashCode();

        if (newStateHash == this.lastStateHash) {
            return;
        }

        this.lastStateHash = newStateHash;

        // With both flags true, the row reads GPS:, the fix type, two spaces, then Fix NMEA-0183,
        // with the active icon. With both false it ends in NMEA with the searching icon, and
        // gpsState becomes 3.
        this.deviceList.set(1, new StringBuffer().append("GPS: \n").append(this.gpsReceiver.getFixType()).append("  ").append(isValid ? "Fix " : "").append(isNmea ? "NMEA-0183" : "NMEA").toString(), isValid || isNmea ? this.gpsActiveIcon : this.gpsSearchingIcon);

        if ((isValid) || (isNmea)) {
            this.gpsState = 1;
        } else {
            this.gpsState = 3;
        }
    }
    /**
     * Starts at -1 so the first updateGpsStatus call, made during startApp, draws row 1.
     * resetStatus sets it back to -1, so the first update after each Start draws row 1 again.
     */
    private int lastStateHash = -1;

    /**
     * Main process for updating status during sharing
     */
    public void run() {
        // Each pass interrupts workers whose transport failed. While sharing, it redraws rows 0, 2
        // and 3 and any non-active GPS row from the state codes; otherwise it resets the rows. It
        // then calls awaitUpdate and passes the valid flag, and whether nmea is non-null, to
        // updateGpsStatus.
        while (!this.exiting) {
            // usbFailed and btFailed stay set until the next Start, so a worker that is still
            // alive is interrupted on every pass until then.
            if ((this.usbFailed) && (this.commThread.isAlive())) {
                this.commThread.interrupt();
            }
            if ((this.btFailed) && (this.btThread != null) && (this.btThread.isAlive())) {
                this.btThread.interrupt();
            }

            if (this.sharing) {
                this.deviceList.set(0, "Status: Sharing GPS", this.serviceActiveIcon);

                if (this.usbState == 1) {
                    this.deviceList.set(3, "USB: \nConnected", this.usbActiveIcon);

                } else if (this.usbState == 3) {
                    this.deviceList.set(3, "USB: \nNot connected", this.usbInactiveIcon);
                } else if (this.usbState == 4) {
                    this.deviceList.set(3, "USB: \nPermission denied", this.usbInactiveIcon);
                } else {
                    this.deviceList.set(3, "USB: ", this.usbUnavailableIcon);
                }

                // State 2 is skipped so that the client name written by showRemoteDevice stays
                // visible.
                if (this.btState != 2) {
                    if (this.btState == 4) {
                        this.deviceList.set(2, "Bluetooth: \nNot supported", this.btInactiveIcon);
                    } else if (this.btState == 3) {
                        this.deviceList.set(2, "Bluetooth: \nTurned Off", this.btInactiveIcon);

                    } else if (this.btState == 1) {
                        this.deviceList.set(2, "Bluetooth: \nDiscoverable", this.btDiscoverableIcon);
                    } else if (this.btState == 0) {
                        this.deviceList.set(2, "Bluetooth: \nNot available", this.btInactiveIcon);
                    } else if (this.btState == 5) {
                        this.deviceList.set(2, "Bluetooth: \nPermission denied", this.btInactiveIcon);
                    } else {
                        this.deviceList.set(2, "Bluetooth: \nNot connected", this.btUnavailableIcon);
                    }

                }

                // State 1 is skipped so that the text from updateGpsStatus stays. State 4 also
                // overwrites row 0.
                if (this.gpsState != 1) {
                    if (this.gpsState == 4) {
                        this.deviceList.set(0, "Positioning permission denied", this.serviceIdleIcon);
                        this.deviceList.set(1, "GPS: \nPermission denied", this.gpsInactiveIcon);
                    } else if (this.gpsState == 3) {
                        this.deviceList.set(1, "GPS: \nSearching...", this.gpsSearchingIcon);
                    } else if (this.gpsState == 0) {
                        this.deviceList.set(1, "GPS: \nNot supported", this.gpsInactiveIcon);
                    } else {
                        this.deviceList.set(1, "GPS: \nNo location data", this.gpsUnavailableIcon);
                    }

                }

            } else {
                // resetStatus sets lastStateHash to -1 on every pass while not sharing, so
                // updateGpsStatus below redraws row 1 and sets gpsState on each pass.
                resetStatus();
            }

            if (this.gpsReceiver != null) {
                this.gpsReceiver.awaitUpdate();
                updateGpsStatus(this.gpsReceiver.valid, this.gpsReceiver.nmea != null);
            }
        }
    }

    // The worker threads reach ExtGPS through these.
    static void setGpsState(ExtGPS gps, int state) { gps.gpsState = state; }

    /**
     * These helpers forward to the private methods of the given instance, so the ordering and
     * exception rules of those methods apply to callers in the worker threads.
     */
    static void closeAllConnections(ExtGPS gps) { gps.closeConnections(); }

    static void refreshCommands(ExtGPS gps) { gps.updateCommands(); }

    static boolean checkAcceptance(ExtGPS gps) { return gps.readAcceptance(); }

    static void acceptBtConnection(ExtGPS gps) { gps.acceptBluetoothClient(); }

    /**
     * Wait for a Bluetooth client, then start writing NMEA data to it
     */
    private void acceptBluetoothClient() {
        // Cleared first, so the error handlers below only close a connection accepted during this
        // call.
        this.btConnection = null;

        try {
            // Marks Bluetooth as discoverable, state 1, while waiting for a client.
            showRemoteDevice(null);

            try {
                // acceptAndOpen waits for a client. A null btNotifier, for example after
                // closeConnections, raises a NullPointerException here.
                this.btConnection = this.btNotifier.acceptAndOpen();
            } catch (NullPointerException npe) {
                // The RuntimeException thrown from these inner catches is caught by the outer
                // catch (Exception) below, which closes the writer and connection. The method then
                // returns normally after the finally block.
                throw new RuntimeException("connectionBt NullPointerException: 0");
            }

            RemoteDevice remoteDevice;
            try {
                remoteDevice = RemoteDevice.getRemoteDevice(this.btConnection);
            } catch (NullPointerException npe) {
                throw new RuntimeException("connectionBt NullPointerException: 1");
            }

            showRemoteDevice(remoteDevice);
            updateCommands();

            try {
                this.btClientHandler = new NmeaStreamWriter(this.gpsReceiver);
            } catch (NullPointerException npe) {
                throw new RuntimeException("btClientHandler NullPointerException: 3");
            }

            if ((this.btConnection != null) && (this.btClientHandler != null)) {
                // pump is called only when both a connection and a writer are in place.
                this.btClientHandler.pump(this.btConnection);
            }
        } catch (NullPointerException npe) {
            throw new RuntimeException("connectionBt IOException: 0");
        } catch (IOException ioe) {
            // On IOException the writer and connection are closed and btConnection is cleared. A
            // close failure escapes as a RuntimeException after the finally block has run.
            if (this.btClientHandler != null) {
                this.btClientHandler.close();
            }

            if (this.btConnection != null) {
                try {
                    this.btConnection.close();
                } catch (IOException closeError) {
                    throw new RuntimeException("Bt connection IOException: 0");
                }
            }

            this.btConnection = null;
        } catch (Exception ex) {
            if (this.btClientHandler != null) {
                this.btClientHandler.close();
            }

            if (this.btConnection != null) {
                try {
                    this.btConnection.close();
                } catch (IOException closeError) {
                    throw new RuntimeException("Bt connection IOException: 1");
                }
            }
        } finally {
            // Runs on every exit path, so the menu is refreshed after a client connection ends or
            // fails.
            updateCommands();
        }
    }
}
