/*
 * Drives the Swarm game MIDlet from start to exit, launching it through MicroEmulator's Headless
 * runner and checking the results against the MIDlet's private fields. Private state is read and
 * written, and private methods are called, by reflection through get, set, call and invoke. The
 * game's random field is swapped for Dice so that rolls are fixed and counted. playHeld parks the
 * game thread so that frame() can step updateGame on the test thread. waitFor and settle keep
 * assertions in step with the phone's event queue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the game, through the Swarm MIDlet as MicroEmulator's phone starts it.
 */
public class SwarmTest {
    static {
        // Runs once, when the class loads and before any test, so every launch in this class
        // shares one fresh home directory.
        try {
            // MicroEmulator keeps its settings and file record stores under user.home
            System.setProperty("user.home", Files.createTempDirectory("swarm-home").toString());
        } catch (Exception e) {
            // Rethrown so that class loading fails and no test runs without the temporary home.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Stands in for the game's dice: every roll gives value, and the rolls are counted. */
    static class Dice extends Random {
        /**
         * Kept above the range the tests rely on for a dive; one test sets it to 0 to make alien 0
         * dive and then puts it back. It is volatile because the game thread reads it while the
         * test thread writes it.
         */
        volatile int value = 1000;
        /**
         * Read by the pause test to tell whether the game thread is still rolling.
         */
        volatile int rolls;

        /**
         * Only the no-argument nextInt is overridden; every other Random method keeps its normal
         * behaviour.
         */
        public int nextInt() {
            rolls++;
            return value;
        }
    }

    /**
     * Set by start, once per launch; null if a test never launched.
     */
    private MIDlet midlet;
    private Display display;
    /**
     * JUnit builds a new instance for each test, so each test gets fresh dice with zero rolls.
     */
    private final Dice dice = new Dice();

    @After
    public void stopGameLoop() throws Exception {
        // Clears the MIDlet's running flag so the game loop started in this test does not carry on
        // into the next one.
        if (midlet != null) {
            set("running", false);
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void startShowsMenuWithTitleCommandsAndDefaultScores() throws Exception {
        start("Swarm");
        Displayable menu = screen("menuCanvas");
        assertSame(menu, display.getCurrent());
        assertCommands(menu, "cmdPlay", "cmdExit");
        // The table holds five scores in descending order until a game adds one.
        assertArrayEquals(new int[] { 5000, 4000, 3000, 2000, 1000 }, (int[]) get("highScores"));

        Image title = (Image) get("titleImage");
        assertEquals(74, title.getWidth());
        assertEquals(11, title.getHeight());
        assertEquals(83, ((Image) get("footerImage")).getWidth());
        int[] pixels = paint(menu);
        int width = menu.getWidth();
        // The mask drops the alpha byte. The pixel checked is 20 rows down in the middle column.
        assertEquals(0x808080, pixels[20 * width + width / 2] & 0xffffff); // title, cut from the sheet
        assertEquals(0x808080, pixels[(menu.getHeight() - 16) * width + width / 2] & 0xffffff); // footer

        // the phone pauses and resumes the MIDlet during a game, which then goes on
        Canvas play = play();
        // Pauses and resumes as the phone would. settle then lets any queued display change run
        // before the current screen is checked.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        settle();
        assertSame(play, display.getCurrent());
        assertCommands(play, "cmdPause", "cmdQuit");
    }

    @Test
    public void fireOrDigitTogglesInstructionsAndOtherKeysDoNothing() throws Exception {
        start("Swarm");
        Canvas menu = (Canvas) screen("menuCanvas");
        Canvas instructions = (Canvas) screen("instructionsCanvas");

        // '*' is neither FIRE nor a digit, so the menu must stay current.
        invoke(menu, "keyPressed", (int) '*');
        settle();
        assertSame(menu, display.getCurrent());

        // getKeyCode turns the FIRE game action into this device's key code.
        invoke(menu, "keyPressed", menu.getKeyCode(Canvas.FIRE));
        waitFor(instructions);
        assertCommands(instructions, "cmdPlay", "cmdExit");
        invoke(instructions, "keyPressed", (int) '5');
        waitFor(menu);
        invoke(menu, "keyPressed", (int) '0');
        waitFor(instructions);

        command("cmdPlay");
        waitFor(screen("playCanvas"));
    }

    @Test
    public void playMovesTheShipToTheEdgeAndFiresOneShotAtATime() throws Exception {
        start("Swarm");
        Canvas play = playHeld();
        assertEquals(3, get("lives"));
        assertEquals("000000", get("scoreText"));
        assertCommands(play, "cmdPause", "cmdQuit");

        // Each frame with LEFT held moves the ship 2 pixels.
        int shipX = (Integer) get("shipX");
        invoke(play, "keyPressed", play.getKeyCode(Canvas.LEFT));
        frame();
        assertEquals(shipX - 2, get("shipX"));
        invoke(play, "keyReleased", play.getKeyCode(Canvas.LEFT));
        // LEFT is released first so that only '8' is held. Two frames from shipX - 2 then give
        // shipX + 2.
        invoke(play, "keyPressed", (int) '8');
        frame();
        frame();
        assertEquals(shipX + 2, get("shipX"));
        // The right limit is the canvas width less half the ship. A frame at the limit must not
        // move the ship further.
        int edge = play.getWidth() - (Integer) get("shipHalfWidth");
        set("shipX", edge);
        frame();
        assertEquals(edge, get("shipX"));
        invoke(play, "keyReleased", (int) '8');

        // The shot starts on the key press itself, at the ship's x, without waiting for a frame.
        invoke(play, "keyPressed", (int) '1');
        assertTrue((Boolean) get("shotActive"));
        assertEquals(edge, get("shotX"));
        frame();
        int shotY = (Integer) get("shotY");
        // A second fire while a shot is in flight must leave the shot where it is.
        invoke(play, "keyPressed", play.getKeyCode(Canvas.FIRE));
        assertEquals(shotY, get("shotY"));
    }

    @Test
    public void aliensTurnAtTheEdgeDiveBombAndScore() throws Exception {
        start("Swarm");
        playHeld();
        // the formation turns back at the right edge
        ((int[]) get("alienX"))[5] = screen("playCanvas").getWidth() - 3;
        frame();
        assertSame(get("pathStepLeft"), get("currentStepX"));

        // a shot that meets a hovering alien scores 50
        shotAt(3);
        frame();
        assertTrue(((boolean[]) get("alienDead"))[3]);
        assertEquals("000050", get("scoreText"));

        // a roll of 0 sends alien 0 diving and drops its bomb; hitting it now scores 200
        dice.value = 0;
        frame();
        dice.value = 1000;
        assertTrue(((boolean[]) get("alienDiving"))[0]);
        assertTrue(((boolean[]) get("bombActive"))[0]);
        shotAt(0);
        frame();
        // The first kill scored 50; a diving kill adds 200, giving 250.
        assertEquals("000250", get("scoreText"));
    }

    @Test
    public void lastAlienCompletesTheWaveWithBonusAndFasterBombs() throws Exception {
        start("Swarm");
        playHeld();
        // Kills every alien but alien 0 and sets killCount to match, so the shot at alien 0 is the
        // last kill of the wave.
        boolean[] alienDead = (boolean[]) get("alienDead");
        int count = (Integer) get("alienCount");
        for (int i = 1; i < count; i++) {
            alienDead[i] = true;
        }
        set("killCount", count - 1);
        shotAt(0);
        frame();

        assertEquals("WAVE 1 COMPLETE", get("message"));
        // 2050 is the 50 for alien 0 plus the wave bonus.
        assertEquals("002050", get("scoreText"));
        assertEquals(400, get("bombInterval"));
        // Each paint advances the wave message. After 21 paints the formation is back, alive, for
        // wave 2.
        for (int i = 0; i <= 20; i++) {
            paint(screen("playCanvas"));
        }
        assertFalse(alienDead[0] || alienDead[count - 1]);
        assertEquals(2, get("wave"));

        set("bombInterval", 150);
        call("completeWave");
        assertEquals(100, get("bombInterval"));
    }

    @Test
    public void bombCostsALifeAndTheLastOneEndsTheGameWithTheTable() throws Exception {
        start("Swarm");
        Canvas play = playHeld();
        // The ship is moved 10 pixels left of centre; after the hit and 30 paints it must be back
        // at the centre.
        int centerX = play.getWidth() / 2;
        set("shipX", centerX - 10);
        bombOnShip();
        frame();
        assertEquals(2, get("lives"));
        assertTrue((Boolean) get("shipHit"));
        for (int i = 0; i < 30; i++) {
            paint(play);
        }
        assertFalse((Boolean) get("shipHit"));
        assertEquals(centerX, get("shipX"));

        set("lives", 1);
        set("score", 4500);
        bombOnShip();
        frame();
        assertEquals("GAME OVER", get("message"));
        // 4500 goes in second place and pushes 1000 off the end.
        assertArrayEquals(new int[] { 5000, 4500, 4000, 3000, 2000 }, (int[]) get("highScores"));
        assertCommands(play, "cmdAgain", "cmdQuit");
        assertFalse(commands(play).contains(get("cmdPause")));

        int[] pixels = null;
        // 22 paints bring up the score table.
        for (int i = 0; i <= 21; i++) {
            pixels = paint(play);
        }
        assertTrue((Boolean) get("showScores"));
        // For example, a height of 320 gives row 148, so red is allowed in rows 148 to 157.
        int second = play.getHeight() / 2 - 22 + 10; // row of the new score, the only red text
        int red = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0xff0000) {
                int y = i / play.getWidth();
                assertTrue("red outside the new score's row: " + y, y >= second && y < second + 10);
                red++;
            }
        }
        assertTrue(red > 0);
    }

    @Test
    public void scoreTooLowLeavesTheTableAsItIs() throws Exception {
        start("Swarm");
        playHeld();
        set("lives", 1);
        set("score", 999);
        // 999 is below the lowest entry, 1000, so nothing is inserted and no row is highlighted.
        call("loseLife");
        assertEquals(-1, get("highlightIndex"));
        assertArrayEquals(new int[] { 5000, 4000, 3000, 2000, 1000 }, (int[]) get("highScores"));
    }

    @Test
    public void highScoresAreWrittenAtGameOverAndReadAtTheNextStart() throws Exception {
        // "--rms file" keeps record stores as files under the temporary user.home, so the table
        // outlives this launch.
        start("--rms", "file", "Swarm");
        playHeld();
        set("lives", 1);
        set("score", 4500);
        call("loseLife");
        Object scoreThread = get("scoreThread");
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds; the loop goes on after the deadline without failing, and the
        // second launch then checks the table.
        while (!(Boolean) read(scoreThread, "waiting") && System.currentTimeMillis() < end) {
            Thread.sleep(10); // the score thread waits again once the table is written
        }
        set("running", false);

        start("--rms", "file", "Swarm");
        assertArrayEquals(new int[] { 5000, 4500, 4000, 3000, 2000 }, (int[]) get("highScores"));
    }

    @Test
    public void pauseFreezesTheGameAndPauseAgainResumesIt() throws Exception {
        start("Swarm");
        play();
        command("cmdPause");
        // The first sleep lets a frame already in progress finish. After that, 300 ms must pass
        // without a roll.
        Thread.sleep(150);
        int rolls = dice.rolls;
        Thread.sleep(300);
        assertEquals(rolls, dice.rolls);

        // A second pause command resumes the game, so rolls must start again.
        command("cmdPause");
        Thread.sleep(300);
        assertTrue(dice.rolls > rolls);
    }

    @Test
    public void quitReturnsToAMenuThatKeepsItsCommands() throws Exception {
        start("Swarm");
        play();
        // the abandoned game would lose its last life two frames on
        set("lives", 1);
        // The bomb is moved 8 pixels above the ship so it is still falling when quit is sent. The
        // wait afterwards gives the abandoned game time to act, if it still runs.
        bombOnShip();
        ((int[]) get("bombY"))[0] -= 8;
        command("cmdQuit");
        Displayable menu = screen("menuCanvas");
        waitFor(menu);
        Thread.sleep(500);
        assertCommands(menu, "cmdPlay", "cmdExit");

        command("cmdPlay");
        waitFor(screen("playCanvas"));
        // A new game starts from 3 lives, not from the abandoned game's 1.
        assertEquals(3, get("lives"));
    }

    @Test
    public void againAfterGameOverStartsANewGame() throws Exception {
        start("Swarm");
        Canvas play = playHeld();
        set("lives", 1);
        set("score", 300);
        // With one life left, loseLife ends the game and brings up cmdAgain.
        call("loseLife");
        command("cmdAgain");
        assertEquals(3, get("lives"));
        assertEquals("000000", get("scoreText"));
        assertFalse((Boolean) get("paused"));
        assertCommands(play, "cmdPause", "cmdQuit");
        assertFalse(commands(play).contains(get("cmdAgain")));
    }

    @Test
    public void exitStopsTheGameLoopAndHandsBackToThePhone() throws Exception {
        start("Swarm");
        play();
        // Captured before quit, so it can be joined after exit.
        Thread gameThread = (Thread) get("gameThread");
        command("cmdQuit");
        waitFor(screen("menuCanvas"));
        command("cmdExit");
        gameThread.join(2000);
        assertFalse(gameThread.isAlive());
        // The bridge's current MIDlet changes once this one hands back.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void formatScorePadsToSixDigits() throws Exception {
        start("Swarm");
        assertEquals("000007", call("formatScore", 7));
        assertEquals("123456", call("formatScore", 123456));
    }

    // ---------------------------------------------------------------- helpers

    private void start(String... args) throws Exception {
        // Passes its arguments straight to Headless. The last one names the MIDlet class. start
        // returns only once the menu is current.
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        waitFor(screen("menuCanvas"));
    }

    /** Plays with the test's dice in the game's hand. */
    private Canvas play() throws Exception {
        set("random", dice);
        command("cmdPlay");
        Canvas play = (Canvas) screen("playCanvas");
        waitFor(play);
        return play;
    }

    /** Plays, then holds the game thread so that the test steps the frames itself. */
    private Canvas playHeld() throws Exception {
        Canvas play = play();
        set("paused", true);
        Thread.sleep(150);
        settle();
        return play;
    }

    private void frame() throws Exception {
        // Runs one game update on the test thread, outside the game loop.
        call("updateGame");
    }

    private void bombOnShip() throws Exception {
        ((int[]) get("bombX"))[0] = (Integer) get("shipX");
        ((int[]) get("bombY"))[0] = (Integer) get("shipY");
        ((boolean[]) get("bombActive"))[0] = true;
    }

    private void shotAt(int alien) throws Exception {
        set("shotX", ((int[]) get("alienX"))[alien]);
        set("shotY", ((int[]) get("alienY"))[alien]);
        set("shotActive", true);
    }

    private int[] paint(Displayable screen) throws Exception {
        // Paints into an off-screen image the size of the screen. getRGB fills the array row by
        // row, so pixel (x, y) is at index y * width + x.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        invoke(screen, "paint", image.getGraphics());
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        image.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }

    private void command(String name) throws Exception {
        // Sends the named command as the phone would, with the current screen as its source.
        call("commandAction", get(name), display.getCurrent());
    }

    private Displayable screen(String name) throws Exception {
        return (Displayable) get(name);
    }

    private void waitFor(Displayable screen) throws Exception {
        // Polls every 10 ms for up to 5 seconds, then asserts, so a screen that never appears
        // fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (display.getCurrent() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertSame(screen, display.getCurrent());
    }

    /** Waits until the phone's event queue has handled what was queued before. */
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opening means those
        // events are done.
        display.callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private Vector<?> commands(Displayable screen) throws Exception {
        // Reads the screen's command list through a declared method made accessible.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector<?>) method.invoke(screen);
    }

    private void assertCommands(Displayable screen, String... names) throws Exception {
        for (String name : names) {
            // Compares against the MIDlet's own Command object and reports the field name on
            // failure.
            assertTrue(name, commands(screen).contains((Command) get(name)));
        }
    }

    private Object get(String name) throws Exception {
        return read(midlet, name);
    }

    private void set(String name, Object value) throws Exception {
        field(midlet, name).set(midlet, value);
    }

    private static Object read(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own runtime class, not
        // inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object call(String name, Object... args) throws Exception {
        return invoke(midlet, name, args);
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Walks up the superclasses so that methods such as paint or keyPressed are found wherever
        // they are declared. It matches only by name and argument count and takes the first match,
        // so overloads with the same count are not told apart. Boxed arguments are unboxed by
        // Method.invoke.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        // Reached when no class in the chain declares a method with this name and argument count.
        throw new NoSuchMethodException(name);
    }
}
