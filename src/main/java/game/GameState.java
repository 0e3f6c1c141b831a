/*
 * Runs the game on its own thread: after startLoop, run loads the intro images and changes state
 * while the canvas repaints them, timing every wait from one start timestamp. It then starts the
 * canvas as a second thread and waits for it. After that it copies a stored value from the canvas
 * cache into lives, discards queued keys and loops until shutdown: each pass reads one key,
 * handles it according to state, runs the timed effects on 100 ms ticks, repaints and sleeps
 * briefly. Screens are changed only by assigning state, and each case also sets the scroll
 * position, selection or text that the new screen starts with.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
Game-state driver: runs the intro sequence, then the input and menu loop.
 */

public final class GameState extends Thread {
    /**
     * Loop flag for run: startLoop sets it before the thread starts, and shutdown clears it, which
     * ends the key loop after the pass in progress.
     */
    private volatile boolean running;
    /**
     * Current screen code, -1 until run sets it; the key loop switches on it, so a new screen
     * needs both a value and a case there.
     */
    public  int     state;
    private GameCanvas canvas;

    /**
     * Created in run only after the intro, so shutdown and the menu cases that use it depend on
     * run having reached that point.
     */
    SoundPlayer sound;

    /**
     * Holds the first splash image, then the logo, and is set to null when state becomes 1 so the
     * image can be collected.
     */
    public Image introImage;
    /**
     * Loaded while the logo is shown and set to null when the key loop starts in state 13.
     */
    public Image splashImage;

    // selected option in the current screen and number of options
    public byte subIndex;
    /**
     * Starts at 2 and is set to 3 in run; in state 10 subIndex wraps modulo this count, and the
     * last option returns to the menu.
     */
    public byte optionCount;

    /**
     * Number of whole 100 ms periods in currentTime; the timed effects run only on a pass where
     * this count changes.
     */
    public  long tickCount;
    public  long currentTime;

    /**
     * Each row is a sequence of values passed to player.play, played from its last entry down to
     * index 0 by playBeat, one entry per call.
     */
    final private byte[][] beatPatterns = new byte[][] { {0,0,0,0,0}, {0,1,2,1}, {0,1,2,1,2,1,2}, {0,1,2,1,2,1,2,1,2,1,2} };

    /**
     * Index of the next entry to play in the current beat row; -1 means no row is playing, and
     * only then may a new row be chosen.
     */
    public static byte beatStep = -1;

    /**
     * Track number, kept in 0..5 by the settings screen, and trackLabel is rebuilt whenever it
     * changes.
     */
    public static byte trackIndex = 0;
    public static String trackLabel = "<  >";

    /**
     * Only stores the canvas and default values; nothing is loaded or started until startLoop runs
     * the thread.
     */
    public GameState(final GameCanvas gameCanvas) {
        state = -1;
        canvas = null;
        introImage = null;
        splashImage = null;
        optionCount = 2;
        sound = null;
        // Volume later passed to the sound player once run creates it.
        initialVolume = 1000;

        canvas = gameCanvas;
    }

    /**
     * Call once only: running must be true before start() so the loop in run does not exit at
     * once, and a second start() on the same Thread throws IllegalThreadStateException.
     */
    public final void startLoop() {
        running = true;
        start();
    }

