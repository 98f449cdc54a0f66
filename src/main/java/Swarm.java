/*
 * Runs a small space shooter on a MIDP phone. The MIDlet builds three canvases, shows the menu,
 * cuts the sprites out of one sheet image and loads a five-entry high-score table from a record
 * store. Choosing Play resets the game state, which is held in static fields, and starts one game
 * thread; on each tick that thread asks the play canvas to repaint and then moves the ship, the
 * alien formation, diving aliens, bombs and the shot, checking collisions as it goes. The play
 * canvas draws into an off-screen buffer and also steps the explosion, message and respawn timers,
 * so those advance once per paint. When the last life is lost, the score table is updated in
 * memory and a separate score thread is woken to write it back to the record store.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**

 Swarm space shooter J2ME game
 **/

public class Swarm extends MIDlet implements CommandListener, Runnable {
    /**
     * Set once in the constructor; the inner canvases reach it through their owner to switch
     * screens.
     */
    private Display display;

    // Commands
    private Command cmdExit;
    /**
     * Play starts or restarts a game and is offered on the menu and instructions screens.
     */
    private Command cmdPlay;

    /**
     * Quit, Again and Pause belong to the play screen; removeCommands strips all five commands
     * from whichever screen is current before a new set is added.
     */
    private Command cmdQuit;
    private Command cmdAgain;
    private Command cmdPause;

    // Game canvases
    private PlayCanvas playCanvas;
    /**
     * Fire or a digit key on the menu opens the instructions, and the same keys on the
     * instructions return to the menu.
     */
    private MenuCanvas menuCanvas;
    private InstructionsCanvas instructionsCanvas;

    /**
     * Created with the MIDlet but started only in startApp; its save loop waits until gameOver
     * wakes it.
     */
    private ScoreThread scoreThread = new ScoreThread(this);

    // Screen info
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;

    // Game control
    private boolean running;
    /**
     * Stays set after the first start, so later games reuse that same thread.
     */
    private volatile Thread gameThread;
    /**
     * Shared by the dive roll and the bomb roll that updateGame makes on each tick.
     */
    private Random random = new Random();

    // Colors
    private static final int colorRed = 0xff0000;
    private static final int colorOrange = 0xff9100;
    private static final int colorYellow = 0xffff00;
    private static final int colorWhite = 0xffffff;
    private static final int colorBlack = 0x000000;
    private static final int colorNavy = 0x160291;

    // Image arrays
    private static Image[] alienFrames = new Image[2];
    /**
     * The three explosion frames are shared by dying aliens and the hit ship; both step through
     * them with a counter that stops at 3.
     */
    private static Image[] explosionFrames = new Image[3];

    private static Image shipImage;
    private static Image titleImage;
    private static Image footerImage;

    // Image dimensions - calculated after loading
    private static int alienHeight;
    private static int alienWidth;
    private static int shipHeight;
    private static int shipWidth;

    /**
     * Filled in by loadImages from the loaded sprites, so they stay zero until the images exist;
     * the half sizes set the collision boxes and the edge checks.
     */
    private static int alienHalfWidth;
    private static int alienHalfHeight;
    private static int shipHalfWidth;
    private static int shipHalfHeight;

    // Font definitions
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // Enemy movement patterns and starting positions
    private static final int[] alienStartX = { 16, 28, 40, 52, 4, 16, 28, 40, 52, 64, 4, 16, 28, 40, 52, 64 };
    /**
     * Paired with alienStartX index by index: four aliens in the top row and six in each of the
     * next two, 12 pixels apart. On a small screen only the first ten are used.
     */
    private static final int[] alienStartY = { 14, 14, 14, 14, 26, 26, 26, 26, 26, 26, 38, 38, 38, 38, 38, 38 };

    // Movement states
    private static final int STATE_IDLE = 0;
    /**
     * In IDLE mode an alien's path indices wrap, so it keeps repeating the formation step. In
     * DIVING mode they stop at the last entry, so the final and largest step repeats until the
     * alien leaves the screen.
     */
    private static final int STATE_MOVING = 1;
    private static final int STATE_DIVING = 2;

    // Movement patterns for aliens
    private static final int[] pathStay = { 0 };
    /**
     * Each path lists the pixel change per tick, one entry per tick. The eight-entry formation
     * paths move the whole group: stepping right while bobbing down and back up gives 8 pixels
     * across and no vertical change per cycle.
     */
    private static final int[] pathStepRight = { 1, 1, 1, 1, 1, 1, 1, 1 };
    private static final int[] pathWaveDown = { 0, 0, 1, 1, 0, 0, -1, -1 };
    private static final int[] pathStepLeft = { -1, -1, -1, -1, -1, -1, -1, -1 };
    private static final int[] pathWaveUp = { 0, 0, -1, -1, 0, 0, 1, 1 };
    /**
     * The dive paths have 17 entries. The horizontal one drifts one way, swings back and then
     * speeds up to 6 pixels per tick, while the vertical one climbs 5 pixels, pauses, then falls
     * faster and faster. The Back variant mirrors the horizontal drift.
     */
    private static final int[] pathSweepX = { 1, 1, 1, 0, -1, -1, -1, -1, -1, 0, 1, 1, 2, 3, 4, 5, 6 };
    private static final int[] pathDiveY = { 0, -1, -1, -1, -1, -1, 0, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6 };
    private static final int[] pathSweepBackX = { -1, -1, -1, 0, 1, 1, 1, 1, 1, 0, -1, -1, -2, -3, -4, -5, -6 };
    private static final int[] pathDiveYAlt = { 0, -1, -1, -1, -1, -1, 0, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6 };

