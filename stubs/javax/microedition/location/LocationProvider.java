/*
 * Stand-in for the phone's GPS: JSR-179's LocationProvider, with only the members that ExtGPS
 * calls. It replays an NMEA 0183 log, one sentence a line, from the file that the system property
 * extgps.nmea names (the start uses stubs/sample.nmea). A fix is the sentences from one GGA
 * sentence up to the next; a listener gets one fix a second, and the log starts again at its end.
 * stubs/ only, outside ExtGPS.jar: on a phone the device supplies this API.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {
    private final List<Location> fixes;
    private volatile Thread feeder;

    private LocationProvider(List<Location> fixes) {
        this.fixes = fixes;
    }

    /**
     * @return null when no log is named
     * @throws LocationException when the named log can't be read or holds no GGA sentence
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String log = System.getProperty("extgps.nmea");
        if (log == null || log.length() == 0) {
            return null;
        }
        List<Location> fixes = new ArrayList<Location>();
        try (BufferedReader in = new BufferedReader(new FileReader(log))) {
            StringBuilder nmea = null;
            boolean valid = false;
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.startsWith("$") && line.regionMatches(3, "GGA,", 0, 4)) {
                    if (nmea != null) {
                        fixes.add(new Location(valid, nmea.toString()));
                    }
                    nmea = new StringBuilder();
                    String[] fields = line.split(",");
                    valid = fields.length > 6 && !fields[6].equals("0");
                }
                if (nmea != null && line.startsWith("$")) {
                    nmea.append(line);
                }
            }
            if (nmea != null) {
                fixes.add(new Location(valid, nmea.toString()));
            }
        } catch (IOException e) {
            throw new LocationException("Cannot read the NMEA log " + log + ": " + e.getMessage());
        }
        if (fixes.isEmpty()) {
            throw new LocationException("No GGA sentence in the NMEA log " + log);
        }
        return new LocationProvider(fixes);
    }

    /**
     * Hands the listener one fix every interval seconds (-1: the default, one second) from a
     * thread of its own; a null listener stops the updates.
     */
    public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        reset();
        if (listener == null) {
            return;
        }
        final long period = interval > 0 ? interval * 1000L : 1000L;
        Thread thread = new Thread("NMEA log") {
            public void run() {
                for (int i = 0; feeder == this; i = (i + 1) % fixes.size()) {
                    listener.locationUpdated(LocationProvider.this, fixes.get(i));
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        feeder = thread;
        thread.start();
    }

    /** Stops the updates. */
    public void reset() {
        Thread thread = feeder;
        feeder = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
