/*
 * Stand-in for the phone's GPS: the JSR-179 listener interface, with only the members that ExtGPS
 * uses. It lives in stubs/, outside ExtGPS.jar; on a phone the device supplies this API.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
