import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts X in MicroEmulator's headless mode, as the README's start command does in a window, and
 * reaches into the running game. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Emulator {
   static TowerCanvas game;

   static void start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "X"});
      waitFor("the game canvas", new Condition() { public boolean holds() { return TowerCanvas.instance != null && current() == TowerCanvas.instance; } }, 10000);
      game = TowerCanvas.instance;
   }

   /** Starts the game and answers the sound prompt with NO, which leaves it at the main menu. */
   static void startAtMenu() throws Exception {
      start();
      waitForState(3, 15000);
      game.keyPressed(-21);
      waitForState(4, 5000);
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while(!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(10);
      }
   }

   static void waitForState(final int state, long millis) throws Exception {
      waitFor("TowerCanvas.state " + state + " (is " + game.state + ")", new Condition() { public boolean holds() { return game.state == state; } }, millis);
   }

   static Object current() {
      return Display.getDisplay(X.instance).getCurrent();
   }

   static void waitForCurrent(final Object screen) throws Exception {
      waitFor(screen + " on the display", new Condition() { public boolean holds() { return current() == screen; } }, 5000);
   }

   /** Paints the canvas on an off-screen image and returns the image's pixels. */
   static int[] paint(javax.microedition.lcdui.Canvas canvas) throws Exception {
      Image image = Image.createImage(Display2.screenWidth, Display2.screenHeight);
      if (canvas instanceof TowerCanvas) {
         ((TowerCanvas)canvas).paint(image.getGraphics());
      } else {
         ((HighScoreCanvas)canvas).paint(image.getGraphics());
      }
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   static Object get(Object owner, String name) throws Exception {
      return field(owner, name).get(owner instanceof Class ? null : owner);
   }

   static int getInt(Object owner, String name) throws Exception {
      return ((Number)get(owner, name)).intValue();
   }

   static void set(Object owner, String name, Object value) throws Exception {
      field(owner, name).set(owner instanceof Class ? null : owner, value);
   }

   private static Field field(Object owner, String name) throws Exception {
      Field field = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
