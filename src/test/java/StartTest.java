import static org.junit.Assert.*;

import org.junit.Test;

/** The start screens and the sound prompt, answered YES. */
public class StartTest {
   @Test
   public void logoThenSplashForItsDurationThenSoundPromptAndYesTurnsSoundOn() throws Exception {
      Emulator.start();
      TowerCanvas game = Emulator.game;
      assertSame(game, Emulator.current());
      assertEquals(0, game.state);
      Emulator.waitForState(2, 6000);
      long splashStart = System.currentTimeMillis();
      Emulator.paint(game);
      Emulator.waitForState(3, 6000);
      // The splash stays up for logoDuration (3 s) before the sound prompt.
      assertTrue(System.currentTimeMillis() - splashStart > 2500);
      Emulator.paint(game);

      game.keyPressed(-22);
      Emulator.waitForState(4, 5000);
      assertTrue(TowerCanvas.soundOn);
      Object[] players = (Object[])Emulator.get(X.sound, "players");
      assertSame(players[0], Emulator.get(X.sound, "playing"));
      assertNotNull(Emulator.get(TowerCanvas.class, "figureSprites"));
   }
}