    // Alien state arrays
    private static int alienCount = alienStartX.length;
    /**
     * Used only to size the initial path rows, which resetLevel replaces with references to the
     * shared path arrays.
     */
    private static final int sweepPathLength = pathSweepX.length;
    /**
     * Length of the formation step cycle, which stepIndex wraps against.
     */
    private static final int stepPathLength = pathStepRight.length;

    /**
     * Per-alien state, indexed by alien number. The arrays are sized at class load from the full
     * start table, so with the small-screen count the alien loops touch only the first ten slots.
     */
    private static int[] alienMoveMode = new int[alienCount];
    private static int[] alienX = new int[alienCount];
    private static int[] alienY = new int[alienCount];

    /**
     * Each row holds a reference to whichever path array that alien is following; the matching
     * index arrays point at its current entry.
     */
    private static int[][] alienPathX = new int[alienCount][sweepPathLength];
    private static int[][] alienPathY = new int[alienCount][sweepPathLength];

    private static int[] alienPathIndexX = new int[alienCount];
    private static int[] alienPathIndexY = new int[alienCount];

    /**
     * Either 0 or 1, selecting one of the two alienFrames images; it flips every fourth tick.
     */
    private static int[] alienFrame = new int[alienCount];

    /**
     * A dead alien is skipped by movement, collisions and the dive and bomb rolls, but it is drawn
     * as an explosion for three paints using alienDeathFrame.
     */
    private static boolean[] alienDiving = new boolean[alienCount];
    private static boolean[] alienDead = new boolean[alienCount];
    private static boolean[] alienSpare = new boolean[alienCount];

    private static int previousX;
    private static int previousY;

    /**
     * Result of the dive roll. Only values below alienCount select an alien, so larger rolls mean
     * no dive this tick.
     */
    private static int diveIndex;
    /**
     * Added to the range of the dive and bomb rolls, and reset in resetLevel.
     */
    private static int aliveAliens = alienCount;

    private static int[] alienDeathFrame = new int[alienCount];
    /**
     * Sized from the full alien count at class load. Slot i holds the bomb of alien i, so each
     * alien has at most one bomb falling at a time.
     */
    private static final int bombSlots = alienCount;
    private static int bombIndex;

    private static boolean[] bombActive = new boolean[bombSlots];
    private static int[] bombX = new int[bombSlots];
    private static int[] bombY = new int[bombSlots];

    /**
     * Formation position of each alien. It moves with the shared step on every tick, even while
     * the alien dives, so an alien that leaves the bottom is put back exactly where its slot has
     * drifted to.
     */
    private static int[] homeX = new int[alienCount];
    private static int[] homeY = new int[alienCount];

    /**
     * The step pattern the whole formation follows; setPattern swaps it when the group reaches a
     * side.
     */
    private static int[] currentStepX = new int[stepPathLength];
    private static int[] currentStepY = new int[stepPathLength];

    private static int stepIndex;
    /**
     * Counts 0 to 3; starting at 3 makes the very first tick flip the animation frames.
     */
    private static int frameCounter = 3;

    /**
     * shipX is the horizontal centre of the ship and shipY its top edge, matching the TOP|HCENTER
     * anchor used when it is drawn.
     */
    private static int shipX;
    private static int shipY;
    private static int previousShipX;
    private static int score;
    /**
     * Six-digit text shown in the HUD, rebuilt by formatScore whenever score changes.
     */
    private static String scoreText;
    private static int lives;
    private static int killCount;

    /**
     * While set, the ship is drawn as an explosion and cannot move, fire or score, and collisions
     * with it are ignored. The play canvas clears it after the respawn delay unless the game is
     * over.
     */
    private static boolean shipHit;
    private static int explosionFrame;
    private static int explosionTimer;
    /**
     * Row of the high-score table to draw in red, or -1 when this game made no entry.
     */
    private static int highlightIndex;

    /**
     * Set and cleared by the play canvas key handlers and read on each tick; if both are held,
     * left wins.
     */
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * Only one shot exists at a time; fireShot does nothing until the current shot leaves the top
     * or hits an alien.
     */
    private static boolean shotActive;
    private static int shotX;
    private static int shotY;

    /**
     * While set, the game loop skips both updates and repaints. resetLevel clears it, so starting
     * a game after Quit resumes play.
     */
    private static boolean paused;
    /**
     * Milliseconds slept after each tick, giving about 13 ticks per second plus the time the tick
     * itself takes.
     */
    private static int frameDelay = 75;

    // High score persistence
    private static RecordStore recordStore;
    /**
     * Kept in descending order: loaded at startup, edited by gameOver and written out by the score
     * thread.
     */
    private static int[] highScores = new int[5];

    /**
     * messageVisible shows the message in red at the centre of the play screen. After it has been
     * drawn for 21 paints, the canvas either shows the score table on game over or starts the next
     * wave.
     */
    private static boolean messageVisible;
    private static boolean showScores;
    private static boolean gameOver;
    private static boolean waveDone;

    private static int messageTimer;
    private static String message;

    /**
     * Size of the empty part of the dive and bomb rolls. It starts at 500 and drops by 100 for
     * each cleared wave, down to 100, so dives and bombs come more often.
     */
    private static int bombInterval;
    private static int wave;

    /**
     * Scratch fields for formatScore and for the record store loops.
     */
    private static String paddedScore;
    private static int padLength;
    private static int loopIndex;

    // Screen size detection
    private static boolean smallScreen = false;

