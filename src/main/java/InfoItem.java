import javax.microedition.lcdui.StringItem;

/**
 * A StringItem showing a title with a message below it.
 */

public final class InfoItem extends StringItem {

	/**
	 * The label is a bare newline. A null title or message shows as the text null.
	 */
	public InfoItem(final String title, final String message) {
		super("\n", new StringBuffer(String.valueOf(title)).append("\n\n").append(message)
				.toString());
	}
}
