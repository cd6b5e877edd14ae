/*
 * Runs the score server script as a child JVM on a free port and routes the game's HTTP traffic to
 * it through the JVM proxy properties. The game is then started at the menu, a score of 1234 is
 * inserted, and two key presses must bring the high-score canvas to state 2. The test submits that
 * row, waits for the canvas to reach the expected state, and checks the stored row in the HS0
 * record store.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online submission of a high-score row, against the stand-in score server
 * (stubs/ScoreServer.java), which this test starts and stops. The game reaches it as README.md
 * says, through the JVM's HTTP proxy settings.
 */
public class ScoreSubmitTest {
   static Process server;
   static HighScoreCanvas scores;

   /**
    * Binding to port 0 lets the OS choose an unused port, and closing the socket frees it for the
    * server process to bind; a port found this way also serves later as one that nothing listens
    * on.
    */
   static int freePort() throws Exception {
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      return port;
   }

   @BeforeClass
   public static void start() throws Exception {
      int port = freePort();
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
      // Blocks until the server prints its first line, so no request is sent before it listens;
      // errors are merged into this stream and so fail the assertion below.
      String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      assertEquals("score server on 127.0.0.1:" + port, line);
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(port));

      Emulator.startAtMenu();
      scores = X.highScores;
      scores.insertScore(1234);
      scores.keyPressed(53);
      scores.keyPressed(-21);
      assertEquals(2, scores.state);
   }

   @AfterClass
   public static void stop() {
      server.destroy();
   }

   /** The form (state 1), the password field typed anew with the wheel, and OK. */
   static void send(int letters) throws Exception {
      HighScoreCanvas.setStateOf(scores, 1);
      scores.keyPressed(56);
      // Deletes the existing password one character at a time with -22, so only the presses below
      // form the new password.
      for (int i = HighScoreCanvas.getPasswordText(scores).length(); i > 0; i--) {
         scores.keyPressed(-22);
      }
      // Each press of 53 adds one letter, so send(3) and send(2) type different passwords; the
      // server keeps the first one it sees for a user.
      for (int i = 0; i < letters; i++) {
         scores.keyPressed(53);
      }
      scores.keyPressed(-21);
   }

   /**
    * Polls the canvas state for up to 10000 ms.
    */
   static void waitForState(final int state) throws Exception {
      Emulator.waitFor("HighScoreCanvas.state " + state, new Emulator.Condition() {
         public boolean holds() { return scores.state == state; }
      }, 10000);
   }

   @Test
   public void theRowIsSentMarkedAndSavedAndErrorsLeadBackToTheFormOrTable() throws Exception {
      String name = HighScoreCanvas.getNameText(scores).toString();
      send(3);
      waitForState(2);
      // The server ranks a score as one plus the number of higher scores for its game id, so this
      // first score is in place 1.
      assertEquals(1, ((int[][])Emulator.get(scores, "scores"))[0][0]);
      assertTrue(HighScoreCanvas.getSentFlags(scores)[0][0]);
      assertEquals(name, HighScoreCanvas.getNames(scores)[0][0]);
      RecordStore store = RecordStore.openRecordStore("HS0", false);
      DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
      store.closeRecordStore();
      assertEquals(1, saved.readInt());
      // The second int is read only to reach the fields after it.
      saved.readInt();
      assertEquals(name, saved.readUTF());
      assertEquals(HighScoreCanvas.getPasswords(scores)[0][0], saved.readUTF());
      assertEquals(1234, saved.readInt());
      assertTrue(saved.readBoolean());
      assertTrue(saved.readBoolean());

      // Another password for the same user: WRONG_PASS, then PASS_FOR_USER, then the form.
      send(2);
      waitForState(7);
      Emulator.paint(scores);
      scores.keyPressed(-22);
      assertEquals(4, scores.state);
      scores.keyPressed(-22);
      assertEquals(1, scores.state);

      // No server: CONNECT_ERR, then the table.
      System.setProperty("http.proxyPort", String.valueOf(freePort()));
      send(3);
      waitForState(6);
      scores.keyPressed(-22);
      assertEquals(2, scores.state);
   }
}
