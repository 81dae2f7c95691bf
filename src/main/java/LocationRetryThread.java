/*
 * Creates a location listener and provider for the shared ExtGPS object on a separate thread when
 * none exists, then starts its USB connection.
 */
import java.io.IOException;

import javax.microedition.location.LocationException;

final class LocationRetryThread extends Thread {
		
	private ExtGPS gps;
	LocationRetryThread(ExtGPS extGPS) {
		gps = extGPS;
	}
		
		 public final void run() {
			if (gps.gpsReceiver == null) {
				gps.gpsReceiver = new GpsLocationListener();
				try {
					gps.gpsReceiver.createProvider();
				} catch (IOException ex1) {
					ex1.printStackTrace();
				} catch (LocationException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					// no suitable provider
					e.printStackTrace();
				}
			}

			// Reached even when provider creation failed, since those errors are only printed.
			try {
				gps.startUsbConnection();
			} catch (IOException ex) {
			}
		}
	}
