/*
 * Stand-in for the phone's GPS: JSR-179's Criteria, with only the members that ExtGPS calls. The
 * replayed log is the one positioning method there is, so LocationProvider.getInstance does not
 * choose by it. stubs/ only, outside ExtGPS.jar.
 */
package javax.microedition.location;

public class Criteria {

    public Criteria() {
    }

    /** The GGA sentences of the log carry the altitude, so any request is met. */
    public void setAltitudeRequired(boolean altitudeRequired) {
    }
}
