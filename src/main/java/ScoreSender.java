/**
 * Sends the selected high-score row online: verifies the user with the name and password of the
 * two edit fields, then submits the row, marks it sent and saves.
 */
final class ScoreSender extends Thread {
   private HighScoreCanvas canvas;

   public ScoreSender(HighScoreCanvas canvas) {
      this.canvas = canvas;
   }

   public void run() {
      String name = HighScoreCanvas.getNameText(this.canvas).toString();
      String password = HighScoreCanvas.getPasswordText(this.canvas).toString();
      int table = this.canvas.tableIndex;
      int row = this.canvas.selectedRow;
      HighScoreCanvas.setStateOf(this.canvas, 3);
      int result = HighScoreCanvas.verifyUser(this.canvas, name, password);
      if (result == -1) {
         HighScoreCanvas.setStateOf(this.canvas, 6);
      } else if (result == 1) {
         HighScoreCanvas.setStateOf(this.canvas, 7);
      } else {
         HighScoreCanvas.getNames(this.canvas)[table][row] = name;
         HighScoreCanvas.getPasswords(this.canvas)[table][row] = password;
         HighScoreCanvas.setStateOf(this.canvas, 5);
         if (HighScoreCanvas.submitRow(this.canvas, row) != 0) {
            HighScoreCanvas.setStateOf(this.canvas, 6);
         } else {
            HighScoreCanvas.getSentFlags(this.canvas)[table][row] = true;
            this.canvas.saveRecords();
            HighScoreCanvas.setStateOf(this.canvas, 2);
         }
      }

      this.canvas.repaintNow();
   }
}
