/*
 * Plays the game, started at the main menu, by keys, taps and fields set by reflection, through
 * states 11 (the text before the game), 8 (figure choice), 12 (competition), 13 (round), 7 (the
 * round itself), 10 (message) and 14 (pause). The tests run in name order and each goes on from
 * where the last left the game: a reaches round 1, b plays it, c plays two more to the crash, and
 * d, e and f set the state they need directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game, a round, the false start, the crash, the end of a competition and pause, and the
 * rules of a round: the start bonus, rank points, stability, the blast, the false start and the
 * target check. One round is played in real time; the later ones have their countdown moved so
 * that GO is now.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   static TowerCanvas game;
   static final Class T = TowerCanvas.class;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.startAtMenu();
      game = Emulator.game;
   }

   static int[] ints(String name) throws Exception {
      return (int[])Emulator.get(T, name);
   }

   static int selected() throws Exception {
      return Emulator.getInt(T, "selected");
   }

   static long goTime() throws Exception {
      // GO comes (60 + randomDelay) * 100 ms after roundStart, 6000 ms plus randomDelay tenths:
      // randomDelay 15 puts GO 7500 ms in.
      return ((Long)Emulator.get(T, "roundStart")).longValue() + (60 + Emulator.getInt(T, "randomDelay")) * 100;
   }

   /** Moves the round's countdown so that GO came `ago` ms before now. */
   static void goAgo(long ago) throws Exception {
      Emulator.set(T, "roundStart", Long.valueOf(System.currentTimeMillis() - ago - (60 + Emulator.getInt(T, "randomDelay")) * 100));
   }

   static void waitUntilAllPlaced() throws Exception {
      Emulator.waitFor("every figure to land", new Emulator.Condition() {
         public boolean holds() throws Exception { return ((Boolean)Emulator.get(T, "allPlaced")).booleanValue(); }
      }, 20000);
   }

   /** The message screen (10) shows the text of key, wrapped. */
   static void assertMessage(String key) throws Exception {
      assertEquals(10, game.state);
      // Rejoining with single spaces gives the text back as long as it has single spaces between
      // words.
      java.util.Vector lines = (java.util.Vector)Emulator.get(T, "messageLines");
      String text = "";
      for (int i = 0; i < lines.size() - 2; i++) {
         text += (i > 0 ? " " : "") + lines.elementAt(i);
      }
      assertEquals(((TextEngine)Emulator.get(T, "localizer")).get(key), text);
   }

   /** From ROUND (13), OK starts the round. */
   static void startRound() throws Exception {
      assertEquals(13, game.state);
      game.keyPressed(-22);
      assertEquals(7, game.state);
   }

   @Test
   public void a_newGameGoesThroughInstructionsFigureChoiceCompetitionAndRound() throws Exception {
      Emulator.set(T, "mainSelection", 0);
      game.keyPressed(53);
      assertEquals(11, game.state);
      // The text before the game follows the finger too, right of the diagonal.
      game.pointerPressed(140, 100);
      game.pointerDragged(140, 70);
      assertEquals(-30, Emulator.getInt(T, "scrollOffset"));
      // The right soft key goes on to the figure choice, with a new game's stability 100 and score
      // 0.
      game.keyPressed(-22);
      assertEquals(8, game.state);
      assertEquals(100, Emulator.getInt(T, "stability"));
      assertEquals(0, Emulator.getInt(T, "totalScore"));

      assertEquals(0, selected());
      // Key 4 wraps from figure 0 to 4, and key 6 goes back.
      game.keyPressed(52);
      assertEquals(4, selected());
      game.keyPressed(54);
      assertEquals(0, selected());
      // Columns of the 176 wide tower top are 35 wide: figure 3 stands at x 123.
      Emulator.paint(game);
      game.pointerPressed(123, 50);
      assertEquals(3, selected());
      assertEquals(8, game.state);
      // A second tap on the selected figure picks it and opens competition 1; the right soft key
      // then shows round 1.
      game.pointerPressed(123, 50);
      assertEquals(12, game.state);
      assertEquals(1, Emulator.getInt(T, "competition"));
      game.keyPressed(-22);
      assertEquals(13, game.state);
      assertEquals(1, Emulator.getInt(T, "round"));
   }

   @Test
   public void b_aRoundPlayedAfterGoRanksTheFiguresAndOkAddsRankPointsAndStartBonus() throws Exception {
      startRound();
      // An opponent drawn drop delay 0 opens like the others.
      final int opponent = (selected() + 1) % 5;
      ints("dropDelay")[opponent] = 0;

      // The countdown beeps (sound 3), then GO sounds (sound 4).
      TowerCanvas.soundOn = true;
      final Object[] sounds = (Object[])Emulator.get(X.sound, "players");
      Emulator.waitFor("a countdown beep", new Emulator.Condition() {
         public boolean holds() throws Exception { return sounds[3] != null && Emulator.get(X.sound, "playing") == sounds[3]; }
      }, 3000);
      final long go = goTime();
      Emulator.waitFor("GO", new Emulator.Condition() {
         public boolean holds() throws Exception { return sounds[4] != null && Emulator.get(X.sound, "playing") == sounds[4]; }
      }, 12000);
      assertTrue(System.currentTimeMillis() >= go);
      TowerCanvas.soundOn = false;
      game.keyPressed(53);
      // The bonus is 1000 minus the reaction in ms: a press 150 ms after GO gives 850.
      long reaction = ((Long)Emulator.get(T, "actionTime")).longValue() - go;
      long bonus = ((Long)Emulator.get(T, "startBonus")).longValue();
      assertEquals(1000 - reaction, bonus);
      assertEquals(0, ints("figureStates")[selected()]);

      // Opened 250 px above the landing line, the figure slows to minSpeed and lands softly.
      final int landing = Emulator.getInt(T, "towerBottomY") - Emulator.getInt(T, "landingMargin");
      Emulator.waitFor("the drop", new Emulator.Condition() {
         public boolean holds() throws Exception { return ints("figureY")[selected()] > landing - 250; }
      }, 10000);
      // A tap during the drop opens the figure, state 0 to 1.
      game.pointerPressed(88, 100);
      assertEquals(1, ints("figureStates")[selected()]);
      waitUntilAllPlaced();
      // Its delay ends at -1 and it has a frame like the others, so a delay of 0 did not keep it
      // out.
      assertEquals(-1, ints("dropDelay")[opponent]);
      assertNotEquals(-1, ints("figureFrame")[opponent]);
      assertEquals(100, Emulator.getInt(T, "stability"));

      // Each of the five figures has its own rank, 1 to 5.
      int[] ranks = ints("figureRanks").clone();
      java.util.Arrays.sort(ranks);
      assertArrayEquals(new int[] {1, 2, 3, 4, 5}, ranks);
      Emulator.paint(game);
      int rank = ints("figureRanks")[selected()];
      // OK adds the rank's points and the start bonus: rank 2 with bonus 850 adds 800 + 850 =
      // 1650, and the next round is 2.
      game.keyPressed(-22);
      assertEquals(ints("rankBonuses")[rank - 1] * 100 + bonus, Emulator.getInt(T, "totalScore"));
      assertEquals(new int[] {1000, 800, 500, 200, 0}[rank - 1], ints("rankBonuses")[rank - 1] * 100);
      assertEquals(2, Emulator.getInt(T, "round"));
      assertEquals(13, game.state);
   }

   @Test
   public void c_aLatePressHasNoStartBonusAndFastLandingsCostStabilityUntilTheCrash() throws Exception {
      startRound();
      // GO was 1200 ms ago, where 1000 - reaction would be -200; the bonus is 0 instead.
      goAgo(1200);
      game.keyPressed(53);
      assertEquals(0L, ((Long)Emulator.get(T, "startBonus")).longValue());
      // Never opened, the figure lands at maxSpeed 20: (20 - 4) * 2 * 3 = 96.
      waitUntilAllPlaced();
      assertEquals(4, Emulator.getInt(T, "stability"));
      // The bar scales a third of the screen width by stability: 176 / 3 = 58, 58 * 4 = 232, 232 /
      // 100 = 2 px.
      assertEquals(176 / 3 * 4 / 100, Emulator.getInt(T, "barLength"));
      game.keyPressed(-22);
      assertEquals(13, game.state);

      // Another unopened landing would cost 96 more; stability stops at 0 and the figure crashes.
      startRound();
      goAgo(0);
      game.keyPressed(53);
      waitUntilAllPlaced();
      assertEquals(0, Emulator.getInt(T, "stability"));
      Emulator.waitFor("the blast to hide the figure", new Emulator.Condition() {
         public boolean holds() throws Exception { return ((Boolean)Emulator.get(T, "figureHidden")).booleanValue(); }
      }, 5000);
      Emulator.paint(game);
      game.keyPressed(-22);
      assertMessage("GO_2");
   }

   @Test
   public void d_aPressBeforeGoStopsTheFigureOnThePlatformAndEndsTheGame() throws Exception {
      // c left the game on a message, so the round screen and full stability are set directly.
      game.state = 13;
      Emulator.set(T, "stability", 100);
      startRound();
      // Key 5 long before GO: the figure stands centred on the platform, its y half its height
      // above platformY, and the game ends with message GO_3.
      game.keyPressed(53);
      Emulator.waitForState(10, 5000);
      int platformY = Emulator.getInt(T, "platformY");
      assertEquals(platformY - (ints("figureHeight")[selected()] >> 1), ints("figureY")[selected()]);
      assertEquals(2, Emulator.getInt(T, "bonusStep"));
      assertMessage("GO_3");
   }

   /** The round-5 branch, from the result panel of that round: rank 1 gives 1000 points. */
   static void finishRoundFive(int competition, int totalScore) throws Exception {
      // Round 5's result panel with every figure down, the player first, no bonus and half
      // stability; the right soft key settles it.
      game.state = 7;
      Emulator.set(T, "allPlaced", Boolean.TRUE);
      ints("figureRanks")[selected()] = 1;
      Emulator.set(T, "startBonus", Long.valueOf(0));
      Emulator.set(T, "stability", 50);
      Emulator.set(T, "round", 5);
      Emulator.set(T, "competition", competition);
      Emulator.set(T, "levelIndex", competition - 1);
      Emulator.set(T, "totalScore", totalScore);
      game.keyPressed(-22);
   }

   @Test
   public void e_afterRoundFiveTheTargetDecidesAndCompetitionFiveEndsOnTheScoreTable() throws Exception {
      // A total of 3000 going in passes competition 1 and 2999 fails, so the target lies between
      // them; passing opens competition 2 at round 1 with stability 100.
      finishRoundFive(1, 3000);
      assertEquals(12, game.state);
      assertEquals(2, Emulator.getInt(T, "competition"));
      assertEquals(1, Emulator.getInt(T, "round"));
      assertEquals(1, Emulator.getInt(T, "levelIndex"));
      assertEquals(100, Emulator.getInt(T, "stability"));

      finishRoundFive(1, 2999);
      assertMessage("GO_1");

      // Competition 5 ends the game: 32000 plus 1000 for first place tops table 0, and the game
      // returns to the menu.
      finishRoundFive(5, 32000);
      assertEquals(4, game.state);
      Emulator.waitForCurrent(X.highScores);
      assertEquals(33000, ((int[][])Emulator.get(X.highScores, "points"))[0][0]);
      X.instance.xCont();
      Emulator.waitForCurrent(game);
   }

   @Test
   public void f_pauseByMenuKeyOrHidingAndContinueOrMainMenu() throws Exception {
      game.state = 13;
      startRound();
      game.keyPressed(-21);
      assertEquals(14, game.state);
      long before = ((Long)Emulator.get(T, "roundStart")).longValue();
      Thread.sleep(300);
      Emulator.paint(game);
      game.keyPressed(53);
      assertEquals(7, game.state);
      // Continuing moves roundStart on by the paused time, so the countdown does not run during a
      // pause.
      assertTrue(((Long)Emulator.get(T, "roundStart")).longValue() - before >= 300);

      // Hiding the game behind another screen pauses it too; key 8 then picks the pause menu's
      // second item, back to the main menu.
      X.instance.showScores();
      Emulator.waitForState(14, 5000);
      X.instance.xCont();
      Emulator.waitForCurrent(game);
      game.keyPressed(56);
      game.keyPressed(53);
      assertEquals(4, game.state);
   }
}
