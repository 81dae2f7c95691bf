/*
 * Stand-in for the phone's GPS: one fix of the NMEA log that LocationProvider replays, as JSR-179's
 * Location, with only the members that ExtGPS calls. stubs/ only, outside ExtGPS.jar.
 */
package javax.microedition.location;

public class Location {
    /** JSR-179's MTE_SATELLITE, MTY_TERMINALBASED and MTA_UNASSISTED: the phone's own GPS. */
    private static final int SATELLITE_TERMINAL_UNASSISTED = 0x00000001 | 0x00010000 | 0x00080000;

    private final boolean valid;
    private final String nmea;

    /** @param nmea the fix's sentences joined with no line ends */
    Location(boolean valid, String nmea) {
        this.valid = valid;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return valid;
    }

    public String getExtraInfo(String mimeType) {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }

    public int getLocationMethod() {
        return SATELLITE_TERMINAL_UNASSISTED;
    }
}
