/*
 * Stand-in for the phone's serial port: the comm: protocol that MicroEmulator lacks. Connector.open
 * ("comm:USB2") reaches this class, and its CommConnection writes to and reads from the file or
 * device that the system property extgps.comm.<port> names (for example a pseudo-terminal made
 * with socat, whose other end plays the laptop on the cable). A port with no such setting answers
 * ConnectionNotFoundException. stubs/ only, outside ExtGPS.jar: on a phone the device owns the port.
 */
package com.sun.cdc.io.j2me.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface {

    /** @param name the port and its options without "comm:", e.g. "USB2;baudrate=9600" */
    public Connection openPrim(String name, int mode, boolean timeouts) {
        String port = name.split(";", 2)[0];
        String path = System.getProperty("extgps.comm." + port);
        try {
            if (path == null || path.length() == 0) {
                throw new ConnectionNotFoundException("comm:" + port + " is not set (extgps.comm." + port + ")");
            }
            return new Port(path);
        } catch (IOException e) {
            return Protocol.<RuntimeException>passOn(e);
        }
    }

    /** microemu-cldc's openPrim declares no IOException, but Connector.open hands one on to its caller. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> Connection passOn(Throwable e) throws T {
        throw (T) e;
    }

    private static final class Port implements CommConnection {
        private final OutputStream out;
        private final InputStream in;
        private int baudRate = 9600;

        Port(String path) throws IOException {
            out = new FileOutputStream(path);
            in = new FileInputStream(path);
        }

        public InputStream openInputStream() {
            return in;
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(in);
        }

        public OutputStream openOutputStream() {
            return out;
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(out);
        }

        public int getBaudRate() {
            return baudRate;
        }

        public int setBaudRate(int baudrate) {
            int old = baudRate;
            baudRate = baudrate;
            return old;
        }

        public void close() throws IOException {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }
}
