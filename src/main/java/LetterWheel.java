/*
 * Draws a horizontally scrolling strip of the letters A to Z, with the selected letter centred
 * under a highlight bar between "<" and ">" panels, and steps the selection with wraparound. All
 * state is static and shared. updateMaxCharWidth must run before drawWheel, because charWidth
 * starts at zero and sets both the bar width and the letter spacing.
 */
import javax.microedition.lcdui.Graphics;

public final class LetterWheel {
    // Alfabeto - 26 letras
    private static char[] LETTERS = {
        'A','B','C','D','E','F','G','H','I','J','K','L','M',
        'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'
    };
    private static int offsetY = 0;
    /**
     * Widest letter-plus-space width measured so far; it only ever grows, so repeated measuring
     * never shrinks it.
     */
    private static int charWidth = 0;
    private static int selectedIndex = 0;//'A';
    private static StringBuffer letterBuffer = new StringBuffer();
    
    public static void updateMaxCharWidth()
    {        
        // Measuring each letter with a trailing space makes the cell width include a gap between
        // neighbours.
        for (int i = 0; i < LETTERS.length; i++) {                   
            if (TowerCanvas.bitmapFont.stringWidth(LETTERS[i] + " ") > charWidth)
                charWidth = TowerCanvas.bitmapFont.stringWidth(LETTERS[i] + " ");
        }        
    }
    /**
     * Configura a posição Y da Roda
     * @param offset
     */
    public static void setOffsetY(int offset) {
        offsetY = offset;
    }
    public static int getOffsetY() {
        return offsetY;
    }
   
    public static String currentLetter() {
        // One shared buffer is cleared and refilled, so the returned string holds exactly the
        // current letter.
        letterBuffer.setLength(0);
        letterBuffer.append(LETTERS[selectedIndex]);
        return letterBuffer.toString();
    }
   
    public static void drawWheel(Graphics g) {
        System.out.println("actual char "+selectedIndex);        
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        TowerCanvas.drawPanel(TowerCanvas.buttonHeight(), offsetY,  Display2.screenWidth - (TowerCanvas.buttonHeight() << 1), TowerCanvas.buttonHeight(), false, g);
        g.setColor(X.barColor);
        g.fillRect((Display2.screenWidth - charWidth)>>1, offsetY+(TowerCanvas.buttonHeight()>>2), charWidth, TowerCanvas.buttonHeight()>>1);
        
        int x=0;
        // Clips to the area between the two arrow panels so scrolled letters stay off them.
        g.setClip(TowerCanvas.buttonHeight() + TowerCanvas.frameSprite.getWidth(), 0, Display2.screenWidth - (TowerCanvas.buttonHeight() + TowerCanvas.frameSprite.getWidth() << 1), Display2.screenHeight);
        for (int i = 0; i < LETTERS.length; i++) {
            // Letter i sits (i - selectedIndex) cells from centre, less a quarter cell; e.g. with
            // charWidth 10 and selectedIndex 2, letter 4 lands 20 pixels right of that point.
            x = (-charWidth * selectedIndex + charWidth * i)+((Display2.screenWidth)>>1)-(charWidth>>2);
            TowerCanvas.bitmapFont.drawString(g, x, offsetY+(TowerCanvas.buttonHeight()>>2), LETTERS[i]+"");
            // Copies shifted one alphabet right and left keep the strip continuous, so A follows Z
            // on screen.
            TowerCanvas.bitmapFont.drawString(g, (-charWidth * selectedIndex + charWidth * (i+LETTERS.length)) + (Display2.screenWidth >> 1) - (charWidth>>2), offsetY+(TowerCanvas.buttonHeight()>>2), LETTERS[i]+"");
            TowerCanvas.bitmapFont.drawString(g, (-charWidth * selectedIndex + charWidth * (i-LETTERS.length)) + (Display2.screenWidth >> 1) - (charWidth>>2), offsetY+(TowerCanvas.buttonHeight()>>2), LETTERS[i]+"");
        }
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        TowerCanvas.drawPanel(0, offsetY, TowerCanvas.buttonHeight(), TowerCanvas.buttonHeight(), false, g);
        TowerCanvas.drawPanel(Display2.screenWidth - TowerCanvas.buttonHeight(), offsetY, TowerCanvas.buttonHeight(), TowerCanvas.buttonHeight(), false, g);
        TowerCanvas.bitmapFont.drawString(g, (TowerCanvas.buttonHeight()-TowerCanvas.bitmapFont.stringWidth("<"))>>1, offsetY+(TowerCanvas.buttonHeight()>>2), "<");
        TowerCanvas.bitmapFont.drawString(g, Display2.screenWidth - TowerCanvas.buttonHeight()+((TowerCanvas.buttonHeight()-TowerCanvas.bitmapFont.stringWidth("<"))>>1), offsetY+(TowerCanvas.buttonHeight()>>2), ">");

    }

    public static void nextLetter() {
        // Past Z the index wraps back to A.
        if (selectedIndex < LETTERS.length-1) {
            selectedIndex++;
        } else {
            selectedIndex = 0;
        }
    }

    public static void previousLetter() {
        // Before A the index wraps to Z.
        if (selectedIndex > 0) {
            selectedIndex--;
        } else {
            selectedIndex = LETTERS.length-1;
        }
    }
}