    /**
     * Only creates objects and reads the screen size; images, scores and commands wait for
     * startApp. The play canvas is built first because its size gives the screen dimensions every
     * paint uses.
     */
    public Swarm() {
        display = Display.getDisplay(this);
        playCanvas = new PlayCanvas(this);
        menuCanvas = new MenuCanvas(this);
        instructionsCanvas = new InstructionsCanvas(this);

        screenWidth = playCanvas.getWidth();
        screenHeight = playCanvas.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        // Check for small screen
        if (screenHeight <= 80) {
            // A screen 80 pixels tall or less gets ten aliens and also hides the instruction hint
            // on the menu.
            smallScreen = true;
            alienCount = 10;
        }

        cmdExit = new Command("Exit", Command.EXIT, 1);
        cmdPlay = new Command("Play", Command.SCREEN, 1);

        cmdQuit = new Command("Quit", Command.SCREEN, 1);
        cmdAgain = new Command("Again", Command.SCREEN, 1);
        cmdPause = new Command("Pause", Command.SCREEN, 1);
    }

    /**
     * Game loop run by gameThread. The repaint is requested before the update, so each frame shows
     * the state left by the previous tick. An interrupt during the sleep ends the loop. While
     * paused, nothing is repainted or updated; the loop only yields until the flag clears.
     */
    public void run() {
        while (running) {
            if (!paused) {
                repaintGame();
                updateGame();

                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                	log("interrupted");
                    running = false;
                }
            }
            Thread.yield();
        }
    }

    /**
     * Also called when the MIDlet resumes, so the isAlive check makes setup happen only once. The
     * high scores are loaded on this thread, and the menu is shown before loadImages so it can
     * draw its loading text while the sprites are cut.
     */
    public void startApp() throws MIDletStateChangeException {
        if (scoreThread.isAlive()) return; // resumed after a pause: all is set up already
        scoreThread.start();
        highScores = scoreThread.loadHighScores();
        display.setCurrent(menuCanvas);

        loadImages();

        // The play canvas gets Pause and Quit up front and the other two screens get Play and
        // Exit; nothing is removed, since each screen starts with no commands.
        addPlayCommands(menuCanvas, false);
        addPlayCommands(instructionsCanvas, false);
        addGameCommands(playCanvas, false);
    }

    public void pauseApp() {
    }

    /**
     * Clearing running lets the game loop end after its current pass.
     */
    public void destroyApp(boolean unconditional) {
        running = false;
    }

    /*****************************************************************************
     * loadImages
     *****************************************************************************/
    public void loadImages() {
        // Each row gives the x, y, width and height of one sprite inside the sheet image, in the
        // order the sprites are assigned below.
        int[][] imageData = {
            { 0, 10, 74, 11 }, // titleImage
            { 0, 21, 83, 7 },  // footerImage
            { 0, 0, 10, 10 },  // shipImage
            { 12, 0, 6, 6 },   // alien
            { 20, 0, 6, 6 },   // alien (flying)
            { 28, 0, 10, 10 }, // explosion frame 0
            { 40, 0, 10, 10 }, // explosion frame 1
            { 53, 0, 10, 10 }  // explosion frame 2
        };

        try {
            Image jointImage = Image.createImage("/images.png");
            Image[] sprites = new Image[imageData.length];

            // Each sprite is cut by creating a blank mutable image of the sprite's size and
            // drawing the whole sheet into it, shifted by minus the sprite's origin, so only that
            // rectangle lands inside. For example, the ship row {0, 0, 10, 10} copies the top-left
            // 10 by 10 square. The menu keeps showing its loading text until titleImage is set.
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = Image.createImage(imageData[i][2], imageData[i][3]);
                sprites[i].getGraphics().drawImage(jointImage, -imageData[i][0], -imageData[i][1], Graphics.TOP | Graphics.LEFT);
                menuCanvas.repaint();
            }

            titleImage = sprites[0];
            footerImage = sprites[1];
            shipImage = sprites[2];
            alienFrames[0] = sprites[3];
            alienFrames[1] = sprites[4];
            explosionFrames[0] = sprites[5];
            explosionFrames[1] = sprites[6];
            explosionFrames[2] = sprites[7];

            // Dropping these references lets the sheet and the temporary array be collected; the
            // sprites stay reachable through the static fields.
            sprites = null;
            jointImage = null;

        } catch (IOException e) {
            log("Failed to load images!");
        }

        menuCanvas.repaint();

        // Calculate sprite dimensions
        alienWidth = alienFrames[0].getWidth();
        alienHeight = alienFrames[0].getHeight();
        alienHalfWidth = alienWidth / 2;
        alienHalfHeight = alienHeight / 2;
        shipWidth = shipImage.getWidth();
        shipHeight = shipImage.getHeight();
        shipHalfWidth = shipWidth / 2;
        shipHalfHeight = shipHeight / 2;
    }

    /*****************************************************************************
     * repaintGame
     *****************************************************************************/
    private void repaintGame() {
        // Only queues a repaint. The canvas paints later on the UI thread and reads the same
        // static state that the game thread changes.
        playCanvas.repaint();
    }

    /*****************************************************************************
     * startGame
     *****************************************************************************/
    private void startGame() {
        // newGame resets the static state first, so an already running game thread picks up the
        // fresh game on its next tick. A thread is created only on the first call.
        newGame();
        if (gameThread == null) {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
    }

    /*****************************************************************************
     * newGame
     *****************************************************************************/
    private void newGame() {
        // The ship sits one and a half ship heights above the bottom, but never below y 100. For
        // example, on a 128-pixel screen with a 10-pixel ship, 128 - 5 - 10 = 113 is capped to
        // 100; on an 80-pixel screen it is 65.
        shipX = centerX;
        shipY = screenHeight - shipHalfHeight - shipHeight;
        shipY = (shipY > 100) ? 100 : shipY;

        stepIndex = 0;
        lives = 3;
        score = 0;
        scoreText = "000000";

        // Per-game values; the per-wave values are reset by resetLevel, which the play canvas also
        // calls after each wave message.
        highlightIndex = -1;
        bombInterval = 500;
        wave = 1;

        resetLevel();
    }

    /*****************************************************************************
     * resetLevel
     *****************************************************************************/
    private void resetLevel() {
        // Puts every alien back on its start slot, following the step-right and bob-down pattern
        // from its first entry. The assignments store references, so all aliens and the formation
        // step share the same pattern arrays.
        for (int i = 0; i < alienCount; i++) {
            // Alternating starting frames make neighbouring aliens flap out of step.
            alienFrame[i] = i % 2;
            alienX[i] = homeX[i] = alienStartX[i];
            alienY[i] = homeY[i] = alienStartY[i];

            alienPathX[i] = currentStepX = pathStepRight;
            alienPathY[i] = currentStepY = pathWaveDown;

            alienPathIndexY[i] = alienPathIndexX[i] = 0;
            alienMoveMode[i] = STATE_IDLE;

            alienDiving[i] = false;
            alienDead[i] = false;
        }

        // Clears every bomb slot, including any beyond a reduced alien count.
        for (int i = 0; i < bombSlots; i++) {
            bombX[i] = 0;
            bombY[i] = 0;
            bombActive[i] = false;
        }

        // Also clears the held keys, the hit and game-over flags and the pause, so a restart after
        // game over or Quit begins with a live ship and a running loop.
        leftHeld = false;
        rightHeld = false;
        shotActive = false;
        shipHit = false;
        showScores = false;
        messageVisible = false;
        gameOver = false;
        waveDone = false;
        explosionTimer = 0;
        messageTimer = 0;
        killCount = 0;
        paused = false;
        aliveAliens = alienCount;
        System.gc();
    }

    /*****************************************************************************
     * updateGame
     *****************************************************************************/
    private void updateGame() {
        // Order on each tick: move the ship, roll for a dive and a bomb, check the formation edges
        // and all collisions, advance every alien and the formation step, then move the bombs and
        // the shot.
        if (!shipHit) {
            if (leftHeld) {
                moveShip(-2);
            } else if (rightHeld) {
                moveShip(2);
            }
        }

        // Drop alien?
        diveIndex = Math.abs(random.nextInt() % (bombInterval + aliveAliens));
        if (diveIndex < alienCount && !alienDiving[diveIndex] && !alienDead[diveIndex]) {
            // Aliens on the left half take the sweep that ends heading right, the others take the
            // mirrored sweep; both calls set the mode to DIVING.
            if (alienX[diveIndex] < centerX) {
                setHorizontalPath(diveIndex, pathSweepX, STATE_DIVING);
                setVerticalPath(diveIndex, pathDiveY, STATE_DIVING);
            } else {
                setHorizontalPath(diveIndex, pathSweepBackX, STATE_DIVING);
                setVerticalPath(diveIndex, pathDiveYAlt, STATE_DIVING);
            }
            alienDiving[diveIndex] = true;
        }

        // Drop bomb?
        bombIndex = Math.abs(random.nextInt() % (bombInterval - 50 + aliveAliens));
        if (bombIndex < alienCount && !bombActive[bombIndex] && !alienDead[bombIndex]) {
            bombX[bombIndex] = alienX[bombIndex];
            bombY[bombIndex] = alienY[bombIndex] + 8;
            bombActive[bombIndex] = true;
        }

        // Check collisions
        for (int i = 0; i < alienCount; i++) {
            if (!alienDead[i]) {
                if (!alienDiving[i]) {
                    // Hovering
                    if (alienX[i] + alienHalfWidth + alienPathX[i][alienPathIndexX[i]] > screenWidth) {
                        setPattern(pathStepLeft, pathWaveUp);
                    }
                    if (alienX[i] - alienHalfWidth + alienPathX[i][alienPathIndexX[i]] < 0) {
                        setPattern(pathStepRight, pathWaveDown);
                    }
                } else {
                    // Diving
                    if (alienY[i] + alienHalfHeight + alienPathY[i][alienPathIndexY[i]] > screenHeight) {
                        alienX[i] = homeX[i];
                        alienY[i] = homeY[i];
                        alienDiving[i] = false;
                        setHorizontalPath(i, currentStepX, STATE_IDLE);
                        setVerticalPath(i, currentStepY, STATE_IDLE);
                    }
                    // Collide with ship?
                    if (!shipHit && alienY[i] <= shipY + shipHalfHeight && alienY[i] >= shipY - shipHalfHeight
                        && alienX[i] <= shipX + shipHalfWidth && alienX[i] >= shipX - shipHalfWidth) {
                        loseLife();
                    }
                }

                // Collide with shot?
                if (shotActive && shotY <= alienY[i] + alienHalfHeight && shotY >= alienY[i] - alienHalfHeight
                    && shotX <= alienX[i] + alienHalfWidth && shotX >= alienX[i] - alienHalfWidth) {
                    killAlien(i);
                }

                // Is ship hit by bomb?
                if (bombActive[i] && !shipHit && bombY[i] <= shipY + shipHalfHeight
                    && bombY[i] >= shipY - shipHalfHeight && bombX[i] <= shipX + shipHalfWidth
                    && bombX[i] >= shipX - shipHalfWidth) {
                    bombActive[i] = false;
                    loseLife();
                }
            }
        }

        // Advance sprites
        for (int i = 0; i < alienCount; i++) {
            if (!alienDead[i]) {
                // Flips 0 to 1 and 1 to 0 once every four ticks.
                if (frameCounter == 3) {
                    alienFrame[i] = ((alienFrame[i] + 1) >= 2) ? 0 : 1;
                }

                // Store previous position
                previousX = alienX[i];
                previousY = alienY[i];

                // Move sprite
                alienX[i] += alienPathX[i][alienPathIndexX[i]];
                alienY[i] += alienPathY[i][alienPathIndexY[i]];

                if (alienMoveMode[i] == STATE_IDLE) {
                    alienPathIndexX[i] = ((alienPathIndexX[i] + 1) >= alienPathX[i].length) ? 0 : alienPathIndexX[i] + 1;
                    alienPathIndexY[i] = ((alienPathIndexY[i] + 1) >= alienPathY[i].length) ? 0 : alienPathIndexY[i] + 1;
                } else if (alienMoveMode[i] == STATE_DIVING) {
                    alienPathIndexX[i] = ((alienPathIndexX[i] + 1) >= alienPathX[i].length) ? alienPathIndexX[i] : alienPathIndexX[i] + 1;
                    alienPathIndexY[i] = ((alienPathIndexY[i] + 1) >= alienPathY[i].length) ? alienPathIndexY[i] : alienPathIndexY[i] + 1;
                }

                // Update home
                homeX[i] += currentStepX[stepIndex];
                homeY[i] += currentStepY[stepIndex];
            }
        }

        // stepIndex keeps all homes in step with the pattern; setPattern resets it to 0 together
        // with each hovering alien's path index.
        stepIndex = ((stepIndex + 1) >= stepPathLength) ? 0 : stepIndex + 1;
        frameCounter = ((frameCounter + 1) >= 4) ? 0 : frameCounter + 1;

        // Bombs fall 4 pixels per tick and free their slot once below the screen, so the owning
        // alien can drop another.
        for (int i = 0; i < bombSlots; i++) {
            if (bombActive[i]) {
                bombY[i] += 4;
                if (bombY[i] > screenHeight) {
                    bombActive[i] = false;
                    bombX[i] = 0;
                    bombY[i] = 0;
                }
            }
        }

        // The shot climbs 6 pixels per tick and ends once it is above the top.
        if (shotActive) {
            shotY -= 6;
            if (shotY < 0) {
                shotActive = false;
            }
        }
    }

    /*****************************************************************************
     * setHorizontalPath - set alien horizontal movement paths (index -1 = all)
     *****************************************************************************/
    private void setHorizontalPath(int index, int[] path, int moveMode) {
        // Index -1 applies the path to every alien that is not diving and leaves divers on their
        // dive; any other index sets only that alien. Each call also restarts the path at entry 0
        // and sets the move mode.
        if (index == -1) {
            // Apply to all aliens
            for (int i = 0; i < alienCount; i++) {
                if (!alienDiving[i]) {
                    alienPathX[i] = path;
                    alienPathIndexX[i] = 0;
                    alienMoveMode[i] = moveMode;
                }
            }
        } else {
            alienPathX[index] = path;
            alienPathIndexX[index] = 0;
            alienMoveMode[index] = moveMode;
        }
    }

    /*****************************************************************************
     * setVerticalPath - set alien vertical movement paths (index -1 = all)
     *****************************************************************************/
    private void setVerticalPath(int index, int[] path, int moveMode) {
        // Works like setHorizontalPath, but for the y path and its index.
        if (index == -1) {
            // Apply to all aliens
            for (int i = 0; i < alienCount; i++) {
                if (!alienDiving[i]) {
                    alienPathY[i] = path;
                    alienPathIndexY[i] = 0;
                    alienMoveMode[i] = moveMode;
                }
            }
        } else {
            alienPathY[index] = path;
            alienPathIndexY[index] = 0;
            alienMoveMode[index] = moveMode;
        }
    }

    /*****************************************************************************
     * setPattern - apply new movement pattern to all aliens
     *****************************************************************************/
    private void setPattern(int[] horizontalPath, int[] verticalPath) {
        // Both hovering paths restart at entry 0, and the formation step switches to the same
        // arrays from index 0, so the homes and the hovering aliens keep moving together.
        setHorizontalPath(-1, horizontalPath, STATE_IDLE);
        setVerticalPath(-1, verticalPath, STATE_IDLE);

        currentStepX = horizontalPath;
        currentStepY = verticalPath;
        stepIndex = 0;
    }

    /*****************************************************************************
     * moveShip
     *****************************************************************************/
    private void moveShip(int movement) {
        // The move is undone rather than clamped, so the ship can stop up to 1 pixel short of an
        // edge when a 2-pixel step does not fit exactly.
        previousShipX = shipX;
        shipX += movement;

        // Keep in bounds
        if (shipX + shipHalfWidth > screenWidth || shipX - shipHalfWidth < 0) {
            shipX = previousShipX;
        }
    }

    /*****************************************************************************
     * formatScore
     *****************************************************************************/
    private String formatScore(int scoreValue) {
        // Pads with leading zeros to six characters, so 1250 gives 001250. A value with more than
        // six digits gives a negative pad length and is returned unpadded.
        padLength = 6 - Integer.toString(scoreValue).length();
        paddedScore = "";
        for (int i = 0; i < padLength; i++) {
            paddedScore = paddedScore + "0";
        }
        return paddedScore + scoreValue;
    }

    /*****************************************************************************
     * fireShot
     *****************************************************************************/
    private void fireShot() {
        // The shot starts at the ship's centre x and top edge.
        if (!shotActive && !shipHit) {
            shotActive = true;
            shotX = shipX;
            shotY = shipY;
        }
    }

    /*****************************************************************************
     * killAlien
     *****************************************************************************/
    private void killAlien(int index) {
        // Kills are ignored while the ship is exploding. A diving alien is worth 200 points and a
        // hovering one 50.
        if (!shipHit) {
            alienDead[index] = true;
            aliveAliens--;
            alienDeathFrame[index] = 0;
            shotActive = false;
            killCount++;

            if (alienDiving[index]) {
                score += 200;
            } else {
                score += 50;
            }

            // killCount, not aliveAliens, decides the end of the wave; it reaches alienCount when
            // every alien of the wave is dead.
            if (killCount == alienCount) {
                completeWave();
            }

            scoreText = formatScore(score);
        }
    }

    /*****************************************************************************
     * loseLife
     *****************************************************************************/
    private void loseLife() {
        // Losing the last life goes straight to gameOver; otherwise the play canvas restores the
        // ship after its explosion delay.
        shipHit = true;
        explosionTimer = 0;
        explosionFrame = 0;
        lives--;

        if (lives == 0) {
            gameOver();
        }
    }

    /*****************************************************************************
     * completeWave
     *****************************************************************************/
    private void completeWave() {
        // waveDone makes the play canvas call resetLevel once the message has gone. The bonus uses
        // the already incremented wave number, so finishing wave 1 adds 2000 and wave 2 adds 3000.
        waveDone = true;
        // bombInterval is 500 in a new game, 400 after the first cleared wave, and 100 from the
        // fourth cleared wave on.
        bombInterval -= 100;
        if (bombInterval < 100) {
            bombInterval = 100;
        }

        message = "WAVE " + wave + " COMPLETE";
        messageTimer = 0;
        messageVisible = true;
        wave++;
        score += 1000 * wave;
        scoreText = formatScore(score);
    }

    /*****************************************************************************
     * gameOver
     *****************************************************************************/
    private void gameOver() {
        // Inserts the score at the first place it equals or beats, shifts the lower ones down and
        // drops the fifth. For example, {5000, 4000, 3000, 2000, 1000} with 3500 becomes {5000,
        // 4000, 3500, 3000, 2000}, and row 2 is highlighted. The score thread is then woken to
        // save, even when no row changed.
        gameOver = true;
        message = "GAME OVER";

        // Check high score
        for (int i = 0; i < 5; i++) {
            if (score >= highScores[i]) {
                // Shift lower scores down
                for (int j = 4; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                }
                highScores[i] = score;
                highlightIndex = i;
                break;
            }
        }

        scoreThread.setWaiting(false);
        messageVisible = true;
        messageTimer = 0;
        addScoreCommands(playCanvas, true);
    }

    /*****************************************************************************
     * addPlayCommands
     *****************************************************************************/
    private void addPlayCommands(Displayable screen, boolean removeExisting) {
        // removeExisting strips the commands from the screen that is current, not from the screen
        // argument, so callers pass true only while that screen is showing.
        if (removeExisting) removeCommands();
        screen.addCommand(cmdPlay);
        screen.addCommand(cmdExit);
        screen.setCommandListener(this);
    }

    /*****************************************************************************
     * addGameCommands
     *****************************************************************************/
    private void addGameCommands(Displayable screen, boolean removeExisting) {
        if (removeExisting) removeCommands();
        screen.addCommand(cmdPause);
        screen.addCommand(cmdQuit);
        screen.setCommandListener(this);
    }

    /*****************************************************************************
     * addScoreCommands
     *****************************************************************************/
    private void addScoreCommands(Displayable screen, boolean removeExisting) {
        if (removeExisting) removeCommands();
        screen.addCommand(cmdAgain);
        screen.addCommand(cmdQuit);
        screen.setCommandListener(this);
    }

    /*****************************************************************************
     * removeCommands
     *****************************************************************************/
    private void removeCommands() {
        // Removing a command that a screen does not have is ignored, so all five are removed
        // whichever set is in use.
        Displayable currentScreen = display.getCurrent();
        currentScreen.removeCommand(cmdPause);
        currentScreen.removeCommand(cmdQuit);
        currentScreen.removeCommand(cmdAgain);
        currentScreen.removeCommand(cmdPlay);
        currentScreen.removeCommand(cmdExit);
    }

    /*****************************************************************************
     * commandAction
     *****************************************************************************/
    public void commandAction(Command command, Displayable screen) {
        // Play and Again reset the game and show the play canvas. Quit pauses, gives the play
        // canvas Pause and Quit again while it is still current, and then shows the menu. Pause
        // toggles between pausing and resuming.
        if (command == cmdPlay) {
            startGame();
            display.setCurrent(playCanvas);
        } else if (command == cmdQuit) {
            pauseGame();
            addGameCommands(playCanvas, true);
            display.setCurrent(menuCanvas);
        } else if (command == cmdPause) {
            if (!paused) {
                pauseGame();
                System.gc();
            } else {
                System.gc();
                resumeGame();
            }
        } else if (command == cmdAgain) {
            addGameCommands(playCanvas, true);
            startGame();
            display.setCurrent(playCanvas);
        } else if (command == cmdExit) {
            // destroyApp stops the game loop before the platform is told the MIDlet is gone.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    /*****************************************************************************
     * log
     *****************************************************************************/
    public static void log(String string) {
        System.out.println(string);
    }

    public static void logNumber(int number) {
        System.out.println(Integer.toString(number));
    }

    /*****************************************************************************
     * logMemory
     *****************************************************************************/
    public void logMemory() {
        // Prints the free and total heap bytes.
        Runtime runtime = Runtime.getRuntime();
        log("Memory: " + runtime.freeMemory() + " / " + runtime.totalMemory());
    }

    /*****************************************************************************
     * pauseGame
     *****************************************************************************/
    public void pauseGame() {
        // Repaints once before pausing, because the paused loop stops requesting repaints.
        repaintGame();
        paused = true;
    }

    /*****************************************************************************
     * resumeGame
     *****************************************************************************/
    public void resumeGame() {
        // The game loop resumes updating on its next pass.
        paused = false;
    }

    /*****************************************************************************
     * InstructionsCanvas class
     *****************************************************************************/
    static class InstructionsCanvas extends Canvas {
        /**
         * Fixed text screen for the controls and point values; any digit or the fire key goes back
         * to the menu.
         */
        private final Swarm owner;

        InstructionsCanvas(Swarm app) {
            owner = app;
        }

        /**
         * Positions are fixed pixel offsets from the top, sized for small screens; only the centre
         * x adapts to the width.
         */
        public void paint(Graphics g) {
            g.setColor(colorWhite);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(colorNavy);
            g.setFont(smallFont);
            g.drawString("Instructions", centerX, 2, Graphics.TOP | Graphics.HCENTER);

            g.setColor(colorBlack);
            g.drawString("left - left or 7", centerX, 15, Graphics.TOP | Graphics.HCENTER);
            g.drawString("right - right or 8", centerX, 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("fire - 1,2,3 or 9", centerX, 35, Graphics.TOP | Graphics.HCENTER);

            g.drawString("Alien", 2, 50, Graphics.TOP | Graphics.LEFT);
            g.drawString("Flying alien", 2, 60, Graphics.TOP | Graphics.LEFT);
            g.drawString("Wave Bonus", 2, 70, Graphics.TOP | Graphics.LEFT);

            g.setColor(colorRed);
            g.drawString("50", screenWidth - 2, 50, Graphics.TOP | Graphics.RIGHT);
            g.drawString("200", screenWidth - 2, 60, Graphics.TOP | Graphics.RIGHT);
            g.drawString("x1000", screenWidth - 2, 70, Graphics.TOP | Graphics.RIGHT);
        }

        public void keyPressed(int key) {
            // Digit keys are matched by key code and fire by game action.
            if (getGameAction(key) == Canvas.FIRE || (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)) {
                owner.display.setCurrent(owner.menuCanvas);
            }
        }
    }

    /*****************************************************************************
     * MenuCanvas class
     *****************************************************************************/
    static class MenuCanvas extends Canvas {
        /**
         * Start screen: it shows a loading text until the sprites exist, then the title and
         * footer; fire or a digit opens the instructions.
         */
        private final Swarm owner;

        MenuCanvas(Swarm app) {
            owner = app;
        }

        public void paint(Graphics g) {
            g.setColor(colorWhite);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // loadImages sets titleImage only after all sprites have been cut.
            if (titleImage != null) {
                g.drawImage(titleImage, centerX, 15, Graphics.TOP | Graphics.HCENTER);

                // Skip instructions text on small screens
                if (!smallScreen) {
                    g.setColor(colorBlack);
                    g.setFont(smallFont);
                    g.drawString("Press Fire to", centerX, 43, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("view instructions", centerX, 53, Graphics.TOP | Graphics.HCENTER);
                }

                // The footer is anchored 19 pixels above the bottom edge.
                g.drawImage(footerImage, centerX, screenHeight - 19, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(colorRed);
                g.drawString("[loading]", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        public void keyPressed(int key) {
            if (getGameAction(key) == Canvas.FIRE || (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)) {
                owner.display.setCurrent(owner.instructionsCanvas);
            }
        }
    }

    /*****************************************************************************
     * PlayCanvas class
     *****************************************************************************/
    static class PlayCanvas extends Canvas {
        /**
         * Off-screen image the size of the canvas; paint composes the whole frame in it and copies
         * it out in one draw.
         */
        private Image buffer;
        private Graphics bufferGraphics;
        private final Swarm owner;

        public PlayCanvas(Swarm app) {
            owner = app;
            // The canvas size is read here, before the canvas is shown, and the MIDlet also takes
            // its screen size from it.
            buffer = Image.createImage(this.getWidth(), this.getHeight());
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setFont(smallFont);
        }

        /**
         * Besides drawing, paint advances the alien death frames, the ship explosion, the respawn
         * counter and the message timer, so these run one step per paint.
         */
        public void paint(Graphics g) {
            bufferGraphics.setColor(colorWhite);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

            // Draw bombs
            bufferGraphics.setColor(colorBlack);
            // Each bomb is a 4-pixel line ending at its y.
            for (int i = 0; i < alienCount; i++) {
                if (bombActive[i]) {
                    bufferGraphics.drawLine(bombX[i], bombY[i], bombX[i], bombY[i] - 4);
                }
            }

            // Draw aliens
            for (int i = 0; i < alienCount; i++) {
                if (!alienDead[i]) {
                    bufferGraphics.drawImage(alienFrames[alienFrame[i]], alienX[i], alienY[i], Graphics.TOP | Graphics.HCENTER);
                } else if (alienDeathFrame[i] < 3) {
                    bufferGraphics.drawImage(explosionFrames[alienDeathFrame[i]], alienX[i], alienY[i], Graphics.TOP | Graphics.HCENTER);
                    alienDeathFrame[i]++;
                }
            }

            // Draw ship or explosion
            if (!shipHit) {
                bufferGraphics.drawImage(shipImage, shipX, shipY, Graphics.TOP | Graphics.HCENTER);
            } else {
                if (explosionFrame < 3) {
                    bufferGraphics.drawImage(explosionFrames[explosionFrame], shipX, shipY, Graphics.TOP | Graphics.HCENTER);
                    explosionFrame++;
                }
                // The respawn counter runs only while the game continues; when it reaches 50 the
                // ship reappears at the screen's centre x.
                if (!gameOver) {
                    explosionTimer++;
                    if (explosionTimer < 50) {
                        explosionTimer++;
                    } else {
                        shipHit = false;
                        explosionTimer = 0;
                        shipX = centerX;
                    }
                }
            }

            // Draw HUD
            bufferGraphics.setColor(colorBlack);
            // HUD: the six-digit score at the top right, and a ship icon with the number of lives
            // at the top left.
            bufferGraphics.drawString(scoreText, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawImage(shipImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawString(lives + "", 12, 0, Graphics.TOP | Graphics.LEFT);

            // Draw shot
            if (shotActive) {
                // The shot is a 4-pixel line hanging down from its tip.
                bufferGraphics.drawLine(shotX, shotY, shotX, shotY + 4);
            }

            // Draw high scores
            if (showScores) {
                // Five rows, 10 pixels apart, start 22 pixels above the centre, and this game's
                // entry is drawn in red.
                for (int i = 0; i < 5; i++) {
                    if (i == highlightIndex) {
                        bufferGraphics.setColor(colorRed);
                    } else {
                        bufferGraphics.setColor(colorBlack);
                    }
                    bufferGraphics.drawString((i + 1) + " .... " + owner.formatScore(highScores[i]), centerX, centerY - 22 + i * 10,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

            // Show messages
            if (messageVisible) {
                // After 21 paints the message is cleared. On game over the score table then
                // appears, while a finished wave resets the level here, on the paint thread.
                bufferGraphics.setColor(colorRed);
                bufferGraphics.drawString(message, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                messageTimer++;
                if (messageTimer > 20) {
                    messageVisible = false;
                    messageTimer = 0;
                    if (gameOver) {
                        showScores = true;
                    } else if (waveDone) {
                        owner.resetLevel();
                    }
                }
            }

            // Copies the finished frame to the screen in one draw.
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        public void keyPressed(int key) {
            // Keys are tested both by game action and by character code, so the direction keys and
            // the digits 7, 8, 9 and 1 to 3 all work.
            int action = getGameAction(key);
            if (action == Canvas.LEFT || key == '7') {
                leftHeld = true;
            } else if (action == Canvas.RIGHT || key == '8') {
                rightHeld = true;
            } else if (action == Canvas.FIRE || key == '9' || (key >= '1' && key <= '3')) {
                owner.fireShot();
            }
        }

        /**
         * Each direction flag is cleared on its own, so releasing one key leaves the other still
         * held.
         */
        public void keyReleased(int key) {
            int action = getGameAction(key);
            if (action == Canvas.LEFT || key == '7') {
                leftHeld = false;
            }
            if (action == Canvas.RIGHT || key == '8') {
                rightHeld = false;
            }
        }
    }

    /*****************************************************************************
     * ScoreThread class - handles high score persistence
     *****************************************************************************/
    static class ScoreThread extends Thread {
        private boolean running;
        /**
         * waiting starts true, so the first pass blocks until setWaiting(false) is called.
         */
        private boolean waiting;

        private final Swarm owner;

        public ScoreThread(Swarm app) {
            owner = app;
            waiting = true;
            running = true;
        }

        /**
         * Holds the monitor the whole time except inside wait. Any return from wait, by notify or
         * by an interrupt, leads to one save, after which waiting is set again so the next pass
         * blocks.
         */
        public synchronized void run() {
            while (running) {
                if (waiting) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        log("timer interrupted\n" + e);
                    }
                }
                saveHighScores();
                waiting = true;
            }
        }

        /**
         * Called directly from startApp, so it runs on the MIDlet's thread, not on this one. A new
         * store gets the five default scores as decimal text records. An existing store is read
         * back from records 1 to 5, and each record's bytes are turned into characters and parsed.
         * If the store cannot be used, the defaults are returned.
         */
        private int[] loadHighScores() {
            int[] defaultScores = { 5000, 4000, 3000, 2000, 1000 };

            byte[][] records = new byte[5][6];

            try {
                // Open or create the store
                recordStore = RecordStore.openRecordStore("swarm", true);

                // If the store has no records yet
                if (recordStore.getNumRecords() == 0) {
                    // In a fresh record store the first added record gets ID 1, so the five
                    // defaults become records 1 to 5, which the read and save loops rely on.
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        records[loopIndex] = Integer.toString(defaultScores[loopIndex]).getBytes();
                        recordStore.addRecord(records[loopIndex], 0, records[loopIndex].length);
                    }
                    return defaultScores;
                } else {
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        records[loopIndex] = recordStore.getRecord(loopIndex + 1);
                        String scoreString = "";
                        // Each byte is one ASCII digit of the saved score.
                        for (int j = 0; j < records[loopIndex].length; j++) {
                            scoreString = scoreString + (char) records[loopIndex][j];
                        }
                        defaultScores[loopIndex] = Integer.parseInt(scoreString);
                    }
                    return defaultScores;
                }
            } catch (RecordStoreException e) {
                log("problem with initialising highscore data\n" + e);
            }
            return defaultScores;
        }

        /**
         * Overwrites records 1 to 5 with the current table as decimal text; each setRecord call
         * replaces the record with that ID.
         */
        private void saveHighScores() {
            byte[][] records = new byte[5][6];

            try {
                recordStore = RecordStore.openRecordStore("swarm", true);
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                    records[loopIndex] = Integer.toString(highScores[loopIndex]).getBytes();
                    recordStore.setRecord(loopIndex + 1, records[loopIndex], 0, records[loopIndex].length);
                }
            } catch (RecordStoreException e) {
                log("problem with setting highscore data\n" + e);
            }
        }

        /**
         * gameOver calls this with false, which lets the run loop pass straight to a save.
         */
        public synchronized void setWaiting(boolean value) {
            waiting = value;
            // Wake the thread so the scores get saved
            notify();
        }
    }
}
