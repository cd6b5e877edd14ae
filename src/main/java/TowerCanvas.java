/*
 * Runs a falling-tower game on a full-screen MIDP canvas. Five figures drop down a tall tower; the
 * player picks one, presses fire once to start its fall and again to open it and brake, and
 * landing order and landing speed decide rank, score and the stability bar. The constructor loads
 * images, picks size constants from the screen width and height, builds glyph offset tables for
 * the bitmap fonts and ends by calling initGame, which starts the run thread. That thread wakes at
 * most every 40 ms, advances timers and animations, runs the physics in updateFigures while state
 * is 7, and requests a repaint; paint draws the game view and overlays the screen chosen by state.
 * Key presses and most taps end up in handleKey, which moves between screens and sets up each
 * round through startNewRound and resetFigures, with nearly all game data held in static fields
 * that every method reads and writes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas is also the Runnable for its own loop thread: initGame starts a thread on this
 * object, and run keeps looping only while the thread field refers to the thread that is running
 * it.
 */
final class TowerCanvas extends Canvas
   implements Runnable {

   /**
    * Values kept in figureStates. Besides these three, the literal 0 marks a figure that is
    * falling and gaining speed. Idle figures (2) do not move, open ones (1) brake toward minSpeed,
    * and placed ones (3) have landed and hold a rank in figureRanks.
    */
   private static int stateOpen = 1;
   private static int stateIdle = 2;
   private static int statePlaced = 3;

   /**
    * Strings fetched from localizer once in the constructor; they are public and indexed 0 through
    * 12 in the order the constructor fills them.
    */
   public String[] texts = new String[13];

   private String basePath = "";

   /**
    * visible and hidden make hideNotify and showNotify act only on the first call after the
    * opposite one, so a repeated notification neither pauses the game twice nor repeats the sound
    * calls.
    */
   private boolean visible = false;
   private boolean hidden = false;
   /**
    * Extra points for a quick start, from 0 to 1000. handleKey sets it when fire is pressed while
    * the player's figure is still idle after "go", and adds it to totalScore when OK is pressed on
    * the result panel.
    */
   private static long startBonus = 0L;
   /**
    * Time the game was paused; resuming from the pause menu pushes roundStart forward by the time
    * since this moment.
    */
   private static long pausedAt = 0L;
   /**
    * Index of the player's figure, 0 to figureCount - 1, chosen in state 8. It drives scrolling,
    * stability loss, the grave, the blast position and the start bonus.
    */
   private static int selected = 0;
   /**
    * Tower height in pixels from which initGame derives rowCount and towerBottomY; the small
    * layouts in the constructor lower it to 1000.
    */
   private static int maxTowerHeight = 2000;
   private static int figureCount = 5;
   /**
    * Physics in pixels per update step. maxSpeed caps a falling figure, accel is added each step
    * while falling, decel is taken off each step while open until minSpeed, and bounceSpeed is
    * subtracted once when a figure opens. updateInterval is the time in milliseconds between
    * steps.
    */
   private static int maxSpeed = 50;
   private static int minSpeed = 10;
   private static int bounceSpeed = 15;
   private static int accel = 8;
   private static long updateInterval = 50L;
   private static int decel = 2;
   /**
    * Half of the pixels left over when the tower width is split into figureCount columns; added in
    * paint so the columns sit centred.
    */
   private static int offsetX;
   /**
    * 1-based counters. A competition has maxRound rounds and the game ends after maxCompetition
    * competitions; competition - 1 indexes targetScores.
    */
   private static int competition = 1;
   private static int round = 1;
   private static int maxCompetition = 5;
   private static int maxRound = 5;
   /**
    * Per-figure timing for the computer figures. startDelay holds milliseconds after "go" before
    * the figure starts falling, becomes -9999 once it has started, and is -1 for the player's
    * figure. dropDelay holds extra pixels above the opening line, becomes -1 once the figure
    * opens, and is also -1 for the player's figure.
    */
   private static int[] dropDelay;
   private static int[] startDelay;
   private static int[] figureX;
   private static int[] figureY;
   /**
    * Pixels moved per update step. It can turn negative right after bounceSpeed is subtracted,
    * which moves the figure up for that step.
    */
   private static int[] figureVelocity;
   private static int[] figureColors;
   /**
    * Frame of the open sprite, -1 while the figure has not opened; advanceFrames moves it on and
    * drawGame paints it only in the open state.
    */
   private static int[] figureFrame;
   private static int[] figureOffset;
   private static int[] figureExtra;
   /**
    * Per-figure sizes read in loadImages: figureFullHeight and frameWidth come from the open
    * image, figureHeight and figureWidth from the plain image.
    */
   private static int[] figureFullHeight;
   private static int[] figureHeight;
   private static int[] frameWidth;
   private static int[] figureWidth;
   /**
    * Per-figure vertical adjustment, added only to the open sprite's position in drawGame.
    */
   private static int[] heightOffsets;
   private static int totalScore = 0;
   /**
    * Distance above towerBottomY at which figures stop; the landing line used by updateFigures and
    * checkDrops is towerBottomY - landingMargin.
    */
   private static int landingMargin = 0;
   private static int[] targetScores;
   /**
    * Horizontal shift of the tower graphics, which are drawn at 0 - towerInset, and of the start
    * platform and the hand.
    */
   private static int towerInset = 30;
   /**
    * Position of the stability bar: barMargin pixels from the right screen edge and barY pixels
    * from the top.
    */
   private static int barMargin = 0;
   private static int barY = 0;
   /**
    * Start platform: its segments are drawn from towerX - towerInset at height platformY, and the
    * hand sprite sits at cursorY.
    */
   private static int towerX = 60;
   private static int platformY = 263;
   private static int cursorY = 263;
   public static boolean soundOn = false;
   private static boolean vibrationOn = true;
   /**
    * Set once a pass finds no figure still waiting, so checkStarts and checkDrops stop scanning
    * until resetFigures clears them for the next round.
    */
   private static boolean allStartsDone = false;
   private static boolean allDropsDone = false;
   /**
    * True while the explosion plays; updateFigures sets it when stability reaches zero and run
    * clears it after the last blast frame.
    */
   private static boolean blastShown = false;
   /**
    * Set by run at blast frame 2; from then drawGame shows the grave in place of the player's
    * closed figure.
    */
   private static boolean figureHidden = false;
   /**
    * True once every figure is placed. It shows the result panel, adds the OK soft key and lets
    * fire in state 7 move on to scoring.
    */
   private static boolean allPlaced = false;
   /**
    * True while the hand walks out over the platform; run advances it through three steps and
    * clears it at step 2.
    */
   private static boolean bonusWalking = false;
   /**
    * figureX needs the tower image width and the canvas size, so paint computes it on the first
    * frame and this flag keeps it from being redone.
    */
   private static boolean layoutPending = true;
   /**
    * Percentage from 0 to 100, lowered by hard landings in updateFigures and reset to 100 for each
    * new game and competition; barLength is derived from it.
    */
   private static int stability = 100;
   private static int buttonMargin = 30;
   /**
    * Index into startDelayRanges and dropDelayRanges, raised with each new competition so later
    * competitions use shorter random delays.
    */
   private static int levelIndex = 0;
   /**
    * Size of the clip rectangle for the instruction text, set in prepareInstructions.
    */
   private static int textAreaWidth;
   private static int textAreaHeight;
   private static String[] mainMenu;
   private static String[] pauseMenu;
   private static String[] optionLabels;
   private static String[] optionStates;
   private static int mainSelection = 0;
   private static int pauseSelection = 0;
   private static int mainMenuSize = 5;
   private static int pauseMenuSize = 2;
   private static int optionSelection = 0;
   private static int optionCount = 2;
   /**
    * Heights of the menu panels: item count plus two rows of font height, plus half a font height
    * between items. Example: font height 12 and five main items give 7 × 12 + 4 × 6 = 108.
    */
   private static int mainMenuHeight;
   private static int optionsHeight;
   private static int pauseHeight;
   private static int[] figureStates;
   /**
    * Landing order per figure, 1 for the first to land and -9999 before it lands this round.
    * rankBonuses is indexed by rank - 1 and multiplied by 100 for the score.
    */
   private static int[] figureRanks;
   private static int[] rankBonuses;
   /**
    * Per-level ranges indexed by levelIndex: startDelayRanges in milliseconds and dropDelayRanges
    * in pixels, turned into random per-figure values by startNewRound.
    */
   private static int[] startDelayRanges;
   private static int[] dropDelayRanges;
   private static Image fontImage;
   private static Image fontImage2;
   /**
    * updateTimer collects elapsed milliseconds toward the next physics step; roundStart is when
    * the round's countdown began and moves forward after a pause; actionTime is when fire was last
    * pressed during a round.
    */
   private static long updateTimer;
   private static long roundStart;
   private static long actionTime;
   private static int blastWidth;
   private static int blastHeight;
   /**
    * Size of one cell of the 3 × 3 frame image that drawPanel tiles; also used as the padding
    * around text boxes.
    */
   private static int frameCornerWidth;
   private static int frameCornerHeight;
   /**
    * Vertical offset of the instruction text: 0 shows the top, negative values scroll down, and
    * the lowest value the handlers allow is -(textContentHeight - textAreaHeight).
    */
   private static int scrollOffset;
   private static int screenMidY;
   /**
    * Y at which the figures wait at the top of the tower before falling; set per layout in the
    * constructor.
    */
   private static int towerStartY;
   private static String goText1;
   private static String goText2;
   private static String goText3;
   private static String instructionsText;
   /**
    * Line vectors returned by textRenderer.wrap for the instruction and message screens.
    */
   private static Vector instructionLines;
   private static Vector messageLines;
   /**
    * Size of one rank digit; the image holds five frames side by side and frame rank - 1 shows a
    * rank.
    */
   private static int digitWidth;
   private static int digitHeight;
   private static Image digitsImage;
   private static Sprite digitsSprite;
   private static int countdownWidth;
   private static int countdownHeight;
   private static Image countdownImage;
   private static Image goImage;
   private static Sprite countdownSprite;
   private static Image towerTopImage;
   private static Image logoImage;
   private static Image loadingImage;
   private static Image splashImage;
   private static Image buttonFrameImage;
   private static Image tableFrameImage;
   private static Image arrowImage;
   private static Image towerSegmentImage;
   private static Image handImage;
   private static Sprite handSprite;
   private static Image graveImage;
   private static Image towerBottomImage;
   private static Image blastImage;
   private static Sprite blastSprite;
   private static Image[] figureImages;
   private static Image backImage;
   private static Image menuImage;
   private static Image baseImage;
   private static Image arrowsImage;
   private static Sprite arrowSprite;
   private static Sprite backgroundSprite;
   private static Sprite[] figureSprites;
   private static Sprite[] figureOpenSprites;
   /**
    * textBoxWidth is the wrap width of text boxes, textContentHeight the scrollable height of the
    * instructions, and arrowWidth and arrowHeight the size of one scroll arrow frame.
    */
   private int textBoxWidth;
   private int textContentHeight;
   private int arrowWidth;
   private int arrowHeight;
   private int textX = 30;
   private int textY = 250;
   /**
    * How far a panel's header image is lowered over the panel's top edge; set per layout in the
    * constructor.
    */
   private static int frameOffsetY = 0;
   /**
    * Offset tables filled in the constructor from ResourceTables. The Xs arrays hold where each
    * glyph starts, the Widths arrays hold widths with two pixels of padding, and the PaddedXs
    * arrays hold starts in the padded layout; the row arrays are built the same way from the
    * secondary table.
    */
   private static short[] glyphXs;
   private static byte[] glyphWidths;
   private static short[] glyphPaddedXs;
   private static int glyphTotalWidth;
   private static int glyphTotalPaddedWidth;
   private static short[] rowXs;
   private static byte[] rowWidths;
   private static short[] rowPaddedXs;
   private static int rowTotalHeight;
   private static int rowTotalPaddedHeight;
   private static TextEngine localizer = new TextEngine();
   /**
    * Font for the highlighted menu item; bitmapFont draws all other text and is used for every
    * width measurement.
    */
   private static BitmapFont selectedFont;
   /**
    * Nine-frame border sprite used by drawPanel.
    */
   public static Sprite frameSprite;
   public static Image cachedImage;
   public TextRenderer textRenderer = new TextRenderer();
   public static BitmapFont bitmapFont;
   public static TowerCanvas instance;
   // Colour of the text that textRenderer draws.
   public static int textColor = 16777215;
   public static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   // Screen: 0 logo, 2 splash, 3 sound prompt, 4 main menu, 5 options, 6 instructions,
   // 7 game, 8 figure choice, 10 message, 11 instructions before a new game,
   // 12 competition, 13 round, 14 pause
   public int state = 0;
   private static Random random = new Random();
   /**
    * Height above the landing line at which computer figures open, before their dropDelay is
    * added.
    */
   private static int hitRange;
   /**
    * Widths of the last soft key panels drawn. scrollY is the vertical translation of the game
    * view, 0 or negative; overlays drawn after drawGame subtract it so they keep their screen
    * position.
    */
   public static int leftButtonWidth = 0;
   public static int rightButtonWidth = 0;
   public static int scrollY = 0;
   /**
    * The tower body has rowCount rows of rowHeight pixels; towerBottomY is the y of the tower's
    * lower end and the base of the landing line.
    */
   private static int rowCount;
   private static int rowHeight;
   private static int towerBottomY;
   /**
    * 0 to 49, drawn anew each round; it delays "go" by randomDelay × 100 ms and delays the
    * computer starts by the same amount.
    */
   private static int randomDelay = 0;
   private static int barLength;
   private static int barWidth;
   /**
    * countdownTick is tenths of a second since roundStart; lastTick keeps the previous value so
    * each countdown sound fires once, when its threshold is crossed.
    */
   private static long countdownTick = 0L;
   private static boolean countdownEnabled = true;
   private static int lastTick = 0;
   /**
    * bonusStep is the hand frame, 0 to 2; bonusOffsetX is how far the platform reaches to the
    * right.
    */
   private static int bonusStep = 0;
   private static int bonusOffsetX = 0;
   private static long bonusTimer = 0L;
   /**
    * Counts loop iterations after the player's figure stops on the platform; at 10 the message
    * screen opens.
    */
   private int landingCounter = 0;
   /**
    * Set by a press before "go"; updateFigures then stops the player's figure at the platform and
    * sets landed.
    */
   private static boolean dropRequested = false;
   private boolean landed = false;
   /**
    * One figure at a time, blinkFigure, plays frames 0 to 2 of its closed sprite, one frame every
    * blinkPeriod milliseconds.
    */
   private static int blinkFrame = 0;
   private static int blinkFigure = 0;
   private static int blinkPeriod = 100;
   private static long blinkTimer = 0L;
   /**
    * Bounce of the selection arrow in state 8, between 0 and 5 pixels.
    */
   private static boolean arrowPhaseUp = true;
   private static int arrowY = 0;
   private static int blastFrame = 0;
   private static long blastTimer = 0L;
   /**
    * animationTimer gathers elapsed milliseconds; when it reaches animationPeriod, advanceFrames
    * moves each open figure one frame.
    */
   private static int animationPeriod = 10;
   private static long animationTimer = 0L;
   private Thread thread;
   /**
    * Time at the end of the previous loop iteration; every timer adds frameNow - lastFrameEnd.
    */
   private static long lastFrameEnd;
   private int sleepInterval = 10;
   private static long startTime = 0L;
   /**
    * splashDuration is measured from startTime while state 0 shows the logo; logoDuration is
    * measured from logoStart while state 2 shows the splash image.
    */
   private static long splashDuration = 3000L;
   private static int scrollStep = 2;
   private static boolean scrollReleased = false;
   private static long unusedTimer = 0L;
   private static long loadingDuration = 3000L;
   private static long frameNow;
   private static long logoStart = 0L;
   private static long logoDuration = 3000L;
   /**
    * gameAction holds the MIDP game action of the current key, 9999 when there is none. keyFlags
    * is a bitmask of held inputs: 2 up, 4 left, 32 right, 64 down, 256 fire, 512 and 1024 the soft
    * keys.
    */
   private static int gameAction = 9999;
   private static int keyFlags = 0;
   private static int lastKey = 0;
   /**
    * Codes that handleKey compares with for the left and right soft keys; keyPressed and
    * keyReleased do not pass them to getGameAction.
    */
   private static int leftSoftKey = -21;
   private static int rightSoftKey = -22;
   /**
    * dragStartY is the y of the last pointer event inside the text area; dragSpeed is the last
    * drag step, reused as the scroll speed after release.
    */
   private static int dragStartY = 0;
   private static int dragSpeed = 0;

   public TowerCanvas() {
      // Full screen mode is set first so the sizes read below are taken after the switch.
      super.setFullScreenMode(true);
      instance = this;
      figureSprites = new Sprite[figureCount];
      figureOpenSprites = new Sprite[figureCount];
      figureImages = new Image[figureCount];
      figureHeight = new int[figureCount];
      figureFullHeight = new int[figureCount];
      figureWidth = new int[figureCount];
      frameWidth = new int[figureCount];
      figureRanks = new int[figureCount];
      // Tables with five entries each: rankBonuses by rank - 1, targetScores by competition - 1,
      // and the delay ranges by levelIndex, matching five ranks, five competitions and five
      // levels.
      rankBonuses = new int[]{10, 8, 5, 2, 0};
      targetScores = new int[]{4000, 10000, 17000, 25000, 33000};
      startDelayRanges = new int[]{1200, 1000, 800, 600, 400};
      dropDelayRanges = new int[]{70, 60, 50, 35, 20};
      heightOffsets = new int[]{0, 0, 0, 0, 0};
      this.texts[0] = localizer.get("ENTER_NAME");
      this.texts[1] = localizer.get("ENTER_PASS");
      this.texts[2] = localizer.get("OK");
      this.texts[3] = localizer.get("CLEAR");
      this.texts[4] = localizer.get("SEND");
      this.texts[5] = localizer.get("PASS_FOR_USER");
      this.texts[6] = localizer.get("VERIFYING");
      this.texts[7] = localizer.get("CONNECT_ERR");
      this.texts[8] = localizer.get("WRONG_PASS");
      this.texts[9] = localizer.get("SENDING");
      this.texts[10] = localizer.get("BACK");
      this.texts[11] = localizer.get("SYNCH");
      this.texts[12] = localizer.get("SYNCHRO");
      // Screen size is copied before any layout decision below; paint copies it again on every
      // frame.
      Display2.screenWidth = this.getWidth();
      Display2.screenHeight = this.getHeight();

      // A failed load anywhere in this block skips the images after it and leaves their fields
      // null.
      try {
         buttonFrameImage = Image.createImage(this.basePath + "/typek_tabulka.png");
         logoImage = Image.createImage(this.basePath + "/l.png");
         arrowsImage = Image.createImage(this.basePath + "/sipky.png");
         // The arrows image holds two frames side by side: frame 0 is drawn at the top of a text
         // panel and frame 1 at its bottom.
         arrowSprite = new Sprite(arrowsImage, arrowsImage.getWidth() / 2, arrowsImage.getHeight());
         this.arrowHeight = arrowsImage.getHeight();
         this.arrowWidth = arrowsImage.getWidth() / 2;
         // From here only the sprite is used, so the image field is dropped before System.gc().
         arrowsImage = null;
         System.gc();
         fontImage = Image.createImage(this.basePath + "/font.png");
         fontImage2 = Image.createImage(this.basePath + "/font2.png");
         menuImage = Image.createImage(this.basePath + "/kmen.png");
         // Two frames, each half the image width; drawGame alternates them from row to row down
         // the tower.
         backgroundSprite = new Sprite(menuImage, menuImage.getWidth() >> 1, menuImage.getHeight());
         menuImage = null;
         System.gc();
         arrowImage = Image.createImage(this.basePath + "/sipka.png");
         towerTopImage = Image.createImage(this.basePath + "/vrch_strom.png");
         baseImage = Image.createImage(this.basePath + "/spodok_lava.png");
         towerBottomImage = Image.createImage(this.basePath + "/strom_spodok.png");
         towerSegmentImage = Image.createImage(this.basePath + "/natahovaciacast.png");
         handImage = Image.createImage(this.basePath + "/open_hand.png");
         // Three hand frames, selected by bonusStep.
         handSprite = new Sprite(handImage, handImage.getWidth() / 3, handImage.getHeight());
         handImage = null;
         System.gc();
         digitsImage = Image.createImage(this.basePath + "/cisla.png");
         digitWidth = digitsImage.getWidth() / 5;
         digitHeight = digitsImage.getHeight();
         digitsSprite = new Sprite(digitsImage, digitWidth, digitHeight);
         digitsImage = null;
         System.gc();
         tableFrameImage = Image.createImage(this.basePath + "/tabulka.png");
         // A 3 × 3 grid: frames 0, 2, 6 and 8 are corners, 1 and 7 the top and bottom edges, 3 and
         // 5 the left and right edges.
         frameCornerWidth = tableFrameImage.getWidth() / 3;
         frameCornerHeight = tableFrameImage.getHeight() / 3;
         frameSprite = new Sprite(tableFrameImage, frameCornerWidth, frameCornerHeight);
         tableFrameImage = null;
         System.gc();
         countdownImage = Image.createImage(this.basePath + "/123.png");
         // Three frames; drawGame shows frame 2 first, then 1, then 0.
         countdownWidth = countdownImage.getWidth() / 3;
         countdownHeight = countdownImage.getHeight();
         countdownSprite = new Sprite(countdownImage, countdownWidth, countdownHeight);
         countdownImage = null;
         System.gc();
         goImage = Image.createImage(this.basePath + "/go.png");
         graveImage = Image.createImage(this.basePath + "/nahrobok.png");
      } catch (Exception e) {
      }

      // Loaded in its own try so a failure only disables the blast: blastSprite stays null, which
      // drawGame checks, and the blast size is zeroed.
      try {
         blastImage = Image.createImage(this.basePath + "/vybuch.png");
         blastWidth = blastImage.getWidth() / 6;
         blastHeight = blastImage.getHeight();
         blastSprite = new Sprite(blastImage, blastWidth, blastImage.getHeight());
      } catch (Exception e) {
         blastWidth = 0;
         blastHeight = 0;
      }

      // The small layout in the else branch is chosen for width 240, for width 320 with height up
      // to 240, and for width 480 with height up to 360 (the two 480 tests combine to height above
      // 360). Every other screen picks a branch by width: 176, 128, 320, 360 or the default.
      if (Display2.screenWidth != 240 && (Display2.screenWidth != 320 || Display2.screenHeight > 240) && (Display2.screenWidth != 480 || Display2.screenHeight > 360) && (Display2.screenWidth != 480 || Display2.screenHeight > 320)) {
         if (Display2.screenWidth == 176) {
            // The 176 and 128 layouts use a 1000 pixel tower, lower speeds and accelerations,
            // hitRange 144, and replace dropDelayRanges with a smaller set.
            this.frameOffsetY = 10;
            dropDelayRanges = null;
            dropDelayRanges = new int[]{35, 30, 25, 15, 10};
            towerX = 31;
            platformY = 103;
            cursorY = 90;
            barMargin = 5;
            barY = 5;
            towerInset = 10;
            this.textX = 20;
            this.textY = 50;
            towerStartY = 30;
            maxTowerHeight = 1000;
            maxSpeed = 20;
            minSpeed = 4;
            bounceSpeed = 3;
            accel = 4;
            updateInterval = 50L;
            decel = 1;
            landingMargin = 53;
            hitRange = 144;
         } else if (Display2.screenWidth == 128) {
            this.frameOffsetY = 10;
            dropDelayRanges = null;
            dropDelayRanges = new int[]{35, 30, 25, 15, 10};
            towerX = 23;
            platformY = 75;
            cursorY = 66;
            barMargin = 2;
            barY = 2;
            towerInset = 10;
            this.textX = 0;
            this.textY = 20;
            towerStartY = 23;
            maxTowerHeight = 1000;
            maxSpeed = 20;
            minSpeed = 4;
            bounceSpeed = 3;
            accel = 4;
            updateInterval = 50L;
            decel = 1;
            landingMargin = 40;
            hitRange = 144;
         } else if (Display2.screenWidth == 320) {
            this.frameOffsetY = 10;
            towerX = 60;
            platformY = 263;
            cursorY = 230;
            barMargin = 10;
            barY = 10;
            towerInset = 30;
            this.textX = 0;
            this.textY = 0;
            towerStartY = 85;
            landingMargin = 140;
            hitRange = 288;
            maxSpeed = 15;
         } else if (Display2.screenWidth == 360) {
            this.frameOffsetY = 15;
            towerX = 60;
            platformY = 263;
            cursorY = 230;
            barMargin = 10;
            barY = 10;
            towerInset = 30;
            this.textX = 30;
            this.textY = 250;
            towerStartY = 60;
            landingMargin = 140;
            hitRange = 288;
         } else {
            this.frameOffsetY = 15;
            towerX = 60;
            platformY = 263;
            cursorY = 229;
            barMargin = 10;
            barY = 10;
            towerInset = 30;
            this.textX = 30;
            this.textY = 250;
            towerStartY = 70;
            landingMargin = 140;
            hitRange = 288;
         }
      } else {
         this.frameOffsetY = 10;
         dropDelayRanges = null;
         dropDelayRanges = new int[]{35, 30, 25, 15, 10};
         towerX = 44;
         platformY = 139;
         cursorY = 121;
         barMargin = 5;
         barY = 5;
         towerInset = 10;
         this.textX = 20;
         this.textY = 50;
         towerStartY = 38;
         maxTowerHeight = 1000;
         maxSpeed = 20;
         minSpeed = 5;
         bounceSpeed = 4;
         accel = 4;
         updateInterval = 50L;
         decel = 2;
         landingMargin = 70;
         hitRange = 144;
      }

      glyphXs = new short[ResourceTables.primaryBytes.length];
      glyphWidths = new byte[ResourceTables.primaryBytes.length];
      glyphPaddedXs = new short[ResourceTables.primaryBytes.length];

      int index;
      // Every glyph except the last one gets two pixels of padding
      for(index = 0; index < ResourceTables.primaryBytes.length; ++index) {
         if (index != ResourceTables.primaryBytes.length - 1) {
            glyphWidths[index] = (byte)(ResourceTables.primaryBytes[index] + 2);
         } else {
            glyphWidths[index] = ResourceTables.primaryBytes[index];
         }

         // glyphXs[i] is the sum of the unpadded widths before glyph i and glyphPaddedXs[i] the
         // sum of the padded widths before it, so each glyph starts where the previous one ends in
         // its layout.
         glyphXs[index] = (short)glyphTotalWidth;
         glyphPaddedXs[index] = (short)glyphTotalPaddedWidth;
         glyphTotalWidth += ResourceTables.primaryBytes[index];
         glyphTotalPaddedWidth += glyphWidths[index];
      }

      rowXs = new short[ResourceTables.secondaryBytes.length];
      rowWidths = new byte[ResourceTables.secondaryBytes.length];
      rowPaddedXs = new short[ResourceTables.secondaryBytes.length];

      for(index = 0; index < ResourceTables.secondaryBytes.length; ++index) {
         if (index != ResourceTables.secondaryBytes.length - 1) {
            rowWidths[index] = (byte)(ResourceTables.secondaryBytes[index] + 2);
         } else {
            rowWidths[index] = ResourceTables.secondaryBytes[index];
         }

         rowXs[index] = (short)rowTotalHeight;
         rowPaddedXs[index] = (short)rowTotalPaddedHeight;
         rowTotalHeight += ResourceTables.secondaryBytes[index];
         rowTotalPaddedHeight += rowWidths[index];
      }

      // The primary tables are used above width 240 except at 320 × 240 or less and at 480 × 320
      // or 480 × 360; width 128 and the other small screens use the secondary tables, with -1 or 0
      // as the fifth argument.
      if (Display2.screenWidth > 240 && (Display2.screenWidth != 320 || Display2.screenHeight > 240) && (Display2.screenWidth != 480 || Display2.screenHeight != 320 && Display2.screenHeight != 360)) {
         bitmapFont = new BitmapFont(fontImage, ResourceTables.primaryShorts, glyphXs, ResourceTables.primaryBytes, 1, false);
         selectedFont = new BitmapFont(fontImage2, ResourceTables.primaryShorts, glyphXs, ResourceTables.primaryBytes, 1, false);
      } else if (Display2.screenWidth == 128) {
         bitmapFont = new BitmapFont(fontImage, ResourceTables.secondaryShorts, rowXs, ResourceTables.secondaryBytes, -1, false);
         selectedFont = new BitmapFont(fontImage2, ResourceTables.secondaryShorts, rowXs, ResourceTables.secondaryBytes, -1, false);
      } else {
         bitmapFont = new BitmapFont(fontImage, ResourceTables.secondaryShorts, rowXs, ResourceTables.secondaryBytes, 0, false);
         selectedFont = new BitmapFont(fontImage2, ResourceTables.secondaryShorts, rowXs, ResourceTables.secondaryBytes, 0, false);
      }

      pauseMenu = new String[pauseMenuSize];
      pauseMenu[0] = localizer.get("CONTINUE");
      pauseMenu[1] = localizer.get("MAIN_MENU");
      mainMenu = new String[mainMenuSize];
      mainMenu[0] = localizer.get("NEW_GAME");
      mainMenu[1] = localizer.get("OPTIONS");
      mainMenu[2] = localizer.get("INST");
      mainMenu[3] = localizer.get("TOP_SCORE");
      mainMenu[4] = localizer.get("QUIT");
      optionLabels = new String[]{localizer.get("SOUNDS"), localizer.get("VIBRATION")};
      // Entries 0 and 1 start as OFF and ON, matching soundOn false and vibrationOn true;
      // handleMenuAction rewrites them on each toggle.
      optionStates = new String[]{" " + localizer.get("OFF"), " " + localizer.get("ON"), ""};
      mainMenuHeight = (mainMenuSize + 2) * bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1) * (mainMenuSize - 1);
      optionsHeight = (optionCount + 2) * bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1) * (optionCount - 1);
      pauseHeight = (pauseMenuSize + 2) * bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1) * (pauseMenuSize - 1);
      // The stability bar takes a third of the screen width; barLength is the filled part of it.
      barWidth = Display2.screenWidth / 3;
      this.textRenderer.useSystemFont = true;
      this.textRenderer.init();
      this.textRenderer.font = systemFont;
      // + binds tighter than <<, so this removes twice (textX + frameCornerWidth). Example: width
      // 360, textX 30 and a 10 pixel corner give 360 - 80 = 280.
      this.textBoxWidth = Display2.screenWidth - (this.textX + frameCornerWidth << 1);
      if (Display2.screenWidth == 128) {
         this.textBoxWidth = Display2.screenWidth - (this.textX + frameCornerWidth << 1);
      }

      goText1 = localizer.get("GO_1");
      goText2 = localizer.get("GO_2");
      goText3 = localizer.get("GO_3");
      instructionsText = localizer.get("INSTRUCTIONS");
      // startTime starts the logo timer read by run in state 0. initGame comes last because it
      // starts the loop thread, which reads the fields set above.
      startTime = System.currentTimeMillis();
      this.initGame();
   }

   /**
    * Loads the five figures. The _p image, three frames wide, is the sprite while open. The
    * plain image has four frames on screens wider than 240 and taller than 320 except 360 high,
    * and three otherwise. figureImages ends holding the plain image, whose height drawGame uses
    * for both sprites.
    */
   private void loadImages() {
      // An exception stops the loop, so every figure after the failing one keeps a null sprite.
      try {
         backImage = Image.createImage(this.basePath + "/back.png");

         for(int index = 0; index < figureCount; ++index) {
            // The open image is read first for its full height and frame width; the field is then
            // replaced by the plain image.
            figureImages[index] = Image.createImage(this.basePath + "/fig" + (index + 1) + "_p.png");
            figureFullHeight[index] = figureImages[index].getHeight();
            frameWidth[index] = figureImages[index].getWidth() / 3;
            figureOpenSprites[index] = new Sprite(figureImages[index], figureImages[index].getWidth() / 3, figureImages[index].getHeight());
            figureImages[index] = Image.createImage(this.basePath + "/fig" + (index + 1) + ".png");
            figureHeight[index] = figureImages[index].getHeight();
            int frames;
            if (Display2.screenWidth > 240 && Display2.screenHeight > 320 && Display2.screenHeight != 320 && Display2.screenHeight != 360) {
               frames = 4;
            } else {
               frames = 3;
            }

            figureWidth[index] = figureImages[index].getWidth() / frames;
            figureSprites[index] = new Sprite(figureImages[index], figureImages[index].getWidth() / frames, figureImages[index].getHeight());
         }
      } catch (Exception e) {
         new StringBuffer("Error loading game :");
      }
   }

   /**
    * Only a running round (state 7) becomes the pause screen; pausedAt lets the resume in
    * handleKey push roundStart forward by the time spent away.
    */
   protected final void hideNotify() {
      if (!this.hidden) {
         if (this.state == 7) {
            this.state = 14;
            pausedAt = System.currentTimeMillis();
         }

         if (soundOn) {
            X.sound.stop();
         }

         this.hidden = true;
         this.visible = false;
      }
   }

   /**
    * On the menu, options and instruction screens, becoming visible again calls X.sound.stop and
    * then X.sound.play(0, -1); other screens make no sound call here.
    */
   protected final void showNotify() {
      if (!this.visible) {
         if (this.state == 6 || this.state == 4 || this.state == 5) {
            X.sound.stop();
            X.sound.play(0, -1);
         }

         this.hidden = false;
         this.visible = true;
      }
   }

   /**
    * Allocates the per-figure arrays, puts every figure idle at towerStartY with no open frame,
    * sizes the tower and starts the loop thread. It needs towerStartY and the tower images from
    * the constructor, and the thread must start last because run reads these arrays.
    */
   private void initGame() {
      super.setFullScreenMode(true);
      figureFrame = new int[figureCount];
      figureX = new int[figureCount];
      figureY = new int[figureCount];
      figureVelocity = new int[figureCount];
      figureStates = new int[figureCount];
      figureOffset = new int[figureCount];
      figureExtra = new int[figureCount];
      figureColors = new int[figureCount];
      startDelay = new int[figureCount];
      dropDelay = new int[figureCount];
      figureColors[0] = 65535;
      figureColors[1] = 16711680;
      figureColors[2] = 65280;
      figureColors[3] = 255;
      figureColors[4] = 16776960;

      for(int index = 0; index < figureCount; ++index) {
         figureY[index] = towerStartY;
         figureVelocity[index] = 0;
         figureStates[index] = stateIdle;
         figureOffset[index] = 0;
         figureExtra[index] = 0;
         figureFrame[index] = -1;
      }

      rowHeight = backgroundSprite.getHeight();
      // Only whole rows fit. Example: height 2000, top 100, bottom 150 and rows of 60 give 1750 /
      // 60 = 29 rows, so towerBottomY is 29 × 60 + 250 = 1990, never above maxTowerHeight.
      rowCount = (maxTowerHeight - towerTopImage.getHeight() - towerBottomImage.getHeight()) / rowHeight;
      towerBottomY = rowCount * rowHeight + towerTopImage.getHeight() + towerBottomImage.getHeight();
      barLength = computeBarLength();
      this.thread = new Thread(this);
      this.thread.start();
      System.gc();
   }

   /**
    * Java's % keeps the sign of the dividend, so the remainder lies between -(bound - 1) and bound
    * - 1 and Math.abs maps it into 0 to bound - 1; bound must be positive. Example: -7 % 5 is -2,
    * giving 2.
    */
   private static int randomInt(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * One physics step, called by run every updateInterval ms while state is 7. For each moving
    * figure it adjusts the velocity by state, lands the figure if its next position reaches the
    * landing line, assigns its rank, and then moves or clamps it.
    */
   private void updateFigures() {
      for(int index = 0; index < figureCount; ++index) {
         if (figureStates[index] != stateIdle) {
            // State 0 gains accel per step up to maxSpeed; open figures lose decel per step down
            // to minSpeed. Example, large layout: 42 + 8 = 50 is not below 50, so the speed is set
            // to 50.
            if (figureStates[index] == 0) {
               if (figureVelocity[index] + accel < maxSpeed) {
                  figureVelocity[index] += accel;
               } else {
                  figureVelocity[index] = maxSpeed;
               }
            } else if (figureStates[index] == stateOpen) {
               if (figureVelocity[index] - decel > minSpeed) {
                  figureVelocity[index] -= decel;
               } else {
                  figureVelocity[index] = minSpeed;
               }
            }

            // A landing needs a falling or open figure whose next step reaches the line. Example:
            // towerBottomY 2000 and landingMargin 140 put the line at 1860.
            if (figureY[index] + figureVelocity[index] >= towerBottomY - landingMargin && (figureStates[index] == 0 || figureStates[index] == stateOpen)) {
               if (index == selected) {
                  // Landing faster than the minimum speed costs stability
                  if (Display2.screenWidth <= 240) {
                     // - binds tighter than <<, so the loss is (v - minSpeed) × 2 × 3. Example: v
                     // 20 and minSpeed 5 give 15 × 2 = 30, times 3 = 90 points. Landing at exactly
                     // minSpeed costs nothing and does not vibrate.
                     if ((figureVelocity[index] - minSpeed << 1) * 3 > 0) {
                        vibrate();
                     }

                     stability -= (figureVelocity[index] - minSpeed << 1) * 3;
                  } else {
                     if (figureVelocity[index] - minSpeed << 1 > 0) {
                        vibrate();
                     }

                     // Larger screens lose twice the excess speed: v 15 with minSpeed 10 costs 10
                     // points.
                     stability -= figureVelocity[index] - minSpeed << 1;
                  }

                  // Stability is clamped at 0 and the explosion starts; fire on the result panel
                  // then shows goText2 instead of scoring the round.
                  if (stability <= 0) {
                     stability = 0;
                     blastShown = true;
                  }

                  barLength = computeBarLength();
               }

               // The rank is one more than the figures already placed, counted before this one is
               // marked, so the first to land gets 1; figures landing in the same step get
               // consecutive ranks in index order.
               int rank = 1;

               for(int other = 0; other < figureCount; ++other) {
                  if (figureStates[other] == statePlaced) {
                     ++rank;
                  }
               }

               figureRanks[index] = rank;
               figureStates[index] = statePlaced;
               // Set true first, then cleared by the loop below if any figure is not yet placed.
               allPlaced = true;
               // X.sound.play(1, 1) is called only when the player's figure lands first.
               if (index == selected && figureRanks[index] == 1) {
                  X.sound.play(1, 1);
               }

               for(int other = 0; other < figureCount; ++other) {
                  if (figureStates[other] != statePlaced) {
                     allPlaced = false;
                  }
               }

               figureVelocity[index] = 0;
               // The landed figure is parked exactly on the line with zero speed.
               figureY[index] = towerBottomY - landingMargin;
            }

            // Any figure reaching the line is clamped to it. After an early press the player's
            // figure instead stops half its height above platformY and landed is set, which starts
            // the counter in run. Otherwise the figure moves by its velocity.
            if (figureY[index] + figureVelocity[index] >= towerBottomY - landingMargin) {
               new StringBuffer("pristava :");
               figureY[index] = towerBottomY - landingMargin;
            } else if (index == selected && dropRequested && figureY[selected] + figureVelocity[selected] >= platformY - (figureHeight[index] >> 1)) {
               figureY[selected] = platformY - (figureHeight[index] >> 1);
               this.landed = true;
            } else {
               figureY[index] += figureVelocity[index];
            }
         }
      }

   }

   /**
    * Wraps the text with the system font to textBoxWidth, calls X.sound.play(2, 1) and switches to
    * state 10, whose fire action passes totalScore on and returns to the main menu.
    */
   private void showMessage(String message) {
      this.textRenderer.useSystemFont = true;
      this.textRenderer.init();
      this.textRenderer.font = systemFont;
      messageLines = this.textRenderer.wrap(message, this.textBoxWidth);
      X.sound.play(2, 1);
      this.state = 10;
   }

   /**
    * Wraps the instructions and sets the clip size and scroll limit read by paint, run and the
    * input handlers. textContentHeight counts two lines fewer than were wrapped, at bitmap font
    * height. Example: 20 lines at height 12 give 216, so with a 150 pixel area scrollOffset may
    * reach -66.
    */
   private void prepareInstructions() {
      this.textRenderer.useSystemFont = true;
      this.textRenderer.init();
      this.textRenderer.font = systemFont;
      instructionLines = this.textRenderer.wrap(instructionsText, this.textBoxWidth);
      textAreaWidth = Display2.screenWidth - (this.textX + frameCornerWidth << 1);
      textAreaHeight = Display2.screenHeight - this.textY - bitmapFont.getHeight() * 3 - (frameCornerWidth << 1);
      this.textContentHeight = (instructionLines.size() - 2) * bitmapFont.getHeight();
   }

   /**
    * Applies an options entry: 0 toggles sound, 1 toggles vibration, 2 returns to the main menu.
    * The matching optionStates entry is rewritten so drawOptionsMenu shows the new value.
    */
   private void handleMenuAction(int option) {
      switch(option) {
      case 0:
         if (soundOn) {
            soundOn = false;
            optionStates[0] = " " + localizer.get("OFF");
            X.sound.stop();
         } else {
            soundOn = true;
            optionStates[0] = " " + localizer.get("ON");
            // Turning sound on calls X.sound.load(0) and then X.sound.play(0, -1), the same play
            // call made when returning to the main menu.
            X.sound.load(0);
            X.sound.play(0, -1);
         }
         return;
      case 1:
         if (vibrationOn) {
            vibrationOn = false;
            optionStates[1] = " " + localizer.get("OFF");
            return;
         }

         vibrationOn = true;
         optionStates[1] = " " + localizer.get("ON");
         // vibrate acts only while vibrationOn is true, so the device vibrates once on enabling
         // and not on disabling.
         vibrate();
         return;
      case 2:
         this.state = 4;
         return;
      default:
      }
   }

   /**
    * Opens the other figures once they pass the line towerBottomY - landingMargin - hitRange -
    * dropDelay. Example: 2000, 140, 288 and dropDelay 100 give 1472, so a larger dropDelay opens
    * earlier. Opening sets dropDelay to -1 and gives the same upward kick as dropCurrentFigure.
    */
   private static void checkDrops() {
      if (!allDropsDone) {
         // Assumed done, then cleared if any figure still has a dropDelay of 0 or more. After a
         // pass that finds none, the method returns at once until resetFigures clears
         // allDropsDone.
         allDropsDone = true;

         for(int index = 0; index < figureCount; ++index) {
            if (dropDelay[index] >= 0) {
               allDropsDone = false;
               // startDelay -1 marks the player's figure, which opens only through a key press.
               if (startDelay[index] != -1 && figureY[index] > towerBottomY - landingMargin - hitRange - dropDelay[index]) {
                  dropDelay[index] = -1;
                  figureStates[index] = stateOpen;
                  figureFrame[index] = 0;
                  figureVelocity[index] -= bounceSpeed;
               }
            }
         }
      }

   }

   /**
    * The first press moves the chosen figure from idle to state 0, where it accelerates. The
    * second press opens it: open state, frame 0, and velocity reduced by bounceSpeed. Later
    * presses do nothing.
    */
   private static void dropCurrentFigure() {
      if (figureStates[selected] == 0) {
         figureStates[selected] = stateOpen;
         figureFrame[selected] = 0;
         figureVelocity[selected] -= bounceSpeed;
      } else if (figureStates[selected] == stateIdle) {
         figureStates[selected] = 0;
      }

   }

   private static void drawSplash(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
      if (splashImage != null) {
         graphics.drawImage(splashImage, 0, 0, 0);
      }

   }

   /**
    * Draws a soft key panel with its label at the bottom left or right. At width 128 it is label
    * width + 6 by font height + 6; elsewhere it is label width + buttonMargin by two font heights,
    * and that width is stored in leftButtonWidth or rightButtonWidth. Subtracting scrollY keeps it
    * at the screen bottom after drawGame's translate. handleSoftKeys tests touches against the
    * same label width + buttonMargin.
    */
   public static void drawButton(String label, boolean left, Graphics graphics) {
      new StringBuffer("paint button ");
      int labelWidth = bitmapFont.stringWidth(label);
      if (Display2.screenWidth == 128) {
         if (left) {
            drawPanel(0, Display2.screenHeight - (bitmapFont.getHeight() + 6) - scrollY, labelWidth + 6, bitmapFont.getHeight() + 6, false, graphics);
            bitmapFont.drawString(graphics, 3, Display2.screenHeight - bitmapFont.getHeight() - 3 - scrollY, label);
         } else {
            drawPanel(Display2.screenWidth - (labelWidth + 6), Display2.screenHeight - (bitmapFont.getHeight() + 6) - scrollY, labelWidth + 6, bitmapFont.getHeight() + 6, false, graphics);
            bitmapFont.drawString(graphics, Display2.screenWidth - labelWidth - 3, Display2.screenHeight - bitmapFont.getHeight() - 3 - scrollY, label);
         }
      } else if (left) {
         new StringBuffer("LEFT W ");
         leftButtonWidth = labelWidth + buttonMargin;
         drawPanel(0, Display2.screenHeight - (bitmapFont.getHeight() << 1) - scrollY, leftButtonWidth, bitmapFont.getHeight() << 1, false, graphics);
         bitmapFont.drawString(graphics, buttonMargin >> 1, Display2.screenHeight - bitmapFont.getHeight() - (bitmapFont.getHeight() >> 1) - scrollY, label);
      } else {
         rightButtonWidth = labelWidth + buttonMargin;
         drawPanel(Display2.screenWidth - (labelWidth + buttonMargin), Display2.screenHeight - (bitmapFont.getHeight() << 1) - scrollY, rightButtonWidth, bitmapFont.getHeight() << 1, false, graphics);
         bitmapFont.drawString(graphics, Display2.screenWidth - labelWidth - (buttonMargin >> 1), Display2.screenHeight - bitmapFont.getHeight() - (bitmapFont.getHeight() >> 1) - scrollY, label);
      }

   }

   /**
    * Height of a soft key panel outside the width 128 layout.
    */
   public static int buttonHeight() {
      return bitmapFont.getHeight() << 1;
   }

   // Draws a framed box from the nine frames of the table sprite
   public static void drawPanel(int x, int y, int width, int height, boolean withHeader, Graphics graphics) {
      graphics.setColor(1969411);
      // Interior fill, inset by one cell on every side.
      graphics.fillRect(x + frameCornerWidth, y + frameCornerHeight, width - (frameCornerWidth << 1), height - (frameCornerHeight << 1));
      // Top and bottom edge tiles are clipped to the span between the corners, so the loop may
      // draw past the right end without covering a corner.
      graphics.setClip(x + frameSprite.getWidth(), y, width - (frameSprite.getWidth() << 1), height);

      int step;
      // width / cell + 1 tiles cover the whole width. Example: width 100 and a 10 pixel cell draw
      // 11 tiles starting at x, x + 10, up to x + 100.
      for(step = 0; step < width / frameSprite.getWidth() + 1; ++step) {
         frameSprite.setFrame(1);
         frameSprite.setPosition(x + frameCornerWidth * step, y);
         frameSprite.paint(graphics);
         frameSprite.setFrame(7);
         frameSprite.setPosition(x + frameCornerWidth * step, y + height - frameCornerHeight);
         frameSprite.paint(graphics);
      }

      // Clip back to the screen; the height subtracts scrollY because the coordinates may be
      // translated by drawGame.
      graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - scrollY);
      // Side tiles start one cell below the top and step down while step × cell < height; one more
      // tile placed two cells above the bottom closes the gap. Example: height 45 with 10 pixel
      // cells draws at y + 10, y + 20 and then y + 25.
      if (height > frameCornerHeight << 1) {
         for(step = 3; step * frameCornerHeight < height; ++step) {
            frameSprite.setFrame(3);
            frameSprite.setPosition(x, y + frameCornerHeight * (step - 2));
            frameSprite.paint(graphics);
            frameSprite.setFrame(5);
            frameSprite.setPosition(x + width - frameCornerWidth, y + frameCornerHeight * (step - 2));
            frameSprite.paint(graphics);
         }

         frameSprite.setFrame(3);
         frameSprite.setPosition(x, y + height - (frameCornerHeight << 1));
         frameSprite.paint(graphics);
         frameSprite.setFrame(5);
         frameSprite.setPosition(x + width - frameCornerWidth, y + height - (frameCornerHeight << 1));
         frameSprite.paint(graphics);
      }

      // Corners are drawn last so they sit over any overlapping edge tile.
      frameSprite.setFrame(0);
      frameSprite.setPosition(x, y);
      frameSprite.paint(graphics);
      frameSprite.setFrame(2);
      frameSprite.setPosition(x + width - frameCornerWidth, y);
      frameSprite.paint(graphics);
      frameSprite.setFrame(6);
      frameSprite.setPosition(x, y + height - frameCornerHeight);
      frameSprite.paint(graphics);
      frameSprite.setFrame(8);
      frameSprite.setPosition(x + width - frameCornerWidth, y + height - frameCornerHeight);
      frameSprite.paint(graphics);
      if (withHeader) {
         // Header image centred above the panel and lowered by frameOffsetY so it overlaps the top
         // edge.
         graphics.drawImage(buttonFrameImage, x + (width - buttonFrameImage.getWidth() >> 1), y - buttonFrameImage.getHeight() + frameOffsetY, 0);
      }

   }

   /**
    * Picks the panel's left edge and width by screen size, then draws the items centred. Example:
    * width 240 gives left 60 - 10 = 50 and width 140; width 176 gives left 44 / 2 = 22 and width
    * 22 × 6 = 132.
    */
   private static void drawMainMenu(Graphics graphics) {
      int left = Display2.screenWidth >> 2;
      int width = Display2.screenWidth >> 1;
      if (Display2.screenWidth == 320 && Display2.screenHeight == 480) {
         left = 0;
         width = Display2.screenWidth;
      } else if (Display2.screenWidth == 360) {
         left = Display2.screenWidth >> 3;
         width = (Display2.screenWidth >> 2) * 3;
      } else if (Display2.screenWidth == 240) {
         left -= 10;
         width += 20;
      }

      if (Display2.screenWidth == 176) {
         left /= 2;
         width = left * 6;
      } else if (Display2.screenWidth == 320 && Display2.screenHeight == 240) {
         left /= 2;
         width = left * 6;
      } else if (Display2.screenWidth == 128) {
         left = 0;
         width = Display2.screenWidth;
      }

      // No header image on screens 128 pixels wide or less.
      if (Display2.screenWidth <= 128) {
         drawPanel(left, (Display2.screenHeight - mainMenuHeight >> 1) - scrollY, width, mainMenuHeight, false, graphics);
      } else {
         drawPanel(left, (Display2.screenHeight - mainMenuHeight >> 1) - scrollY, width, mainMenuHeight, true, graphics);
      }

      for(int item = 0; item < mainMenuSize; ++item) {
         BitmapFont font = mainSelection == item ? selectedFont : bitmapFont;
         // Item i sits at the panel top + one font height + i × 1.5 font heights; pointerPressed
         // tests the same bands, so both must change together. The highlighted item uses
         // selectedFont but is centred with bitmapFont's width.
         font.drawString(graphics, Display2.screenWidth - bitmapFont.stringWidth(mainMenu[item]) >> 1, (Display2.screenHeight - mainMenuHeight >> 1) + bitmapFont.getHeight() + item * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1)) - scrollY, mainMenu[item]);
      }

   }

   /**
    * Same layout as the main menu without the width 240 and 320 × 240 adjustments, using
    * pauseHeight and pauseSelection.
    */
   private static void drawPauseMenu(Graphics graphics) {
      int left = Display2.screenWidth >> 2;
      int width = Display2.screenWidth >> 1;
      if (Display2.screenWidth == 320 && Display2.screenHeight == 480) {
         left = 0;
         width = Display2.screenWidth;
      } else if (Display2.screenWidth == 360) {
         left = Display2.screenWidth >> 3;
         width = (Display2.screenWidth >> 2) * 3;
      }

      if (Display2.screenWidth == 176) {
         left /= 2;
         width = left * 6;
      } else if (Display2.screenWidth == 128) {
         left = 0;
         width = Display2.screenWidth;
      }

      drawPanel(left, (Display2.screenHeight - pauseHeight >> 1) - scrollY, width, pauseHeight, true, graphics);

      for(int item = 0; item < pauseMenuSize; ++item) {
         BitmapFont font = pauseSelection == item ? selectedFont : bitmapFont;
         font.drawString(graphics, Display2.screenWidth - bitmapFont.stringWidth(pauseMenu[item]) >> 1, (Display2.screenHeight - pauseHeight >> 1) + bitmapFont.getHeight() + item * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1)) - scrollY, pauseMenu[item]);
      }

   }

   /**
    * A 70 ms pulse through the display of X.instance; any Throwable from the call is ignored.
    */
   private static void vibrate() {
      if (vibrationOn) {
         try {
            Display.getDisplay(X.instance).vibrate(70);
         } catch (Throwable e) {
         }
      }

   }

   /**
    * Same width rules as the main menu; each row is a label plus its optionStates suffix, and the
    * Back soft key returns to the main menu.
    */
   private static void drawOptionsMenu(Graphics graphics) {
      int left = Display2.screenWidth >> 2;
      int width = Display2.screenWidth >> 1;
      if (Display2.screenWidth == 320 && Display2.screenHeight == 480) {
         left = 0;
         width = Display2.screenWidth;
      } else if (Display2.screenWidth == 360) {
         left = Display2.screenWidth >> 3;
         width = (Display2.screenWidth >> 2) * 3;
      } else if (Display2.screenWidth == 240) {
         left -= 10;
         width += 20;
      }

      if (Display2.screenWidth == 176) {
         left /= 2;
         width = left * 6;
      } else if (Display2.screenWidth == 320 && Display2.screenHeight == 240) {
         left /= 2;
         width = left * 6;
      } else if (Display2.screenWidth == 128) {
         left = 0;
         width = Display2.screenWidth;
      }

      drawPanel(left, Display2.screenHeight - optionsHeight >> 1, width, optionsHeight, true, graphics);
      drawButton(localizer.get("BACK"), true, graphics);

      for(int item = 0; item < optionCount; ++item) {
         String label = optionLabels[item] + optionStates[item];
         BitmapFont font;
         if (optionSelection == item) {
            font = selectedFont;
         } else {
            font = bitmapFont;
         }

         font.drawString(graphics, Display2.screenWidth - bitmapFont.stringWidth(label) >> 1, (Display2.screenHeight - optionsHeight >> 1) + bitmapFont.getHeight() + item * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1)), label);
      }

   }

   public static void drawBackImage(Graphics graphics) {
      if (backImage != null) {
         graphics.drawImage(backImage, 0, 0, 0);
      }

   }

   /**
    * Multiplies before dividing so integer division loses as little as possible. Example: barWidth
    * 120 and stability 70 give 120 × 70 / 100 = 84.
    */
   private static int computeBarLength() {
      return barWidth * stability / 100;
   }

   /**
    * "go" falls at roundStart + 6000 + randomDelay × 100 ms (tick 60 + randomDelay), so a computer
    * figure starts startDelay ms after it. Example: level 0 gives startDelay randomInt(1200) +
    * 600, between 600 and 1799 ms after go. Started figures get -9999 and state 0; the player's -1
    * fails the > 0 test.
    */
   private static void checkStarts() {
      if (!allStartsDone) {
         allStartsDone = true;

         for(int index = 0; index < figureCount; ++index) {
            if (startDelay[index] > 0) {
               allStartsDone = false;
               if (roundStart + startDelay[index] < System.currentTimeMillis() - 6000L - randomDelay * 100) {
                  startDelay[index] = -9999;
                  figureStates[index] = 0;
               }
            }
         }
      }

   }

   /**
    * Puts every figure idle at towerStartY with no speed and clears the round flags; figureRanks,
    * figureFrame, the delays and stability are left to the callers.
    */
   private void resetFigures() {
      for(int index = 0; index < figureCount; ++index) {
         figureY[index] = towerStartY;
         figureVelocity[index] = 0;
         figureStates[index] = stateIdle;
         figureOffset[index] = 0;
      }

      this.landingCounter = 0;
      this.landed = false;
      allStartsDone = false;
      allDropsDone = false;
      blastShown = false;
      figureHidden = false;
      bonusStep = 0;
      bonusOffsetX = 0;
      bonusWalking = false;
      dropRequested = false;
   }

   /**
    * Sets every rank to -9999, every open frame to -1 and every delay to a random value, then
    * exempts the player's figure by setting its delays to -1. roundStart restarts the countdown,
    * so the round begins at tick 0.
    */
   private void startNewRound() {
      this.resetFigures();

      for(int index = 0; index < figureCount; ++index) {
         figureRanks[index] = -9999;
         figureFrame[index] = -1;
         randomDelay = randomInt(50);
         startDelay[index] = randomInt(startDelayRanges[levelIndex]) + (startDelayRanges[levelIndex] >> 1);
         // Example, level 0 on the large layout: randomInt(70) << 1 gives an even number from 0 to
         // 138 pixels.
         dropDelay[index] = randomInt(dropDelayRanges[levelIndex]) << 1;
      }

      startDelay[selected] = -1;
      dropDelay[selected] = -1;
      roundStart = System.currentTimeMillis();
      barLength = computeBarLength();
      allPlaced = false;
      this.resetFigures();
   }

   /**
    * Each period, open figures move one frame. At frame 2, figures 0, 2 and 3 go back to 1 and
    * keep alternating between 1 and 2, while figures 1 and 4 stay on frame 2.
    */
   private static void advanceFrames() {
      if ((animationTimer += frameNow - lastFrameEnd) >= animationPeriod) {
         for(int index = 0; index < figureCount; ++index) {
            if (figureFrame[index] != -1) {
               if (figureFrame[index] == 2) {
                  if (index == 0 || index == 2 || index == 3) {
                     figureFrame[index] = 1;
                  }
               } else {
                  ++figureFrame[index];
               }
            }
         }

         animationTimer = 0L;
      }

   }

   /**
    * Draws the back image, the tower, all figures with their ranks, the blast, the platform, the
    * hand and the countdown, with the tower scrolled by scrollY.
    */
   private static void drawGame(Graphics graphics) {
      drawBackImage(graphics);
      // Scroll so that the chosen figure stays in the middle of the screen
      if (figureY[selected] <= screenMidY) {
         scrollY = 0;
      } else if (figureY[selected] + screenMidY > towerBottomY) {
         scrollY = -(towerBottomY - Display2.screenHeight);
      } else {
         scrollY = -(figureY[selected] - screenMidY);
      }

      // The translation stays in force for the rest of paint, which is why later overlays subtract
      // scrollY.
      graphics.translate(0, scrollY);

      for(int row = 0; row < rowCount; ++row) {
         backgroundSprite.setFrame(row % 2);
         backgroundSprite.setPosition(0 - towerInset, towerTopImage.getHeight() + rowHeight * row);
         backgroundSprite.paint(graphics);
      }

      graphics.drawImage(towerTopImage, 0 - towerInset, 0, 0);
      graphics.drawImage(baseImage, 0, towerBottomY - baseImage.getHeight(), 0);
      graphics.drawImage(towerBottomImage, 0 - towerInset, towerBottomY - towerBottomImage.getHeight(), 0);

      for(int index = 0; index < figureCount; ++index) {
         if (figureStates[index] == stateOpen) {
            figureOpenSprites[index].setFrame(figureFrame[index]);
            // figureImages holds the plain image, so the open sprite is raised by its extra
            // height; both sprites then end at figureY + figureHeight / 2.
            figureOpenSprites[index].setPosition(figureX[index] - (frameWidth[index] >> 1), figureY[index] - (figureImages[index].getHeight() >> 1) - (figureFullHeight[index] - figureHeight[index]) + heightOffsets[index]);
            figureOpenSprites[index].paint(graphics);
         } else if (index != selected || !figureHidden) {
            if (index == blinkFigure) {
               figureSprites[index].setFrame(blinkFrame);
            } else {
               figureSprites[index].setFrame(0);
            }

            figureSprites[index].setPosition(figureX[index] - (figureWidth[index] >> 1), figureY[index] - (figureImages[index].getHeight() >> 1));
            figureSprites[index].paint(graphics);
         } else {
            graphics.drawImage(graveImage, figureX[selected] - (graveImage.getWidth() >> 1), towerBottomY - baseImage.getHeight(), 0);
         }

         if (figureStates[index] == statePlaced) {
            // Rank digit centred five pixels above the figure's plain top edge.
            digitsSprite.setFrame(figureRanks[index] - 1);
            digitsSprite.setPosition(figureX[index] - (digitWidth >> 1), figureY[index] - (figureHeight[index] >> 1) - digitHeight - 5);
            digitsSprite.paint(graphics);
         }
      }

      if (blastSprite != null && blastShown) {
         blastSprite.setFrame(blastFrame);
         blastSprite.setPosition(figureX[selected] - (blastWidth >> 1), figureY[selected] - (blastHeight >> 1));
         blastSprite.paint(graphics);
      }

      // Platform: whole segments while another fits before bonusOffsetX, then one ending exactly
      // at bonusOffsetX and one ending at the platform start, so any offset is covered without
      // gaps.
      for(int offset = 0; offset + towerSegmentImage.getWidth() < bonusOffsetX; offset += towerSegmentImage.getWidth()) {
         graphics.drawImage(towerSegmentImage, towerX - towerInset + offset, platformY, 0);
      }

      graphics.drawImage(towerSegmentImage, towerX - towerInset + bonusOffsetX - towerSegmentImage.getWidth(), platformY, 0);
      graphics.drawImage(towerSegmentImage, towerX - towerInset - towerSegmentImage.getWidth(), platformY, 0);
      handSprite.setFrame(bonusStep);
      handSprite.setPosition(towerX - towerInset + bonusOffsetX, cursorY);
      handSprite.paint(graphics);
      // Countdown 3, 2, 1 and then "go"
      if (countdownTick > 10L && countdownTick < 20L) {
         countdownSprite.setFrame(2);
         countdownSprite.setPosition(Display2.screenWidth - countdownWidth >> 1, Display2.screenHeight - countdownHeight >> 1);
         countdownSprite.paint(graphics);
      } else if (countdownTick > 30L && countdownTick < 40L) {
         countdownSprite.setFrame(1);
         countdownSprite.setPosition(Display2.screenWidth - countdownWidth >> 1, Display2.screenHeight - countdownHeight >> 1);
         countdownSprite.paint(graphics);
      } else if (countdownTick > 50L && countdownTick < 60L) {
         countdownSprite.setFrame(0);
         countdownSprite.setPosition(Display2.screenWidth - countdownWidth >> 1, Display2.screenHeight - countdownHeight >> 1);
         countdownSprite.paint(graphics);
      } else if (countdownTick > 60 + randomDelay && countdownTick < 70 + randomDelay) {
         graphics.drawImage(goImage, Display2.screenWidth - goImage.getWidth() >> 1, Display2.screenHeight - goImage.getHeight() >> 1, 0);
      }

   }

   public final void paint(Graphics graphics) {
      System.currentTimeMillis();
      // Size is read again on every frame so all layout below uses the current canvas size.
      Display2.screenWidth = this.getWidth();
      Display2.screenHeight = this.getHeight();
      screenMidY = Display2.screenHeight >> 1;
      // Example: a tower 243 pixels wide and five figures give offsetX (243 % 5) >> 1 = 1, and
      // columns 48 × (i + 1) + 1 - 24: 25, 73, 121, 169 and 217.
      if (layoutPending) {
         int towerWidth = towerTopImage.getWidth();
         figureX = new int[figureCount];
         offsetX = towerWidth % figureCount >> 1;

         for(int index = 0; index < figureCount; ++index) {
            figureX[index] = towerWidth / figureCount * (index + 1) + offsetX - towerWidth / (figureCount << 1);
         }

         layoutPending = false;
      }

      graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
      switch(this.state) {
      case 0: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
         if (logoImage != null) {
            graphics.drawImage(logoImage, Display2.screenWidth / 2, Display2.screenHeight / 2, 3);
         }
         break;
      }
      case 1: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
         break;
      }
      case 2:
         drawSplash(graphics);
         break;
      // Sound prompt: YES on the right soft key turns sound on and NO on the left skips it; both
      // load the game images in handleKey.
      case 3: {
         drawSplash(graphics);
         String prompt = localizer.get("ENABLE_SOUNDS");
         int promptWidth = bitmapFont.stringWidth(prompt);
         drawPanel(Display2.screenWidth - (promptWidth + buttonMargin) >> 1, Display2.screenHeight - (bitmapFont.getHeight() << 1) >> 1, promptWidth + buttonMargin, bitmapFont.getHeight() << 1, true, graphics);
         bitmapFont.drawString(graphics, Display2.screenWidth - promptWidth >> 1, Display2.screenHeight - bitmapFont.getHeight() >> 1, prompt);
         drawButton(localizer.get("YES"), false, graphics);
         drawButton(localizer.get("NO"), true, graphics);
         break;
      }
      case 4:
         drawGame(graphics);
         drawMainMenu(graphics);
         break;
      case 5:
         drawGame(graphics);
         drawOptionsMenu(graphics);
         break;
      case 6: {
         drawGame(graphics);
         drawButton(localizer.get("BACK"), true, graphics);
         // The instruction panel ends three font heights above the bottom to leave room for the
         // button; the text is clipped to the area and shifted by scrollOffset.
         drawPanel(this.textX, this.textY, Display2.screenWidth - (this.textX << 1), Display2.screenHeight - this.textY - bitmapFont.getHeight() * 3, true, graphics);
         graphics.setClip(this.textX + frameCornerWidth, this.textY + frameCornerHeight, textAreaWidth, textAreaHeight);
         this.textRenderer.drawLines(instructionLines, 0, this.textX + frameCornerWidth, this.textY + frameCornerHeight + scrollOffset, this.textBoxWidth, 10000, graphics);
         graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
         // The up arrow appears only when scrolled down, the down arrow only while more text lies
         // below.
         if (scrollOffset < 0) {
            arrowSprite.setFrame(0);
            arrowSprite.setPosition(Display2.screenWidth - this.arrowWidth >> 1, this.textY + (frameCornerHeight - this.arrowHeight >> 1));
            arrowSprite.paint(graphics);
         }

         if (scrollOffset > -(this.textContentHeight - textAreaHeight)) {
            arrowSprite.setFrame(1);
            arrowSprite.setPosition(Display2.screenWidth - this.arrowWidth >> 1, Display2.screenHeight - bitmapFont.getHeight() * 3 - frameCornerHeight + (frameCornerHeight - this.arrowHeight >> 1));
            arrowSprite.paint(graphics);
         }
         break;
      }
      case 7: {
         drawGame(graphics);
         graphics.setColor(1838082);
         // Bar background at full width, then the filled part at barLength, both moved by -scrollY
         // so they stay fixed on screen.
         graphics.fillRect(Display2.screenWidth - barWidth - barMargin, barY - scrollY, barWidth, 10);
         graphics.setColor(16436512);
         graphics.fillRect(Display2.screenWidth - barWidth - barMargin, barY - scrollY, barLength, 10);
         if (allPlaced) {
            String bonusText = localizer.get("START_BONUS") + ":" + startBonus;
            int bonusWidth = bitmapFont.stringWidth(bonusText);
            // The score shown is the running total plus this round's rank bonus × 100 and
            // startBonus, the same sum handleKey adds when OK is pressed.
            String scoreText = localizer.get("SCORE") + ":" + (totalScore + (rankBonuses[figureRanks[selected] - 1] * 100 + startBonus));
            int scoreWidth = bitmapFont.stringWidth(scoreText);
            String targetText = localizer.get("TARGET_SCORE") + ":" + targetScores[competition - 1];
            int targetWidth = bitmapFont.stringWidth(targetText);
            int maxWidth;
            if (bonusWidth > scoreWidth && bonusWidth > targetWidth) {
               maxWidth = bonusWidth;
            } else if (scoreWidth > bonusWidth && scoreWidth > targetWidth) {
               maxWidth = scoreWidth;
            } else {
               maxWidth = targetWidth;
            }

            drawPanel(Display2.screenWidth - (maxWidth + buttonMargin) >> 1, (Display2.screenHeight - bitmapFont.getHeight() * 5 >> 1) - scrollY, maxWidth + buttonMargin, bitmapFont.getHeight() * 5, true, graphics);
            bitmapFont.drawString(graphics, Display2.screenWidth - bonusWidth >> 1, (Display2.screenHeight - (bitmapFont.getHeight() << 2) >> 1) - scrollY, bonusText);
            bitmapFont.drawString(graphics, Display2.screenWidth - scoreWidth >> 1, (Display2.screenHeight - bitmapFont.getHeight() >> 1) - scrollY, scoreText);
            bitmapFont.drawString(graphics, Display2.screenWidth - targetWidth >> 1, (Display2.screenHeight + (bitmapFont.getHeight() << 1) >> 1) - scrollY, targetText);
            drawButton("OK", false, graphics);
         }

         drawButton(localizer.get("MENU"), true, graphics);
         break;
      }
      case 8: {
         drawGame(graphics);
         drawButton("OK", false, graphics);
         graphics.drawImage(arrowImage, figureX[selected] - (arrowImage.getWidth() >> 1), arrowY, 0);
         String chooseText = localizer.get("CHOOSE");
         int chooseWidth = bitmapFont.stringWidth(chooseText);
         drawPanel(Display2.screenWidth - (chooseWidth + buttonMargin) >> 1, Display2.screenHeight - (bitmapFont.getHeight() << 1) >> 1, chooseWidth + buttonMargin, bitmapFont.getHeight() << 1, true, graphics);
         bitmapFont.drawString(graphics, Display2.screenWidth - chooseWidth >> 1, Display2.screenHeight - bitmapFont.getHeight() >> 1, chooseText);
         break;
      }
      case 9: {
         drawGame(graphics);
         drawButton(localizer.get("OK"), false, graphics);
         String competitionText = localizer.get("COMPETITION") + " " + competition;
         String roundText = localizer.get("ROUND") + " " + round;
         String targetText = localizer.get("TARGET_SCORE") + " " + 0 + ":" + targetScores[competition - 1];
         int competitionWidth = bitmapFont.stringWidth(competitionText);
         int roundWidth = bitmapFont.stringWidth(roundText);
         int targetWidth = bitmapFont.stringWidth(targetText);
         int maxWidth;
         if (competitionWidth > roundWidth && competitionWidth > targetWidth) {
            maxWidth = competitionWidth;
         } else if (roundWidth > competitionWidth && roundWidth > targetWidth) {
            maxWidth = roundWidth;
         } else {
            maxWidth = targetWidth;
         }

         drawPanel(Display2.screenWidth - (maxWidth + buttonMargin) >> 1, (Display2.screenHeight - bitmapFont.getHeight() * 5 >> 1) - scrollY, maxWidth + buttonMargin, bitmapFont.getHeight() * 5, true, graphics);
         bitmapFont.drawString(graphics, Display2.screenWidth - competitionWidth >> 1, (Display2.screenHeight - (bitmapFont.getHeight() << 2) >> 1) - scrollY, competitionText);
         bitmapFont.drawString(graphics, Display2.screenWidth - roundWidth >> 1, (Display2.screenHeight - bitmapFont.getHeight() >> 1) - scrollY, roundText);
         bitmapFont.drawString(graphics, Display2.screenWidth - targetWidth >> 1, (Display2.screenHeight + (bitmapFont.getHeight() << 1) >> 1) - scrollY, targetText);
         break;
      }
      case 10: {
         drawGame(graphics);
         drawButton(localizer.get("OK"), false, graphics);
         // Panel height (lines - 2) × h + 2h equals lines × h. Example: 4 lines at 12 pixels give
         // 48.
         drawPanel(this.textX, this.textY - scrollY, Display2.screenWidth - (this.textX << 1), bitmapFont.getHeight() * (messageLines.size() - 2) + (bitmapFont.getHeight() << 1), true, graphics);
         this.textRenderer.drawLines(messageLines, 0, this.textX + frameCornerWidth, this.textY + frameCornerHeight - scrollY, this.textBoxWidth, 10000, graphics);
         break;
      }
      // Same as the instructions screen but with an OK button, whose fire action resets the scores
      // and opens figure choice.
      case 11: {
         drawGame(graphics);
         drawButton(localizer.get("OK"), false, graphics);
         drawPanel(this.textX, this.textY, Display2.screenWidth - (this.textX << 1), Display2.screenHeight - this.textY - bitmapFont.getHeight() * 3, true, graphics);
         graphics.setClip(this.textX + frameCornerWidth, this.textY + frameCornerHeight, textAreaWidth, textAreaHeight);
         this.textRenderer.drawLines(instructionLines, 0, this.textX + frameCornerWidth, this.textY + frameCornerHeight + scrollOffset, this.textBoxWidth, 10000, graphics);
         graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
         if (scrollOffset < 0) {
            arrowSprite.setFrame(0);
            arrowSprite.setPosition(Display2.screenWidth - this.arrowWidth >> 1, this.textY + (frameCornerHeight - this.arrowHeight >> 1));
            arrowSprite.paint(graphics);
         }

         if (scrollOffset > -(this.textContentHeight - textAreaHeight)) {
            arrowSprite.setFrame(1);
            arrowSprite.setPosition(Display2.screenWidth - this.arrowWidth >> 1, Display2.screenHeight - bitmapFont.getHeight() * 3 - frameCornerHeight + (frameCornerHeight - this.arrowHeight >> 1));
            arrowSprite.paint(graphics);
         }
         break;
      }
      case 12: {
         drawGame(graphics);
         String competitionText = localizer.get("COMPETITION") + " " + competition;
         int competitionWidth = bitmapFont.stringWidth(competitionText);
         drawPanel(Display2.screenWidth - (competitionWidth + buttonMargin) >> 1, (Display2.screenHeight - (bitmapFont.getHeight() << 1) >> 1) - scrollY, competitionWidth + buttonMargin, bitmapFont.getHeight() << 1, true, graphics);
         bitmapFont.drawString(graphics, Display2.screenWidth - competitionWidth >> 1, (Display2.screenHeight - bitmapFont.getHeight() >> 1) - scrollY, localizer.get("COMPETITION") + " " + competition);
         drawButton(localizer.get("OK"), false, graphics);
         break;
      }
      case 13: {
         drawGame(graphics);
         String roundText = localizer.get("ROUND") + " " + round;
         int roundWidth = bitmapFont.stringWidth(roundText);
         drawPanel(Display2.screenWidth - (roundWidth + buttonMargin) >> 1, (Display2.screenHeight - (bitmapFont.getHeight() << 1) >> 1) - scrollY, roundWidth + buttonMargin, bitmapFont.getHeight() << 1, true, graphics);
         bitmapFont.drawString(graphics, Display2.screenWidth - roundWidth >> 1, (Display2.screenHeight - bitmapFont.getHeight() >> 1) - scrollY, localizer.get("ROUND") + " " + round);
         drawButton(localizer.get("OK"), false, graphics);
         break;
      }
      case 14:
         drawGame(graphics);
         drawPauseMenu(graphics);
      }

   }

   public final void run() {
      // Ends when the thread field no longer refers to the running thread.
      while(Thread.currentThread() == this.thread) {
         // Work happens only when at least 40 ms have passed since the last iteration ended;
         // otherwise the loop tests again at once.
         if ((frameNow = System.currentTimeMillis()) - lastFrameEnd >= 40L) {
            Thread.yield();
            switch(this.state) {
            case 0:
               // After splashDuration in state 0 the logo is freed, the splash image loaded and
               // logoStart set; state 2 then shows the splash for logoDuration before the sound
               // prompt.
               if (System.currentTimeMillis() - startTime >= splashDuration) {
                  logoImage = null;
                  System.gc();
                  logoStart = System.currentTimeMillis();
                  this.state = 2;

                  try {
                     splashImage = Image.createImage(this.basePath + "/splash.png");
                  } catch (Exception e) {
                     new StringBuffer("Nastala chyba pri nacitani splashu :");
                  }
               }
               break;
            case 1:
               if (System.currentTimeMillis() >= loadingDuration) {
                  loadingImage = null;
                  System.gc();
                  logoStart = System.currentTimeMillis();
                  this.state = 2;

                  try {
                     splashImage = Image.createImage(this.basePath + "/splash.png");
                  } catch (Exception e) {
                     new StringBuffer("Nastala chyba pri nacitani splashu :");
                  }
               }
               break;
            case 2:
               if (System.currentTimeMillis() - logoStart >= logoDuration) {
                  this.state = 3;
               }
               break;
            case 6:
            case 11:
               // Let the instructions keep scrolling after the finger is lifted
               if (scrollReleased) {
                  // Example: release with dragSpeed 9 and scrollStep 2 scrolls 9, 7, 5, 3 and 1
                  // pixels on successive iterations, 25 in all, then stops; reaching either end
                  // stops it at once.
                  if (dragSpeed > 0) {
                     scrollOffset += dragSpeed;
                     dragSpeed -= scrollStep;
                     if (dragSpeed < 0) {
                        dragSpeed = 0;
                     }

                     if (scrollOffset > 0) {
                        scrollOffset = 0;
                        dragSpeed = 0;
                     }
                  } else if (dragSpeed < 0) {
                     scrollOffset += dragSpeed;
                     dragSpeed += scrollStep;
                     if (dragSpeed > 0) {
                        dragSpeed = 0;
                     }

                     if (scrollOffset < -(this.textContentHeight - textAreaHeight)) {
                        scrollOffset = -(this.textContentHeight - textAreaHeight);
                        dragSpeed = 0;
                     }
                  }
               }
            }

            switch(this.state) {
            case 7:
               // X.sound.play(3, 1) at ticks 10, 30 and 50 and play(4, 1) at "go"; comparing
               // lastTick with countdownTick makes each call happen once per round.
               if (countdownEnabled) {
                  countdownTick = (frameNow - roundStart) / 100L;
                  if (lastTick <= 10 && countdownTick > 10L) {
                     X.sound.stop();
                     X.sound.play(3, 1);
                  } else if (lastTick <= 30 && countdownTick > 30L) {
                     X.sound.stop();
                     X.sound.play(3, 1);
                  } else if (lastTick <= 50 && countdownTick > 50L) {
                     X.sound.stop();
                     X.sound.play(3, 1);
                  } else if (lastTick <= 60 + randomDelay && countdownTick > 60 + randomDelay) {
                     X.sound.stop();
                     X.sound.play(4, 1);
                  }

                  lastTick = (int)countdownTick;
               }

               // About ten iterations, at least 400 ms, after the early-press stop, the goText3
               // message opens.
               if (this.landed) {
                  ++this.landingCounter;
                  if (this.landingCounter >= 10) {
                     this.showMessage(goText3);
                     this.landingCounter = 0;
                     this.landed = false;
                  }
               }

               checkStarts();
               break;
            case 8:
               if (arrowPhaseUp) {
                  if (++arrowY >= 5) {
                     arrowPhaseUp = false;
                  }
               } else if (--arrowY <= 0) {
                  arrowPhaseUp = true;
               }
            }

            // Animations run in every screen except the pause menu, so the menus show a live game
            // view behind them.
            if (this.state != 14) {
               if (bonusWalking && (bonusTimer += frameNow - lastFrameEnd) >= 0L) {
                  ++bonusStep;
                  // Example: selected column at 120 and the first at 24 give 96 / 3 = 32 per step;
                  // steps 1 and 2 put the hand at 64 and 96, over the chosen column, and walking
                  // stops at step 2.
                  bonusOffsetX = (figureX[selected] - figureX[0]) / 3 * (bonusStep + 1);
                  if (bonusStep == 2) {
                     bonusWalking = false;
                  }

                  bonusTimer = 0L;
               }

               // After frame 2 the blink starts over on a randomly chosen figure.
               if ((blinkTimer += frameNow - lastFrameEnd) >= blinkPeriod) {
                  if (blinkFrame == 2) {
                     blinkFrame = 0;
                     blinkFigure = randomInt(figureCount);
                  } else {
                     ++blinkFrame;
                  }

                  blinkTimer = 0L;
               }

               advanceFrames();
               checkDrops();
               // Blast frames advance once per iteration; at frame 2 the player's figure turns
               // into the grave, and past frame 5 the blast ends and the frame resets to 0.
               if (blastShown && (blastTimer += frameNow - lastFrameEnd) >= 0L) {
                  ++blastFrame;
                  if (blastFrame > 5) {
                     blastShown = false;
                     blastFrame = 0;
                  } else if (blastFrame == 2) {
                     figureHidden = true;
                  }

                  blastTimer = 0L;
               }
            }

            // Subtracting updateInterval instead of zeroing keeps leftover time, and at most one
            // step runs per iteration. Example: with 60 ms iterations and a 50 ms interval the
            // leftover grows by 10 ms each time.
            if (this.state == 7 && (updateTimer += frameNow - lastFrameEnd) >= updateInterval) {
               this.updateFigures();
               updateTimer -= updateInterval;
            }

            this.repaint();

            try {
               Thread.sleep(this.sleepInterval);
            } catch (Throwable e) {
            }

            // Taken after the sleep, so the sleep time counts toward the next iteration's elapsed
            // time.
            lastFrameEnd = System.currentTimeMillis();
         }
      }
   }

   /**
    * Releasing on a text screen starts inertia scrolling in run and snaps an overscroll back into
    * range; lastKey and gameAction are cleared for every screen.
    */
   protected final void pointerReleased(int x, int y) {
      switch(this.state) {
      case 6:
         scrollReleased = true;
         if (scrollOffset > 0) {
            scrollOffset = 0;
            dragSpeed = 0;
         }

         if (scrollOffset < -(this.textContentHeight - textAreaHeight)) {
            scrollOffset = -(this.textContentHeight - textAreaHeight);
            dragSpeed = 0;
         }
         break;
      case 11:
         scrollReleased = true;
         if (scrollOffset > 0) {
            scrollOffset = 0;
            dragSpeed = 0;
         }

         if (scrollOffset < -(this.textContentHeight - textAreaHeight)) {
            scrollOffset = -(this.textContentHeight - textAreaHeight);
            dragSpeed = 0;
         }
      }

      lastKey = 9999;
      gameAction = 9999;
   }

   /**
    * Only drags inside the text area scroll; dragSpeed is the movement since the last event and
    * becomes the inertia speed after release.
    */
   protected final void pointerDragged(int x, int y) {
      switch(this.state) {
      case 6:
         if (x > this.textX + frameCornerWidth && x < Display2.screenWidth - (this.textX + frameCornerWidth) && y > this.textY + frameCornerHeight && y < Display2.screenHeight - bitmapFont.getHeight() * 3 - frameCornerWidth) {
            dragSpeed = y - dragStartY;

            scrollOffset += dragSpeed;
            dragStartY = y;
            scrollReleased = false;
         }
         break;
      case 11:
         if (x > this.textX + frameCornerWidth && x < Display2.screenWidth - (this.textX + frameCornerWidth) && y > this.textY + frameCornerHeight && y < Display2.screenHeight - bitmapFont.getHeight() * 3 - frameCornerWidth) {
            dragSpeed = y - dragStartY;

            scrollOffset += dragSpeed;
            dragStartY = y;
            scrollReleased = false;
         }
      }

   }

   // Maps a touch on a soft key button to the matching soft key code
   private void handleSoftKeys(int x, int y, String leftLabel, String rightLabel) {
      // A touch counts when it lies within the bottom three font heights and within label width +
      // buttonMargin of that side's edge.
      if (leftLabel != null && y > Display2.screenHeight - bitmapFont.getHeight() * 3 && x < bitmapFont.stringWidth(leftLabel) + buttonMargin) {
         this.handleKey(leftSoftKey);
      }

      if (rightLabel != null && y > Display2.screenHeight - bitmapFont.getHeight() * 3 && x > Display2.screenWidth - (bitmapFont.stringWidth(rightLabel) + buttonMargin)) {
         this.handleKey(rightSoftKey);
      }

   }

   protected final void pointerPressed(int x, int y) {
      int item;
      // A tap is no key: the last key's game action would turn a soft key tap into fire.
      gameAction = 9999;
      switch(this.state) {
      case 3:
         this.handleSoftKeys(x, y, localizer.get("NO"), localizer.get("YES"));
         break;
      case 4:
         // A first tap on a row selects it; a second tap on the selected row sends key 53, which
         // handleKey treats as fire. The rows use the same formula as drawMainMenu.
         for(item = 0; item < mainMenuSize; ++item) {
            if (y > (Display2.screenHeight - mainMenuHeight >> 1) + bitmapFont.getHeight() + item * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1)) && y < (Display2.screenHeight - mainMenuHeight >> 1) + bitmapFont.getHeight() + (item + 1) * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1))) {
               if (mainSelection == item) {
                  this.handleKey(53);
               } else {
                  mainSelection = item;
               }
            }
         }
         break;
      case 5:
         this.handleSoftKeys(x, y, localizer.get("BACK"), null);

         for(item = 0; item < optionCount; ++item) {
            if (y > (Display2.screenHeight - optionsHeight >> 1) + bitmapFont.getHeight() + item * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1)) && y < (Display2.screenHeight - optionsHeight >> 1) + bitmapFont.getHeight() + (item + 1) * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1))) {
               if (optionSelection == item) {
                  this.handleKey(53);
               } else {
                  optionSelection = item;
               }
            }
         }
         break;
      case 6:
         this.handleSoftKeys(x, y, localizer.get("BACK"), null);
         if (x > this.textX + frameCornerWidth && x < Display2.screenWidth - (this.textX + frameCornerWidth) && y > this.textY + frameCornerHeight && y < Display2.screenHeight - bitmapFont.getHeight() * 3 - frameCornerWidth) {
            dragStartY = y;
            scrollReleased = false;
         }
         break;
      case 7:
         // In a round, taps on the bottom two font heights go to the soft keys, with OK only once
         // all figures are placed; any other tap acts as fire.
         if (y > Display2.screenHeight - (bitmapFont.getHeight() << 1)) {
            if (allPlaced) {
               this.handleSoftKeys(x, y, localizer.get("MENU"), localizer.get("OK"));
            } else {
               this.handleSoftKeys(x, y, localizer.get("MENU"), null);
            }
         } else {
            this.handleKey(53);
         }
         break;
      case 8:
         this.handleSoftKeys(x, y, null, localizer.get("OK"));

         // A tap in the top half of the screen within a figure's column, as wide as its open
         // frame, selects that figure; tapping the selected one confirms it.
         for(item = 0; item < figureCount; ++item) {
            if (x > figureX[item] - (frameWidth[item] >> 1) && x < figureX[item] + (frameWidth[item] >> 1) && y < Display2.screenHeight >> 1) {
               if (selected == item) {
                  this.handleKey(53);
               } else {
                  selected = item;
               }
            }
         }
         break;
      case 9:
         this.handleSoftKeys(x, y, null, localizer.get("OK"));
         break;
      case 10:
         this.handleSoftKeys(x, y, null, localizer.get("OK"));
         break;
      case 11:
         this.handleSoftKeys(x, y, null, localizer.get("OK"));
         if (x > this.textX + frameCornerWidth && x < Display2.screenWidth - (this.textX + frameCornerWidth) && y > this.textY + frameCornerHeight && y < Display2.screenHeight - bitmapFont.getHeight() * 3 - frameCornerWidth) {
            dragStartY = y;
            scrollReleased = false;
         }
         break;
      case 12:
         this.handleSoftKeys(x, y, null, localizer.get("OK"));
         break;
      case 13:
         this.handleSoftKeys(x, y, null, localizer.get("OK"));
         break;
      case 14:
         for(item = 0; item < pauseMenuSize; ++item) {
            if (y > (Display2.screenHeight - pauseHeight >> 1) + bitmapFont.getHeight() + item * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1)) && y < (Display2.screenHeight - pauseHeight >> 1) + bitmapFont.getHeight() + (item + 1) * (bitmapFont.getHeight() + (bitmapFont.getHeight() >> 1))) {
               if (pauseSelection == item) {
                  this.handleKey(53);
               } else {
                  pauseSelection = item;
               }
            }
         }
      }

   }

   /**
    * getGameAction is skipped for the soft key codes; MIDP's getGameAction throws
    * IllegalArgumentException for a code that is not a valid key code.
    */
   protected final void keyPressed(int keyCode) {
      lastKey = keyCode;
      gameAction = 9999;
      if (lastKey != leftSoftKey && lastKey != rightSoftKey) {
         gameAction = this.getGameAction(lastKey);
      }

      this.handleKey(keyCode);
   }

   // The right soft key is handled like the fire key in most screens
   private void handleKey(int key) {
      // The loop lets the right soft key rewrite key to 53 and pass once more through the tests,
      // landing in the fire branch.
      while(true) {
         // Keys 57, 51, 55 and 49 (keypad 9, 3, 7 and 1) set two direction bits and clear the
         // opposite ones; 9, for example, sets down and right and clears up and left. Each later
         // test accepts the digit or the MIDP game action: 8 or DOWN, 2 or UP, 4 or LEFT, 6 or
         // RIGHT, 5 or FIRE.
         if (key != 57) {
            if (key != 51) {
               if (key != 55) {
                  if (key != 49) {
                     if (key != 56 && gameAction != 6) {
                        if (key != 50 && gameAction != 1) {
                           if (key != 52 && gameAction != 2) {
                              if (key != 54 && gameAction != 5) {
                                 if (key != 53 && gameAction != 8) {
                                    if (key == leftSoftKey) {
                                       keyFlags |= 512;
                                       switch(this.state) {
                                       // Declining sound falls through into the options case, so
                                       // the prompt ends in the main menu once loadImages returns.
                                       // paint's switch has no case for -9999, so no screen is
                                       // drawn while the images load.
                                       case 3:
                                          this.state = -9999;
                                          splashImage = null;
                                          System.gc();
                                          this.loadImages();
                                       case 5:
                                          this.state = 4;
                                          return;
                                       case 6:
                                          this.state = 4;
                                          return;
                                       case 7:
                                          this.state = 14;
                                          pausedAt = System.currentTimeMillis();
                                          return;
                                       default:
                                          return;
                                       }
                                    }

                                    if (key != rightSoftKey) {
                                       return;
                                    }

                                    keyFlags |= 1024;
                                    switch(this.state) {
                                    // soundOn starts false, so handleMenuAction(0) turns sound on;
                                    // the images then load and the main menu opens.
                                    case 3:
                                       this.handleMenuAction(0);
                                       this.state = -9999;
                                       splashImage = null;
                                       System.gc();
                                       this.loadImages();
                                       this.state = 4;
                                       return;
                                    // On screens with an OK button the right soft key becomes
                                    // fire; during a round only after every figure is placed.
                                    case 7:
                                       if (allPlaced) {
                                          key = 53;
                                          break;
                                       }

                                       return;
                                    case 8:
                                       key = 53;
                                       break;
                                    case 9:
                                       key = 53;
                                       break;
                                    case 10:
                                       key = 53;
                                       break;
                                    case 11:
                                       key = 53;
                                       break;
                                    case 12:
                                       key = 53;
                                       break;
                                    case 13:
                                       key = 53;
                                       break;
                                    default:
                                       return;
                                    }
                                 } else {
                                    keyFlags += 256;
                                    switch(this.state) {
                                    case 4:
                                       switch(mainSelection) {
                                       // New game first shows the instructions in state 11; fire
                                       // there resets stability, scores, competition, round and
                                       // level and opens figure choice.
                                       case 0:
                                          this.prepareInstructions();
                                          this.state = 11;
                                          totalScore = 0;
                                          X.sound.stop();
                                          return;
                                       case 1:
                                          this.state = 5;
                                          return;
                                       case 2:
                                          this.prepareInstructions();
                                          this.state = 6;
                                          return;
                                       case 3:
                                          X.instance.showScores();
                                          return;
                                       case 4:
                                          X.exit();
                                       default:
                                          return;
                                       }
                                    case 5:
                                       this.handleMenuAction(optionSelection);
                                       return;
                                    case 7:
                                       // Zero stability ends the game with goText2; otherwise the
                                       // round score is added. After the last round the total must
                                       // reach the target: at the last competition it is passed to
                                       // X.highScores, below target goText1 ends the game, else
                                       // the next competition starts with full stability and
                                       // shorter delays. The total carries over, so five first
                                       // places (5 × 1000) beat 4000 even without start bonuses.
                                       if (allPlaced) {
                                          if (stability <= 0) {
                                             this.showMessage(goText2);
                                             return;
                                          }

                                          totalScore = totalScore + rankBonuses[figureRanks[selected] - 1] * 100 + (int)startBonus;
                                          if (round == maxRound) {
                                             if (totalScore >= targetScores[competition - 1]) {
                                                if (competition == maxCompetition) {
                                                   System.out.println("MAX LEAGUE");
                                                   X.instance.showScores();
                                                   X.highScores.tableIndex = 0;
                                                   if (X.highScores.canInsert(totalScore)) {
                                                      X.highScores.insertScore(totalScore);
                                                      X.instance.showScores();
                                                   } else {
                                                      this.state = 4;
                                                   }

                                                   System.out.println("MAX LEAGUE");
                                                   this.resetFigures();
                                                   this.state = 4;
                                                   return;
                                                }

                                                stability = 100;
                                                barLength = computeBarLength();
                                                ++levelIndex;
                                                ++competition;
                                                round = 1;
                                                this.state = 12;
                                                return;
                                             }

                                             this.showMessage(goText1);
                                             return;
                                          }

                                          ++round;
                                          this.state = 13;
                                          return;
                                       }

                                       // Pressing before "go" makes the figure jump off early
                                       if ((actionTime = System.currentTimeMillis()) < roundStart + (60 + randomDelay) * 100) {
                                          dropCurrentFigure();
                                          bonusStep = 0;
                                          bonusWalking = true;
                                          dropRequested = true;
                                          return;
                                       }

                                       // The start bonus is fixed only by the press that takes the
                                       // idle figure into its fall after go. Example: 300 ms after
                                       // go gives 700; more than 1000 ms gives 0.
                                       if (figureStates[selected] == stateIdle) {
                                          startBonus = actionTime - (roundStart + (60 + randomDelay) * 100) > 1000L ? 0L : 1000L - (actionTime - (roundStart + (60 + randomDelay) * 100));
                                       }

                                       dropCurrentFigure();
                                       return;
                                    case 8:
                                       this.state = 12;
                                       return;
                                    case 9:
                                       this.startNewRound();
                                       this.state = 7;
                                       return;
                                    case 10:
                                       // OK on a message ends the game: totalScore is passed to
                                       // X.highScores.insertScore when canInsert accepts it, then
                                       // the main menu returns and X.sound.play(0, -1) is called.
                                       X.instance.showScores();
                                       X.highScores.tableIndex = 0;
                                       if (X.highScores.canInsert(totalScore)) {
                                          X.highScores.insertScore(totalScore);
                                          X.instance.showScores();
                                       } else {
                                          this.state = 4;
                                       }

                                       this.state = 4;
                                       this.resetFigures();
                                       X.sound.play(0, -1);
                                       return;
                                    case 11:
                                       stability = 100;
                                       barLength = computeBarLength();
                                       levelIndex = 0;
                                       totalScore = 0;
                                       competition = 1;
                                       round = 1;
                                       this.state = 8;
                                       return;
                                    case 12:
                                       this.state = 13;
                                       return;
                                    case 13:
                                       this.state = 7;
                                       this.startNewRound();
                                       return;
                                    case 14:
                                       // Resuming shifts roundStart by the paused time, so the
                                       // countdown, "go" and the computer starts continue as they
                                       // stood before the pause.
                                       if (pauseSelection == 0) {
                                          this.state = 7;
                                          roundStart += System.currentTimeMillis() - pausedAt;
                                          return;
                                       }

                                       if (pauseSelection == 1) {
                                          this.state = 4;
                                          this.resetFigures();
                                          X.sound.play(0, -1);
                                          return;
                                       }
                                    default:
                                       return;
                                    }
                                 }
                              } else {
                                 keyFlags = (keyFlags |= 32) & -5;
                                 switch(this.state) {
                                 case 8:
                                    // In figure choice, right moves the selection forward and
                                    // wraps from the last figure to 0; left does the reverse.
                                    selected = selected == figureCount - 1 ? 0 : ++selected;
                                    return;
                                 default:
                                    return;
                                 }
                              }
                           } else {
                              keyFlags = (keyFlags |= 4) & -33;
                              switch(this.state) {
                              case 8:
                                 selected = selected == 0 ? figureCount - 1 : --selected;
                                 return;
                              default:
                                 return;
                              }
                           }
                        } else {
                           keyFlags |= 2;
                           switch(this.state) {
                           case 4:
                              mainSelection = mainSelection == 0 ? mainMenuSize - 1 : --mainSelection;
                              return;
                           case 5:
                              optionSelection = optionSelection == 0 ? optionCount - 1 : --optionSelection;
                              return;
                           case 6:
                              // Up scrolls the text 10 pixels toward the top while it is not at
                              // the top; down scrolls 10 pixels while more text lies below.
                              if (scrollOffset < 0) {
                                 scrollOffset += 10;
                              }
                              break;
                           case 11:
                              if (scrollOffset < 0) {
                                 scrollOffset += 10;
                              }
                              break;
                           case 14:
                              pauseSelection = pauseSelection == 0 ? pauseMenuSize - 1 : --pauseSelection;
                              return;
                           default:
                              return;
                           }

                           return;
                        }
                     } else {
                        keyFlags |= 64;
                        switch(this.state) {
                        case 4:
                           mainSelection = mainSelection == mainMenuSize - 1 ? 0 : ++mainSelection;
                           return;
                        case 5:
                           optionSelection = optionSelection == optionCount - 1 ? 0 : ++optionSelection;
                           return;
                        case 6:
                           if (scrollOffset > -(this.textContentHeight - textAreaHeight)) {
                              scrollOffset -= 10;
                           }
                           break;
                        case 11:
                           if (scrollOffset > -(this.textContentHeight - textAreaHeight)) {
                              scrollOffset -= 10;
                           }
                           break;
                        case 14:
                           pauseSelection = pauseSelection == pauseMenuSize - 1 ? 0 : ++pauseSelection;
                           return;
                        default:
                           return;
                        }

                        return;
                     }
                  } else {
                     keyFlags = (keyFlags | 2 | 4) & -97;
                     return;
                  }
               } else {
                  keyFlags = (keyFlags | 64 | 4) & -35;
                  return;
               }
            } else {
               keyFlags = (keyFlags | 2 | 32) & -69;
               return;
            }
         } else {
            keyFlags = (keyFlags | 64 | 32) & -7;
            return;
         }
      }
   }

   /**
    * Clears the bits handleKey set for the released key: diagonal keys clear both of theirs, key
    * 48 changes nothing, and a released soft key matches no test and clears nothing.
    */
   protected final void keyReleased(int key) {
      try {
         gameAction = 9999;
         if (leftSoftKey != key && rightSoftKey != key) {
            gameAction = this.getGameAction(key);
         }

         if (key == 57) {
            keyFlags &= -97;
            return;
         }

         if (key == 51) {
            keyFlags &= -35;
            return;
         }

         if (key == 55) {
            keyFlags &= -69;
            return;
         }

         if (key == 49) {
            keyFlags &= -7;
            return;
         }

         if (key != 56 && gameAction != 6) {
            if (key != 50 && gameAction != 1) {
               if (key != 52 && gameAction != 2) {
                  if (key != 54 && gameAction != 5) {
                     if (key == 48) {
                        return;
                     }

                     if (key != 53 && gameAction != 8) {
                        return;
                     }

                     keyFlags &= -257;
                     return;
                  }

                  keyFlags &= -33;
                  return;
               }

               keyFlags &= -5;
               return;
            }

            keyFlags &= -3;
            return;
         }

         keyFlags &= -65;
      } catch (Exception e) {
         new StringBuffer("keys released error: ");
      }

   }
}
