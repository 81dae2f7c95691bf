/*
 * Shows the splash canvas for 1.5 seconds, then the device list, then the license form or the
 * start prompt depending on ExtGPS.checkAcceptance, and then blocks.
 */
import javax.microedition.lcdui.Display;

final class StartupThread extends Thread {

	private final Display display;

	private ExtGPS gps;

	StartupThread(final ExtGPS gps, final Display display) {
		this.gps = gps; 
		this.display = display;
	}

	public final void run() {
		SplashCanvas splashCanvas = new SplashCanvas();
		display.setCurrent(splashCanvas);
		
		// keep the splash screen up for a moment
		try {
			// An interrupt during the pause stops startup with an unchecked exception.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			throw new RuntimeException("Startup failed: 1");
		}
		display.setCurrent(gps.deviceList);
		if (!ExtGPS.checkAcceptance(gps)) {
			display.setCurrent(gps.licenseForm);
		} else {
			display.setCurrent(gps.startPromptAlert);
		}
		try {
			this.join(); // a thread joining itself waits until interrupted
		} catch (InterruptedException e) {
			throw new RuntimeException("Startup failed: 2");
		}
	}
}
