/*
 * Runs the whole game on one canvas: a loop thread started by start() ticks a pause-aware clock
 * and repaints, paint dispatches on the integer state to a draw method, and keyPressed dispatches
 * on the same state to a key handler. In the race state the draw path also advances the
 * simulation: distance grows with speed, drawRoad and updateObstacles consume randomly built curve
 * and obstacle tables as distance passes their knots, and fuel, score and raceTime decide how the
 * race ends. Key handlers and draw methods share fields such as state, panelWidth and the carousel
 * slide arrays, so a screen change is a state write that the next paint picks up. High scores,
 * settings and the resumable level and score are kept in record store records 1 to 5 by
 * loadSaveData and saveGame. The constructor prepares only the language screen; loadGame, started
 * from it, loads everything else before the intro.
 */
package unnamed;

import com.sellaza.games.TomTomRacer.TTRMain;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Runnable supplies the loop that start() launches on gameThread; helpers such as drawImage,
 * loadTable, readRecord, startTimer and updateKeyState come from GameCanvasBase.
 */
public final class RacerCanvas extends GameCanvasBase implements Runnable {
    /**
     * Selected main-menu entry, 0 to 4, wrapped by keyMain and read by activateMain and
     * setMainMenuIcons; its icon sits in the centre slot of the carousel.
     */
    private int mainMenu;
    private int modeMenu;
    private int settingsMenu;
    private int pauseMenu;
    private int pauseOptionsMenu;
    private int confirmMenu;
    private int exitMenu;
    /**
     * First line of stringTable[8] shown by drawInstructions; kept between 0 and the table length
     * minus 10 because ten lines are drawn from it.
     */
    private int instructionsScroll;
    /**
     * First line of stringTable[9] shown by drawHelp, which draws seven lines from it; keyHelp
     * lets it reach the table length minus 7.
     */
    private int helpScroll;
    private Font xFont;
    private Random xRandom;
    /**
     * Screen selector shared by paint, keyPressed, tick and drawSoftKeys. Going by the draw method
     * each value selects: 0 language, 1 loading, 2 intro, 3 main menu, 4 settings, 5 instructions,
     * 6 high scores, 7 race, 8 result, 9 level intro, 10 pause, 11 pause options, 12 help, 13 name
     * entry, 14 mode menu, 15 confirm, 16 exit, 17 scroller.
     */
    private int state;
    private Display xDisplay;
    /**
     * Set by the exit menu on the key thread; run() checks it after each tick, saves and quits, so
     * the request is acted on within one loop pass.
     */
    private boolean bQuitting;
    private TTRMain xMIDlet;
    private Thread gameThread;
    /**
     * Game clock used for blinking, the intro delay, off-road fuel loss and raceTime (ticks / 50).
     * tick() recomputes it from getElapsedTicks minus tickOffset and holds it at pausedTicks while
     * a pause state is shown.
     */
    private int ticks;
    /**
     * Value of ticks when a pause began; keyRace and pauseGame store it before switching to state
     * 10.
     */
    private int pausedTicks;
    /**
     * Elapsed time spent paused, subtracted from getElapsedTicks so ticks resumes where it
     * stopped.
     */
    private int tickOffset;
    private int frameCount;
    /**
     * Average ticks per frame from tick(), used as a fixed-point factor on per-frame movement
     * (distance, speed changes, jump angle), so motion keeps pace with time when frames are slow.
     */
    private int deltaTime;
    /**
     * Item count at which the loading bar is full; loadGame sets 96 before it enters state 1, and
     * drawLoading divides by it.
     */
    public int progress;
    /**
     * Set when the player leaves the instructions or high-score panel; their draw methods then
     * shrink the panel and return to the main menu once it reaches zero size.
     */
    private boolean bClosing;
    private boolean bHitFlashDone;
    /**
     * Frames the flash image has been shown since a collision cleared bHitFlashDone; after 30 the
     * flash stops.
     */
    private int hitFlashTimer;
    /**
     * Left edge of the 176 by 208 play area centred on the canvas, recomputed on every paint; a
     * 240 by 320 canvas gives originX 32 and originY 56.
     */
    public int originX;
    public int originY;
    /**
     * Record store name passed to setRecordName by loadSaveData and saveGame.
     */
    private String xnnFile = "TomTomRacer.xen";
    private int[] mainMenuIcons;
    private int[] settingsIcons;
    private int[] modeIcons;
    /**
     * Pixel buffer of 176 by 128 for the hidden plasma scroller, allocated in loadGame.
     */
    private int[] plasmaBuffer;
    /**
     * Race distance in 16.16 fixed point; drawRace adds to it each frame, and distance holds its
     * integer part for the knot checks in drawRoad and updateObstacles.
     */
    private int distanceFixed;
    private int distance;
    /**
     * Speed, from 1 to about 80. resetRace sets 1, which updateControls treats as standing still
     * and where steering is blocked; the HUD bar is full at 80, and a jump needs at least 16.
     */
    private int speed;
    /**
     * Top of the scenery image relative to originY; it rises one pixel per 128 of distance and
     * stops at sceneryMinY.
     */
    private int sceneryY;
    private int sceneryMinY;
    private int score;
    /**
     * Fuel, 0 to 100: collisions and off-road driving take it, a type 2 pickup restores it, zero
     * ends the race, and values under damageThreshold mark the car damaged.
     */
    private int fuel;
    /**
     * Cloud x positions in fixed point, moved left each race frame and wrapped to the right of the
     * play area.
     */
    private int cloudX1;
    private int cloudX2;
    /**
     * Guard that lets applyEvent act only once per obstacle; cleared when updateObstacles takes
     * the next obstacle row and by resetRace.
     */
    private boolean effectApplied;
    /**
     * Set once the intro has run 50 ticks; only then does a key leave the intro, and the title
     * music starts on the first frame it becomes true.
     */
    private boolean bReady;
    /**
     * Car x within the play area, kept between 0 and 148 by updateCar; the off-road test in
     * drawRoad reads it.
     */
    private int carX;
    private int carY;
    /**
     * Rider sprite y, set to carY + 32 by initPlayerSprites.
     */
    private int riderY;
    /**
     * Random 0 or 1 each race frame (the top bit of a random byte), added to the rider's y so it
     * shakes; zero while speed is 1.
     */
    private int wobble;
    /**
     * Six sprites in pairs: 0 and 1 for straight, 2 and 3 for left and 4 and 5 for right. In each
     * pair the rider (odd index) is drawn first and the body (even index) over it.
     */
    private SpriteAnimation[] carSprites;
    /**
     * Three sprites for the damaged car, placed at carX, carX + 2 and carX + 12; initPlayerSprites
     * rebuilds index 2 as a timed animation.
     */
    private SpriteAnimation[] damagedSprites;
    /**
     * 0 straight, 1 left, 2 right. It picks the sprite pair in updateCar and is also set by curves
     * and nudgeCar, so the car leans the way it is pushed.
     */
    private int steerDirection;
    private boolean bJumping;
    /**
     * Frames since take-off; a jump counts as clearing an obstacle only after 8 of them.
     */
    private int jumpFrames;
    private int jumpHeight;
    /**
     * Rider lift, one pixel less than jumpHeight while the condition in updateJump holds.
     */
    private int riderJumpHeight;
    /**
     * Fixed-point degrees added per unit of deltaTime: 360 divided by jumpPower, so the half sine
     * from 0 to 180 degrees lasts about jumpPower / 2 steps when deltaTime is one. For example,
     * jumpPower 24 gives 15 degrees per step and about 12 steps.
     */
    private int jumpAngleRate;
    private int jumpScale;
    /**
     * Jump phase in whole degrees; the jump ends once it passes 180.
     */
    private int jumpAngle;
    /**
     * Tick at which the car was last on the road; off-road fuel loss counts 50-tick periods from
     * it.
     */
    private int offroadStart;
    private int offroadStep;
    /**
     * 26 rows of {distance knot, road type}, with knots every 200 from 200. Types 2 and 3 are
     * curves and 4 ends the track; buildCurves rebuilds the table at each level start.
     */
    private short[][] curveTable;
    /**
     * Fuel level below which the car counts as damaged, one value per group of four levels (level
     * >> 2).
     */
    private int[] damageThresholds = {20, 20, 20};
    private int damageThreshold;
    /**
     * Type of the obstacle now on screen, 1 to 22, or 0 when none; its sprite is
     * obstacleSprites[type - 1].
     */
    private int obstacleType;
    private int obstacleIndex;
    private int obstacleX;
    /**
     * Distance at which the current obstacle appeared; its drift toward the car is measured from
     * here.
     */
    private int obstacleStart;
    /**
     * Eleven carousel sprites built from images 0 to 10; the menus index them through the icon
     * arrays.
     */
    private SpriteAnimation[] menuSprites;
    /**
     * Five scratch pixel buffers of 4096 ints, one per carousel slot, enough for a 64 by 64 icon;
     * each is assigned to whichever sprite occupies its slot before drawing.
     */
    private int[][] menuBuffers;
    /**
     * Image indices of the obstacles each level may use. buildObstacles stores each one as type
     * index - 10, so image 11 is type 1 and obstacleSprites[0], and image 32 is type 22.
     */
    public static final int[][] LEVEL_OBSTACLES = {{11, 12, 14, 24, 27, 28}, {11, 12, 16, 25, 27, 28},
            {12, 14, 24, 27, 28, 31}, {14, 16, 25, 27, 28, 31}, {12, 15, 17, 24, 27, 29}, {12, 15, 18, 25, 27, 28},
            {12, 13, 19, 24, 27, 29, 32}, {13, 17, 25, 28, 29, 32}, {11, 12, 20, 24, 26, 31},
            {11, 12, 21, 24, 25, 30}, {12, 13, 22, 24, 26, 31}, {13, 23, 24, 29, 30, 31}};
    /**
     * Scenery image for each of the 12 levels; each group of four levels shares one.
     */
    private static final short[] SCENERY_IMAGES = {4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6};
    /**
     * 52 rows of {distance knot, obstacle type, x}, rebuilt by buildObstacles at each level start.
     */
    private short[][] obstacleTable;
    private SpriteAnimation[] obstacleSprites;
    /**
     * Row of curveTable whose knot is expected next.
     */
    private int curveIndex;
    /**
     * Road type now drawn: 1 straight, 2 and 3 curves. drawCurveLeft and drawCurveRight set it
     * back to 1 once distance is 48 past curveStart.
     */
    private int curveType;
    private int curveStart;
    private boolean bDamaged;
    /**
     * Race time in units of 50 ticks, recomputed by drawHud while the clock runs. At 75 the HUD
     * meter is full and the race is lost; finishing a level adds 75 - raceTime to the score.
     */
    private int raceTime;
    /**
     * Which message drawResult shows: 0 when fuel ran out or the last level ended without a high
     * score, 1 when raceTime reached 75.
     */
    private int finishKind;
    /**
     * Current level, 0 to 11, indexing LEVEL_OBSTACLES and SCENERY_IMAGES.
     */
    private int level;
    private SpriteAnimation loadingSprite;
    /**
     * Take-off strength set by keyRace: the full speed with a boost, otherwise 60 percent of it.
     */
    private int jumpPower;
    /**
     * Interpolated x and size of each of the five main-menu carousel entries, written by
     * animateMenu each frame.
     */
    private int[] mainMenuX = {0, 0, 0, 0, 0};
    private int[] mainMenuSize = {0, 0, 0, 0, 0};
    /**
     * Key slots for the carousel, 64 pixels apart, with sizes peaking at 64 in slot 3, where x 56
     * plus half of 64 lands on 88, the centre of the 176-pixel area. Each keys array needs two
     * more slots than there are entries, because animateMenu reads up to keys[count + 1].
     */
    private int[] mainMenuXKeys = {-136, -72, -8, 56, 120, 184, 248};
    private int[] mainMenuSizeKeys = {6, 12, 24, 64, 24, 12, 6};
    /**
     * Slide state {direction, progress}: direction 0 is idle, 1 follows a right press and 2 a left
     * press; progress runs up to 255.
     */
    private int[] mainMenuAnim = {0, 0};
    private int[] settingsX = {0, 0, 0, 0};
    private int[] settingsSize = {0, 0, 0, 0};
    /**
     * Settings carousel keys, on the same scheme with four entries.
     */
    private int[] settingsXKeys = {-72, -8, 56, 120, 184, 184};
    private int[] settingsSizeKeys = {12, 24, 64, 24, 12, 12};
    private int[] settingsAnim = {0, 0};
    private int[] modeX = {0, 0, 0};
    private int[] modeSize = {0, 0, 0};
    /**
     * Mode carousel keys, on the same scheme with three entries.
     */
    private int[] modeXKeys = {-72, -8, 56, 120, 184};
    private int[] modeSizeKeys = {12, 24, 64, 24, 12};
    private int[] modeAnim = {0, 0};
    /**
     * Ordinal text built by buildRankText for the name-entry screen.
     */
    private static String rankText;
    /**
     * Initials edited on the name-entry screen and stored with a new high score.
     */
    private static char[] playerName = {'A', 'A', 'A'};
    /**
     * Letter of playerName being edited, 0 to 2, wrapping at both ends.
     */
    private int nameCursor;
    /**
     * Set by the key thread and consumed by cycleInitial on the next paint, so letters change in
     * one place only.
     */
    private boolean bNextChar;
    private boolean bPrevChar;
    /**
     * Set when the end of the last level is reached; resetLevel then clears the score.
     */
    private boolean bFinished;
    /**
     * Road type and curve phase saved by drawRoadEdge; drawRoadLanes runs earlier in the frame, so
     * it draws with the previous frame's values.
     */
    private int laneType;
    private int lanePhase;
    /**
     * While set, updateControls ignores keys and pushes the car 4 pixels in a random direction
     * each frame, until 40 ticks after spinStart.
     */
    private boolean bSpinning;
    private int spinStart;
    /**
     * Marks that the current obstacle has already divided speed; cleared when the obstacle leaves.
     */
    private boolean bSlowed;
    /**
     * Swaps the steering keys and nudges the car for 100 ticks after shakeStart.
     */
    private boolean bShaking;
    private int shakeStart;
    /**
     * Set when the type 16 obstacle has moved the car; the car sprites stay hidden until the
     * obstacle leaves.
     */
    private boolean bWarped;
    /**
     * Set by the type 3 pickup; the next jump then uses the full speed as jumpPower and clears it.
     */
    private boolean bBoostReady;
    /**
     * Marks that the current obstacle has already taken points.
     */
    private boolean bPenaltyApplied;
    /**
     * Size of the animated panel, grown or shrunk 8 per frame by drawPanel. The instructions,
     * high-score, result and level-intro screens share it, and callers reset it to zero before
     * opening a panel.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * True while tick() runs the clock; drawHud updates raceTime only then.
     */
    private boolean bTimerRunning;
    /**
     * Eight high-score rows kept highest first by sortHiScores and loaded from and saved to the
     * record store; these values are used when nothing is stored.
     */
    private static String[] hiNames = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH"};
    private static int[] hiScores = {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000};
    /**
     * Display lines for the high-score panel: a title, a blank line and one line per entry, built
     * by buildHiLines.
     */
    private String[] hiLines;
    /**
     * Level and score to resume from, kept in records 4 and 5; a nonzero savedLevel makes
     * main-menu entry 0 open the mode menu.
     */
    private int savedLevel;
    private int savedScore;
    /**
     * Score at the start of the current level; saving from the pause menu stores this, not the
     * running score.
     */
    private int levelStartScore;
    /**
     * Collision box scales in pairs: entries 2i and 2i + 1 belong to obstacleSprites[i], and the
     * 44 values cover the 22 sprites.
     */
    private static final int[] OBSTACLE_BOX_SCALES = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 60, 70, 85,
            56, 85, 56, 85, 56, 70, 56, 85, 60, 85, 60, 85, 60, 60, 72, 73, 66, 56, 72, 60, 77, 68, 80, 80, 70, 73,
            81, 82, 90, 45, 90};
    /**
     * One shared pixel buffer of 2912 ints, assigned to whichever obstacle sprite is drawn; only
     * one obstacle is active at a time.
     */
    private int[] obstacleBuffer;
    /**
     * Players for tracks 0 to 6 of playTrack and stopTrack, in field order, built from
     * tableData[0] to tableData[6].
     */
    private SoundPlayer titleMusic;
    private SoundPlayer spareMusic;
    private SoundPlayer raceStartMusic;
    private SoundPlayer gameOverMusic;
    private SoundPlayer bonusSound;
    private SoundPlayer hitSound;
    private SoundPlayer jumpSound;
    /**
     * Track last played or stopped; playTrack stops it before starting a different one.
     */
    private int currentMusic;
    /**
     * Number of keys matched so far in the scroller key sequence.
     */
    private int cheatIndex;
    /**
     * 512 sine samples from tableData[7], read by renderPlasma with indices masked to 0..511.
     */
    private short[] plasmaSine;
    /**
     * 256-colour palette indexed by the plasma sum.
     */
    private int[] palette;
    /**
     * Plasma phases: colPhaseA and colPhaseB offset the column sines, and rowPhaseA and rowPhaseB
     * the row sines; renderPlasma advances colPhaseA by 9 and rowPhaseA by 8 each frame.
     */
    private int colPhaseA;
    private int colPhaseB;
    private int rowPhaseA;
    private int rowPhaseB;
    /**
     * Scroller text x and y and total pixel width; textWidth decides when the scroll restarts.
     */
    private int textX;
    private int textY;
    private int textWidth;
    /**
     * Drawn one character at a time by drawScroller, with its pixel width held in textWidth.
     */
    private static final String SCROLL_TEXT = "Congratulations you discover hidden part of TomTomRacer !!! I hope you enjoy this game :) What did you expact here ??? Hmmm ??? This is just simple, lame scroll text, and i don't have any idea what to write here :P If you discover this by yourself please contact me at coder@mail.example ;) Thanks to all current and ex-members of Northwind Games and Bluefield. Press fire to return ;)";

    /**
     * Prepares just enough for the language screen: origin, default flags, font, key and icon
     * arrays, the first string table and the sprite animated on the loading screen. loadGame loads
     * the rest after a language is chosen.
     */
    public RacerCanvas(TTRMain sellazaMidlet) {
        xMIDlet = sellazaMidlet;
        xDisplay = sellazaMidlet.display;
        bQuitting = false;
        // Centres the 176 by 208 area; paint recomputes this on every frame.
        originX = getWidth() - 176 >> 1;
        originY = getHeight() - 208 >> 1;
        bSFX = true;
        bMusic = true;
        bVibration = true;
        xFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ticks = 0;
        frameCount = 0;
        initialize();
        xRandom = new Random(System.currentTimeMillis());
        // Five key flags polled by updateControls: index 1 raises speed, 2 lowers it, and 3 and 4
        // steer.
        keyStates = new boolean[5];
        mainMenuIcons = new int[5];
        settingsIcons = new int[4];
        modeIcons = new int[3];
        // Loads string table 9, the first language, so strings exist before the choice;
        // keyLanguage and the settings load 9 + lastTableLoaded the same way.
        loadTable(9);
        loadStrings(tableData[9]);
        // Image 40 is loaded on its own here so the loading screen can animate it while loadGame
        // loads the other images.
        loadImage(40);
        loadingSprite = new SpriteAnimation(40, 3, 100, this);
        loadingSprite.visible = true;
        loadingSprite.setStopped(false);
    }

    /**
     * Prints the stack trace, then shows a form with the exception, the entry-point code (0 run, 1
     * paint, 2 keyPressed, 3 loadGame), the current state and memory figures, replacing the canvas
     * on the display.
     */
    private void showError(Exception exception, int methodID) {
        String newLine = "\n";
        String midletInfo = System.getProperty("microedition.platform");
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        // Shifting right by 10 gives KiB: 2097152 bytes become 2048.
        long freeMemoryKB = freeMemory >> 10;
        long totalMemoryKB = totalMemory >> 10;

        System.out.println("***** Stack Trace *****");
        exception.printStackTrace();
        System.out.println("***********************");

        Form errorScreen = new Form("Error!");
        Display errorDisplay = Display.getDisplay(xMIDlet);
        errorScreen.append("Exeption:" + newLine);
        errorScreen.append("\"" + exception.toString() + "\"" + newLine);
        errorScreen.append("Thrown from:" + newLine);
        errorScreen.append("\"" + exception.getClass() + "\"" + newLine);
        errorScreen.append("Reason:" + newLine);
        errorScreen.append("\"" + exception.getMessage() + "\"" + newLine);
        errorScreen.append("MIDlet Info:" + newLine);
        errorScreen.append(xMIDlet.version + newLine);
        errorScreen.append("P: " + methodID + newLine);
        errorScreen.append("L: " + state + newLine);
        errorScreen.append("Memory info:" + newLine);
        errorScreen.append("A: " + freeMemoryKB + newLine);
        errorScreen.append("T: " + totalMemoryKB + newLine);
        errorScreen.append("V: " + midletInfo + newLine);
        errorDisplay.setCurrent(errorScreen);
    }

    /**
     * Shows a short form with the MIDlet version and memory in KiB; run, paint, keyPressed and
     * loadGame call it when they catch an OutOfMemoryError.
     */
    private void showOutOfMemory() {
        String newLine = "\n";
        String platformInfo = System.getProperty("microedition.platform");
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemoryKiB = freeMemory >> 10;
        long totalMemoryKiB = totalMemory >> 10;

        Form outOfMemoryForm = new Form("Error!");
        Display display = Display.getDisplay(xMIDlet);
        outOfMemoryForm.append("No memory!" + newLine);
        outOfMemoryForm.append("MIDlet Info:" + newLine);
        outOfMemoryForm.append(xMIDlet.version + newLine);
        outOfMemoryForm.append("Memory info:" + newLine);
        outOfMemoryForm.append("A: " + freeMemoryKiB + newLine);
        outOfMemoryForm.append("T: " + totalMemoryKiB + newLine);
        outOfMemoryForm.append("V: " + platformInfo + newLine);
        display.setCurrent(outOfMemoryForm);
    }

    public final void keyPressed(int keyCode) {
        // An IllegalArgumentException raised below is ignored and the key is dropped;
        // out-of-memory and other errors replace the canvas with a report form.
        try {
            // Done before the switch so updateControls sees held keys whatever the state; states
            // without a case, such as loading, only record the key.
            updateKeyState(keyCode, true);
            switch (state) {
                case 0:
                    keyLanguage(keyCode);
                    break;
                case 2:
                    // The intro accepts any key, but only once bReady is set at tick 50.
                    if (bReady) {
                        state = 3;
                    }
                    break;
                case 3:
                    keyMain(keyCode);
                    break;
                case 4:
                    keySettings(keyCode);
                    break;
                case 5:
                    keyInstructions(keyCode);
                    break;
                case 6:
                    keyHiScores(keyCode);
                    break;
                case 7:
                    keyRace(keyCode);
                    break;
                case 8:
                    // On the result screen fire goes to name entry for a new high score; otherwise
                    // it drops saved progress and returns to the main menu.
                    if (isFire(keyCode)) {
                        if (checkNewHighScore()) {
                            state = 13;
                        } else {
                            savedLevel = 0;
                            savedScore = 0;
                            levelStartScore = 0;
                            raceTime = 0;
                            resetLevel();
                        }
                    }
                    break;
                case 9:
                    // Fire on the level intro clears raceTime and the clock and starts driving.
                    if (isFire(keyCode)) {
                        resetRace(true);
                        state = 7;
                    }
                    break;
                case 10:
                    keyPause(keyCode);
                    break;
                case 11:
                    keyPauseOptions(keyCode);
                    break;
                case 12:
                    keyHelp(keyCode);
                    break;
                case 13:
                    keyNameEntry(keyCode);
                    break;
                case 14:
                    keyModeMenu(keyCode);
                    break;
                case 15:
                    keyConfirm(keyCode);
                    break;
                case 16:
                    keyExit(keyCode);
                    break;
                case 17:
                    if (isFire(keyCode)) {
                        state = 5;
                    }
                    break;
            }
        } catch (IllegalArgumentException illegalArgumentException) {
        } catch (OutOfMemoryError outOfMemoryError) {
            showOutOfMemory();
        } catch (Exception exception) {
            showError(exception, 2);
        }
    }

    public final void keyReleased(int keyCode) {
        updateKeyState(keyCode, false);
    }

    /**
     * Repeats are ignored; held keys are read from keyStates instead.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Up and down choose one of two languages, using lastTableLoaded as the index and wrapping at
     * both ends; fire loads that language's strings and starts loadGame.
     */
    private void keyLanguage(int keyCode) {
        if (isUp(keyCode)) {
            lastTableLoaded--;
            if (lastTableLoaded < 0) {
                lastTableLoaded = 1;
            }
        } else if (isDown(keyCode)) {
            lastTableLoaded++;
            if (lastTableLoaded >= 2) {
                lastTableLoaded = 0;
            }
        } else if (isFire(keyCode)) {
            loadTable(9 + lastTableLoaded);
            loadStrings(tableData[9 + lastTableLoaded]);
            loadGame(true);
        }
    }

    private void keyMain(int keyCode) {
        // Keys are ignored while a slide runs, so mainMenu and the icon rotation applied at the
        // end of the slide stay in step.
        if (mainMenuAnim[0] != 0) {
            return;
        }
        if (isLeft(keyCode)) {
            // Left starts a slide in direction 2 and moves the selection back, wrapping from 0 to
            // 4.
            mainMenuAnim[0] = 2;
            mainMenu--;
            if (mainMenu < 0) {
                mainMenu = 4;
            }
        } else if (isRight(keyCode)) {
            mainMenuAnim[0] = 1;
            mainMenu++;
            if (mainMenu > 4) {
                mainMenu = 0;
            }
        } else if (isFire(keyCode)) {
            activateMain();
        }
    }

    private void keyModeMenu(int keyCode) {
        // Same slide guard and wrap as keyMain over three entries; cancel returns to the main
        // menu.
        if (modeAnim[0] != 0) {
            return;
        }
        if (isLeft(keyCode)) {
            modeAnim[0] = 2;
            modeMenu--;
            if (modeMenu < 0) {
                modeMenu = 2;
            }
        } else if (isRight(keyCode)) {
            modeAnim[0] = 1;
            modeMenu++;
            if (modeMenu > 2) {
                modeMenu = 0;
            }
        } else if (isFire(keyCode)) {
            activateMode();
        } else if (isCancel(keyCode)) {
            state = 3;
        }
    }

    private void keyPause(int keyCode) {
        if (isUp(keyCode)) {
            pauseMenu--;
            if (pauseMenu < 0) {
                pauseMenu = 3;
            }
        } else if (isDown(keyCode)) {
            pauseMenu++;
            if (pauseMenu > 3) {
                pauseMenu = 0;
            }
        } else if (isFire(keyCode)) {
            activatePause();
        } else if (isCancel(keyCode)) {
            // Resuming needs no clock work, because tick() kept tickOffset current during the
            // pause and ticks continues from pausedTicks.
            state = 7;
        }
    }

    private void keyNameEntry(int keyCode) {
        // Fire commits the entry: saved progress is cleared, the score joins the table under
        // playerName, and the table is rebuilt and saved before the main menu is shown.
        if (isFire(keyCode)) {
            savedLevel = 0;
            savedScore = 0;
            levelStartScore = 0;
            raceTime = 0;
            sortHiScores();
            buildHiLines();
            saveGame();
            resetLevel();
        } else if (isUp(keyCode)) {
            // Up and down only set flags; cycleInitial applies them on the next paint.
            bPrevChar = true;
        } else if (isDown(keyCode)) {
            bNextChar = true;
        } else if (isRight(keyCode)) {
            // Left and right move the cursor over the three letters, wrapping at both ends.
            nameCursor++;
            if (nameCursor > playerName.length - 1) {
                nameCursor = 0;
            }
        } else if (isLeft(keyCode)) {
            nameCursor--;
            if (nameCursor < 0) {
                nameCursor = playerName.length - 1;
            }
        }
    }

    private void keySettings(int keyCode) {
        // Same slide guard and wrap as keyMain over four entries; cancel returns to the main menu.
        if (settingsAnim[0] != 0) {
            return;
        }
        if (isLeft(keyCode)) {
            settingsAnim[0] = 2;
            settingsMenu--;
            if (settingsMenu < 0) {
                settingsMenu = 3;
            }
        } else if (isRight(keyCode)) {
            settingsAnim[0] = 1;
            settingsMenu++;
            if (settingsMenu > 3) {
                settingsMenu = 0;
            }
        } else if (isFire(keyCode)) {
            activateSettings();
        } else if (isCancel(keyCode)) {
            state = 3;
        }
    }

    private void keyExit(int keyCode) {
        if (isUp(keyCode)) {
            exitMenu--;
            if (exitMenu < 0) {
                exitMenu = 1;
            }
        } else if (isDown(keyCode)) {
            exitMenu++;
            if (exitMenu > 1) {
                exitMenu = 0;
            }
        } else if (isFire(keyCode)) {
            // Entry 0 asks run() to save and quit; entry 1 and cancel return to the main menu.
            if (exitMenu == 0) {
                bQuitting = true;
            } else if (exitMenu == 1) {
                state = 3;
            }
        } else if (isCancel(keyCode)) {
            state = 3;
        }
    }

    private void keyConfirm(int keyCode) {
        if (isUp(keyCode)) {
            confirmMenu--;
            if (confirmMenu < 0) {
                confirmMenu = 1;
            }
        } else if (isDown(keyCode)) {
            confirmMenu++;
            if (confirmMenu > 1) {
                confirmMenu = 0;
            }
        } else if (isFire(keyCode)) {
            // Saving records the current level with the score it started with, so resuming replays
            // this level from its start; resetLevel then returns to the main menu.
            if (confirmMenu == 0) {
                savedLevel = level;
                savedScore = levelStartScore;
                buildHiLines();
                saveGame();
                resetLevel();
            } else if (confirmMenu == 1) {
                // Entry 1 and cancel go back to the pause menu.
                state = 10;
            }
        } else if (isCancel(keyCode)) {
            state = 10;
        }
    }

    private void keyPauseOptions(int keyCode) {
        if (isUp(keyCode)) {
            pauseOptionsMenu--;
            if (pauseOptionsMenu < 0) {
                pauseOptionsMenu = 3;
            }
        } else if (isDown(keyCode)) {
            pauseOptionsMenu++;
            if (pauseOptionsMenu > 3) {
                pauseOptionsMenu = 0;
            }
        } else if (isFire(keyCode)) {
            activatePauseOptions();
        } else if (isCancel(keyCode)) {
            // Cancel returns to the pause menu, not to the race.
            state = 10;
        }
    }

    private void keyInstructions(int keyCode) {
        // Every key also feeds the hidden key sequence.
        checkCheat(keyCode);
        if (isUp(keyCode)) {
            instructionsScroll--;
            if (instructionsScroll < 0) {
                instructionsScroll = 0;
            }
        } else if (isDown(keyCode)) {
            String[] instructions = stringTable[8];
            instructionsScroll++;
            // Ten lines are drawn from instructionsScroll, so this clamp keeps the last line in
            // view: a table of 14 lines allows scroll values 0 to 4.
            if (instructionsScroll > instructions.length - 10) {
                instructionsScroll = instructions.length - 10;
            }
        } else if (isFire(keyCode) && panelWidth >= 160 && panelHeight >= 176) {
            bClosing = true;
            instructionsScroll = 0;
        }
    }

    private void keyHiScores(int keyCode) {
        // Fire counts only once the 144 by 176 panel is fully open.
        if (isFire(keyCode) && panelWidth >= 144 && panelHeight >= 176) {
            bClosing = true;
        }
    }

    private void keyHelp(int keyCode) {
        if (isUp(keyCode)) {
            if (helpScroll > 0) {
                helpScroll--;
            }
        } else if (isDown(keyCode)) {
            String[] description = stringTable[9];
            // helpScroll may grow while it is at most length - 8, so it stops at length - 7 and
            // the seven drawn lines end on the last one; 12 lines allow 0 to 5.
            if (helpScroll <= (description.length - 10) + 2) {
                helpScroll++;
            }
        } else if (isFire(keyCode)) {
            state = 10;
            helpScroll = 0;
        }
    }

    private void keyRace(int keyCode) {
        // Fire jumps unless the car is spinning or damaged. Without a boost jumpPower is 60
        // percent of speed, so speed 40 gives 24; a pending boost uses the full speed and is used
        // up.
        if (!bSpinning && isFire(keyCode) && !bDamaged) {
            if (bBoostReady) {
                jumpPower = speed;
                bBoostReady = false;
            } else {
                jumpPower = (speed * 6) / 10;
            }
            // A jump needs speed 16 or more and cannot start again in the air; jumpScale sets the
            // height, and jumpAngleRate makes the arc last longer for a higher jumpPower.
            if ((speed >= 16) && (!bJumping)) {
                bJumping = true;
                playTrack(6);
                jumpScale = FixedMath.toFixed(jumpPower);
                jumpAngleRate = FixedMath.fixedDiv(FixedMath.toFixed(360), FixedMath.toFixed(jumpPower));
                jumpAngle = 0;
            }
        }

        // The right soft key pauses, freezing the clock at the current tick.
        if (isRightSoftKey(keyCode)) {
            pausedTicks = ticks;
            state = 10;
            pauseMenu = 0;
        }
    }

    private void activateMain() {
        // Entry 0 opens the mode menu when progress is saved, otherwise it starts level 0 with
        // everything cleared. Entries 2 and 3 reset the panel so it opens from nothing, and entry
        // 4 opens the exit menu with entry 1 selected.
        switch (mainMenu) {
            case 0:
                if (savedLevel != 0) {
                    state = 14;
                } else {
                    stopTrack(currentMusic, false);
                    savedLevel = 0;
                    savedScore = 0;
                    levelStartScore = 0;
                    score = 0;
                    level = 0;
                    raceTime = 0;
                    startLevel(level, false);
                }
                break;
            case 1:
                state = 4;
                break;
            case 2:
                state = 5;
                panelWidth = 0;
                panelHeight = 0;
                bClosing = false;
                break;
            case 3:
                state = 6;
                panelWidth = 0;
                panelHeight = 0;
                bClosing = false;
                break;
            case 4:
                exitMenu = 1;
                state = 16;
                break;
        }
    }

    private void activateMode() {
        // Entry 0 starts afresh, entry 1 resumes savedLevel with savedScore, and entry 2 goes
        // back.
        switch (modeMenu) {
            case 0:
                stopTrack(currentMusic, false);
                savedLevel = 0;
                savedScore = 0;
                levelStartScore = 0;
                score = 0;
                level = 0;
                raceTime = 0;
                startLevel(level, false);
                break;
            case 1:
                stopTrack(currentMusic, false);
                level = savedLevel;
                score = savedScore;
                // levelStartScore follows the resumed score, so a later save from the pause menu
                // stores the same score again for this level.
                levelStartScore = score;
                startLevel(level, true);
                break;
            case 2:
                state = 3;
                break;
        }
    }

    private void activatePause() {
        // Entries resume, open options, open help, and open the confirm screen, which starts on
        // entry 1, the one leading back here.
        switch (pauseMenu) {
            case 0:
                state = 7;
                break;
            case 1:
                pauseOptionsMenu = 0;
                state = 11;
                break;
            case 2:
                state = 12;
                break;
            case 3:
                confirmMenu = 1;
                state = 15;
                break;
        }
    }

    private void activateSettings() {
        switch (settingsMenu) {
            case 0:
                // Music and sound toggle together; the title track starts or stops at once.
                bMusic = !bMusic;
                bSound = !bSound;
                if (bMusic) {
                    playTrack(0);
                } else {
                    stopTrack(0, false);
                }

                break;
            case 1:
                bVibration = !bVibration;
                break;
            case 2:
                // The language cycles between the two tables and the strings reload at once, so
                // the next paint uses them.
                lastTableLoaded++;
                if (lastTableLoaded >= 2) {
                    lastTableLoaded = 0;
                }

                loadTable(9 + lastTableLoaded);
                loadStrings(tableData[9 + lastTableLoaded]);
                break;
            case 3:
                state = 3;
                break;
        }
    }

    private void activatePauseOptions() {
        // Same toggles as activateSettings, but no track is started or stopped here.
        switch (pauseOptionsMenu) {
            case 0:
                bMusic = !bMusic;
                bSound = !bSound;
                break;
            case 1:
                bVibration = !bVibration;
                break;
            case 2:
                lastTableLoaded++;
                if (lastTableLoaded >= 2) {
                    lastTableLoaded = 0;
                }
                loadTable(9 + lastTableLoaded);
                loadStrings(tableData[9 + lastTableLoaded]);
                break;
            case 3:
                state = 10;
                break;
        }
    }

    private void setMainMenuIcons() {
        // Rotates the icon list 5, 6, 1, 3, 4 left by mainMenu so that slot 2, idle on the centre
        // key, holds the selected entry's icon: entry 0 shows sprite 1, entry 1 sprite 3, and so
        // on up to entry 4 with sprite 6. animateMenu calls it when a slide ends, so the rotation
        // lands where the slide finished.
        switch (mainMenu) {
            case 0:
                mainMenuIcons[0] = 5;
                mainMenuIcons[1] = 6;
                mainMenuIcons[2] = 1;
                mainMenuIcons[3] = 3;
                mainMenuIcons[4] = 4;
                break;
            case 1:
                mainMenuIcons[0] = 6;
                mainMenuIcons[1] = 1;
                mainMenuIcons[2] = 3;
                mainMenuIcons[3] = 4;
                mainMenuIcons[4] = 5;
                break;
            case 2:
                mainMenuIcons[0] = 1;
                mainMenuIcons[1] = 3;
                mainMenuIcons[2] = 4;
                mainMenuIcons[3] = 5;
                mainMenuIcons[4] = 6;
                break;
            case 3:
                mainMenuIcons[0] = 3;
                mainMenuIcons[1] = 4;
                mainMenuIcons[2] = 5;
                mainMenuIcons[3] = 6;
                mainMenuIcons[4] = 1;
                break;
            case 4:
                mainMenuIcons[0] = 4;
                mainMenuIcons[1] = 5;
                mainMenuIcons[2] = 6;
                mainMenuIcons[3] = 1;
                mainMenuIcons[4] = 3;
                break;
        }
    }

    private void setModeIcons() {
        // Rotates 9, 0, 2 left by modeMenu; slot 1 sits on the centre key, so entries 0 to 2 show
        // sprites 0, 2 and 9.
        switch (modeMenu) {
            case 0:
                modeIcons[0] = 9;
                modeIcons[1] = 0;
                modeIcons[2] = 2;
                break;
            case 1:
                modeIcons[0] = 0;
                modeIcons[1] = 2;
                modeIcons[2] = 9;
                break;
            case 2:
                modeIcons[0] = 2;
                modeIcons[1] = 9;
                modeIcons[2] = 0;
                break;
        }
    }

    private void setSettingsIcons() {
        // Rotates 9, 7, 8, 10 left by settingsMenu; slot 1 sits on the centre key, so entries 0 to
        // 3 show sprites 7, 8, 10 and 9.
        switch (settingsMenu) {
            case 0:
                settingsIcons[0] = 9;
                settingsIcons[1] = 7;
                settingsIcons[2] = 8;
                settingsIcons[3] = 10;
                break;
            case 1:
                settingsIcons[0] = 7;
                settingsIcons[1] = 8;
                settingsIcons[2] = 10;
                settingsIcons[3] = 9;
                break;
            case 2:
                settingsIcons[0] = 8;
                settingsIcons[1] = 10;
                settingsIcons[2] = 9;
                settingsIcons[3] = 7;
                break;
            case 3:
                settingsIcons[0] = 10;
                settingsIcons[1] = 9;
                settingsIcons[2] = 7;
                settingsIcons[3] = 8;
                break;
        }
    }

    public final void paint(Graphics graphics) {
        try {
            // Draws one frame: sets the origin, clips to the play area and lets the state's draw
            // method render, which in the race state also advances the simulation; then it draws
            // the soft keys and blacks out the canvas outside the area.
            g = graphics;
            display = xDisplay;
            originX = getWidth() - 176 >> 1;
            originY = getHeight() - 208 >> 1;
            graphics.setColor(0x00ff00);
            graphics.setClip(originX, originY, 176, 208);
            graphics.setColor(0x000000);
            graphics.setFont(xFont);
            switch (state) {
                case 0:
                    drawLanguageMenu(graphics);
                    break;
                case 1:
                    drawLoading(graphics);
                    break;
                case 2:
                    drawIntro(graphics);
                    break;
                case 3:
                    drawMainMenu(graphics);
                    break;
                case 4:
                    drawSettingsMenu(graphics);
                    break;
                case 5:
                    drawInstructions(graphics);
                    break;
                case 6:
                    drawHiScores(graphics);
                    break;
                case 7:
                    drawRace(graphics);
                    break;
                case 8:
                    drawResult(graphics);
                    break;
                case 9:
                    drawLevelIntro(graphics);
                    break;
                case 10:
                    drawPauseMenu(graphics);
                    break;
                case 11:
                    drawPauseOptions(graphics);
                    break;
                case 12:
                    drawHelp(graphics);
                    break;
                case 13:
                    drawNameEntry(graphics);
                    break;
                case 14:
                    drawModeMenu(graphics);
                    break;
                case 15:
                    drawConfirm(graphics);
                    break;
                case 16:
                    drawExitMenu(graphics);
                    break;
                case 17:
                    drawScroller(graphics);
                    break;
            }
            // The clip is widened for the soft keys and the borders; the four fills cover
            // everything outside the 176 by 208 area.
            graphics.setClip(0, 0, getWidth(), getHeight());
            drawSoftKeys();
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, originX, getHeight());
            graphics.fillRect(originX + 176, 0, getWidth() - 176, getHeight());
            graphics.fillRect(0, 0, getWidth(), originY);
            graphics.fillRect(0, originY + 208, getWidth(), getHeight() - 208);
        } catch (OutOfMemoryError outOfMemoryError) {
            showOutOfMemory();
        } catch (Exception exception) {
            showError(exception, 1);
        }
    }

    /**
     * Picks the left and right soft-key images for the state, 0 meaning none; states not listed
     * (language, loading, scroller) show none.
     */
    private void drawSoftKeys() {
        int softKeyLeftX = originX + 3;
        int softKeyRightX = originX + 162;
        int softKeyY = originY + 196;
        int softKeyLeft;
        int softKeyRight;

        switch (state) {
            case 2:
            case 3:
            case 8:
            case 9:
            case 13:
                softKeyLeft = 38;
                softKeyRight = 0;
                break;
            case 4:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
                softKeyLeft = 38;
                softKeyRight = 37;
                break;
            case 5:
            case 6:
            case 12:
                softKeyLeft = 37;
                softKeyRight = 0;
                break;
            case 7:
                softKeyLeft = 0;
                softKeyRight = 39;
                break;
            default:
                return;
        }
        if (softKeyLeft != 0) {
            drawImage(softKeyLeft, softKeyLeftX, softKeyY);
        }
        if (softKeyRight != 0) {
            drawImage(softKeyRight, softKeyRightX, softKeyY);
        }
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(originX, originY, 176, 208);
        graphics.setColor(0x000000);
        int nextY = originY + 208 - xFont.getHeight() - 4;
        graphics.drawString(stringTable[0][0], originX + 4, nextY, Graphics.TOP | Graphics.LEFT);
        // The loading sprite moves 176/progress px per loaded item and the bar grows 164/progress
        // px. With progress 96, the bar is about 1.7 px per item.
        int stride = FixedMath.fixedDiv(176 << 16, progress << 16);
        int yOffset = 208 - loadingSprite.height / 3 >> 1;
        // The sprite x is loadCount times the stride: 48 of 96 items puts it at 88.
        int plotX = FixedMath.fixedMul(loadCount << 16, stride) >> 16;
        yOffset -= 24;
        loadingSprite.setOffset(plotX, yOffset, true);
        loadingSprite.draw();
        int barX = originX + 4;
        int barY = originY + 116;
        int barStride = FixedMath.fixedDiv(164 << 16, progress << 16);
        int barWidth = FixedMath.fixedMul(loadCount << 16, barStride) >> 16;
        // The cap keeps the bar inside its 168-wide frame if loadCount goes past progress.
        if (barWidth > 164) {
            barWidth = 164;
        }
        graphics.setColor(0x000000);
        graphics.drawRect(barX, barY, 168, 12);
        graphics.fillRect(barX + 2, barY + 2, barWidth, 9);
        graphics.setColor(0x00ff00);
    }

    private void drawLanguageMenu(Graphics graphics) {
        // The two names are fixed in code; the entry at lastTableLoaded uses the animated layout
        // 2.
        String[] languages = {"English", "Deutsch"};
        int languageY = originY + 96;
        int numLanguages = languages.length;
        graphics.setColor(0xffffff);
        graphics.fillRect(originX, originY, 176, 208);
        graphics.setColor(0x000000);

        for (int i = 0; i < numLanguages; i++) {
            // drawText returns the font height, so each name goes on the next line.
            languageY += drawText(graphics, languages[i], languageY,
                    lastTableLoaded == i ? 2 : 1);
        }
    }

    private int drawText(Graphics graphics, String string, int nextY, int layoutID) {
        // Layout 1 centres the string on the canvas. Layout 2 adds ticks & 7 pixels, 0 to 7,
        // between letters and centres the wider result, so a 7-letter word at spacing 3 is 18
        // pixels wider. Any other layout draws nothing but still returns the height.
        switch (layoutID) {
            case 1:
                graphics.drawString(string, getWidth() >> 1, nextY, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                int spacingBetweenLetters = ticks & 0x07;
                int layoutWidth = xFont.stringWidth(string) + (spacingBetweenLetters * (string.length() - 1));
                int xOffset = (getWidth() - layoutWidth) >> 1;
                for (int i = 0; i < string.length(); i++) {
                    graphics.drawChar(string.charAt(i), xOffset, nextY, Graphics.TOP | Graphics.LEFT);
                    xOffset += xFont.charWidth(string.charAt(i)) + spacingBetweenLetters;
                }
                break;
        }
        return xFont.getHeight();
    }

    private void drawIntro(Graphics graphics) {
        int image = 0;
        String prompt = stringTable[1][0];
        graphics.setColor(0xffffff);
        graphics.fillRect(originX, originY, 176, 208);
        // Image 0 shows until tick 50 and image 1 after; the title track starts on the first frame
        // bReady becomes true.
        if (ticks > 50) {
            image = 1;

            if (!bReady) {
                playTrack(0);
            }

            bReady = true;
        }
        drawImage(image,
                (getWidth() - getImageWidth(image)) >> 1,
                (getHeight() - getImageHeight(image)) >> 1);
        // (ticks & 15) < 7 shows the prompt on 7 of every 16 ticks.
        if (bReady && (ticks & 0xf) < 7) {
            drawTextBitmap(prompt, centerX(prompt), originY + 208 - 32);
        }
    }

    /*
     * Advances the slide state in positionOffsets ({direction, progress}) and
     * interpolates the x positions and sizes of the visible entries between
     * neighbouring key slots. When a slide finishes, the icon order of the
     * current menu is rotated.
     */
    private void animateMenu(int[] current, int[] size, int[] currentOut, int[] sizeOut, int[] positionOffsets) {
        int linkStart = 1;
        int count = currentOut.length;
        int fraction = 0;

        // An idle menu keeps progress at zero. A running slide adds 15 per frame and ends after 17
        // frames; it then rotates the icons of the menu being shown and goes idle, which lets the
        // key handler accept input again.
        if (positionOffsets[0] == 0) {
            positionOffsets[1] = 0;
        } else {
            positionOffsets[1] += 15;
            if (positionOffsets[1] >= 255) {
                switch (state) {
                    case 3:
                        setMainMenuIcons();
                        break;
                    case 4:
                        setSettingsIcons();
                        break;
                    case 14:
                        setModeIcons();
                        break;
                }
                positionOffsets[1] = 255;
                positionOffsets[0] = 0;
            }
        }

        // fraction is progress shifted into 16.16, 0 to 0xFF00. Direction 1 runs it from near one
        // down to zero with linkStart 0, moving entry i from keys[i + 1] to keys[i], one slot
        // left; direction 2 runs it up from zero with linkStart 1, moving entry i from keys[i + 1]
        // to keys[i + 2]. Idle entries sit on keys[i + 1].
        if (positionOffsets[0] == 0) {
            fraction = 0;
            linkStart = 1;
        } else if (positionOffsets[0] == 1) {
            fraction = 255 - positionOffsets[1];
            fraction <<= 8;
            linkStart = 0;
        } else if (positionOffsets[0] == 2) {
            fraction = positionOffsets[1];
            fraction <<= 8;
            linkStart = 1;
        }

        for (int i = 0; i < count; i++) {
            currentOut[i] = FixedMath.interpolate(current[linkStart], current[linkStart + 1], fraction);
            sizeOut[i] = FixedMath.interpolate(size[linkStart], size[linkStart + 1], fraction);
            linkStart++;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        int centerYoffset = 0;
        String[] mainMenuItems = stringTable[2];

        // Draws the background image, advances the carousel, draws the five icons at their
        // interpolated sizes and puts the selected entry's label below them.
        drawImage(2, originX, originY);
        animateMenu(mainMenuXKeys, mainMenuSizeKeys, mainMenuX, mainMenuSize, mainMenuAnim);
        for (int i = 0; i < 5; i++) {
            int modX = mainMenuX[i];
            centerYoffset = 56;
            int index = mainMenuIcons[i];
            int modSize = mainMenuSize[i];
            // Each slot gives its own buffer from menuBuffers to the sprite drawn there before
            // resizing, so no two slots share a buffer in a frame.
            menuSprites[index].pixels = menuBuffers[i];
            menuSprites[index].setSourceSize(modSize, modSize);
            menuSprites[index].setOffset(modX, 56, true);
            menuSprites[index].draw();
        }
        int optionXIndentation = centerX(mainMenuItems[mainMenu]);
        int centerXStringYOffset = centerYoffset + (originY + 80);
        drawTextBitmap(mainMenuItems[mainMenu], optionXIndentation, centerXStringYOffset);
    }

    private void drawModeMenu(Graphics graphics) {
        int modY = 0;
        String[] modeMenuItems = stringTable[3];
        drawImage(2, originX, originY);
        animateMenu(modeXKeys, modeSizeKeys, modeX, modeSize, modeAnim);
        // The loop follows the string count of stringTable[3], which must not exceed the three
        // slots of modeX.
        for (int i = 0; i < modeMenuItems.length; i++) {
            int modX = originX + modeX[i];
            modY = originY + 72 - 16;
            int index = modeIcons[i];
            int modSize = modeSize[i];
            menuSprites[index].pixels = menuBuffers[i];
            menuSprites[index].setSourceSize(modSize, modSize);
            menuSprites[index].setOffset(modX, modY, true);
            menuSprites[index].draw();
        }
        int optionXIndentation = centerX(modeMenuItems[modeMenu]);
        int centerXStringYOffset = modY + (originY + 80);
        drawTextBitmap(modeMenuItems[modeMenu], optionXIndentation, centerXStringYOffset);
    }

    private void drawSettingsMenu(Graphics graphics) {
        int modY = 0;
        String[] settingsItems = stringTable[4];
        String[] onOff = stringTable[5];
        String[] controlNames = stringTable[7];
        String[] languageCodes = stringTable[6];
        drawImage(2, originX, originY);
        // The first three labels are rebuilt every frame from the current flags and language, so a
        // toggle shows on the next paint.
        settingsItems[0] = controlNames[0] + (!bMusic ? onOff[1] : onOff[0]);
        settingsItems[1] = controlNames[1] + (!bVibration ? onOff[1] : onOff[0]);
        settingsItems[2] = controlNames[2] + languageCodes[lastTableLoaded];
        animateMenu(settingsXKeys, settingsSizeKeys, settingsX, settingsSize, settingsAnim);
        for (int i = 0; i < 3; i++) {
            int modX = originX + settingsX[i];
            modY = originY + 72 - 16;
            int index = settingsIcons[i];
            int modSize = settingsSize[i];
            menuSprites[index].pixels = menuBuffers[i];
            menuSprites[index].setSourceSize(modSize, modSize);
            menuSprites[index].setOffset(modX, modY, true);
            menuSprites[index].draw();
        }
        int optionXIndentation = centerX(settingsItems[settingsMenu]);
        int centerXStringYOffset = modY + (originY + 80);
        drawTextBitmap(settingsItems[settingsMenu], optionXIndentation, centerXStringYOffset);
    }

    private void drawInstructions(Graphics graphics) {
        int stringYIndentation = originY + 28;
        // Image 36 is a grid of five columns by four rows.
        int cellWidth = getImageWidth(36) / 5;
        int cellHeight = getImageHeight(36) >> 2;
        String[] instructions = stringTable[8];
        // The main menu is drawn behind the panel; once the panel is fully open, ten lines are
        // listed from instructionsScroll.
        drawMainMenu(graphics);

        graphics.setClip(originX, originY, 176, 208);
        if (bClosing) {
            drawPanel(graphics, 8, 16, 160, 176, false);
            // When closing has shrunk the panel to nothing, the screen returns to the main menu.
            if ((panelWidth == 0) && (panelHeight == 0)) {
                state = 3;
                return;
            }
        } else {
            drawPanel(graphics, 8, 16, 160, 176, true);
        }
        if (panelWidth >= 160 && panelHeight >= 176) {
            for (int i = 0; i < 10; i++) {
                // Each line is clipped to the panel interior between saveClip and restoreClip, so
                // nothing drawn for one line spills outside it.
                graphics.setClip(originX + 4, originY + 16, 156, 172);
                saveClip();
                // Text lines take 16 pixels; a picture line shows one cell of image 36 and takes
                // the cell height plus 4.
                int pictureIndex = parseImageIndex(instructions[i + instructionsScroll]);
                if (pictureIndex == 0) {
                    int stringXIndentation = centerX(instructions[i + instructionsScroll]);
                    drawTextBitmap(instructions[i + instructionsScroll], stringXIndentation, stringYIndentation);
                    stringYIndentation += 16;
                } else {
                    stringYIndentation += 2;
                    // Picture n shows cell n - 1, centred, with 2 pixels of space above and below.
                    drawGridCell(36, pictureIndex - 1, cellWidth, cellHeight, (getWidth() - cellWidth) >> 1, stringYIndentation, 4, 0);
                    stringYIndentation += cellHeight + 2;
                }
                restoreClip();
            }
        }
    }

    // Lines of the form "#<n>" stand for picture n of image 36; 0 means plain text.
    private int parseImageIndex(String string) {
        // Lines must be non-empty, and a line starting with '#' needs a second character. A line
        // starting with '#:' stays text, and a '#' line whose rest is not a number also gives 0.
        int index = 0;
        if ((string.charAt(0) == '#') && (string.charAt(1) != ':')) {
            String number = string.substring(1);
            try {
                index = Integer.parseInt(number);
            } catch (NumberFormatException exception) {
            }
        }
        return index;
    }

    private void drawHiScores(Graphics graphics) {
        int stringYIndentation = originY + 25;

        // Same opening and closing panel as the instructions, 144 by 176, listing every line of
        // hiLines 16 pixels apart.
        drawMainMenu(graphics);
        graphics.setClip(originX, originY, 176, 208);
        if (bClosing) {
            drawPanel(graphics, 16, 16, 144, 176, false);
            if ((panelWidth == 0) && (panelHeight == 0)) {
                state = 3;
                return;
            }
        } else {
            drawPanel(graphics, 16, 16, 144, 176, true);
        }

        if (panelWidth >= 144 && panelHeight >= 176) {
            for (int i = 0; i < hiLines.length; i++) {
                int stringXIndentation = centerX(hiLines[i]);
                drawTextBitmap(hiLines[i], stringXIndentation, stringYIndentation);
                stringYIndentation += 16;
            }
        }
    }

    private int centerX(String string) {
        // Centres bitmap text, which drawTextBitmap spaces at 10 pixels per character, on the
        // whole canvas width: HELLO on a 240-wide canvas starts at (240 - 50) / 2 = 95.
        return (getWidth() - (string.length() * 10)) >> 1;
    }

    private void drawResult(Graphics graphics) {
        String[] prompts = stringTable[10];
        // The 148 by 64 panel grows first; once it is big enough, image 35 and the message chosen
        // by finishKind are drawn.
        if (panelWidth < 148 && panelHeight <= 64) {
            drawPanel(graphics, 12, 64, 148, 64, true);
            return;
        }
        drawImage(35, originX + 14, originY + 64);
        int stringYOffset = originY + 88;
        // The message for finishKind 0 is drawn 26 pixels right of centre.
        if (finishKind == 0) {
            int stringXIndentation = centerX(prompts[0]) + 26;
            drawTextBitmap(prompts[0], stringXIndentation, stringYOffset);
            return;
        }
        if (finishKind == 1) {
            int stringXIndentation = centerX(prompts[1]);
            drawTextBitmap(prompts[1], stringXIndentation + 1, stringYOffset + 1);
        }
    }

    private void drawLevelIntro(Graphics graphics) {
        String[] difficultyStrings = stringTable[11];
        String[] trackNumberStrings = stringTable[12];
        String[] bestTextStrings = stringTable[13];
        int totalDifficultyStrings = difficultyStrings.length;
        // Entry 1 names the track group, level >> 2, and the number within it, (level & 3) + 1, so
        // level 5 shows group 1, number 2; entry 2 shows the score.
        difficultyStrings[1] = trackNumberStrings[level >> 2] + " " + ((level & 0x03) + 1);
        difficultyStrings[2] = bestTextStrings[0] + " " + score;
        if ((panelWidth < 144) & (panelHeight <= 96)) {
            drawPanel(graphics, 16, 48, 144, 96, true);
            return;
        }
        // The lines are centred as a block of 16 pixels each, then raised 8 pixels.
        int stringYIndentation = (getHeight() - (totalDifficultyStrings << 4)) >> 1;
        stringYIndentation -= 8;

        for (int i = 0; i < totalDifficultyStrings; i++) {
            int stringXIndentation = centerX(difficultyStrings[i]);
            drawTextBitmap(difficultyStrings[i], stringXIndentation + 1, stringYIndentation + 1);
            stringYIndentation += 16;
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        int stringYIndentation = originY + 60;
        // The HUD is drawn first so the frozen race shows behind the panel.
        drawHud(graphics);
        String[] pauseMenuOptions = stringTable[14];
        drawStaticPanel(graphics, 4, 32, 168, 128);
        graphics.setColor(0xff0000);
        // The highlight for row pauseMenu is drawn as a red frame with a yellow fill; rows are 16
        // pixels apart from originY + 60.
        graphics.fillRoundRect(originX + 24, stringYIndentation + (pauseMenu << 4) - 2, 128, 20, 8, 8);
        graphics.setColor(0xffc800);
        graphics.fillRoundRect(originX + 26, stringYIndentation + (pauseMenu << 4), 124, 16, 8, 8);
        for (int i = 0; i < pauseMenuOptions.length; i++) {
            int stringXIndentation = centerX(pauseMenuOptions[i]);
            drawTextBitmap(pauseMenuOptions[i], stringXIndentation, stringYIndentation);
            stringYIndentation += 16;
        }
        sampleClock();
    }

    private void buildRankText(int rank) {
        // Builds the number plus its suffix: ranks 1, 2 and 3 take suffixes 0 to 2, higher ranks
        // take suffix 3, and suffix 4 is always added, so rank 5 becomes "5" + suffixes[3] +
        // suffixes[4].
        rankText = Integer.toString(rank);
        String[] suffixes = stringTable[15];

        if (rank == 1) {
            rankText = rankText + suffixes[0];
        }
        if (rank == 2) {
            rankText = rankText + suffixes[1];
        }

        if (rank == 3) {
            rankText = rankText + suffixes[2];
        }

        if (rank > 3) {
            rankText = rankText + suffixes[3];
        }
        rankText = rankText + suffixes[4];
    }

    private void sortHiScores() {
        // Adds the current score and playerName as a ninth row, bubble-sorts the nine rows by
        // score, highest first, until a pass makes no swap, and keeps the top eight, so the lowest
        // row drops out.
        int[] scores = new int[9];
        String[] names = new String[9];
        System.arraycopy(hiNames, 0, names, 0, hiNames.length);
        System.arraycopy(hiScores, 0, scores, 0, hiScores.length);
        scores[8] = score;
        names[8] = String.valueOf(playerName);
        int swaps;
        do {
            swaps = 0;
            for (int i = 0; i < scores.length - 1; i++) {
                int hiScore = scores[i];
                int nextHiScore = scores[i + 1];
                String hiName = names[i];
                String nextHiName = names[i + 1];
                // Only a strictly lower score moves down, so a new score equal to an existing one
                // ends up below it.
                if (hiScore < nextHiScore) {
                    scores[i] = nextHiScore;
                    scores[i + 1] = hiScore;
                    names[i] = nextHiName;
                    names[i + 1] = hiName;
                    swaps++;
                }
            }
        } while (swaps != 0);
        System.arraycopy(names, 0, hiNames, 0, hiNames.length);
        System.arraycopy(scores, 0, hiScores, 0, hiScores.length);
        System.gc();
    }

    private void drawNameEntry(Graphics graphics) {
        int stringYIndentation = originY + 60;
        // Applies pending letter changes first, then puts the rank and the name into the game-over
        // lines and draws them on a panel.
        cycleInitial();
        String[] gameOverStrings = stringTable[16];
        gameOverStrings[1] = rankText;
        gameOverStrings[3] = String.valueOf(playerName);
        drawStaticPanel(graphics, 4, 32, 168, 128);
        for (int i = 0; i < gameOverStrings.length; i++) {
            int stringXIndentation = centerX(gameOverStrings[i]);
            drawTextBitmap(gameOverStrings[i], stringXIndentation, stringYIndentation);
            stringYIndentation += 16;
        }
        int cursorX = centerX(gameOverStrings[3]);
        if ((ticks & 0xf) < 7) {
            graphics.setColor(0xffc800);
            // The blinking cursor is laid on the last line drawn, at the name's centred start plus
            // 10 pixels per letter.
            graphics.fillRect(cursorX + nameCursor * 10, stringYIndentation - 15, 10, 16);
        }
    }

    // '[' follows 'Z' and stands for a blank while cycling.
    private void cycleInitial() {
        // A blank is turned into '[' so it has a place after 'Z'. Stepping forward from 'Z' gives
        // '[', stored as a blank; the next step passes '[' and wraps to 'A'. Stepping back from
        // 'A' gives the blank.
        char initial = playerName[nameCursor];
        if (initial == ' ') {
            initial = '[';
        }
        if (bNextChar) {
            if (++initial > '[') {
                initial = 'A';
            }
            bNextChar = false;
        } else if (bPrevChar) {
            if (--initial < 'A') {
                initial = '[';
            }
            bPrevChar = false;
        }
        if (initial == '[') {
            initial = ' ';
        }
        playerName[nameCursor] = initial;
    }

    private void drawPauseOptions(Graphics graphics) {
        drawHud(graphics);
        String[] settingsItems = stringTable[4];
        String[] onOff = stringTable[5];
        String[] controlNames = stringTable[7];
        String[] languageCodes = stringTable[6];

        // Same label rebuild as the settings menu.
        settingsItems[0] = controlNames[0] + (!bMusic ? onOff[1] : onOff[0]);
        settingsItems[1] = controlNames[1] + (!bVibration ? onOff[1] : onOff[0]);
        settingsItems[2] = controlNames[2] + languageCodes[lastTableLoaded];
        int stringYIndentation = originY + 52;
        drawStaticPanel(graphics, 4, 32, 168, 128);

        graphics.setColor(0xff0000);
        graphics.fillRoundRect(originX + 24, stringYIndentation + (pauseOptionsMenu << 4) - 2, 128, 20, 8, 8);
        graphics.setColor(0xffc800);
        graphics.fillRoundRect(originX + 26, stringYIndentation + (pauseOptionsMenu << 4), 124, 16, 8, 8);
        for (int i = 0; i < settingsItems.length; i++) {
            // Null entries are skipped and take no row.
            if (settingsItems[i] != null) {
                int stringXIndentation = centerX(settingsItems[i]);
                drawTextBitmap(settingsItems[i], stringXIndentation, stringYIndentation);
                stringYIndentation += 16;
            }
        }
    }

    private void drawConfirm(Graphics graphics) {
        int stringYIndentation = originY + 60;
        drawHud(graphics);
        drawStaticPanel(graphics, 4, 32, 168, 128);
        String[] selectionMenuItems = stringTable[18];
        graphics.setColor(0xff0000);
        // The highlight starts two rows down, (confirmMenu + 2) << 4, because the first two lines
        // are not choices; confirmMenu 1 puts it 48 pixels below the first line, less 2 for the
        // frame.
        graphics.fillRoundRect(originX + 24, stringYIndentation + (confirmMenu + 2 << 4) - 2, 128, 20, 8, 8);
        graphics.setColor(0xffc800);
        graphics.fillRoundRect(originX + 26, stringYIndentation + (confirmMenu + 2 << 4), 124, 16, 8, 8);
        for (int i = 0; i < selectionMenuItems.length; i++) {
            int stringXIndentation = centerX(selectionMenuItems[i]);
            drawTextBitmap(selectionMenuItems[i], stringXIndentation, stringYIndentation);
            stringYIndentation += 16;
        }
    }

    private void drawExitMenu(Graphics graphics) {
        // The main menu is drawn behind, with the same two-row offset for the highlight as in
        // drawConfirm.
        drawMainMenu(graphics);
        int stringYIndentation = originY + 60;
        drawStaticPanel(graphics, 4, 32, 168, 128);
        String[] confirm = stringTable[19];
        graphics.setColor(0xff0000);
        graphics.fillRoundRect(originX + 24, stringYIndentation + (exitMenu + 2 << 4) - 2, 128, 20, 8, 8);
        graphics.setColor(0xffc800);
        graphics.fillRoundRect(originX + 26, stringYIndentation + (exitMenu + 2 << 4), 124, 16, 8, 8);
        for (int i = 0; i < confirm.length; i++) {
            int stringXIndentation = centerX(confirm[i]);
            drawTextBitmap(confirm[i], stringXIndentation, stringYIndentation);
            stringYIndentation += 16;
        }
    }

    private void drawHelp(Graphics graphics) {
        int stringYIndentation = originY + 40;
        drawHud(graphics);
        String[] helpLines = stringTable[9];
        drawStaticPanel(graphics, 4, 32, 168, 128);

        // Seven lines from helpScroll over the frozen HUD; keyHelp keeps the last index within the
        // table.
        for (int i = 0; i < 7; i++) {
            int stringXIndentation = centerX(helpLines[i + helpScroll]);
            drawTextBitmap(helpLines[i + helpScroll], stringXIndentation, stringYIndentation);
            stringYIndentation += 16;
        }
    }

    private void drawRace(Graphics graphics) {
        int roadY = originY;
        // Draws one race frame and advances the race: background and scenery, hit flash, clouds,
        // kerb bands and road, then distance, obstacles, steering, the car and the HUD, and last
        // the fuel checks that end the race or mark damage.
        int xRoad = (getWidth() - getImageWidth(SCENERY_IMAGES[level])) >> 1;
        int yRoad = roadY + getImageHeight(29);

        drawImage(9, originX, yRoad);
        drawImage(SCENERY_IMAGES[level], xRoad, originY + sceneryY);
        drawImage(10, originX + 6, yRoad + 2);

        // After a hit the flash image shows for 31 frames, then stops until the next hit clears
        // bHitFlashDone.
        if (bHitFlashDone) {
            hitFlashTimer = 0;
        } else {
            drawImage(11, originX + 18, yRoad + 18);
            hitFlashTimer++;

            if (hitFlashTimer > 30) {
                bHitFlashDone = true;
            }
        }

        drawImage(8, FixedMath.toInt(cloudX1), originY + 24);
        drawImage(7, FixedMath.toInt(cloudX2), originY + 48);

        // 16384 and 8192 are a quarter and an eighth of a pixel in 16.16, so the two clouds drift
        // left at different speeds and wrap to the right once past the left edge.
        cloudX1 = FixedMath.fixedSub(cloudX1, 16384);
        cloudX2 = FixedMath.fixedSub(cloudX2, 8192);
        if (cloudX1 < FixedMath.toFixed(originX - getImageWidth(7))) {
            cloudX1 = FixedMath.toFixed(originX + 176 + getImageWidth(7));
        }
        if (cloudX2 < FixedMath.toFixed(originX - getImageWidth(7))) {
            cloudX2 = FixedMath.toFixed(originX + 176 + getImageWidth(8));
        }

        // distance % 4 picks the band pattern, so the kerb bands shift with every unit of
        // distance.
        drawRoadLanes(graphics, distance % 4);
        drawRoad(graphics);

        // FixedMath.sin takes degrees, as in updateJump. Speed stays at about 80 or less, so speed
        // / 3 stays under 30 degrees and a faster car gains more distance per frame: about 4 × sin
        // 20° ≈ 1.37 at speed 60 when deltaTime is one.
        distanceFixed = FixedMath.fixedAdd(distanceFixed, FixedMath.fixedMul(FixedMath.sin(speed / 3) << 2, deltaTime));
        distance = FixedMath.toInt(distanceFixed);

        if (bBoostReady) {
            saveClip();
            drawGridCell(36, 2, getImageWidth(36) / 5, getImageHeight(36) >> 2, originX + 140, originY - 4, 4, 0);
            restoreClip();
        }

        // Obstacles are handled before steering and car drawing, so collisions test the car sprite
        // where the previous frame left it.
        updateObstacles();
        updateControls();
        updateCar();
        drawHud(graphics);

        // Running out of fuel ends the race with the game-over track and finishKind 0.
        if (fuel <= 0) {
            playTrack(3);
            fuel = 0;
            state = 8;
            finishKind = 0;
            return;
        }
        // Damage is set only on the ground and cleared only once fuel is above the threshold; at
        // exactly the threshold it stays as it was.
        if (fuel < damageThreshold) {
            if (!bJumping) {
                bDamaged = true;
            }
        } else if (fuel > damageThreshold) {
            bDamaged = false;
        } else if (fuel > 100) {
            fuel = 100;
        }

        // A damaged car drifts right by speed / 32 per frame, up to x 148.
        if (bDamaged && carX < 148 && !bJumping) {
            carX += speed >> 5;
        }
    }

    private void drawRoadLanes(Graphics graphics, int offset) {
        // Draws red and white kerb bands at the road sides as four pairs of bands with heights
        // from rangeTable; both rows sum to 57 pixels. The parity of offset picks the row, and
        // offset 2 or 3 swaps the colour order, so the bands seem to roll as distance grows.
        int segmentCount = getImageHeight(9) + getImageHeight(29);
        int roadHeightIndex = 0;
        int xLeftRoad = originX;
        int xRightRoad = originX;
        int leftRoadWidth = 0;
        int rightRoadWidth = 0;
        int phase = offset & 0x01;
        int xRoadColorIndex = 0;
        int[] colorTable = {0xff0000, 0xffffff, 0xffffff, 0xff0000};
        int[][] rangeTable = {{3, 3, 5, 5, 7, 8, 13, 13}, {4, 4, 5, 6, 8, 9, 14, 7}};
        int yRoad = originY + segmentCount;
        int[] leftCurveEdges = {13, 26, 129, 49, 11, 28, 118, 62, 6, 38, 125, 55};
        int[] rightCurveEdges = {6, 49, 145, 26, 4, 62, 145, 28, 4, 55, 140, 38};

        // The straight road uses fixed edges. Curves take four values per phase from their table
        // (left band x and width, then right band x and width), and phases 0 to 2 use all twelve
        // entries.
        switch (laneType) {
            case 1:
                xLeftRoad += 7;
                leftRoadWidth = 34;
                xRightRoad += 135;
                rightRoadWidth = 34;
                break;
            case 2: {
                int xRoadDesc = lanePhase << 2;
                xLeftRoad += leftCurveEdges[xRoadDesc + 0];
                leftRoadWidth = leftCurveEdges[xRoadDesc + 1];
                xRightRoad += leftCurveEdges[xRoadDesc + 2];
                rightRoadWidth = leftCurveEdges[xRoadDesc + 3];
                break;
            }
            case 3: {
                int xRoadDesc = lanePhase << 2;
                xLeftRoad += rightCurveEdges[xRoadDesc + 0];
                leftRoadWidth = rightCurveEdges[xRoadDesc + 1];
                xRightRoad += rightCurveEdges[xRoadDesc + 2];
                rightRoadWidth = rightCurveEdges[xRoadDesc + 3];
                break;
            }
        }

        if (offset > 1) {
            xRoadColorIndex = 2;
        }
        for (int i = 0; i < 4; i++) {
            graphics.setColor(colorTable[xRoadColorIndex + 0]);
            int heightRoad = rangeTable[phase][roadHeightIndex++];
            graphics.fillRect(xLeftRoad, yRoad, leftRoadWidth, heightRoad);
            graphics.fillRect(xRightRoad, yRoad, rightRoadWidth, heightRoad);
            yRoad += heightRoad;
            graphics.setColor(colorTable[xRoadColorIndex + 1]);
            heightRoad = rangeTable[phase][roadHeightIndex++];
            graphics.fillRect(xLeftRoad, yRoad, leftRoadWidth, heightRoad);
            graphics.fillRect(xRightRoad, yRoad, rightRoadWidth, heightRoad);
            yRoad += heightRoad;
        }
    }

    private void drawRoad(Graphics graphics) {
        // Moves through curveTable as distance passes its knots, handles the end of the track,
        // takes fuel while the car is off the road, pushes the car outward on curves and draws the
        // road for the current type.
        int type = curveType;
        int bottom = 208 - getImageHeight(30);
        int index = curveIndex;
        // The next row is taken when distance lies between its knot and the following one, at most
        // one row per frame.
        if (index != curveTable.length - 1) {
            short curveStartPoint = curveTable[index][0];
            short curveEndPoint = curveTable[index + 1][0];
            if ((distance >= curveStartPoint) & (distance <= curveEndPoint)) {
                curveStart = distance;
                curveIndex++;
                short nextType = curveTable[index][1];
                // Type 4 ends the track. On the last level the run is over: name entry for a high
                // score, else the result screen. On any other level the score gains 75 - raceTime
                // (35 for finishing at 40), progress is saved and the next level starts.
                if (nextType == 4) {
                    if (level == LEVEL_OBSTACLES.length - 1) {
                        bFinished = true;
                        if (checkNewHighScore()) {
                            state = 13;
                            return;
                        }
                        fuel = 0;
                        state = 8;
                        finishKind = 0;
                        return;
                    }
                    score += 75 - raceTime;
                    levelStartScore = score;
                    level++;
                    savedLevel = level;
                    savedScore = score;
                    saveGame();
                    startLevel(level, false);
                    return;
                }
                type = nextType;
                curveType = type;
            }
        }
        int carWidth = carSprites[0].width;
        // Off the road means x under 16 or past 160 minus the car width, except in the air. Fuel
        // drops by 5 each time the number of whole 50-tick periods since leaving the road changes,
        // and vibrate is called every frame; back on the road, offroadStart follows ticks.
        if (((carX < 16) | (carX > 160 - carWidth)) && !bJumping) {
            int step = (ticks - offroadStart) / 50;
            if (offroadStep != step) {
                offroadStep = step;
                fuel -= 5;
            }
            vibrate(100, 500);
        } else {
            offroadStart = ticks;
        }
        switch (type) {
            case 1:
                drawStraight(bottom);
                break;
            case 2:
                // Type 2 pushes the car toward larger x by speed / 16 (3 per frame at speed 48)
                // and type 3 the other way, both only on the ground; steerDirection shows the
                // lean.
                if (carX < 148 && !bJumping) {
                    carX += speed >> 4;
                    steerDirection = 2;
                } else {
                    steerDirection = 0;
                }
                drawCurveLeft(bottom);
                break;
            case 3:
                if (carX > 0 && !bJumping) {
                    carX -= speed >> 4;
                    steerDirection = 1;
                } else {
                    steerDirection = 0;
                }
                drawCurveRight(bottom);
                break;
        }
        drawRoadEdge(bottom, type);
    }

    private void drawHud(Graphics graphics) {
        // buildCurves marks the last two rows with type 4, so this knot, 5000, is where the track
        // ends and where the distance bar measures to.
        final short lastKnot = curveTable[curveTable.length - 2][0];
        int gaugeDrawVerticalOffset = 208 - getImageHeight(30);

        String zeroes = "";

        drawImage(29, originX, originY);
        drawImage(30, originX, originY + gaugeDrawVerticalOffset);

        String digits = Integer.toString(score);

        // The score is zero-padded to seven digits: 1234 shows as 0001234.
        int numZeroes = 7 - digits.length();
        for (int i = 0; i < numZeroes; i++) {
            zeroes = zeroes + '0';
        }
        drawTextBitmap(zeroes + digits, originX + 94, originY);

        if (bTimerRunning) {
            raceTime = ticks / 50;
        }

        // The time bar is 55 pixels at 75: width = raceTime / (75 / 55), so 30 gives 22. Reaching
        // 75 ends the race with finishKind 1.
        int timeGaugeScale = FixedMath.fixedDiv(FixedMath.toFixed(75), FixedMath.toFixed(55));
        int timeMeterWidth = FixedMath.toInt(FixedMath.fixedDiv(FixedMath.toFixed(raceTime), timeGaugeScale));
        if (raceTime >= 75) {
            playTrack(3);
            state = 8;
            finishKind = 1;
            timeMeterWidth = 55;
        }
        // The fuel column is 31 pixels tall and grows with fuel used: (100 - fuel) / (100 / 31),
        // so fuel 40 gives about 18.
        int meter = FixedMath.fixedDiv(FixedMath.toFixed(100), FixedMath.toFixed(31));
        int indicatorHeight = FixedMath.toInt(FixedMath.fixedDiv(FixedMath.toFixed(100 - fuel), meter));
        if (indicatorHeight > 31) {
            indicatorHeight = 31;
        }

        // The distance column is 88 pixels for the distance left: with the end at 5000, distance
        // 2500 leaves 44.
        int distanceScale = FixedMath.fixedDiv(FixedMath.toFixed(lastKnot), FixedMath.toFixed(88));
        int distanceHeight = FixedMath.toInt(FixedMath.fixedDiv(FixedMath.toFixed(lastKnot - distance), distanceScale));
        if (distance > lastKnot) {
            distanceHeight = 88;
        }

        // The speed bar is 55 pixels at speed 80 and capped there.
        int gaugeScale = FixedMath.fixedDiv(FixedMath.toFixed(80), FixedMath.toFixed(55));
        int speedWidth = FixedMath.toInt(FixedMath.fixedDiv(FixedMath.toFixed(speed), gaugeScale));
        if (speed > 80) {
            speedWidth = 55;
        }

        graphics.setClip(originX, originY, 176, 208);

        graphics.setColor(0xffffff);
        int drawXOffset = originX + 24;
        int drawYOffset = originY + 6;
        graphics.setColor(0xff0000);
        graphics.fillRect(drawXOffset, drawYOffset, timeMeterWidth, 3);

        int fuelX = originX + 27;
        int fuelY = originY + gaugeDrawVerticalOffset + 6;
        graphics.setColor(0xff0000);
        graphics.fillRect(fuelX, fuelY + 31 - indicatorHeight, 3, indicatorHeight);

        graphics.setColor(0xff0000);
        int drawX = originX + 63;
        int drawY = originY + gaugeDrawVerticalOffset + 22;
        graphics.fillRect(drawX + 1, drawY + 1, speedWidth, 13);
        drawImage(31, drawX, drawY);

        graphics.setColor(0xff0000);
        drawX = originX + 153;
        drawY = originY + 35;
        drawImage(32, drawX, drawY);
        graphics.fillRect(drawX + 10, drawY + 11 + 88 - distanceHeight, 5, distanceHeight);

        // Warnings blink on 7 of every 16 ticks: image 34 while damaged, image 33 once raceTime
        // passes 60.
        if (bDamaged && (ticks & 0xf) < 7) {
            drawImage(34, originX + 2, originY + 169);
        }
        if (raceTime > 60 && (ticks & 0xf) < 7) {
            drawImage(33, originX + 2, originY - 1);
        }
    }

    private void nudgeCar(int nudge) {
        // Moves the car by nudge pixels in a direction taken from the low bit of a random int and
        // sets the matching lean; updateCar clamps the result.
        if ((xRandom.nextInt() & 0x01) == 0) {
            carX -= nudge;
            steerDirection = 1;
            return;
        }
        carX += nudge;
        steerDirection = 2;
    }

    private void dampSpeed(int divisor) {
        // Divides speed once per obstacle, since bSlowed is cleared only when the obstacle leaves.
        // Dividing 60 by 4 gives 15, below the 16 a jump needs.
        if (!bSlowed) {
            speed /= divisor;
            bSlowed = true;
        }
    }

    private void updateObstacles() {
        // Takes the next obstacle row when distance reaches its knot, grows and moves the obstacle
        // toward the car as distance rises, and once it is close applies its effect: a collision
        // or, for types 4 and 5, a bonus for passing or jumping it.
        int type = obstacleType;
        int x = obstacleX;
        int slide = 0;
        SpriteAnimation car;
        if (bDamaged) {
            car = damagedSprites[0];
        } else {
            car = carSprites[0];
        }
        int index = obstacleIndex;
        // Same knot rule as drawRoad; taking a row also clears effectApplied so the new obstacle
        // can act once.
        if (index != obstacleTable.length - 1) {
            short knotStart = obstacleTable[index][0];
            short knotEnd = obstacleTable[index + 1][0];
            if ((distance >= knotStart) & (distance <= knotEnd)) {
                obstacleStart = distance;
                obstacleIndex++;
                type = obstacleTable[index][1];
                obstacleType = type;
                x = obstacleTable[index][2];
                obstacleX = x;
                effectApplied = false;
            }
        }

        if (type != 0) {
            int drift;
            // Types 6 to 11 approach at half the rate of distance.
            if (obstacleType >= 6 && obstacleType <= 11) {
                drift = (distance - obstacleStart) >> 1;
            } else {
                drift = (distance - obstacleStart);
            }

            int points = 64 + obstacleSprites[type - 1].height;
            // Once drift passes 64 plus the sprite height the obstacle is gone, and the
            // per-obstacle flags are cleared.
            if (drift > points) {
                obstacleType = 0;
                bSlowed = false;
                bPenaltyApplied = false;
                bWarped = false;
                return;
            }

            // fade reaches zero once drift is 48 or more; only then can the obstacle touch the
            // car.
            int fade = 6 - (drift >> 3);
            if (fade < 0) {
                fade = 0;
            }

            // Obstacles with x from 30 to 44 slide left by drift / 4 as they approach, those from
            // 56 to 70 slide right, and those from 45 to 55 come straight; other x values do not
            // slide.
            if ((x >= 45) && (x <= 55)) {
                slide = 0;
            } else if ((x >= 30) && (x < 45)) {
                slide = -(drift >> 2);
            } else if ((x > 55) && (x <= 70)) {
                slide = (drift >> 2);
            }

            int spriteWidth = obstacleSprites[type - 1].width;
            int spriteHeight = obstacleSprites[type - 1].height;
            int offsetY = 84 - spriteHeight;
            int scale;
            // scale is drift over the removal distance, doubled for types 6 to 11, which cancels
            // their halved drift; the size grows from zero and is capped at full size.
            if ((obstacleType >= 6) && (obstacleType <= 11)) {
                scale = FixedMath.fixedDiv(drift << 17, points << 16);
            } else {
                scale = FixedMath.fixedDiv(drift << 16, points << 16);
            }
            int scaledWidth = FixedMath.interpolate(0, spriteWidth << 16, scale);
            int scaledHeight = FixedMath.interpolate(0, spriteHeight << 16, scale);
            if (scaledWidth > (spriteWidth << 16)) {
                scaledWidth = spriteWidth << 16;
            }
            if (scaledHeight > (spriteHeight << 16)) {
                scaledHeight = spriteHeight << 16;
            }

            obstacleSprites[type - 1].pixels = obstacleBuffer;
            obstacleSprites[type - 1].visible = true;
            obstacleSprites[type - 1].setOffsetX(x + slide, true);
            obstacleSprites[type - 1].setOffsetY(drift + offsetY + getImageHeight(29), true);
            obstacleSprites[type - 1].setSourceSize(scaledWidth >> 16, scaledHeight >> 16);

            // The sprite appears only once drift exceeds half its height.
            if ((drift + offsetY) > (84 - (spriteHeight >> 1))) {
                obstacleSprites[type - 1].draw();
            }

            if (fade == 0) {
                bSpinning = false;
                // More than 8 frames into a jump the car clears whatever is there; types 4 and 5
                // then give 250 and 100 points.
                if (!bDamaged && bJumping && (jumpFrames > 8)) {
                    if (obstacleType == 4) {
                        applyEvent(0, 250, 0, 0);
                        return;
                    }
                    if (obstacleType == 5) {
                        applyEvent(0, 100, 0, 0);
                    }
                    return;
                }
                // Each collision case sets its effect and returns. nudgeCar acts on every
                // overlapping frame, while fuel, score and speed change once through
                // effectApplied, bPenaltyApplied and bSlowed.
                if (SpriteAnimation.collides(car, obstacleSprites[type - 1]) != 0) {
                    bHitFlashDone = false;
                    if (obstacleType == 17) {
                        nudgeCar(4);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 19) {
                        // Type 19 starts a spin and restarts it on every overlapping frame, so the
                        // spin lasts 40 ticks after the last one.
                        bSpinning = true;
                        spinStart = ticks;
                        return;
                    }
                    if (obstacleType == 18) {
                        nudgeCar(1);
                        applyEvent(3, 10, 0, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 21) {
                        nudgeCar(2);
                        applyEvent(3, 10, 0, 0);
                        dampSpeed(2);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 15) {
                        nudgeCar(1);
                        applyEvent(3, 5, 0, 0);
                        dampSpeed(2);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 16) {
                        // Type 16 moves the car once to a random multiple of 12 and hides it until
                        // the obstacle leaves.
                        if (!bWarped) {
                            carX = FixedMath.wrapIntoRange(xRandom.nextInt() & 0xffff, 0, 9) * 12;
                            steerDirection = 0;
                            bWarped = true;
                        }
                        applyEvent(3, 0, 0, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 14) {
                        nudgeCar(2);
                        applyEvent(3, 15, 0, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 20) {
                        // Type 20 swaps the steering keys for 100 ticks and costs 20 fuel.
                        bShaking = true;
                        shakeStart = ticks;
                        applyEvent(3, 20, 0, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 22) {
                        nudgeCar(1);
                        applyEvent(3, 20, 0, 0);
                        dampSpeed(4);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 6) {
                        nudgeCar(1);
                        applyEvent(3, 5, 0, 0);
                        subtractScore(100);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 7 || obstacleType == 8 || obstacleType == 9) {
                        nudgeCar(1);
                        applyEvent(3, 20, 0, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 10) {
                        nudgeCar(1);
                        applyEvent(3, 20, 0, 0);
                        subtractScore(200);
                        dampSpeed(4);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 11 || obstacleType == 12 || obstacleType == 13) {
                        nudgeCar(1);
                        applyEvent(3, 20, 0, 0);
                        dampSpeed(4);
                        bSpinning = false;
                        return;
                    }
                    // Types 1 to 3 are pickups and show no flash: 1 adds 100 points, 2 adds 20
                    // fuel up to 100, and 3 adds 200 points and readies a boost.
                    bHitFlashDone = true;
                    if (obstacleType == 1) {
                        applyEvent(0, 100, 0, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 2) {
                        applyEvent(1, 20, 100, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 3) {
                        applyEvent(0, 200, 0, 0);
                        bBoostReady = true;
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 4) {
                        // Touching type 4 or 5 flashes and costs points instead of giving them;
                        // type 5 also halves speed.
                        bHitFlashDone = false;
                        applyEvent(3, 0, 0, 0);
                        subtractScore(250);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 5) {
                        bHitFlashDone = false;
                        nudgeCar(2);
                        applyEvent(3, 0, 0, 0);
                        subtractScore(100);
                        dampSpeed(2);
                        bSpinning = false;
                        return;
                    }
                } else {
                    // In a frame where type 4 or 5 is in range but not touching, it gives 250 or
                    // 100 points, once through effectApplied.
                    if (obstacleType == 4) {
                        applyEvent(0, 250, 0, 0);
                        bSpinning = false;
                        return;
                    }
                    if (obstacleType == 5) {
                        applyEvent(0, 100, 0, 0);
                        bSpinning = false;
                    }
                }
            }
        }
    }

    private void subtractScore(int penalty) {
        // Takes the penalty once per obstacle and never lets the score go below zero: 150 minus
        // 250 leaves 0.
        if (!bPenaltyApplied) {
            score -= penalty;
            bPenaltyApplied = true;
        }
        if (score < 0) {
            score = 0;
        }
    }

    private void applyEvent(int type, int amount, int healthMin, int healthMax) {
        // Applies an obstacle effect once per obstacle. Type 0 adds amount to the score; 1 adds
        // amount to fuel, capped at healthMin; 2 adds amount to the score and healthMin to fuel,
        // capped at healthMax; 3 takes amount from fuel with the hit sound and vibration. Types 0
        // to 2 play the bonus sound. Under type 1, fuel 90 plus 20 with cap 100 ends at 100.
        if (!effectApplied) {
            if (type == 0) {
                playTrack(4);
                score += amount;
            } else if (type == 1) {
                playTrack(4);
                fuel += amount;
                if (fuel > healthMin) {
                    fuel = healthMin;
                }
            } else if (type == 2) {
                playTrack(4);
                score += amount;
                fuel += healthMin;
                if (fuel > healthMax) {
                    fuel = healthMax;
                }
            } else if (type == 3) {
                playTrack(5);
                vibrate(100, 500);
                fuel -= amount;
            }
            effectApplied = true;
        }
    }

    private void drawStraight(int yOffset) {
        // Draws the two straight road pieces side by side at the bottom of the road area.
        int drawY = yOffset - getImageHeight(22);
        int drawWidth = getImageWidth(22);
        drawImage(22, originX, originY + drawY);
        drawImage(26, originX + drawWidth, originY + drawY);
    }

    private void drawCurveLeft(int yOffset) {
        // Draws the centre piece and the two side strips of a type 2 curve. The strip frame rises
        // from 0 to 2 over the first 24 units of distance and falls back over the next 24; at 48
        // the road turns straight. drawX 5 and drawX 18 both give frame 1.
        int middleWidth = getImageWidth(21);
        // The strip images are three frames tall, so one frame is a third of image 23's height.
        int regionHeight = getImageHeight(23) / 3;
        int region2drawY = yOffset - regionHeight;
        int region1Width = getImageWidth(23);
        int region3Width = getImageWidth(24);

        drawImage(21, originX + region3Width, originY + region2drawY);

        int drawX = distance - curveStart >> 1;
        if (drawX > 23) {
            curveType = 1;
            drawX = 23;
        }

        if (drawX < 12) {
            int frame = drawX >> 2;
            drawStripFrame(28, frame, region3Width, regionHeight, originX, originY + region2drawY);
            drawStripFrame(27, frame, region1Width, regionHeight, originX + region3Width + middleWidth, originY + region2drawY);
            return;
        }
        int frame = (23 - drawX) >> 2;
        drawStripFrame(28, frame, region3Width, regionHeight, originX, originY + region2drawY);
        drawStripFrame(27, frame, region1Width, regionHeight, originX + region3Width + middleWidth, originY + region2drawY);
    }

    private void drawCurveRight(int yOffset) {
        // Mirror of drawCurveLeft for type 3, using strips 23 and 24, with the centre piece placed
        // after strip 23.
        int middleWidth = getImageWidth(21);
        int regionHeight = getImageHeight(23) / 3;
        int region2drawY = yOffset - regionHeight;
        int region1Width = getImageWidth(23);
        int region3Width = getImageWidth(24);

        drawImage(21, originX + region1Width, originY + region2drawY);

        int drawX = distance - curveStart >> 1;
        if (drawX > 23) {
            curveType = 1;
            drawX = 23;
        }

        if (drawX < 12) {
            int frame = drawX >> 2;
            drawStripFrame(23, frame, region1Width, regionHeight, originX, originY + region2drawY);
            drawStripFrame(24, frame, region3Width, regionHeight, originX + region1Width + middleWidth, originY + region2drawY);
            return;
        }
        int frame = (23 - drawX) >> 2;
        drawStripFrame(23, frame, region1Width, regionHeight, originX, originY + region2drawY);
        drawStripFrame(24, frame, region3Width, regionHeight, originX + region1Width + middleWidth, originY + region2drawY);
    }

    private void drawRoadEdge(int yOffset, int type) {
        // Recomputes the curve phase as the curve drawers do, stores type and phase for the next
        // frame's kerb bands, and draws image 25 shifted left by an amount chosen per type and
        // phase.
        int drawX = 0;

        int drawX2 = distance - curveStart >> 1;
        if (drawX2 > 23) {
            drawX2 = 23;
        }

        int phase;
        if (drawX2 < 12) {
            phase = drawX2 >> 2;
        } else {
            phase = (23 - drawX2) >> 2;
        }
        laneType = type;
        lanePhase = phase;

        switch (type) {
            case 1:
                drawX = 53;
                break;
            case 2:
                if (phase == 0) {
                    drawX = 65;
                } else if (phase == 1) {
                    drawX = 92;
                } else if (phase == 2) {
                    drawX = 104;
                }
                break;
            case 3:
                if (phase == 0) {
                    drawX = 33;
                } else if (phase == 1) {
                    drawX = 5;
                } else if (phase == 2) {
                    drawX = 0;
                }
                break;
        }

        int drawY = yOffset - getImageHeight(22);
        drawImage(25, originX - drawX, originY + (drawY - getImageHeight(25)));
    }

    private void updateControls() {
        // Moves the scenery, sets the rider wobble, applies the shake and spin effects and reads
        // held keys: accelerating or braking comes first and ends the call, then left, then right.
        int leftKey = 3;
        int rightKey = 4;

        // The scenery rises one pixel per 128 of distance from 85 below the top image and stops at
        // sceneryMinY.
        sceneryY = 85 - (distance >> 7) + getImageHeight(29);
        if (sceneryY < sceneryMinY) {
            sceneryY = sceneryMinY;
        }

        if (speed != 1) {
            wobble = (xRandom.nextInt() & 0xff) >> 7;
        } else {
            wobble = 0;
        }

        // Shaking lasts 100 ticks from shakeStart and nudges the car 2 pixels in a random
        // direction each frame.
        if (bShaking) {
            int shakeDuration = ticks - shakeStart;
            nudgeCar(2);

            // while shaking, left and right are swapped
            leftKey = 4;
            rightKey = 3;

            if (shakeDuration > 100) {
                bShaking = false;
            }
        }

        if (!bSpinning) {
            if (keyStates[1]) {
                // Speed changes only while bit 2 of ticks is clear, half the time. Each
                // change is 3 scaled by deltaTime. The 80 and 8 limits are checked before the
                // step, so speed can end a little past either one.
                if ((ticks & 4) == 0 && speed < 80) {
                    speed = FixedMath.toInt(FixedMath.fixedAdd(speed << 16, FixedMath.fixedMul(3 << 16, deltaTime)));
                }
                steerDirection = 0;
                return;
            }
            if (keyStates[2]) {
                if ((ticks & 4) == 0 && speed > 8) {
                    speed = FixedMath.toInt(FixedMath.fixedSub(speed << 16, FixedMath.fixedMul(3 << 16, deltaTime)));
                }
                steerDirection = 0;
                return;
            }

            // Steering moves the car speed / 16 pixels per frame at speed 16 or more, otherwise 1
            // pixel; it is blocked at speed 1, in the air and at the edges 0 and 148.
            if (keyStates[leftKey]) {
                if (speed != 1) {
                    if ((carX > 0) && (!bJumping)) {
                        if (speed >= 16) {
                            carX -= (speed >> 4);
                        } else {
                            carX--;
                        }
                        steerDirection = 1;
                        return;
                    }
                    steerDirection = 0;
                }
                return;
            }
            steerDirection = 0;
            if (keyStates[rightKey]) {
                if (speed != 1) {
                    if ((carX < 148) && (!bJumping)) {
                        if (speed >= 16) {
                            carX += (speed >> 4);
                        } else {
                            carX++;
                        }
                        steerDirection = 2;
                        return;
                    }
                    steerDirection = 0;
                }
                return;
            }
            steerDirection = 0;
            return;
        }
        // Spinning ignores keys and nudges the car 4 pixels in a random direction each frame for
        // 40 ticks from spinStart.
        int spinDuration = ticks - spinStart;
        nudgeCar(4);
        if (spinDuration > 40) {
            bSpinning = false;
        }
    }

    private void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean open) {
        // Grows or shrinks the shared panelWidth and panelHeight by 8 toward w and h, or toward
        // zero, and draws a white rounded panel with a yellow inner fill. Callers read the fields
        // to tell when the panel is open or closed; a width of 160 takes 20 frames to open.
        x += originX;
        y += originY;

        if (open) {
            if (panelWidth < w) {
                panelWidth += 8;
            } else {
                panelWidth = w;
            }
            if (panelHeight < h) {
                panelHeight += 8;
            } else {
                panelHeight = h;
            }
        } else {
            if (panelWidth > 0) {
                panelWidth -= 8;
            } else {
                panelWidth = 0;
            }
            if (panelHeight > 0) {
                panelHeight -= 8;
            } else {
                panelHeight = 0;
            }
        }

        graphics.setColor(0xffffff);
        graphics.fillRoundRect(x, y, panelWidth, panelHeight, 16, 16);

        graphics.setColor(0xffc800);
        graphics.fillRoundRect(x + 2, y + 2, panelWidth - 4, panelHeight - 4, 16, 16);
    }

    private void drawStaticPanel(Graphics graphics, int x, int y, int w, int h) {
        // Same look as drawPanel, at a fixed size.
        x += originX;
        y += originY;

        graphics.setColor(0xffffff);
        graphics.fillRoundRect(x, y, w, h, 16, 16);

        graphics.setColor(0xffc800);
        graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 16, 16);
    }

    public final void run() {
        // Game loop: tick the clock, act on a quit request, then repaint and wait for the paint to
        // finish, so the race logic in drawRace runs once per pass.
        try {
            do {
                tick();
                if (bQuitting) {
                    // The save is written before the MIDlet quits.
                    bQuitting = false;
                    saveGame();
                    TTRMain.quitApp();
                    break;
                }
                repaint();
                serviceRepaints();
            } while (true);
        } catch (OutOfMemoryError outOfMemoryError) {
            showOutOfMemory();
        } catch (Exception exception) {
            showError(exception, 0);
        }
    }

    private void tick() {
        // The loading state only sleeps 100 ms; the loading bar advances through loadGame's own
        // repaints.
        if (state == 1) {
            sleep(100);
            return;
        }
        limitFrameRate(20);
        // Pause, pause options, help and confirm freeze ticks at pausedTicks and keep tickOffset
        // equal to the time spent paused: paused at 500 with 700 elapsed gives tickOffset 200, so
        // ticks resumes at 500.
        boolean paused = (state == 10) | (state == 11) | (state == 12) | (state == 15);
        if (paused) {
            tickOffset = getElapsedTicks() - pausedTicks;
            ticks = pausedTicks;
            bTimerRunning = false;
            return;
        }
        ticks = getElapsedTicks() - tickOffset;
        bTimerRunning = true;

        frameCount++;
        // frameCount only comes back to zero after wrapping around; deltaTime then falls back to 1
        // so there is no division by zero.
        if (frameCount == 0) {
            deltaTime = 1;
            return;
        }
        // deltaTime is ticks per frame averaged since the last timer reset, normalised by
        // FixedMath.
        deltaTime = FixedMath.normalize(FixedMath.divide(ticks << 8, frameCount << 8));
    }

    public final void destroy() {
        // Drops references, releases the sound players and unloads images, frames and tables. A
        // NullPointerException, such as from a player that was never created, stops the teardown
        // at that step.
        try {
            xRandom = null;
            keyStates = null;
            mainMenuIcons = null;
            settingsIcons = null;
            modeIcons = null;
            loadingSprite = null;
            plasmaBuffer = null;
            hiLines = null;
            hiNames = null;
            if (obstacleSprites != null) {
                for (int i = 0; i < obstacleSprites.length; i++) {
                    obstacleSprites[i] = null;
                }
            }
            obstacleSprites = null;
            obstacleBuffer = null;
            if (carSprites != null) {
                for (int i = 0; i < carSprites.length; i++) {
                    carSprites[i] = null;
                }
            }
            carSprites = null;
            if (damagedSprites != null) {
                for (int i = 0; i < damagedSprites.length; i++) {
                    damagedSprites[i] = null;
                }
            }
            damagedSprites = null;
            if (menuSprites != null) {
                for (int i = 0; i < menuSprites.length; i++) {
                    menuSprites[i] = null;
                }
            }
            menuSprites = null;
            if (menuBuffers != null) {
                for (int i = 0; i < menuBuffers.length; i++) {
                    menuBuffers[i] = null;
                }
            }
            menuBuffers = null;
            if (curveTable != null) {
                for (int i = 0; i < curveTable.length; i++) {
                    curveTable[i] = null;
                }
            }
            curveTable = null;
            if (obstacleSprites != null) {
                for (int i = 0; i < obstacleSprites.length; i++) {
                    obstacleTable[i] = null;
                }
            }
            obstacleTable = null;
            titleMusic.release();
            titleMusic = null;
            spareMusic.release();
            spareMusic = null;
            raceStartMusic.release();
            raceStartMusic = null;
            gameOverMusic.release();
            gameOverMusic = null;
            bonusSound.release();
            bonusSound = null;
            hitSound.release();
            hitSound = null;
            jumpSound.release();
            jumpSound = null;
            plasmaSine = null;
            palette = null;
            unloadImages(0, IMAGE_MAX);
            unloadRawRange(0, FRAME_COUNT);
            unloadTableRange(0, TABLE_COUNT);

            System.gc();
            gameThread = null;
            System.gc();
        } catch (NullPointerException nullPointerException) {
        }
    }

    public final void hideNotify() {
        // When the canvas is hidden, a race is paused; on other screens except loading, music and
        // sound go off and the current track stops.
        if (state == 7) {
            pauseGame();
        } else if (state != 1) {
            bMusic = false;
            bSound = false;
            stopTrack(currentMusic, false);
        }
    }

    public final void showNotify() {
        // Back on screen, the race, loading, pause, help and options states just repaint; any
        // other state leaves music and sound off.
        if (state == 7) {
            repaint();
        } else if (state == 1) {
            repaint();
        } else if (state == 10) {
            repaint();
        } else if (state == 12) {
            repaint();
        } else if (state == 11) {
            repaint();
        } else {
            bSound = false;
            bMusic = false;
        }
    }

    public final void start() {
        // Starts the timer at 20, shows the canvas and launches the loop thread; each call starts
        // another loop thread.
        repaint();
        ticks = 0;
        startTimer(20);
        xDisplay = xMIDlet.display;
        xDisplay.setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void loadGame(boolean showSplashScreen) {
        // Loads resources behind the loading screen: in state 1 every flush() redraws the bar,
        // progress 96 is its full count, and each loadCount step moves it. The sine table is
        // loaded before anything uses FixedMath.sin, and the save data before buildHiLines so the
        // panel shows stored scores. It ends in the intro with ticks reset, so the 50-tick intro
        // delay counts from here.
        try {
            state = 1;
            progress = 96;
            flush();
            loadImages(0, 40, true);
            loadRawRange(0, FRAME_COUNT, true);
            loadTableRange(0, 9, true);

            FixedMath.loadSinTable(tableData[8]);
            loadSaveData();
            buildHiLines();
            loadSounds(0);

            flush();
            loadCount++;
            buildHiLines();
            loadCount++;
            flush();
            // The scroller's pixel area.
            plasmaBuffer = new int[176 * 128];
            initMenus();

            ticks = 0;
            startTimer(20);
            state = 2;
            bFinished = false;
        } catch (OutOfMemoryError outOfMemoryError) {
            showOutOfMemory();
        } catch (Exception exception) {
            showError(exception, 3);
        }
    }

    private void drawTextBitmap(String string, int x, int y) {
        // Draws text from 10 by 16 glyph frames of bitmap 3, advancing 10 pixels per character. A
        // to Z are glyphs 0 to 25, a to z 26 to 51, 0 to 9 52 to 61, and the listed punctuation 62
        // to 73, so 'c' is 28 and '7' is 59. Any other character reuses the previous glyph, or
        // glyph 0 at the start; a space draws nothing but still advances.
        int letterIDX = 0;

        saveClip();
        for (int i = 0; i < string.length(); i++) {
            int drawX = x + 10 * i;
            char currentChar = string.charAt(i);
            if ((currentChar >= '0') && (currentChar <= '9')) {
                letterIDX = currentChar - '0' + 25 + 25 + 2;
            } else if ((currentChar >= 'A') && (currentChar <= 'Z')) {
                letterIDX = currentChar - 'A';
            } else if ((currentChar >= 'a') && (currentChar <= 'z')) {
                letterIDX = currentChar - 'a' + 25 + 1;
            } else if (currentChar == '+') {
                letterIDX = 62;
            } else if (currentChar == '-') {
                letterIDX = 63;
            } else if (currentChar == ':') {
                letterIDX = 64;
            } else if (currentChar == '\'') {
                letterIDX = 65;
            } else if (currentChar == ',') {
                letterIDX = 66;
            } else if (currentChar == '.') {
                letterIDX = 67;
            } else if (currentChar == '_') {
                letterIDX = 68;
            } else if (currentChar == '/') {
                letterIDX = 69;
            } else if (currentChar == '!') {
                letterIDX = 70;
            } else if (currentChar == '?') {
                letterIDX = 71;
            } else if (currentChar == '#') {
                letterIDX = 72;
            } else if (currentChar == '*') {
                letterIDX = 73;
            }
            if (currentChar != ' ') {
                drawBitFrame(3, letterIDX, 10, 16, drawX, y);
            }
        }
        restoreClip();
    }

    private void buildHiLines() {
        // Builds the panel text: a title from stringTable[17], a blank line, then one line per
        // entry with the rank, the name and the score right-aligned in seven characters, so the
        // first default row reads " 1 AAA  10000".
        int entryCount = hiNames.length;
        hiLines = new String[entryCount + 2];

        hiLines[0] = stringTable[17][0];
        hiLines[1] = " ";

        for (int i = 0; i < entryCount; i++) {
            String padding = "";
            String rank;
            if (i > 8) {
                rank = (i + 1) + " ";
            } else {
                rank = " " + (i + 1) + " ";
            }

            String digits = Integer.toString(hiScores[i]);
            int numspaces = 7 - digits.length();
            for (int cSpaces = 0; cSpaces < numspaces; cSpaces++) {
                padding = padding + " ";
            }

            String scoreText = padding + digits;
            hiLines[i + 2] = rank + hiNames[i] + scoreText;
        }
    }

    private void resetSettings() {
        // Defaults used when the save is missing or unreadable: no saved level, sound, music and
        // vibration on, and the first language.
        savedLevel = 0;
        savedScore = 0;
        levelStartScore = 0;
        bSFX = true;
        bMusic = true;
        bSound = true;
        bVibration = true;
        lastTableLoaded = 0;
    }

    private void loadSaveData() {
        // Reads records 1 to 5: four setting bytes, three name bytes and four big-endian score
        // bytes per entry, then the saved level and saved score as four big-endian bytes each. Any
        // failure, such as a store not yet created, resets the settings and writes a fresh save.
        int scoreOffset = 0;
        int nameOffset = 0;

        setRecordName(xnnFile);
        int entryCount = hiScores.length;
        try {
            byte[] settingsData = readRecord(1);
            byte[] nameData = readRecord(2);
            byte[] scoreData = readRecord(3);
            byte[] levelData = readRecord(4);
            byte[] levelScoreData = readRecord(5);
            for (int i = 0; i < entryCount; i++) {
                // Bytes 00 00 27 10 decode to 10000; masking each shifted byte stops sign
                // extension from reaching the higher bytes.
                hiScores[i] = scoreData[scoreOffset + 0] << 24 & 0xff000000 | scoreData[scoreOffset + 1] << 16 & 0xff0000 | scoreData[scoreOffset + 2] << 8 & 0xff00 | scoreData[scoreOffset + 3] & 0xff;
                hiNames[i] = new String(nameData, nameOffset, 3);
                scoreOffset += 4;
                nameOffset += 3;
            }
            bSFX = settingsData[0] == 1;
            bMusic = settingsData[1] == 1;
            bSound = settingsData[2] == 1;
            bVibration = settingsData[3] == 1;

            savedLevel = levelData[0] << 24 & 0xff000000 | levelData[1] << 16 & 0xff0000 | levelData[2] << 8 & 0xff00 | levelData[3] & 0xff;
            savedScore = levelScoreData[0] << 24 & 0xff000000 | levelScoreData[1] << 16 & 0xff0000 | levelScoreData[2] << 8 & 0xff00 | levelScoreData[3] & 0xff;
        } catch (Exception exception) {
            resetSettings();
            saveGame();
        }
    }

    public final void saveGame() {
        // Rewrites the whole store: the old one is deleted, then records 1 to 5 are written in the
        // layout loadSaveData reads. Each name must have at least three characters, and only the
        // low byte of each is kept.
        int scoreOffset = 0;
        int nameOffset = 0;

        setRecordName(xnnFile);
        deleteRecordStore(null);

        int entryCount = hiScores.length;

        byte[] settingsData = new byte[4];
        byte[] nameData = new byte[entryCount << 2];
        byte[] scoreData = new byte[entryCount << 2];
        byte[] levelData = new byte[4];
        byte[] levelScoreData = new byte[4];

        settingsData[0] = (byte) (bSFX ? 1 : 0);
        settingsData[1] = (byte) (bMusic ? 1 : 0);
        settingsData[2] = (byte) (bSound ? 1 : 0);
        settingsData[3] = (byte) (bVibration ? 1 : 0);

        for (int i = 0; i < entryCount; i++) {
            int hiScore = hiScores[i];

            // Big-endian split: 10000 gives 00 00 27 10.
            scoreData[scoreOffset + 0] = (byte) ((hiScore & 0xff000000) >> 24);
            scoreData[scoreOffset + 1] = (byte) ((hiScore & 0xff0000) >> 16);
            scoreData[scoreOffset + 2] = (byte) ((hiScore & 0xff00) >> 8);
            scoreData[scoreOffset + 3] = (byte) (hiScore & 0xff);

            nameData[nameOffset + 0] = (byte) hiNames[i].charAt(0);
            nameData[nameOffset + 1] = (byte) hiNames[i].charAt(1);
            nameData[nameOffset + 2] = (byte) hiNames[i].charAt(2);

            scoreOffset += 4;
            nameOffset += 3;
        }
        levelData[0] = (byte) ((savedLevel & 0xff000000) >> 24);
        levelData[1] = (byte) ((savedLevel & 0xff0000) >> 16);
        levelData[2] = (byte) ((savedLevel & 0xff00) >> 8);
        levelData[3] = (byte) (savedLevel & 0xff);
        levelScoreData[0] = (byte) ((savedScore & 0xff000000) >> 24);
        levelScoreData[1] = (byte) ((savedScore & 0xff0000) >> 16);
        levelScoreData[2] = (byte) ((savedScore & 0xff00) >> 8);
        levelScoreData[3] = (byte) (savedScore & 0xff);

        writeRecord(settingsData, 1);
        writeRecord(nameData, 2);
        writeRecord(scoreData, 3);

        writeRecord(levelData, 4);
        writeRecord(levelScoreData, 5);
    }

    private void startLevel(int track, boolean load) {
        // Builds a new random track and obstacle list, resets the race and sprites, places the
        // scenery, renders one race frame so the level intro has the race behind it, and then
        // shows the level intro with the start track.
        buildCurves();
        buildObstacles(track);
        damageThreshold = damageThresholds[level >> 2];
        bBoostReady = false;

        // drawRace recomputes raceTime while rendering that frame, so the value is kept here and
        // restored afterward.
        final int oldTime = raceTime;

        resetRace(false);
        initPlayerSprites();
        buildObstacleSprites();
        sceneryMinY = getImageHeight(9) - getImageHeight(SCENERY_IMAGES[level]) + getImageHeight(29);
        sceneryY = sceneryMinY;
        state = 7;
        repaint();
        serviceRepaints();
        raceTime = oldTime;
        playTrack(2);
        state = 9;
    }

    private void buildObstacleSprites() {
        // Creates sprites for obstacle images 11 to 32 where the image is loaded and leaves null
        // for the rest, setting collision boxes from OBSTACLE_BOX_SCALES; existing sprites are
        // reused. updateObstacles expects a sprite for every type the level uses.
        int count = 0;
        if (obstacleSprites == null) {
            obstacleSprites = new SpriteAnimation[22];
        }
        int spritesLength = obstacleSprites.length;
        for (int i = 0; i < spritesLength; i++) {
            if (images[11 + i] != null) {
                if (obstacleSprites[i] == null) {
                    obstacleSprites[i] = new SpriteAnimation(11 + i, 2, this);
                }
                obstacleSprites[i].setBoxScale(OBSTACLE_BOX_SCALES[count + 0], OBSTACLE_BOX_SCALES[count + 1]);
            } else {
                obstacleSprites[i] = null;
            }
            count += 2;
            System.gc();
        }
        if (obstacleBuffer == null) {
            obstacleBuffer = new int[2912];
        }
    }

    private void initPlayerSprites() {
        // Creates or reuses the six car sprites and three damaged sprites at carX and carY, which
        // resetRace must have set first, and clears any jump; the damaged sprite at index 2 is
        // replaced each time by a timed animation.
        int[] sprites = {12, 16, 13, 17, 14, 18};
        int[] flames = {15, 19, 20};

        if (carSprites == null) {
            carSprites = new SpriteAnimation[6];
        }
        riderY = carY + 32;

        for (int i = 0; i < carSprites.length; i++) {
            if (carSprites[i] == null) {
                carSprites[i] = new SpriteAnimation(sprites[i], 0, this);
            }
            carSprites[i].visible = true;
        }

        carSprites[0].setOffset(carX, carY, true);
        carSprites[2].setOffset(carX, carY, true);
        carSprites[4].setOffset(carX, carY, true);
        carSprites[0].setBoxScale(100, 100);

        if (damagedSprites == null) {
            damagedSprites = new SpriteAnimation[3];
        }

        for (int i = 0; i < damagedSprites.length; i++) {
            if (damagedSprites[i] == null) {
                damagedSprites[i] = new SpriteAnimation(flames[i], 0, this);
            }
            damagedSprites[i].visible = true;
        }

        damagedSprites[0].setOffset(carX, carY, true);
        damagedSprites[2] = new SpriteAnimation(flames[2], 5, 200, this);
        damagedSprites[2].visible = true;
        damagedSprites[2].setOffset(carX + 2, riderY + 3, true);
        damagedSprites[2].setTimed(true);
        damagedSprites[0].setBoxScale(100, 100);
        bJumping = false;
        jumpFrames = 0;
    }

    private void resetLevel() {
        // Ends a run and returns to the main menu: drops the per-level sprites and tables so
        // startLevel rebuilds them, resets the clock and plays the title track. The score is
        // cleared only after the last level was finished.
        if (bFinished) {
            score = 0;
        }

        obstacleSprites = null;
        carSprites = null;
        damagedSprites = null;
        curveTable = null;
        obstacleTable = null;
        obstacleBuffer = null;

        System.gc();
        resetTimers();
        bReady = false;
        playTrack(0);
        state = 3;
    }

    private void updateCar() {
        // Clamps carX to 0..148 and draws the car: the damaged sprites take priority, then an
        // active jump, then the pair for steerDirection. A jump ends once jumpAngle passes 180,
        // and both sprites go back to their rest height.
        if (carX < 0) {
            carX = 0;
        }
        if (carX > 148) {
            carX = 148;
        }

        if (bDamaged) {
            positionDamagedCars();
            drawDamagedCar();
        } else if (bJumping) {
            if (jumpAngle <= 180) {
                jumpFrames++;
                updateJump();
            } else {
                jumpFrames = 0;
                bJumping = false;
                jumpHeight = 0;
                carSprites[0].setOffsetY(carY, true);
                carSprites[1].setOffsetY(riderY, true);
            }
        } else {
            positionCars();
            switch (steerDirection) {
                case 0:
                    drawCarStraight();
                    break;
                case 1:
                    drawCarLeft();
                    break;
                case 2:
                    drawCarRight();
                    break;
            }
        }
    }

    private void drawDamagedCar() {
        // Draws the damaged rider, the body and then the timed sprite 16 pixels below carY, in
        // that order.
        damagedSprites[1].setOffsetY(riderY + wobble - 1, true);
        damagedSprites[2].setOffsetY(carY + 16, true);
        damagedSprites[1].draw();
        damagedSprites[0].draw();
        damagedSprites[2].draw();
    }

    private void drawCarStraight() {
        // Hides the straight pair while the warp effect is active; the rider is drawn first with
        // the wobble, and the body over it.
        for (int i = 0; i < 2; i++) {
            if (!bWarped) {
                carSprites[i].visible = true;
            } else {
                carSprites[i].visible = false;
            }
        }
        carSprites[1].setOffsetY(riderY + wobble, true);
        carSprites[1].draw();
        carSprites[0].draw();
    }

    private void drawCarLeft() {
        // Same as drawCarStraight for the left pair, with the rider 12 pixels higher.
        for (int i = 0; i < 2; i++) {
            if (!bWarped) {
                carSprites[2 + i].visible = true;
            } else {
                carSprites[2 + i].visible = false;
            }
        }
        carSprites[3].setOffsetY(riderY + wobble - 12, true);
        carSprites[3].draw();
        carSprites[2].draw();
    }

    private void drawCarRight() {
        // Same as drawCarStraight for the right pair, with the rider 12 pixels higher.
        for (int i = 0; i < 2; i++) {
            if (!bWarped) {
                carSprites[4 + i].visible = true;
            } else {
                carSprites[4 + i].visible = false;
            }
        }
        carSprites[5].setOffsetY(riderY + wobble - 12, true);
        carSprites[5].draw();
        carSprites[4].draw();
    }

    private void updateJump() {
        // Advances the arc by jumpAngleRate scaled by deltaTime and lifts the body by
        // sin(jumpAngle) times jumpScale, floored at zero; the rider follows one pixel lower while
        // jumpFrames is above 4 or below jumpPower - 4.
        for (int i = 0; i < 2; i++) {
            carSprites[i].visible = true;
        }

        jumpAngle = FixedMath.toInt(FixedMath.fixedAdd(FixedMath.toFixed(jumpAngle), FixedMath.fixedMul(jumpAngleRate, deltaTime)));
        jumpHeight = FixedMath.toInt(FixedMath.fixedMul(FixedMath.sin(jumpAngle), jumpScale));
        if (jumpHeight < 0) {
            jumpHeight = 0;
        }
        if ((jumpFrames > 4) || (jumpFrames < jumpPower - 4)) {
            riderJumpHeight = jumpHeight - 1;
        }
        carSprites[0].setOffsetY(carY - jumpHeight, true);
        carSprites[1].setOffsetY(riderY - riderJumpHeight, true);
        carSprites[1].draw();
        carSprites[0].draw();
    }

    private void positionCars() {
        // Bodies sit at carX and riders 2 pixels to the right.
        int[] necessaryOffsetsX = {carX, carX + 2, carX, carX + 2, carX, carX + 2};
        for (int i = 0; i < 6; i++) {
            carSprites[i].setOffsetX(necessaryOffsetsX[i], true);
        }
    }

    private void positionDamagedCars() {
        // The body at carX, the rider 2 pixels right and the timed sprite 12 pixels right.
        int[] offsetsX = {carX, carX + 2, carX + 12};
        for (int i = 0; i < 3; i++) {
            damagedSprites[i].setOffsetX(offsetsX[i], true);
        }
    }

    private void resetRace(boolean resetTime) {
        // Puts the race back to its start: speed 1, distance 0, full fuel, first curve and
        // obstacle rows, a centred car, clouds past the right edge, every effect flag off and the
        // clock reset; raceTime is cleared only when resetTime is true.
        speed = 1;
        distance = 0;
        distanceFixed = 0;
        sceneryY = 85;
        steerDirection = 0;
        laneType = 1;
        curveIndex = 0;
        curveType = 1;
        obstacleIndex = 0;
        obstacleType = 0;
        effectApplied = false;
        bDamaged = false;
        fuel = 100;
        // Centres the car image: a 28-wide image gives (176 - 28) / 2 = 74.
        carX = (176 - getImageWidth(12)) >> 1;
        carY = 208 - (getImageWidth(12) + getImageHeight(30) + 8);
        cloudX1 = FixedMath.toFixed(originX + 176 + getImageWidth(7));
        cloudX2 = FixedMath.toFixed(originX + 176 + getImageWidth(8));
        bHitFlashDone = true;
        panelWidth = 0;
        panelHeight = 0;

        bWarped = false;
        bBoostReady = false;
        bPenaltyApplied = false;
        effectApplied = false;
        bSlowed = false;
        bShaking = false;
        shakeStart = 0;
        bSpinning = false;
        spinStart = 0;
        if (resetTime) {
            raceTime = 0;
        }
        resetTimers();
    }

    private void initMenus() {
        // Creates the eleven carousel sprites from images 0 to 10, repainting after each so the
        // loading bar moves, then the five 64 by 64 slot buffers and the icon orders for selection
        // 0.
        menuSprites = new SpriteAnimation[11];
        menuBuffers = new int[5][];

        for (int i = 0; i < 11; i++) {
            flush();
            menuSprites[i] = new SpriteAnimation(i, 2, this);
            menuSprites[i].visible = true;
            loadCount++;
        }
        for (int i = 0; i < 5; i++) {
            menuBuffers[i] = new int[4096];
        }
        xRandom = new Random(System.currentTimeMillis());

        mainMenuIcons[0] = 5;
        mainMenuIcons[1] = 6;
        mainMenuIcons[2] = 1;
        mainMenuIcons[3] = 3;
        mainMenuIcons[4] = 4;
        mainMenu = 0;
        settingsIcons[0] = 9;
        settingsIcons[1] = 7;
        settingsIcons[2] = 8;
        settingsMenu = 0;
        modeIcons[0] = 9;
        modeIcons[1] = 0;
        modeIcons[2] = 2;
    }

    private void resetTimers() {
        // Restarts the timer at 20 and zeroes the clock fields, so deltaTime starts from a fresh
        // average.
        startTimer(20);

        ticks = 0;
        frameCount = 0;
        tickOffset = 0;
        pausedTicks = 0;
    }

    private void pauseGame() {
        // Called when the canvas is hidden mid-race: mutes and freezes the clock at the current
        // tick.
        bMusic = false;
        bSound = false;

        pausedTicks = ticks;
        state = 10;
    }

    private void buildCurves() {
        // Fills curveTable with knots every 200 from 200 to 5200 and a random curve type per row:
        // 2 when the low four bits of a random int exceed 7, else 3, each equally likely. The last
        // two rows become type 4, so the track ends at 5000.
        short yDelta = 200;
        if (curveTable == null) {
            curveTable = new short[26][2];
        }
        final int points = curveTable.length;
        for (int k = 0; k < points; k++) {
            curveTable[k][0] = yDelta;
            int random = xRandom.nextInt() & 0x0f;
            int type;

            if (random > 7) {
                type = 2;
            } else {
                type = 3;
            }
            curveTable[k][1] = (short) type;
            yDelta += 200;
        }

        curveTable[points - 1][1] = 4;
        curveTable[points - 2][1] = 4;
    }

    private void buildObstacles(int level) {
        // Fills 52 obstacle rows from distance 50. Each row takes a random entry of the level's
        // list other than the previous row's, an x from wrapIntoRange over 35 to 108 other than
        // the previous x, and a gap to the next knot between 64 plus the frame height and twice
        // that, other than the previous gap; a frame 32 high gives gaps from 96 to 192.
        short yDelta = 50;
        int thisX = 0;
        int lastX = 0;
        int thisGap = 0;
        int lastGap = 0;
        int thisEntry = 0;
        int lastEntry = 0;

        if (obstacleTable == null) {
            obstacleTable = new short[52][3];
        }

        final int points = obstacleTable.length;
        final int numEntries = LEVEL_OBSTACLES[level].length;

        for (int k = 0; k < points; k++) {
            while (thisEntry == lastEntry) {
                thisEntry = FixedMath.wrapIntoRange(xRandom.nextInt() & 0xffff, 0, numEntries);
            }
            lastEntry = thisEntry;
            obstacleTable[k][0] = yDelta;
            // The image index minus 10 is the obstacle type, matching obstacleSprites[type - 1].
            obstacleTable[k][1] = (short) (LEVEL_OBSTACLES[level][thisEntry] - 11 + 1);

            while (thisX == lastX) {
                thisX = FixedMath.wrapIntoRange(xRandom.nextInt() & 0xffff, 35, 108);
            }
            lastX = thisX;
            obstacleTable[k][2] = (short) thisX;

            int frameHeight = getFrameHeight(LEVEL_OBSTACLES[level][thisEntry]);
            int minGap = 64 + frameHeight;
            int maxGap = (64 + frameHeight) << 1;

            while (thisGap == lastGap) {
                thisGap = FixedMath.wrapIntoRange(xRandom.nextInt() & 0xffff, minGap, maxGap);
            }
            lastGap = thisGap;
            yDelta += thisGap;
        }
    }

    private boolean checkNewHighScore() {
        // Finds the first row the score beats and builds its rank text; an equal score does not
        // count. A score of 9500 against the default table beats row 2 and gives rank 2.
        boolean newHiScore = false;
        for (int i = 0; i < hiScores.length; i++) {
            if (score > hiScores[i]) {
                buildRankText(i + 1);
                newHiScore = true;
                break;
            }
        }
        return newHiScore;
    }

    private void loadSounds(int type) {
        // Creates the sound players from tableData 0 to 6: type 1 builds the first only, 2 the
        // rest and 0 all, repainting between them so the loading bar advances.
        if ((type == 1) || (type == 0)) {
            flush();
            currentMusic = 0;
            titleMusic = new SoundPlayer(tableData[0], 1);
            loadCount++;
        }
        if ((type == 2) || (type == 0)) {
            flush();
            currentMusic = 1;
            spareMusic = new SoundPlayer(tableData[1], 1);
            loadCount++;
            flush();
            currentMusic = 2;
            raceStartMusic = new SoundPlayer(tableData[2], 1);
            currentMusic = 3;
            loadCount++;
            flush();
            gameOverMusic = new SoundPlayer(tableData[3], 1);
            flush();
            currentMusic = 4;
            bonusSound = new SoundPlayer(tableData[4], 1);
            loadCount++;
            flush();
            currentMusic = 5;
            hitSound = new SoundPlayer(tableData[5], 1);
            loadCount++;
            flush();
            currentMusic = 6;
            jumpSound = new SoundPlayer(tableData[6], 1);
            loadCount++;
        }
    }

    private void flush() {
        // Forces a paint and waits for it to finish; the loader uses it to show progress between
        // steps.
        repaint();
        serviceRepaints();
    }

    private void playTrack(int track) {
        try {
            // Stops the previous track when a different one is asked for, records the new track
            // even when music is off, and plays it only when music is on, recreating its player if
            // stopTrack released it; errors while stopping are ignored.
            if (currentMusic != track) {
                stopTrack(currentMusic, false);
            }
        } catch (Exception exception) {
        }
        currentMusic = track;
        if (!bMusic) {
            return;
        }

        switch (track) {
            case 0:
                if (titleMusic == null) {
                    titleMusic = new SoundPlayer(tableData[0], 1);
                }
                titleMusic.play(0);
                break;

            case 1:
                if (spareMusic == null) {
                    spareMusic = new SoundPlayer(tableData[1], 1);
                }
                spareMusic.play(1);
                break;

            case 2:
                if (raceStartMusic == null) {
                    raceStartMusic = new SoundPlayer(tableData[2], 1);
                }
                raceStartMusic.play(1);
                break;

            case 3:
                if (gameOverMusic == null) {
                    gameOverMusic = new SoundPlayer(tableData[3], 1);
                }
                gameOverMusic.play(1);
                break;

            case 4:
                if (bonusSound == null) {
                    bonusSound = new SoundPlayer(tableData[4], 1);
                }
                bonusSound.play(1);
                break;

            case 5:
                if (hitSound == null) {
                    hitSound = new SoundPlayer(tableData[5], 1);
                }
                hitSound.play(1);
                break;

            case 6:
                if (jumpSound == null) {
                    jumpSound = new SoundPlayer(tableData[6], 1);
                }
                jumpSound.play(1);
                break;
        }
    }

    private void stopTrack(int musicID, boolean unload) {
        // Stops a player or, with unload, releases it and drops it so playTrack rebuilds it;
        // currentMusic takes the id either way, and errors such as a missing player are ignored.
        currentMusic = musicID;
        try {
            switch (musicID) {
                case 0:
                    if (unload) {
                        titleMusic.release();
                        titleMusic = null;
                        System.gc();
                    } else {
                        titleMusic.stop();
                    }
                    break;

                case 1:
                    if (unload) {
                        spareMusic.release();
                        spareMusic = null;
                    } else {
                        spareMusic.stop();
                    }
                    break;

                case 2:
                    if (unload) {
                        raceStartMusic.release();
                        raceStartMusic = null;
                    } else {
                        raceStartMusic.stop();
                    }
                    break;

                case 3:
                    if (unload) {
                        gameOverMusic.release();
                        gameOverMusic = null;
                    } else {
                        gameOverMusic.stop();
                    }
                    break;

                case 4:
                    if (unload) {
                        bonusSound.release();
                        bonusSound = null;
                    } else {
                        bonusSound.stop();
                    }
                    break;

                case 5:
                    if (unload) {
                        hitSound.release();
                        hitSound = null;
                    } else {
                        hitSound.stop();
                    }
                    break;

                case 6:
                    if (unload) {
                        jumpSound.release();
                        jumpSound = null;
                    } else {
                        jumpSound.stop();
                    }
                    break;
            }
        } catch (Exception exception) {
        }
    }

    private boolean matchSequence(int keyCode, int[] seq) {
        // Counts keys matching seq in order in cheatIndex, and a wrong key starts the count over;
        // once cheatIndex reaches seq.length - 1, the next call reports a match and resets the
        // count.
        boolean matched = false;
        if (cheatIndex == seq.length - 1) {
            cheatIndex = 0;
            matched = true;
        } else if (keyCode == seq[cheatIndex]) {
            cheatIndex++;
        } else {
            cheatIndex = 0;
        }

        return matched;
    }

    // Typing the key sequence on the instructions screen opens the hidden scroller.
    private void checkCheat(int keyCode) {
        // On a match the scroller is prepared, the clock restarted so the text starts at the right
        // edge, and state 17 shown; fire there returns to the instructions.
        if (matchSequence(keyCode, new int[]{Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM9})) {
            initScroller(176, 208);
            startTimer(20);
            ticks = 0;
            state = 17;
        }
    }

    private void drawScroller(Graphics graphics) {
        // Draws the plasma centred in a black area and scrolls the text left one pixel per tick
        // from the right edge; a sine of each character's index and the time sets its grey level,
        // and another sine moves it up and down.
        graphics.setColor(0x000000);
        graphics.fillRect(originX, originY, 176, 208);

        int plasmaX = getWidth() - 176 >> 1;
        int plasmaY = getHeight() - 128 >> 1;

        renderPlasma(plasmaBuffer);
        drawRgb(plasmaBuffer, plasmaX, plasmaY, 176, 128, false);

        graphics.setColor(0xffffff);

        textX = originX + 176 - ticks;
        int drawAt = originX - 20;
        int right = originX + 176 + 20;

        int x = textX;
        int y = textY;

        int phase = ticks << 2;

        // the loop ends when charAt runs past the end of the text
        try {
            int i = 0;
            while (true) {
                char letter = SCROLL_TEXT.charAt(i);
                int color = FixedMath.sin((i << 2) + phase) >> 8;

                // Only characters within 20 pixels of the area are drawn, but every character's
                // width is added so the later positions stay right.
                if ((x > drawAt) && (x < right)) {
                    graphics.setColor((color & 0xff) << 16 | (color & 0xff) << 8 | (color & 0xff));
                    graphics.drawChar(letter, x, y + (FixedMath.sin((ticks << 3) + (i << 2)) >> 11), Graphics.TOP | Graphics.LEFT);
                }

                x += xFont.charWidth(letter);
                i++;
            }
        } catch (StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException indexException) {
            // Once textX is below minus textWidth the whole text has left the screen; restarting
            // the clock sends it back to the right edge.
            if (textX < -textWidth) {
                startTimer(20);
                ticks = 0;
            }
        }
    }

    private void initScroller(int w, int h) {
        // Allocates and fills the sine table and the palette, zeroes the phases, and sets the text
        // row 104 pixels into the area and the text width.
        plasmaSine = new short[512];
        loadPlasmaSine();

        palette = new int[256];
        buildPalette();

        colPhaseA = 0;
        colPhaseB = 0;
        rowPhaseA = 0;
        rowPhaseB = 0;
        textY = originY + 104;
        textWidth = xFont.stringWidth(SCROLL_TEXT);
    }

    private void loadPlasmaSine() {
        // Reads 512 signed 16-bit big-endian values from tableData[7], two bytes each.
        int sinIndex = 0;
        for (int i = 0; i < 512; i++) {
            byte a = tableData[7][sinIndex++];
            byte b = tableData[7][sinIndex++];
            plasmaSine[i] = (short) ((a & 0xff) << 8 | b & 0xff);
        }
    }

    private void buildPalette() {
        // Four ramps of 64 entries: red rising as green falls, full red with green rising, red and
        // green falling together, and green rising alone; blue is always zero.
        for (int i = 0; i < 64; i++) {
            int r = (i << 2) & 0xff;
            int g = (255 - ((i << 2) + 1)) & 0xff;

            palette[i] = r << 16 | g << 8 | 0;
            palette[i + 64] = 255 << 16 | (((i << 2) + 1) & 0xff) << 8 | 0;

            int fade = (255 - ((i << 2) + 1)) & 0xff;
            palette[i + 64 + 64] = fade << 16 | fade << 8 | 0;
            palette[i + 64 + 64 + 64] = 0 | (((i << 2) + 1) & 0xff) << 8 | 0;
        }
    }

    // Fills the buffer row by row until it overflows, then advances the phases.
    public final void renderPlasma(int[] buffer) {
        // a and b index the row sines. The column indices start at colPhaseA + 5 and colPhaseB + 3
        // and step by 5 and 3 across the 176 pixels; each pixel's colour index is 128 plus the sum
        // of four samples shifted right by 4, masked to 0..255.
        int p = 0;
        int a = rowPhaseB;
        int b = rowPhaseA;

        try {
            while (true) {
                int x1 = colPhaseA + 5;
                int y1 = colPhaseB + 3;

                b &= 511;
                a &= 511;

                for (int i = 0; i < 176; i++) {
                    x1 &= 511;
                    y1 &= 511;
                    int xa = 128 + (plasmaSine[x1] + plasmaSine[y1] + plasmaSine[b] + plasmaSine[a] >> 4);
                    buffer[p++] = palette[xa & 255];
                    x1 += 5;
                    y1 += 3;
                }
                // The row phases step by 3 and 1 per row.
                a += 3;
                b++;
            }
        } catch (ArrayIndexOutOfBoundsException arrayException) {
            // For a 176 by 128 buffer, the write at index 22528, the first pixel of row 128,
            // throws and ends the frame.
            colPhaseA += 9;
            rowPhaseA += 8;
        }
    }
}
