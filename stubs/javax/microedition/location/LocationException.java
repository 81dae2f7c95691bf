/*
 * Stand-in for the phone's GPS: JSR-179's LocationException, thrown by LocationProvider.getInstance
 * when the NMEA log it is set to replay can't be read. stubs/ only, outside ExtGPS.jar.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
