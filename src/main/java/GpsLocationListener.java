import java.io.IOException;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Listens for location updates and keeps the latest NMEA data
 * for stream writers waiting on it.
 */
public final class GpsLocationListener implements LocationListener {
	LocationProvider provider;
	String nmea;

	boolean valid;

	private int fixMethod;

	/**
	 * Asks for a provider that supplies altitude. A null result throws a RuntimeException, not a
	 * LocationException.
	 */
	final void createProvider() throws IOException, LocationException {

		final Criteria cri = new Criteria();
		cri.setAltitudeRequired(true);
		provider = LocationProvider.getInstance(cri);
		if (provider == null) {
			throw new RuntimeException("No suitable positioning method found"); 
		}
	}

	/**
	 * Registers this object as the provider's location listener.
	 */
	public final void setListener() {

		if (provider != null) {
			// Passing -1 for interval, timeout and maximum age selects the provider's defaults.
			provider.setLocationListener(this, -1, -1, -1);
		}
	}

	public final void locationUpdated(LocationProvider provider, Location location) {
		
		if ((location != null)&&(provider != null)) {
			valid = location.isValid();
			// This is null when the provider supplies no NMEA for the fix.
			nmea  = location.getExtraInfo("application/X-jsr179-location-nmea");
			fixMethod = location.getLocationMethod();
				// Wakes every thread blocked in awaitUpdate. Updates with a null location or
				// provider wake no one.
				synchronized(this) {
					this.notifyAll();
					
				}
			}
	}	

	public final void providerStateChanged(LocationProvider provider, int newState) {
		// provider state changes are ignored
	}

	/**
	 * Detaches from the provider, resets it and clears the last fix.
	 */
	public final void reset() {

		if (provider != null) {
			// The listener is removed before reset so no update refills the fields cleared below.
			provider.setLocationListener(null, -1, -1, -1);
			provider.reset();
		}
		valid = false;
		nmea = null;
		provider = null;
	}

	/**
	 * Returns true while a provider is held.
	 */
	public final boolean isActive() {
		if (provider != null ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Waits only for an update that comes after this call, because an earlier notify is not
	 * remembered. An interrupt returns early.
	 */
	public final void awaitUpdate() {
        try { 
	        synchronized (this) {
	            this.wait(); // woken by the next location update
	        }
        } catch(InterruptedException ex) {
        }
    }

	public final String getFixType() {
		// assisted satellite fix bits of the location method
		if ((fixMethod & 0x50001) == 0x50001) {
            return "A-GPS";
        }
        return "Satellite";
	}

}
