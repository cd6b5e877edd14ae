import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds on MMAPI players: 0 menu music, 1 first place, 2 game over, 3 countdown
 * beep, 4 go, from /sound0.mid .. /sound4.mid. Nothing plays while TowerCanvas.soundOn is false.
 */
final class Sound {
   private Player[] players = new Player[5];
   private Player playing;

   public void load(int index) {
      try {
         if (this.players[index] == null) {
            this.players[index] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound" + index + ".mid"), "audio/midi");
            this.players[index].realize();
            this.players[index].prefetch();
         }
      } catch (Exception e) {
      }
   }

   // loopCount -1 loops until stop.
   public void play(int index, int loopCount) {
      if (TowerCanvas.soundOn) {
         this.stop();
         this.load(index);
         try {
            this.players[index].setLoopCount(loopCount);
            this.players[index].start();
            this.playing = this.players[index];
         } catch (Exception e) {
         }
      }
   }

   public void stop() {
      try {
         if (this.playing != null) {
            this.playing.stop();
         }
      } catch (Exception e) {
      }

      this.playing = null;
   }
}