    @Override
    public final void run() {
        System.gc();
        // Both intro waits are measured from this one timestamp, so image loading time counts
        // toward them: if loading takes 300 ms, the first sleep is 700 ms.
        long frameStart = System.currentTimeMillis();
        try {
            // A failed load is only printed; the intro carries on and introImage keeps its earlier
            // value.
            introImage = Image.createImage("/splash0_gg.png");
        }
        catch (IOException obj) {
            System.out.println(obj);
        }

        state = 15;
        // serviceRepaints blocks until the pending paint has finished, so the intro frame is drawn
        // before the thread goes on.
        canvas.repaint();
        canvas.serviceRepaints();

        long sleepTime = frameStart + 1000L - System.currentTimeMillis();
        // Sleeps only when more than 2 ms remain; if loading already used up the time, no wait
        // happens.
        if (sleepTime > 2L) {
            try { sleep(sleepTime); }
            catch (Exception obj2) { System.out.println(obj2); }
        }

        try {
            introImage = Image.createImage("/logo.png");
            System.gc();
        }
        catch (IOException obj3) {
            System.out.println(obj3);
        }

        state = 0;
        canvas.repaint();
        canvas.serviceRepaints();

        try {
            splashImage = Image.createImage("/splash.png");
        }
        catch (IOException obj4) {
            System.out.println(obj4);
        }

        // Targets 2000 ms after frameStart, not 1000 ms after the first wait, so the two intro
        // steps together last about two seconds.
        sleepTime = frameStart + 2000L - System.currentTimeMillis();
        if (sleepTime > 2L) {
            try { sleep(sleepTime); }
            catch (Exception obj5) { System.out.println(obj5); }
        }

        state = 1;
        introImage = null;
        canvas.repaint();
        canvas.serviceRepaints();

        sound = new SoundPlayer("entry.mid", "audio/midi");
        sound.setVolume(initialVolume);

        // Track 0 is selected before the player is used, and it matches the initial trackLabel.
        trackIndex = (byte) 0;

        sound.selectTrack(trackIndex);
        optionCount = 3;

        (new Thread((Runnable) canvas)).start();

        // Both conditions must be met to leave: canvas.phase has reached 2 and at least 5000 ms
        // have passed since frameStart; meanwhile the canvas is repainted every 300 ms.
        while (canvas.phase < 2 || System.currentTimeMillis() - frameStart < 5000L) {
            canvas.repaint();
            canvas.serviceRepaints();
            try { sleep(300L); } catch (InterruptedException obj6) { System.out.println(obj6); }
        }

        // Key -1 is where level completion records the new highest levelNumber, so a stored value
        // becomes lives, which caps the level that state 3 lets the player pick.
        int lookupResult = canvas.cache.lookup(-1, false);
        if (lookupResult > -1) {
            canvas.cache.select(lookupResult);
            if (canvas.cache.selected > -1) {
                canvas.lives = (int) canvas.cache.selected;
            }
        }

        state = 13;
        splashImage = null;

        // drain pending key presses
        int keyInput = canvas.consumeKey();
        // Keeps calling consumeKey until it returns exactly 0, so keys pressed during the intro
        // are not handled as the first key of state 13.
        do {
            if (keyInput == 0)
                break;

            keyInput = canvas.consumeKey();
        }
        while (true);

        int input;
        while (running) {
            input = canvas.consumeKey();
            // Negative codes are treated as no key, so no case below acts on them.
            if (input < 0)
                input = 0;

            switch (state) {
                case 0xD: // 13
                    // Key 5 leaves the opening text; keys 1 and 2 scroll it, with scrollTop kept
                    // between 0 and lineCount minus visibleLines.
                    if (input == 5) {
                        state = 2;
                        state = 12;
                    }
                    else if (input == 1) {
                        if (canvas.scrollTop > 0) {
                            canvas.scrollTop--;
                        }
                    }
                    else if (input == 2 && canvas.scrollTop + canvas.visibleLines < canvas.lineCount) {
                        canvas.scrollTop++;
                    }
                    break;

                case 0xB: // 11
                    if (input == 5) {
                        // Key 5 loads the hint text and opens the level select screen (state 3) on
                        // its first option; scrolling stops once scrollTop + 2 reaches lineCount.
                        canvas.wrapText(StringTable.texts[StringTable.BACK_HINT], (short)10, (short)118);
                        state = 3;
                        subIndex = 0;
                    }
                    else if (input == 1) {
                        if (canvas.scrollTop > 0) {
                            canvas.scrollTop--;
                        }
                    }
                    else if (input == 2 && canvas.scrollTop + 2 < canvas.lineCount) {
                        canvas.scrollTop++;
                    }
                    break;

                case 0x7: // 7
                    if (input == 5) {
                        // Same handling as state 11: back to level select with subIndex 0,
                        // scrolling limited by scrollTop + 2 < lineCount.
                        canvas.wrapText(StringTable.texts[StringTable.BACK_HINT], (short)10, (short)118);
                        state = 3;
                        subIndex = 0;
                    }
                    else if (input == 1) {
                        if (canvas.scrollTop > 0) {
                            canvas.scrollTop--;
                        }
                    }
                    else if (input == 2 && canvas.scrollTop + 2 < canvas.lineCount) {
                        canvas.scrollTop++;
                    }
                    break;

                case  0xA: // 10
                    if (input == 5) {
                        // The last option (index optionCount - 1) returns to the menu; on option 0
                        // confirm cycles speedMultiplier 1, 2, 3, 1 because 3 % 3 + 1 = 1; on
                        // option 1 it cycles trackIndex through 0..5.
                        if (subIndex + 1 == optionCount) {
                            state = 2;
                        }
                        else {
                            if (subIndex == 0) {
                                canvas.speedMultiplier = (byte) (canvas.speedMultiplier % 3 + 1);
                            }
                            else if (subIndex == 1) {
                                trackIndex = (byte) ((trackIndex + 1) % 6);
                                // The label uses the first trackIndex + 2 characters of the fixed
                                // string plus " >", so index 0 takes 2 characters and index 5
                                // takes all 7.
                                trackLabel = "< '()*+".substring(0, trackIndex + 2) + " >";
                                sound.selectTrack(trackIndex);
                            }
                        }
                    }
                    else if (input == 4) {
                        if (subIndex == 0) {
                            // Keys 4 and 3 raise or lower the value and stop at the ends (speed
                            // 1..3, track 0..5) without wrapping, unlike confirm.
                            if (canvas.speedMultiplier < 3) {
                                canvas.speedMultiplier = (byte) (canvas.speedMultiplier + 1);
                            }
                        }
                        else if (subIndex == 1) {
                            if (trackIndex < 5) {
                                trackIndex++;
                            }
                            // The label and track are set again even when the index is already at
                            // its limit, so the selected track is restarted in that case too.
                            trackLabel = "< '()*+".substring(0, trackIndex + 2) + " >";
                            sound.selectTrack(trackIndex);
                        }
                    }
                    else if (input == 3) {
                        if (subIndex == 0) {
                            if (canvas.speedMultiplier > 1) {
                                canvas.speedMultiplier = (byte) (canvas.speedMultiplier - 1);
                            }
                        }
                        else if (subIndex == 1) {
                            if (trackIndex > 0) {
                                trackIndex--;
                            }
                            trackLabel = "< '()*+".substring(0, trackIndex + 2) + " >";
                            sound.selectTrack(trackIndex);
                        }
                    }
                    else if (input == 2) {
                        subIndex = (byte) ((subIndex + 1) % optionCount);
                    }
                    else if (input == 1) {
                        // Adding optionCount - 1 instead of subtracting 1 keeps the value
                        // non-negative: with 3 options, 0 goes to (0 + 2) % 3 = 2.
                        subIndex = (byte) ((subIndex + optionCount - 1) % optionCount);
                    }
                    break;

                case 0x6: // 6
                    // The deadline is checked before the key, so once it passes the level is
                    // stopped and state 11 is entered whatever was pressed.
                    if (System.currentTimeMillis() >= canvas.deadlineMillis) {

                        canvas.stopLevel();
                        canvas.disableOption((byte)0);
                        canvas.wrapText(StringTable.texts[StringTable.READY_TEXT], (short)0, (short)128);

                        // Copies the three columns of each of the six itemTable rows into
                        // canvas.decorations, resetting them before the result screen.
                        for (int i = 0; i < 6; i++) {
                            canvas.decorations[i][0] = Layout.itemTable[i][0];
                            canvas.decorations[i][1] = Layout.itemTable[i][1];
                            canvas.decorations[i][2] = Layout.itemTable[i][2];
                        }

                        canvas.scrollTop = 0;
                        canvas.player.play((byte) 5);
                        // With cellSize 17 and visibleItems 5, the player is placed at y = 17 * 4
                        // = 68; cellSize is set only by Layout.setSize, so that must run first.
                        canvas.player.moveTo(24, Layout.cellSize * (Layout.visibleItems - 1));
                        state = 0xB;
                    }
                    else if (input == 7) {
                        // Key 7 returns to the menu without stopLevel; menu option 0 goes back to
                        // state 6 only while canvas.running is true.
                        state = 2;
                    }
                    else {
                        // update returns 1 when the level is complete and 2 when movement must be
                        // animated; any other value needs no extra work here.
                        int levelResult = canvas.update(input);
                        if (levelResult == 1) {
                            // Level complete
                            canvas.stopLevel();
                            canvas.disableOption((byte)0);

                            int moves = canvas.moveCount;
                            // -1 means no best count is stored for this level; it is replaced only
                            // when the cache returns a non-negative value.
                            long lookupResult2 = -1L;
                            int cacheIndex = canvas.cache.lookup(canvas.levelNumber, false);
                            if (cacheIndex > -1) {
                                canvas.cache.select(cacheIndex);
                                if (canvas.cache.selected > -1L) {
                                    lookupResult2 = canvas.cache.selected;
                                }
                            }

                            String bestLabel;
                            if (lookupResult2 > -1L) {
                                bestLabel = Integer.toString((int)canvas.cache.selected) + StringTable.texts[StringTable.UNIT_SUFFIX];
                            }
                            else {
                                bestLabel = "-";
                                // With no stored best, the limit is set far above any normal move
                                // count, so the first completion always counts as a record.
                                lookupResult2 = 100000000L;
                            }

                            String statsText = StringTable.texts[StringTable.RESULT_PREFIX] + StringTable.texts[StringTable.RESULT_LABEL] + Integer.toString(moves) + StringTable.texts[StringTable.UNIT_SUFFIX];
                            String newRecordNote = StringTable.texts[StringTable.NOT_RECORD];
                            // The comparison is strict: with a stored best of 40, 35 moves records
                            // a new best, while 40 moves does not.
                            if (moves < lookupResult2) {
                                newRecordNote = StringTable.texts[StringTable.NEW_RECORD];
                                canvas.cache.record(canvas.levelNumber, moves);
                            }

                            // The level advances, and when it goes past lives it is stored under
                            // key -1 and lives is raised so level select can offer it.
                            canvas.levelNumber++;
                            if (canvas.levelNumber > canvas.lives) {
                                canvas.cache.record(-1, canvas.levelNumber);
                                canvas.lives = canvas.levelNumber;
                            }

                            canvas.wrapText(statsText + newRecordNote + bestLabel, (short)0, (short)128);
                            canvas.scrollTop = 0;

                            for (int i = 0; i < 6; i++) {
                                canvas.decorations[i][0] = Layout.itemTable[i][0];
                                canvas.decorations[i][1] = Layout.itemTable[i][1];
                                canvas.decorations[i][2] = Layout.itemTable[i][2];
                            }

                            canvas.player.play((byte) 5);
                            // State 7's tick handler counts animFrame down by one per 100 ms,
                            // alternating player frames 4 and 5 (42 % 2 + 4 = 4) for about 4.2 s,
                            // then cycles scrollX through 0..23.
                            canvas.animFrame = 42;
                            canvas.scrollX = 0;
                            canvas.player.moveTo(64, Layout.cellSize * (Layout.visibleItems - 1));
                            state = 7;
                        }
                        else if (levelResult == 2) {
                            // Normal movement

                            while (canvas.moveSteps > 0) {
                                // This loop blocks key reading until canvas.moveSteps reaches 0;
                                // each step repaints, then sleeps out the rest of 50 ms (at least
                                // 2 ms), so a 20 ms repaint leads to a 30 ms sleep before
                                // moveSprites.
                                long waitStart = System.currentTimeMillis();
                                canvas.repaint();
                                canvas.serviceRepaints();
                                waitStart = waitStart + (long)(50) - System.currentTimeMillis();
                                if (waitStart < 2L) {
                                    waitStart = 2L;
                                }
                                try {
                                    sleep(waitStart);
                                }
                                catch (InterruptedException obj11) {

                                }
                                canvas.moveSprites();
                            }
                        }
                    }
                    break;

                case 0x4: // 4
                    // Text screen: key 5 returns to the menu, keys 1 and 2 scroll within lineCount
                    // minus visibleLines.
                    if (input == 5) {
                        state = 2;
                    }
                    else if (input == 1) {
                        if (canvas.scrollTop > 0) {
                            canvas.scrollTop--;
                        }
                    }
                    else if (input == 2) {
                        if (canvas.scrollTop + canvas.visibleLines < canvas.lineCount) {
                            canvas.scrollTop++;
                        }
                    }
                    break;

                case 0x3: // 3
                    if (input == 5) {
                        // On option 1 confirm returns to the menu; on option 0 the level is
                        // started, with state 5 set while startLevel runs and state 6 after it.
                        if(input ==5 && subIndex == 1) {
                            state = 2;
                        } else {
                            state = 5;
                            canvas.startLevel();
                            state = 6;
                            canvas.enableOption((byte)0);
                        }
                    }
                    else if (input == 4) {
                        if (subIndex == 0) {
                            // The chosen level stays between 1 and lives, so only levels already
                            // reached can be picked.
                            if (canvas.levelNumber < canvas.lives) {
                                canvas.levelNumber++;
                            }
                        }
                    }
                    else if (input == 3) {
                        if (subIndex == 0) {
                            if (canvas.levelNumber > 1) {
                                canvas.levelNumber--;
                            }
                        }
                    }
                    else if (input == 2 || input == 1) {
                        // With only two options, both keys 1 and 2 toggle between them.
                        subIndex = (byte) ((subIndex + 1) % 2);
                    }
                    break;

                case 0x9: // 9
                    if (input == 5) {
                        state = 2;
                    }
                    else if (input == 1) {
                        if (canvas.scrollTop > 0) {
                            canvas.scrollTop--;
                        }
                    }
                    else if (input == 2) {
                        // Scrolling stops when scrollTop + menuRows reaches lineCount - 1, which
                        // is stricter than on the other text screens.
                        if (canvas.scrollTop + canvas.menuRows < canvas.lineCount - 1) {
                            canvas.scrollTop++;
                        }
                    }
                    break;

                case 0x10: // 16 - scrollable text, selecting sends an SMS
                    if (input == 1) {
                        if (canvas.scrollTop > 0) canvas.scrollTop--;
                    } else if (input == 2) {
                        // Keys 1 and 2 scroll; key 7 tries to send and then returns to the menu
                        // whatever the outcome; key 6 returns without sending.
                        if (canvas.scrollTop + canvas.rowsOnScreen < canvas.lastLine) canvas.scrollTop++;
                    } else if (input == 7) {
                        sendSms();
                        state = 2;
                    } else if (input == 6) {
                        state = 2;
                    }
                    break;

                case 0xE: // 14
                    if (input == 7) {
                        // Key 7 confirms leaving the application; key 6 cancels back to the menu.
                        canvas.exitApp();
                    }
                    else if (input == 6) {
                        state = 2;
                    }
                    break;

                case 0x2: // 2
                    if (input == 5) {
                        // selectedIndex ranges over the eight menu entries 0..7; only key 5 acts
                        // on it.
                        switch (canvas.selectedIndex) {
                            default:
                                break;

                            case 0: // Continue
                                // Continue works only while canvas.running is true; otherwise the
                                // key is ignored and the menu stays.
                                if (canvas.running) {
                                    state = 6;
                                }
                                break;

                            case 1: // New game
                                // State 8 is painted at once, before any running level is stopped,
                                // and then level select opens.
                                state = 8;
                                canvas.repaint();
                                canvas.serviceRepaints();
                                if (canvas.running) {
                                    canvas.stopLevel();
                                    canvas.disableOption((byte)0);
                                }
                                canvas.wrapText(StringTable.texts[StringTable.BACK_HINT], (short)10, (short)118);
                                state = 3;
                                subIndex = 0;
                                break;

                            case 2:
                                canvas.wrapText(StringTable.texts[StringTable.ABOUT_1] + StringTable.texts[StringTable.ABOUT_2] + StringTable.texts[StringTable.ABOUT_3] + StringTable.texts[StringTable.ABOUT_4], Layout.menuX, Layout.menuY);
                                state = 4;
                                break;

                            case 3: // Settings
                                state = 10;
                                subIndex = 0;
                                break;

                            case 4: // Scores
                                // The scores text is whatever cache.describe returns, wrapped for
                                // a scrollable screen.
                                canvas.wrapText(canvas.cache.describe(), (short)1, (short)127);
                                state = 9;
                                break;

                            case 5: // Exit
                                state = 14;
                                break;

                            case 6: // SMS
                                state = 16;
                                canvas.scrollTop = 0;
                                break;

                            case 7: // WAP portal
                                // If the platform request fails, the exception is ignored and the
                                // menu stays as it is.
                                try {
                                    ((MIDlet) canvas.midlet).platformRequest("http://wap.portal.example");
                                }
                                catch (Exception obj13) {
                                }
                                break;

                        }
                    }
                    else if (input == 1) {
                        do {
                            // Adding 7 modulo 8 steps back one entry, so 0 goes to 7; the loop
                            // skips disabled entries and only ends if at least one entry is
                            // enabled.
                            canvas.selectedIndex = (byte)((canvas.selectedIndex + 7) % 8);
                        }
                        while (!canvas.menuEnabled[canvas.selectedIndex]);
                    }
                    else if (input == 2) {
                        do {
                            canvas.selectedIndex = (byte)((canvas.selectedIndex + 1) % 8);
                        }
                        while (!canvas.menuEnabled[canvas.selectedIndex]);
                    }
                    break;

                case 0xC: // 12
                    // Keys 5 and 7 select track 2 and start playback; key 6 goes to the menu
                    // without sound. The fixed label equals what the formula gives for index 2.
                    if (input != 7 && input != 5) {
                        if (input == 6) {
                            state = 2;
                        }
                    }
                    else {
                        trackIndex = 2;
                        trackLabel = "< '( >";
                        sound.selectTrack(trackIndex);
                        sound.play();
                        state = 2;
                    }
                    break;

            }


            currentTime = System.currentTimeMillis();
            if (currentTime / 100L != tickCount) {
                tickCount = currentTime / 100L;
                // In play, every 130 ticks (13 s) a new beat row is chosen, but only if the last
                // one has finished; masking with 255 keeps the value non-negative, so % 4 gives
                // 0..3.
                if (state == 6 && tickCount % 130L == 0L) {
                    if (beatStep == -1) {
                        beatIndex = (byte)((canvas.random.nextInt() & 255) % 4);
                        beatStep = (byte)(beatPatterns[beatIndex].length - 1);
                    }
                }
                if (state == 6 && tickCount % 2L == 0L) {
                    // One beat entry every 2 ticks (200 ms): row 1 has 4 entries, so it starts at
                    // beatStep 3 and ends after 800 ms.
                    playBeat();
                }
                if (state == 6 && tickCount % 5L == 0L) {
                    // In play, canvas.randomizeDirections runs every 5 ticks, that is every 500
                    // ms.
                    canvas.randomizeDirections();
                }
                if (state == 7) {
                    if (canvas.animFrame > 0) {
                        canvas.player.play((byte)(canvas.animFrame % 2 + 4));
                        canvas.animFrame--;
                    }
                    else {
                        canvas.animFrame = 0;
                        canvas.scrollX = (byte)((canvas.scrollX + 1) % 24);
                    }
                }
                if (state == 2 && tickCount % 6L == 0L) {
                    // Every 600 ms on the menu, pulseFrame flips between x and 3 - x, such as 0
                    // and 3 or 1 and 2.
                    canvas.pulseFrame = (byte)(3 - canvas.pulseFrame);
                }
            }
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                // A 2 ms sleep gives up the CPU between passes, so keys are still checked about as
                // fast as repaints allow.
                sleep(2);
            }
            catch (InterruptedException obj18) {

            }
        }
    }

    public final void shutdown() {
        // Uses sound, so it requires run to have created it; the loop ends at its next check of
        // running, not at once.
        sound.release();
        sound.stop();
        running = false;
    }

    /**
     * Row of beatPatterns used by playBeat; chosen at random in state 6 only while beatStep is -1.
     */
    public static byte beatIndex = 0;
    int initialVolume;

    public final void playBeat() {
        // Plays the current entry and then decrements beatStep, so a row plays from its end to
        // index 0, and nothing plays once beatStep is -1.
        if (beatStep >= 0) {
            canvas.player.play(beatPatterns[beatIndex][beatStep--]);
        }
    }

    final void sendSms() {
        // Phone number and text come from the application properties send-phone and send-msg;
        // every exception is ignored, so the caller cannot tell whether the send worked.
        try {
            SmsSender sender = new SmsSender();
            sender.phone = ((MIDlet) canvas.midlet).getAppProperty("send-phone");
            sender.text = ((MIDlet) canvas.midlet).getAppProperty("send-msg");
            sender.send();
        }
        catch (Exception obj) {
        }
    }
}
