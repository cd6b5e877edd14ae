import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a one-row strip of glyphs: chars[i] stands at xs[i] in the strip and is
 * widths[i] wide. spacing is added after every char.
 */
final class BitmapFont {
   private Image image;
   private short[] chars;
   private short[] xs;
   private byte[] widths;
   private int spacing;

   public BitmapFont(Image image, short[] chars, short[] xs, byte[] widths, int spacing, boolean unused) {
      this.image = image;
      this.chars = chars;
      this.xs = xs;
      this.widths = widths;
      this.spacing = spacing;
   }

   public int getHeight() {
      return this.image.getHeight();
   }

   // -1 for a char the strip lacks; it is skipped.
   private int indexOf(char c) {
      for(int index = 0; index < this.chars.length; ++index) {
         if (this.chars[index] == c) {
            return index;
         }
      }

      return -1;
   }

   public int stringWidth(String text) {
      int width = 0;
      for(int i = 0; i < text.length(); ++i) {
         int index = this.indexOf(text.charAt(i));
         if (index != -1) {
            width += this.widths[index] + this.spacing;
         }
      }

      return width;
   }

   public void drawString(Graphics graphics, int x, int y, String text) {
      for(int i = 0; i < text.length(); ++i) {
         int index = this.indexOf(text.charAt(i));
         if (index != -1) {
            graphics.drawRegion(this.image, this.xs[index], 0, this.widths[index], this.image.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.widths[index] + this.spacing;
         }
      }
   }
}
