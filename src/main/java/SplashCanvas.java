import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    private X midlet;
    private String sourceKey = encodedStrings[1];
    // Encoded strings, decoded when the class is loaded
    private static final String[] encodedStrings = {
        xorToString(toXorChars("")),
        xorToString(toXorChars(""))
    };


    public SplashCanvas(X midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
    }

        public void showScreen(){

                Thread splashTimer =   (new Thread(this));
                splashTimer.start();

                Display.getDisplay(midlet).setCurrent(this);

        }
    protected void paint(Graphics gc) {
        // Clear screen with black background
        gc.setColor(0);
        gc.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Load splash image data
        Image splashImage = loadImage();
        int x, y, imageSize;
        if ((splashImage != null)
            && ((x = scaleDown(this.getWidth())) > digitValue(sourceKey.charAt(digitValue(sourceKey.charAt(0)))))
            && ((y = scaleDown(this.getHeight())) > digitValue(sourceKey.charAt(digitValue(sourceKey.charAt(0)))))
            && ((imageSize = scaleDown(digitValue(sourceKey.charAt(0)) * digitValue(sourceKey.charAt(1)))) ==
                    digitValue(sourceKey.charAt(digitValue(sourceKey.charAt(3))))))
        {
            // Draw the splash image
            gc.drawImage(splashImage, x, y, imageSize);
        }
        else // Otherwise exit the application
        {
            exitApp();
        }
    }

    /**
     * Shifts the given value right by an amount taken from the key
     * @param value Original value to scale
     * @return Scaled value
     */
    private int scaleDown(int value){
        return (value >> digitValue(sourceKey.charAt(digitValue(sourceKey.charAt(digitValue(sourceKey.charAt(3)))))));
    }

    /**
     * Loads the image from encrypted data in the midlet
     * @return Loaded Image or null on error
     */
    private Image loadImage() {
        Image resultImage = null;
        try {
            byte[] encodedData = midlet.xBbt;
            byte[] decodedData = new byte[encodedData.length];

            // Decoding: bitwise NOT minus a key digit, plus one at selected positions
            for (int i = 0; i < decodedData.length; i++) {
                byte temp = (byte) (~encodedData[i] - digitValue(sourceKey.charAt(1)));
                if ((i % digitValue(sourceKey.charAt(0))) == digitValue(sourceKey.charAt(2))) {
                    temp++;
                }
                decodedData[i] = temp;
            }

            // Create image from raw data
            resultImage = Image.createImage(decodedData, 0, decodedData.length);
        } catch (Exception ex) {
            exitApp();
        }
        return resultImage;
    }

    /**
     * Converts a character to its integer digit value
     * @param c Character to convert
     * @return Integer value of the character
     */
    public int digitValue(char c) {
        return Integer.parseInt(String.valueOf(c));
    }

    /**
     * Exits the application by notifying destroy on midlet
     */
    private void exitApp() {
        midlet.notifyDestroyed();
    }

    // Thread run for splash screen delay and continuation
    public void run() {
        try {
            // Sleep for delay in milliseconds
            Thread.sleep(Long.parseLong(encodedStrings[0]));
            midlet.xConst();
            midlet.xCont();
        } catch (Exception ex) {
            exitApp();
        }
    }
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        // Chaves de XOR
        if (c.length < 2) { c[0] ^= 0x47; }
        return c;
    }

    private static String xorToString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            char k;
            switch (i % 5) {
                case 0: k = 0x78; break;
                case 1: k = 0x39; break;
                case 2: k = 0x1A; break;
                case 3: k = 0x4F; break;
                default: k = 0x47;
            }
            // Chaves de XOR
            c[i] ^= k;
        }
        return new String(c);
    }
}
