import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * The laptop's side of the README's Bluetooth example: a device of its own on BlueCove's emulated
 * stack finds the serial-port service that ExtGPS publishes, then prints what it reads until
 * interrupted, or up to the byte count given as argument.
 */
public class SppClient {
    public static void main(String[] args) throws Exception {
        long bytes = args.length > 0 ? Long.parseLong(args[0]) : Long.MAX_VALUE;
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        String url = agent.selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            System.err.println("No serial-port service found: is ExtGPS sharing?");
            System.exit(1);
        }
        System.err.println("Connecting to " + url);
        StreamConnection connection = (StreamConnection) MicroeditionConnector.open(url);
        try (InputStream in = connection.openInputStream()) {
            for (int b; bytes-- > 0 && (b = in.read()) != -1;) {
                System.out.write(b);
            }
            System.out.flush();
        } finally {
            connection.close();
        }
        System.exit(0);
    }
}
