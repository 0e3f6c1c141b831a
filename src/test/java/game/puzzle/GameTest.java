/*
 * Plays the built game from start to quit through the phone emulator. startPhone writes the jar's
 * manifest out as a JAD file, boots MicroEmulator headless, waits in turn for the MIDlet, its
 * GameCanvas and the canvas's GameFlow, and records each stage the start passes through. The tests
 * then drive the game only through press, which turns an action index into a key code, delivers it
 * between passes of the flow's loop and waits for two passes so the key has taken effect. All
 * state sits in static fields shared by every test, so each depends on what the earlier ones left,
 * such as the level 1 record saved in t06.
 */
package game.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the built game jar in MicroEmulator's headless runner, once for the whole class, and plays
 * it through GameCanvas.keyPressed. The tests run in name order, each one starting and ending on
 * the main menu, so each leaves the game as the next one expects it; quitting comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Action indexes used by press: UP to FIRE index GAME_ACTIONS, while the two soft keys map
     * straight to the raw codes -6 and -7.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, SOFT_LEFT = 6, SOFT_RIGHT = 7;
    /**
     * Slot 0 fills the gap so that UP, at 1, to FIRE, at 5, each index its own Canvas game action.
     */
    static final int[] GAME_ACTIONS = {0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};

    static Valentinca midlet;
    static GameCanvas canvas;
    static GameFlow flow;
    /**
     * Named by the sms.log property; the stub SMS connection appends one line to it for each
     * message sent, which t12 reads back.
     */
    static File smsLog;
    /**
     * A stage seen on several polls in a row is added once, and stage 13 is never added because
     * the start loop stops on it.
     */
    static final List<Integer> startStages = new ArrayList<Integer>();
    static boolean splashLoaded;
    /**
     * t13 iterates this list inside synchronized (messages), as a synchronized list requires for
     * iteration.
     */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startPhone() throws Exception {
        smsLog = File.createTempFile("sms", ".log");
        // Set before the emulator starts, so the stub connection finds the log path on every send.
        System.setProperty("sms.log", smsLog.getPath());
        // t13 finds the platform request among these texts.
        Message.addListener((level, title, text, error) -> messages.add(text));
        // The MIDlet class is named so that it loads from the test's class path; its properties
        // come from the built jar's manifest, which has the form of a JAD file.
        File jad = File.createTempFile("valentinca", ".jad");
        try (JarFile jar = new JarFile(System.getProperty("game.jar"));
                OutputStream out = new FileOutputStream(jad)) {
            jar.getManifest().write(out);
        }
        // Record stores are kept in memory, and the MIDlet loads through the system class loader,
        // so the game and the tests share the same classes and static fields, such as
        // GameFlow.soundLevel and PuzzleBoard.cursorPos.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", Valentinca.class.getName(),
                "--propertiesjad", jad.getPath()});
        // The MIDlet, its canvas and the canvas's flow come up in that order, so each is awaited
        // before the next is read.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Valentinca);
        midlet = (Valentinca) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor("the flow", () -> canvas.flow != null);
        flow = canvas.flow;
        // Paints every screen the start passes through, as the phone would.
        long end = System.currentTimeMillis() + 20000;
        int last = -1;
        // Polls every 5 ms for up to 20 seconds; a stage that lasts less than one poll is missed,
        // and a timeout leaves t01 to fail on the stage check.
        while (flow.stage != 13 && System.currentTimeMillis() < end) {
            int stage = flow.stage;
            if (stage != last) {
                last = stage;
                startStages.add(stage);
                if (stage == 1) {
                    // Read on the first poll that sees stage 1, since t01 only runs once the start
                    // has moved on.
                    splashLoaded = flow.splashImage != null;
                }
                show();
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void t01StartShowsSplashesStoryAndSoundPromptBeforeTheMenu() {
        // The start ended on stage 13 after 15, 0 and 1.
        assertEquals(13, flow.stage);
        assertEquals("splash, logo, full-screen picture", "[15, 0, 1]", startStages.toString());
        assertTrue(splashLoaded);
        for (Image image : canvas.images) {
            assertTrue(image != null);
        }
        assertTrue("the story is wrapped", canvas.lineCount > canvas.rowsVisible);
        show();
        // FIRE leaves the story for the sound prompt, stage 12, and SOFT_LEFT answers it, which
        // reaches the menu, stage 2.
        press(FIRE);
        assertEquals(12, flow.stage);
        show();
        press(SOFT_LEFT);
        assertEquals(2, flow.stage);
        show();
    }

    @Test
    public void t02SoundPromptYesStartsTheMusicAtLevelTwoAndNoKeepsItMuted() {
        // Setting the stage directly reopens the sound prompt without replaying the start; the
        // test ends with sound at level 2, which t10 starts from.
        flow.stage = 12;
        press(SOFT_LEFT);
        assertEquals(2, flow.stage);
        assertEquals(0, GameFlow.soundLevel);
        assertEquals("<  >", GameFlow.soundLabel);
        flow.stage = 12;
        press(SOFT_RIGHT);
        assertEquals(2, flow.stage);
        assertEquals(2, GameFlow.soundLevel);
        assertEquals("< '( >", GameFlow.soundLabel);
    }

    @Test
    public void t03MenuUpAndDownSkipDisabledItems() {
        // UP from 1 wraps round to the last item, 7, and DOWN from 7 wraps back to 1, so the items
        // run 0 to 7.
        assertEquals(1, canvas.selectedItem);
        press(UP);
        assertEquals("item 0 (resume) is off with no level", 7, canvas.selectedItem);
        press(DOWN);
        assertEquals(1, canvas.selectedItem);
        selectItem(5);
        press(DOWN);
        assertEquals("item 6 (buy) is off", 7, canvas.selectedItem);
        press(DOWN);
        assertEquals(1, canvas.selectedItem);
    }

    @Test
    public void t04PlayMovesTheCursorAndAGrabbedFloe() {
        // The cursor is read from PuzzleBoard's static fields, which the game shares with the
        // test.
        startLevel(1);
        show();
        int cursorY = PuzzleBoard.cursorPos[1];
        press(DOWN);
        assertEquals(cursorY + 1, PuzzleBoard.cursorPos[1]);
        // DOWN then FIRE grabs the floe one row below the cursor's start; the following UP counts
        // one move and carries the cursor with the floe.
        press(FIRE);
        assertEquals("the floe under the cursor is grabbed", 2, PuzzleBoard.selectedId);
        press(UP);
        assertEquals(1, canvas.moveCount);
        assertEquals("the cursor follows the floe", cursorY, PuzzleBoard.cursorPos[1]);
        show();
    }

    @Test
    public void t05LeavingALevelLetsItemZeroResumeIt() {
        // SOFT_RIGHT returns to the menu while playing stays true, which keeps item 0 enabled so
        // UP reaches it; FIRE there resumes at stage 6 with the move count kept.
        press(SOFT_RIGHT);
        assertEquals(2, flow.stage);
        assertTrue(canvas.playing);
        press(UP);
        assertEquals(0, canvas.selectedItem);
        press(FIRE);
        assertEquals(6, flow.stage);
        assertEquals("the same level goes on", 1, canvas.moveCount);
        press(SOFT_RIGHT);
        assertEquals(2, flow.stage);
    }

    @Test
    public void t06SolvingALevelSavesTheRecordAndUnlocksTheNext() {
        // A new game turns playing and item 0 off and opens level select, stage 3, where FIRE
        // starts level 1.
        selectItem(1);
        press(FIRE);
        assertFalse("a new game ends the one left", canvas.playing);
        assertFalse(canvas.itemEnabled[0]);
        assertEquals(3, flow.stage);
        press(FIRE);
        // The keys of solveLevelOne finish level 1 in 6 moves and reach the result stage, 7.
        solveLevelOne();
        assertEquals(7, flow.stage);
        show();
        assertEquals(6, canvas.moveCount);
        // record(1) is level 1's best move count, and record(-1) is the unlocked level.
        assertEquals(6, record(1));
        assertEquals(2, record(-1));
        assertEquals(2, canvas.unlockedLevel);
        assertEquals("the next level is chosen", 2, canvas.level);
        toMenuFromResult();
    }

    @Test
    public void t07LevelSelectStaysWithinTheUnlockedLevels() {
        // LEFT and RIGHT stop at 1 and at the unlocked level, 2, instead of wrapping; DOWN then
        // FIRE goes back to the menu.
        selectItem(1);
        press(FIRE);
        assertEquals(3, flow.stage);
        show();
        press(RIGHT);
        assertEquals(2, canvas.level);
        press(LEFT);
        press(LEFT);
        assertEquals(1, canvas.level);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, canvas.level);
        press(DOWN);
        press(FIRE);
        assertEquals(2, flow.stage);
    }

    @Test
    public void t08TimeUpEndsTheLevel() {
        startLevel(1);
        // A deadline of 0 runs the time out, and settle waits for the loop to end the level with
        // stage 11.
        canvas.deadline = 0;
        settle();
        assertEquals(11, flow.stage);
        assertFalse(canvas.playing);
        assertFalse(canvas.itemEnabled[0]);
        assertEquals(80, canvas.hero.getX());
        assertEquals("one row above the pond", 176, canvas.hero.getY());
        show();
        toMenuFromResult();
    }

    @Test
    public void t09HelpScrollsWithinItsText() {
        selectItem(2);
        press(FIRE);
        assertEquals(4, flow.stage);
        show();
        // Pressing DOWN lineCount times is always enough to reach the end: scrolling stops at
        // lineCount - rowsVisible, the last full screen, and UP stops at 0.
        for (int i = 0; i < canvas.lineCount; i++) {
            press(DOWN);
        }
        assertEquals(canvas.lineCount - canvas.rowsVisible, canvas.scrollOffset);
        for (int i = 0; i < canvas.lineCount; i++) {
            press(UP);
        }
        assertEquals(0, canvas.scrollOffset);
        press(FIRE);
        assertEquals(2, flow.stage);
    }

    @Test
    public void t10SettingsKeepDifficultyAndVolumeInBounds() {
        // Difficulty opens at 2 and stays within 1 to 3 under LEFT and RIGHT, while FIRE steps it
        // up and wraps: 1, FIRE 2, FIRE 3, FIRE 1.
        selectItem(3);
        press(FIRE);
        assertEquals(10, flow.stage);
        show();
        assertEquals(2, canvas.menuStep);
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, canvas.menuStep);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(1, canvas.menuStep);
        press(FIRE);
        press(FIRE);
        assertEquals(3, canvas.menuStep);
        press(FIRE);
        assertEquals("confirm wraps 3 to 1", 1, canvas.menuStep);
        // FIRE brings difficulty back to 2, and DOWN moves to the volume row, where four RIGHTs
        // from t02's level 2 stop at 5 and the label grows one character a level.
        press(FIRE);
        press(DOWN);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(5, GameFlow.soundLevel);
        assertEquals("< '()*+ >", GameFlow.soundLabel);
        press(FIRE);
        assertEquals("confirm wraps 5 to 0", 0, GameFlow.soundLevel);
        press(LEFT);
        assertEquals(0, GameFlow.soundLevel);
        assertEquals("<  >", GameFlow.soundLabel);
        // From the volume row, row 1, two DOWNs wrap to row 0, so there are three rows; UP then
        // wraps to row 2, whose FIRE returns to the menu with difficulty 2 kept.
        press(DOWN);
        press(DOWN);
        assertEquals("down wraps to the first row", 0, flow.selection);
        press(UP);
        press(FIRE);
        assertEquals(2, flow.stage);
        assertEquals(2, canvas.menuStep);
    }

    @Test
    public void t11RecordsScreenListsTheBestMoves() {
        // Only the level 1 record of 6 exists here; listScores gives one "level moves" line per
        // level and leaves out the unlocked level, so with the closing line there are two lines
        // and DOWN cannot scroll.
        selectItem(4);
        press(FIRE);
        assertEquals(9, flow.stage);
        show();
        assertEquals("1 6\n", canvas.resources.listScores());
        assertEquals("one line a record, then the closing one", 2, canvas.lineCount);
        press(DOWN);
        assertEquals(0, canvas.scrollOffset);
        press(FIRE);
        assertEquals(2, flow.stage);
    }

    @Test
    public void t12BuySendsTheJarNumberAndTextBySms() throws Exception {
        // Item 6 is off unless enabled, so the test turns it on to reach the buy screen, stage 16,
        // and turns it off again at the end.
        canvas.enableItem((byte) 6);
        selectItem(6);
        press(FIRE);
        assertEquals(16, flow.stage);
        show();
        assertTrue(canvas.textLineCount > 0);
        // SOFT_RIGHT sends; the test polls the log for the stub's line of number, tab and text,
        // since the send finishes after the key has been handled.
        press(SOFT_RIGHT);
        assertEquals(2, flow.stage);
        waitFor("the message", () -> smsLog.length() > 0);
        assertEquals("5550100\tGAME 42\n", new String(Files.readAllBytes(smsLog.toPath()), StandardCharsets.UTF_8));
        canvas.disableItem((byte) 6);
    }

    @Test
    public void t13MoreGamesHandsThePortalToThePlatform() {
        // The platform request shows only as an emulator message, so the test polls the collected
        // texts for the portal address.
        selectItem(7);
        press(FIRE);
        assertEquals(2, flow.stage);
        waitFor("the platform request", () -> {
            synchronized (messages) {
                for (String text : messages) {
                    if (text.endsWith("http://wap.portal.example")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void t14PauseAndResumeKeepTheGameGoing() throws Exception {
        // A pause during the splash screens comes before the flow has made its sound player.
        SoundPlayer player = flow.player;
        flow.player = null;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        flow.player = player;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // Clearing needsRedraw first shows that startApp asks for a repaint.
        canvas.needsRedraw = false;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame("resuming does not start a second flow", flow, canvas.flow);
        assertTrue(canvas.needsRedraw);
        // A key that still moves the menu selection shows the loop kept running after the resume.
        byte item = canvas.selectedItem;
        press(DOWN);
        assertTrue(item != canvas.selectedItem);
    }

    @Test
    public void t15ScoresAreKeyedAndListedByLevel() {
        // saveScore keeps one record per level, so saving level 2 again replaces 4 with 3; the
        // list comes out ordered by level although 3 was saved before 2.
        ResourceCache scores = canvas.resources;
        assertEquals(-1, scores.findRecordId(7, false));
        scores.saveScore(3, 9);
        scores.saveScore(2, 4);
        assertEquals("by level, without the unlocked level", "1 6\n2 4\n3 9\n", scores.listScores());
        scores.saveScore(2, 3);
        assertEquals("one record a level", "1 6\n2 3\n3 9\n", scores.listScores());
    }

    @Test
    public void t16OnlyALowerMoveCountIsSaved() {
        // A record of 5 is one below the 6 moves that solveLevelOne takes, so the worse result
        // must leave it in place.
        canvas.resources.saveScore(1, 5);
        startLevel(1);
        solveLevelOne();
        assertEquals("moves " + canvas.moveCount + " at " + PuzzleBoard.cursorPos[0] + "," + PuzzleBoard.cursorPos[1], 7, flow.stage);
        assertEquals(5, record(1));
        assertEquals("replaying keeps the unlocked level", 2, record(-1));
        toMenuFromResult();
    }

    @Test
    public void t17WrapTextBreaksWhereTheNextWordWouldOverflow() {
        // A and B are 9 pixels wide, a space 6: "AB AB" needs 42.
        canvas.wrapText("AB AB", (short) 0, (short) 42);
        assertEquals(1, canvas.lineCount);
        canvas.wrapText("AB AB", (short) 0, (short) 41);
        assertEquals(2, canvas.lineCount);
        canvas.wrapText("AB\n\nAB", (short) 0, (short) 240);
        assertEquals("a blank line stays", 3, canvas.lineCount);
    }

    @Test(timeout = 20000)
    public void t18ASecondSendIsRefusedWhileOneRuns() throws Exception {
        // Writing to a pipe blocks the first send until the pipe is read.
        File pipe = new File(smsLog.getPath() + ".pipe");
        // mkfifo makes a named pipe, so this test needs a system that has that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        System.setProperty("sms.log", pipe.getPath());
        // The first send starts a worker and returns true; the worker blocks writing to the pipe
        // until the test reads its line, so the second send, made meanwhile, is refused with
        // false.
        SmsSender sender = new SmsSender();
        sender.phoneNumber = "5550100";
        sender.messageText = "first";
        assertTrue(sender.send());
        assertFalse(sender.send());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pipe), StandardCharsets.UTF_8))) {
            assertEquals("5550100\tfirst", in.readLine());
        }
        // worker is cleared when a send ends; the log is pointed back at the file first, so the
        // third send is accepted and does not block.
        waitFor("the send to end", () -> sender.worker == null);
        System.setProperty("sms.log", smsLog.getPath());
        assertTrue(sender.send());
        pipe.delete();
    }

    @Test
    public void t99ExitAsksAndQuits() {
        // Item 5 asks to exit, stage 14, and SOFT_LEFT declines; FIRE asks again, and the right
        // soft key's code, -7, is sent directly because press waits for passes of the loop, which
        // stop once the game quits.
        selectItem(5);
        press(FIRE);
        assertEquals(14, flow.stage);
        show();
        press(SOFT_LEFT);
        assertEquals(2, flow.stage);
        press(FIRE);
        canvas.keyPressed(-7);
        waitFor("the canvas to be disposed", () -> canvas.flow == null);
        waitFor("the phone to close the game", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static void solveLevelOne() {
        // The same moves PuzzleBoardTest plays on level 1, with FIRE as the toggle: lift pieces 1
        // and 2, move 3 and 4 aside, then lead the target down through the exit.
        int[] keys = {
            DOWN, FIRE, UP, FIRE,
            DOWN, DOWN, RIGHT, FIRE, LEFT, FIRE,
            RIGHT, RIGHT, RIGHT, FIRE, UP, FIRE,
            DOWN, LEFT, FIRE, RIGHT, FIRE,
            UP, UP, LEFT, LEFT, FIRE, DOWN, DOWN, DOWN};
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Level select opens on the last unlocked level and this only steps LEFT, so the level asked
     * for must not be above that starting choice.
     */
    static void startLevel(int level) {
        selectItem(1);
        press(FIRE);
        while (canvas.level > level) {
            press(LEFT);
        }
        press(FIRE);
        assertEquals(6, flow.stage);
        assertEquals(level, canvas.level);
    }

    /**
     * FIRE on the result screen goes to level select, where DOWN then FIRE leaves for the menu.
     */
    static void toMenuFromResult() {
        press(FIRE);
        assertEquals(3, flow.stage);
        press(DOWN);
        press(FIRE);
        assertEquals(2, flow.stage);
    }

    /**
     * Eight DOWNs at most, one per item, since DOWN wraps and skips disabled items; a disabled
     * item is never reached and the assert fails.
     */
    static void selectItem(int item) {
        for (int i = 0; i < 8 && canvas.selectedItem != item; i++) {
            press(DOWN);
        }
        assertEquals(item, canvas.selectedItem);
    }

    /**
     * Gives -1 when no record has the key, else loads the record and returns its score; key is a
     * level, or -1 for the unlocked level.
     */
    static int record(int key) {
        int id = canvas.resources.findRecordId(key, false);
        if (id < 0) {
            return -1;
        }
        canvas.resources.loadScore(id);
        return canvas.resources.score;
    }

    /** Presses the key right after a pass of the flow ends, then waits until it is handled. */
    static void press(int action) {
        int code = action == SOFT_LEFT ? -6 : action == SOFT_RIGHT ? -7 : canvas.getKeyCode(GAME_ACTIONS[action]);
        // Waits for flow.now to change, that is for a pass to end, so the key lands at a known
        // point in the loop; after ten seconds the key is pressed anyway.
        long seen = flow.now;
        long end = System.currentTimeMillis() + 10000;
        while (flow.now == seen && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        canvas.keyPressed(code);
        settle();
    }

    /** Waits for two passes of the flow's loop, so the key pressed before has been handled. */
    static void settle() {
        // seen[0] is the last flow.now seen and seen[1] counts the changes; two changes mean at
        // least one whole pass ran after the key, since the first pass may have begun before it.
        long[] seen = {flow.now, 0};
        waitFor("the flow", () -> {
            if (flow.now != seen[0]) {
                seen[0] = flow.now;
                seen[1]++;
            }
            return seen[1] == 2;
        });
    }

    /** Paints the current screen as the phone would; a missing image or a paint fault throws. */
    static void show() {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 2 ms and fails the test after ten seconds.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
