/*
 * Shows a full-screen splash image, picked by screen width and centred on a white background.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    private Image splashImage;

    public SplashCanvas() {
        super();
        

        // Full-screen mode is set first so that getWidth below reports the whole display width.
        setFullScreenMode(true);
        // A width of exactly 240 or 320 picks its own image, any other width under 240 gets the
        // small one, and the rest get the default.
        if (getWidth() == 240 ) {
            try {
                // A failed load leaves splashImage null.
                splashImage = Image.createImage("/splash_screen_syma_240_320.png");
            } catch (IOException e) {
            }
        } else if (getWidth() == 320) {
            try {
                splashImage = Image.createImage("/splash_screen_syma_320_240.png");
            } catch (IOException e) {
            }
        } else if (getWidth() < 240) {
            try {
                splashImage = Image.createImage("/splash_screen_syma_100_100.png");
            } catch (IOException e) {
            	e.printStackTrace();
            }
        } else {
            try {
                splashImage = Image.createImage("/splash_screen_300_300.png");
            } catch (IOException e) {
            }
        }
    }

    public final void paint(final Graphics g) {
        // set the background color and fill the rectangle
        
    	int width = getWidth();
    	int height = getHeight();
    	
        // White fills the whole canvas before the image is drawn at its centre.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        // draw the image
        g.drawImage(splashImage, width / 2,height / 2, Graphics.HCENTER | Graphics.VCENTER);   
                
    }
}
