/*
 * Starts positioning on a separate thread by creating a listener if needed, getting a provider,
 * registering for updates and starting the ExtGPS run thread. Each kind of failure sets its own
 * state, and each also clears sharing.
 */
import java.io.IOException;

import javax.microedition.location.LocationException;

final class LocationStartThread extends Thread {
	private ExtGPS gps;
	LocationStartThread(ExtGPS  extGPS) {
		gps = extGPS;
	}
	
	public final void run() {
		try {
			if (gps.gpsReceiver == null) {
				gps.gpsReceiver = new GpsLocationListener();
			}

			gps.gpsReceiver.createProvider();
			ExtGPS.setGpsState(gps, 3);
    
		    gps.gpsReceiver.setListener();

			// Skipped while the run thread is alive, since starting a running thread throws.
			if (!gps.runThread.isAlive()) {
				gps.runThread.start();
	    }

		} catch (LocationException ex) {
			ExtGPS.setGpsState(gps, 0);
			gps.sharing = false;
			gps.gpsMissing = true;
			ExtGPS.closeAllConnections(gps);
			ExtGPS.refreshCommands(gps);
			gps.resetStatus();
		} catch (SecurityException ex2) {
			gps.sharing = false;
			gps.positioningDenied = true;
			ExtGPS.refreshCommands(gps);
			ExtGPS.setGpsState(gps, 4);
		} catch (IOException ex5) {
			ExtGPS.setGpsState(gps, 0);
			gps.sharing = false;
		} catch (Exception ex1) {
			ExtGPS.setGpsState(gps, 0);
			gps.sharing = false;
		}

        
	}
}
