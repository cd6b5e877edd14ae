import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the sound player, the game canvas and the high-score canvas, and switches
 * between the two canvases.
 */
public class X extends MIDlet {
   public static X instance;
   public static HighScoreCanvas highScores;
   public static Sound sound;
   // Highlight behind the selected letter and high-score row.
   public static int barColor = 3170496;
   // SplashCanvas's image. This build holds no data for it.
   public byte[] xBbt = new byte[0];
   private TowerCanvas game;

   protected void startApp() {
      instance = this;
      if (this.game == null) {
         this.xConst();
      }

      this.xCont();
   }

   // HighScoreCanvas reads TowerCanvas.bitmapFont, so TowerCanvas comes first.
   public void xConst() {
      sound = new Sound();
      this.game = new TowerCanvas();
      int softKeyRow = TowerCanvas.buttonHeight();
      highScores = new HighScoreCanvas("tower", new Renderer(), TowerCanvas.systemFont, -21, -22, 10, 10, Display2.screenWidth - 20, Display2.screenHeight - softKeyRow - 20, Display2.screenWidth, Display2.screenHeight);
   }

   public void xCont() {
      Display.getDisplay(this).setCurrent(this.game);
   }

   public void showScores() {
      Display.getDisplay(this).setCurrent(highScores);
   }

   public static void exit() {
      instance.notifyDestroyed();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
