import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Class to mirror the NMEA information from the GPS stream
 * onto an OutputStream for onward transmission.
 */
public final class NmeaStreamWriterChecked {
	private GpsLocationListener listener;
	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;


	public NmeaStreamWriterChecked(final GpsLocationListener listener) {
		this.listener = listener;
	}

	/**
	 * Same as NmeaStreamWriter.pump, except that an open or write failure is rethrown after closing.
	 */
	public final void pump(final StreamConnection connection) throws IOException {
		this.connection = connection;

		// The streams are opened inside the try, so a failing open still closes what is open.
		try {
			input = connection.openInputStream();
			output = connection.openOutputStream();

			final StringBuffer buf = new StringBuffer();

			OutputStream out;
			// Only close sets output to null, so it stops the loop. The local copy keeps one pass
			// writing to the same stream.
			while ((out = output) != null) {
				String toSend = listener.nmea;

				if (toSend != null) {

					buf.setLength(0);

					// Put each '$'-started sentence on its own line.

					int start = 0;
					int end;

					// The search starts at start+1 so the '$' at start is not found again. For
					// example, "$A$B" becomes "$A\r\n$B\r\n".
					for (;
					(end = toSend.indexOf('$', start+1)) != -1;
					start = end) {

						buf.append(toSend.substring(start, end));
						buf.append("\r\n");
					}

					// Adds the piece after the last '$'. An empty string adds nothing.
					if (start < toSend.length()) {

						buf.append(toSend.substring(start));
						buf.append("\r\n");
					}
					toSend = buf.toString();


				} else {

					// Before any NMEA arrives, a bare newline is sent.
					buf.setLength(0);
					buf.append("\n");
					toSend = buf.toString();
				}

				out.write(toSend.getBytes());
				out.flush();
				if (listener != null) {
					listener.awaitUpdate();
				}
			}
		} catch(IOException ex) {
			// close the link and report the failure
			close();
			// The new exception carries no message from the original.
			throw new IOException();
			
		}  finally {
			// After the close in the catch, every field is null, so this call does nothing.
			close();
		}
	}

	/**
	 * Each close has its own try so one failure doesn't skip the rest.
	 */
	public final void close() {
		try {
			if (output != null) {
				output.close();
			}
		} catch (final IOException ex) {
		};
		output = null;
		try {
			if (input != null) {
				input.close();
			}
		} catch (final IOException ex) {
		};
		input = null;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (final IOException ex) {
		};

		connection = null;
	}
}
