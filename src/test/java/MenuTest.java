/*
 * Starts the game, answers the sound prompt (state 3) by tapping NO, then walks the main menu
 * (state 4) into options (5) and instructions (6) and back by keys and taps, reading TowerCanvas's
 * fields by reflection. The tests run in name order and each returns to the menu for the next; d
 * ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound prompt answered NO by a tap, the main menu, options, instructions and quit, on the
 * 176x220 screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static TowerCanvas game;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      game = Emulator.game;
      Emulator.waitForState(3, 15000);
      // NO is 14 px wide and its button 44: a tap on its right part answers too.
      game.pointerPressed(40, 215);
      Emulator.waitForState(4, 5000);
      assertFalse(TowerCanvas.soundOn);
   }

   static int menuRowY(int item) {
      // The 115 px menu block is centred in the 220 px height ((220 - 115) >> 1 = 52), with 13 px
      // above the first row and 19 px per row; the +9 aims mid-row, so item 2 is at y 112.
      return (220 - 115 >> 1) + 13 + item * 19 + 9;
   }

   @Test
   public void a_selectionMovesAndWrapsAndATapSelectsThenActs() throws Exception {
      assertEquals(0, Emulator.getInt(TowerCanvas.class, "mainSelection"));
      // Key 2 on the first item wraps to the last, 4, and down from there wraps back to 0.
      game.keyPressed(50);
      assertEquals(4, Emulator.getInt(TowerCanvas.class, "mainSelection"));
      game.keyPressed(game.getKeyCode(Canvas.DOWN));
      assertEquals(0, Emulator.getInt(TowerCanvas.class, "mainSelection"));
      game.keyPressed(56);
      assertEquals(1, Emulator.getInt(TowerCanvas.class, "mainSelection"));

      // The first tap on a row only selects it; a second tap on the selected row opens it.
      game.pointerPressed(88, menuRowY(2));
      assertEquals(2, Emulator.getInt(TowerCanvas.class, "mainSelection"));
      assertEquals(4, game.state);
      game.pointerPressed(88, menuRowY(2));
      assertEquals(6, game.state);
      game.keyPressed(-21);
      assertEquals(4, game.state);
   }

   @Test
   public void b_optionsToggleSoundAndVibrationAndBackReturns() throws Exception {
      Emulator.set(TowerCanvas.class, "mainSelection", 1);
      game.keyPressed(53);
      assertEquals(5, game.state);
      // The array is read once and checked after each toggle, so the canvas rewrites its entries
      // in place.
      String[] optionStates = (String[])Emulator.get(TowerCanvas.class, "optionStates");

      // Key 5 on row 0 turns sound on and starts a player, and off stops it.
      game.keyPressed(53);
      assertTrue(TowerCanvas.soundOn);
      assertEquals(" ON", optionStates[0]);
      assertNotNull(Emulator.get(X.sound, "playing"));
      game.keyPressed(53);
      assertFalse(TowerCanvas.soundOn);
      assertEquals(" OFF", optionStates[0]);
      assertNull(Emulator.get(X.sound, "playing"));

      // Key 8 goes to row 1, which both key 5 and the fire key toggle.
      game.keyPressed(56);
      game.keyPressed(53);
      assertEquals(" OFF", optionStates[1]);
      game.keyPressed(game.getKeyCode(Canvas.FIRE));
      assertEquals(" ON", optionStates[1]);
      Emulator.paint(game);

      // BACK is 28 px wide and its button 58. A tap after the fire key is still BACK.
      game.pointerPressed(50, 215);
      assertEquals(4, game.state);
   }

   @Test
   public void c_instructionsWrapAndScrollWithKeysDragAndFling() throws Exception {
      Emulator.set(TowerCanvas.class, "mainSelection", 2);
      game.keyPressed(53);
      assertEquals(6, game.state);
      java.util.Vector lines = (java.util.Vector)Emulator.get(TowerCanvas.class, "instructionLines");
      // More than ten lines, none wider than 120 px; the last two entries are not lines.
      assertTrue(lines.size() - 2 > 10);
      for (int i = 0; i < lines.size() - 2; i++) {
         assertTrue(TowerCanvas.systemFont.stringWidth((String)lines.elementAt(i)) <= 120);
      }
      // The lowest scroll offset, where the text's bottom meets the bottom of its area.
      int bottom = -(Emulator.getInt(game, "textContentHeight") - Emulator.getInt(TowerCanvas.class, "textAreaHeight"));
      // Arrows: at the top only the down arrow shows, at the bottom only the up arrow.
      int up = 52 * 176 + 88, down = 175 * 176 + 88;
      // The arrows are sampled at x 88 on rows 52 and 175 and show in gold.
      int[] top = Emulator.paint(game);
      assertNotEquals(0xFFD700, top[up] & 0xFFFFFF);
      assertEquals(0xFFD700, top[down] & 0xFFFFFF);

      // At the top key 2 cannot scroll further; key 8 moves 10 px down and key 2 back.
      game.keyPressed(50);
      assertEquals(0, Emulator.getInt(TowerCanvas.class, "scrollOffset"));
      game.keyPressed(56);
      assertEquals(-10, Emulator.getInt(TowerCanvas.class, "scrollOffset"));
      game.keyPressed(50);
      assertEquals(0, Emulator.getInt(TowerCanvas.class, "scrollOffset"));

      // The text follows the finger wherever it is grabbed, right of or left of the diagonal.
      game.pointerPressed(140, 100);
      game.pointerDragged(140, 70);
      assertEquals(-30, Emulator.getInt(TowerCanvas.class, "scrollOffset"));
      // A new press takes a new anchor, so dragging 10 px down from here moves -30 to -20.
      game.pointerPressed(40, 150);
      game.pointerDragged(40, 160);
      assertEquals(-20, Emulator.getInt(TowerCanvas.class, "scrollOffset"));
      game.pointerDragged(40, 100);
      game.pointerReleased(40, 100);
      // The fling goes on after release: -20 - 60, then -58, -56, ... down to the bottom limit.
      Emulator.waitFor("the fling to reach the bottom", new Emulator.Condition() {
         // A speed of 0 means the fling has stopped.
         public boolean holds() throws Exception { return Emulator.getInt(TowerCanvas.class, "dragSpeed") == 0; }
      }, 5000);
      assertEquals(bottom, Emulator.getInt(TowerCanvas.class, "scrollOffset"));
      int[] end = Emulator.paint(game);
      assertEquals(0xFFD700, end[up] & 0xFFFFFF);
      assertNotEquals(0xFFD700, end[down] & 0xFFFFFF);

      game.keyPressed(-21);
      assertEquals(4, game.state);
   }

   @Test
   public void d_quitDestroysTheMidlet() throws Exception {
      final X midlet = X.instance;
      // Item 4 is quit; the wait ends once the emulator's current MIDlet is no longer this one.
      Emulator.set(TowerCanvas.class, "mainSelection", 4);
      game.keyPressed(53);
      Emulator.waitFor("the MIDlet to go", new Emulator.Condition() {
         public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; }
      }, 5000);
   }
}
