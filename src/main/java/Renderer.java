import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Draws HighScoreCanvas's screens with TowerCanvas's background, panels and buttons, and goes
 * back to TowerCanvas.
 */
final class Renderer {
   // After a game scrollY still holds the tower's scroll, which drawButton and drawPanel subtract.
   public void drawBackground(Graphics graphics) {
      TowerCanvas.scrollY = 0;
      TowerCanvas.drawBackImage(graphics);
   }

   public void drawField(Graphics graphics, int x, int y, int width, int height) {
      TowerCanvas.drawPanel(x, y, width, height, false, graphics);
   }

   public void drawRow(Graphics graphics, int y, int width, int height, boolean selected) {
      TowerCanvas.drawPanel(0, y, width, height, false, graphics);
      if (selected) {
         graphics.setColor(X.barColor);
         graphics.drawRect(2, y + 2, width - 5, height - 5);
      }
   }

   public void drawLeftCommand(Graphics graphics, String label) {
      TowerCanvas.drawButton(label, true, graphics);
   }

   public void drawRightCommand(Graphics graphics, String label) {
      TowerCanvas.drawButton(label, false, graphics);
   }

   public void goBack() {
      Display.getDisplay(X.instance).setCurrent(TowerCanvas.instance);
   }
}
