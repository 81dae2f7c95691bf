/**
 * Calls ExtGPS.acceptBtConnection in a loop until exiting is set or btNotifier becomes null.
 */
final class PollingThread extends Thread {
		
		private ExtGPS gps;	
		
		PollingThread(ExtGPS extGPS) {
			gps =  extGPS;
		}

		public final void run() {
			while (!gps.exiting&&(gps.btNotifier != null)) {
				ExtGPS.acceptBtConnection(gps);
			}
		}

	}
