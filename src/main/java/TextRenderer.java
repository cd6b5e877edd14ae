import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines that fit a width and draws them in TowerCanvas.textColor, measured and
 * drawn with font when useSystemFont is set, else with TowerCanvas.bitmapFont.
 */
final class TextRenderer {
   public boolean useSystemFont;
   public Font font;

   // Starts a layout with the default face; callers set their own font after this.
   public void init() {
      this.font = Font.getDefaultFont();
   }

   private int width(String text) {
      return this.useSystemFont ? this.font.stringWidth(text) : TowerCanvas.bitmapFont.stringWidth(text);
   }

   private int lineHeight() {
      return this.useSystemFont ? this.font.getHeight() : TowerCanvas.bitmapFont.getHeight();
   }

   /**
    * The lines, then two trailing entries (the shape HighScoreCanvas also builds by hand), so
    * callers use size() - 2 lines. A word wider than the width gets a line of its own.
    */
   public Vector wrap(String text, int width) {
      Vector lines = new Vector();
      String line = "";
      int start = 0;
      while(start < text.length()) {
         int end = text.indexOf(' ', start);
         if (end == -1) {
            end = text.length();
         }

         String word = text.substring(start, end);
         start = end + 1;
         if (word.length() == 0) {
            continue;
         }

         String longer = line.length() == 0 ? word : line + " " + word;
         if (line.length() > 0 && this.width(longer) > width) {
            lines.addElement(line);
            line = word;
         } else {
            line = longer;
         }
      }

      if (line.length() > 0) {
         lines.addElement(line);
      }

      lines.addElement("0");
      lines.addElement("0");
      return lines;
   }

   // Draws the lines from first on, one line height apart, as many as fit in maxHeight.
   public void drawLines(Vector lines, int first, int x, int y, int width, int maxHeight, Graphics graphics) {
      graphics.setColor(TowerCanvas.textColor);
      graphics.setFont(this.font);
      int lineHeight = this.lineHeight();
      for(int index = first; index < lines.size() - 2 && (index - first + 1) * lineHeight <= maxHeight; ++index) {
         String line = (String)lines.elementAt(index);
         int lineY = y + (index - first) * lineHeight;
         if (this.useSystemFont) {
            graphics.drawString(line, x, lineY, Graphics.TOP | Graphics.LEFT);
         } else {
            TowerCanvas.bitmapFont.drawString(graphics, x, lineY, line);
         }
      }
   }
}
