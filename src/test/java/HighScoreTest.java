/*
 * Drives the emulated game's score canvas by keys, taps and direct calls, and reads its tables by
 * reflection. The game starts once, at the main menu, and the tests run in name order a, b, c, d,
 * e, g, each on what the last left: b saves AB in table 0, c reuses that name in table 4, d fills
 * table 1, and g reloads all five tables in a new canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The score table, name entry on the letter wheel, the tables kept in RMS and the landscape
 * warning, and the rules of the table and the letter wheel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
   static TowerCanvas game;
   static HighScoreCanvas scores;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.startAtMenu();
      game = Emulator.game;
      scores = X.highScores;
   }

   static int[][] points() throws Exception {
      return (int[][])Emulator.get(scores, "points");
   }

   static String[][] names() throws Exception {
      return (String[][])Emulator.get(scores, "names");
   }

   static String nameText() {
      return HighScoreCanvas.getNameText(scores).toString();
   }

   @Test
   public void a_topScoreShowsTheTablesAndBackReturnsToTheMenu() throws Exception {
      // Menu item 3, picked with key 5, shows the canvas in state 2, the table view.
      Emulator.set(TowerCanvas.class, "mainSelection", 3);
      game.keyPressed(53);
      Emulator.waitForCurrent(scores);
      assertEquals(2, scores.state);
      Emulator.paint(scores);

      // Keys 8 and 2 move the row down and up; right and left step the table, here 0 to 2 and back
      // to 1.
      scores.keyPressed(56);
      scores.keyPressed(56);
      assertEquals(2, scores.selectedRow);
      scores.keyPressed(50);
      assertEquals(1, scores.selectedRow);
      scores.keyPressed(scores.getKeyCode(Canvas.RIGHT));
      scores.keyPressed(scores.getKeyCode(Canvas.RIGHT));
      assertEquals(2, scores.tableIndex);
      scores.keyPressed(scores.getKeyCode(Canvas.LEFT));
      assertEquals(1, scores.tableIndex);
      scores.tableIndex = 0;
      scores.selectedRow = 0;

      // A tap on the BACK button (58 px wide) at the bottom goes back.
      scores.pointerPressed(50, 215);
      Emulator.waitForCurrent(game);
      assertEquals(4, game.state);
   }

   @Test
   public void b_aGameEndingWithAHighScoreEntersTheNameOnTheWheelAndSavesIt() throws Exception {
      Emulator.set(TowerCanvas.class, "totalScore", 5000);
      // State 10 is the game's message screen; its right soft key leaves the game at the menu and
      // opens name entry (state 0) with 5000 at the top of table 0.
      game.state = 10;
      game.keyPressed(-22);
      Emulator.waitForCurrent(scores);
      assertEquals(0, scores.state);
      assertEquals(4, game.state);
      assertEquals(5000, points()[0][0]);

      int wheelY = LetterWheel.getOffsetY() + 5;
      // Key 4 steps the wheel back from A to Z and key 6 forward again; key 5 enters the letter
      // shown.
      scores.keyPressed(52);
      assertEquals("Z", LetterWheel.currentLetter());
      scores.keyPressed(54);
      scores.keyPressed(53);
      // Between the two presses of key 5, these taps add only B, so the name reads ABZ.
      scores.pointerPressed(170, wheelY);
      scores.pointerPressed(88, wheelY);
      scores.pointerPressed(5, wheelY);
      scores.pointerPressed(5, wheelY);
      scores.keyPressed(53);
      assertEquals("ABZ", nameText());
      // While the name has letters, the right soft key deletes the last one.
      scores.keyPressed(-22);
      assertEquals("AB", nameText());
      Emulator.paint(scores);

      // OK (left soft key, here by tap) saves and shows the table with the new row.
      scores.pointerPressed(10, 215);
      assertEquals(2, scores.state);
      assertEquals("AB", names()[0][0]);
      Emulator.paint(scores);

      // The name is offered again at the next entry.
      scores.insertScore(4000);
      assertEquals(1, scores.selectedRow);
      assertEquals("AB", nameText());
      // The left soft key is OK, which saves this row as well.
      scores.keyPressed(-21);
   }

   @Test
   public void c_theWheelWrapsBothWaysCapsNamesAtEightAndBackLeavesAnEmptyName() throws Exception {
      scores.tableIndex = 4;
      scores.insertScore(10);
      for (int i = HighScoreCanvas.getNameText(scores).length(); i > 0; i--) {
         scores.keyPressed(-22);
      }
      assertEquals("", nameText());
      while (!LetterWheel.currentLetter().equals("Z")) {
         scores.keyPressed(54);
      }
      scores.keyPressed(54);
      assertEquals("A", LetterWheel.currentLetter());
      scores.keyPressed(52);
      assertEquals("Z", LetterWheel.currentLetter());
      // Eight presses fill the name to its cap; at eight letters a new letter replaces the last,
      // so Y ends it.
      for (int i = 0; i < 8; i++) {
         scores.keyPressed(53);
      }
      scores.keyPressed(52);
      scores.keyPressed(53);
      assertEquals("ZZZZZZZY", nameText());
      for (int i = 0; i < 8; i++) {
         scores.keyPressed(-22);
      }
      // Empty, the right soft key goes back to the table and nothing is saved.
      scores.keyPressed(-22);
      assertEquals(2, scores.state);
      // Row 0 of table 4 holds AB, the name offered when 10 was inserted, because the emptied
      // entry was not saved.
      assertEquals("AB", names()[4][0]);
      scores.tableIndex = 0;
   }

   @Test
   public void d_scoresEnterInOrderWithRanksToTheFifthAndLowOnesStayOut() throws Exception {
      scores.tableIndex = 1;
      // An empty table takes no score of 0.
      assertFalse(scores.canInsert(0));
      int[] entered = {300, 500, 100, 900, 700, 200, 800, 600, 400};
      int[] rows = {0, 0, 2, 0, 1, 4, 1, 3, 5};
      // Each score lands below all higher ones: with 900, 800, 700, 600, 500, 300, 200 and 100 in,
      // 400 goes to row 5.
      for (int i = 0; i < entered.length; i++) {
         assertTrue(scores.canInsert(entered[i]));
         scores.insertScore(entered[i]);
         assertEquals(rows[i], scores.selectedRow);
      }
      assertArrayEquals(new int[] {900, 800, 700, 600, 500, 400, 300, 200, 100}, points()[1]);
      // Only the first five rows carry a rank; the rest hold -1.
      int[][] ranks = (int[][])Emulator.get(scores, "ranks");
      assertArrayEquals(new int[] {1, 2, 3, 4, 5, -1, -1, -1, -1}, ranks[1]);
      // Full: a score at or below the last row stays out, a higher one pushes the last out.
      assertFalse(scores.canInsert(100));
      // 150 beats the last row's 100, which drops out of the nine rows.
      assertTrue(scores.canInsert(150));
      scores.insertScore(150);
      assertEquals(150, points()[1][8]);
      assertEquals(200, points()[1][7]);
      scores.keyPressed(-21);
   }

   @Test
   public void g_theFiveTablesAreSavedToAndLoadedFromRms() throws Exception {
      for (int table = 0; table < 5; table++) {
         scores.tableIndex = table;
         scores.insertScore(20000 + table);
         scores.saveRecords();
      }
      for (int table = 0; table < 5; table++) {
         // Each table is kept as one record in a store of its own, HS0 to HS4.
         RecordStore store = RecordStore.openRecordStore("HS" + table, false);
         assertEquals(1, store.getNumRecords());
         store.closeRecordStore();
      }
      // A start builds the canvases anew, and the tables come back from RMS. A start is a new VM,
      // whose glyph offsets TowerCanvas sums from zero.
      for (String total : new String[] {"glyphTotalWidth", "glyphTotalPaddedWidth", "rowTotalHeight", "rowTotalPaddedHeight"}) {
         Emulator.set(TowerCanvas.class, total, 0);
      }
      // xConst builds a new canvas, which finds the saved tables.
      X.instance.xConst();
      assertNotSame(scores, X.highScores);
      int[][] loaded = (int[][])Emulator.get(X.highScores, "points");
      for (int table = 0; table < 5; table++) {
         assertEquals(20000 + table, loaded[table][0]);
      }
      // Table 1 is d's table with 20001 on top and 150 pushed out, the same after the reload.
      assertArrayEquals(points()[1], loaded[1]);
      // Row 1 of table 0 is the 5000 that b named AB, moved down by the 20000.
      assertEquals("AB", ((String[][])Emulator.get(X.highScores, "names"))[0][1]);
   }

   @Test
   public void e_aLandscapeCanvasShowsTheWarningOnBlack() throws Exception {
      X.instance.showScores();
      Emulator.waitForCurrent(scores);
      // The phone turns: MicroEmulator's screen gets wider than tall and tells the canvas.
      Rectangle screen = ((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
      screen.width = 220;
      screen.height = 176;
      MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
      try {
         int[] pixels = Emulator.paint(X.highScores);
         // The corner is black, and the warning's orange is at x 110, y 88, the middle of the
         // 220x176 screen; the index uses the image's 176 px width.
         assertEquals(0, pixels[0] & 0xFFFFFF);
         assertEquals(0xFFA500, pixels[88 * 176 + 110] & 0xFFFFFF);
      } finally {
         screen.width = 176;
         screen.height = 220;
         MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
      }
   }
}
