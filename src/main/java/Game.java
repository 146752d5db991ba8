/*
 * The game canvas and the static state that Unit reads: settings, counters, events, fixed-point
 * maths, the back buffer, the lanes, the HUD, pop animations, the launcher and the frame loop. One
 * frame reads the keys, ticks the units, handles the round's events and repaints the back buffer;
 * paint() copies that buffer to the screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    /**
     * The board is 176 by 208 px; the HUD strip lies under it.
     */
    public static final int WIDTH = 176;
    public static final int BOARD_HEIGHT = 208;
    public static final int HEIGHT = 220;
    public static final int LAUNCH_X = 88;
    public static final int LAUNCH_Y = 196;
    public static final int FRAME_MS = 50;
    public static final int MAX_LANES = 16;
    public static final int MAX_ANIMS = 24;
    public static final int BACKGROUND = 0x102040;
    public static final int DEATH_LINE = 0x803030;

    // --- Settings: mode 0 (the stage mode), plain rendering, no bridge ---
    public static int gameMode = 0;
    public static int moveResolution = 0;
    public static int renderMode = 0;
    public static int effectsLevel = 1;
    public static boolean nativeBridgeActive = false;
    public static boolean bridgeOverride = false;
    /**
     * [0] the y below which Unit.facing is set; [4] and [5] the left and right wall insets.
     */
    public static int[] boardMetrics = {BOARD_HEIGHT / 2, 0, 0, 0, 0, 0};
    /**
     * A lane unit below this line ends the round; the launcher sits under it.
     */
    public static int deathLineY = 182;
    /**
     * 16.16 limits of the height bands between the top and the death line.
     */
    public static int heightLimit1 = (182 / 4) << 16;
    public static int heightLimit2 = (182 / 2) << 16;
    public static int heightLimit3 = (182 * 3 / 4) << 16;
    public static int alarmLimit = (182 - 26) << 16;
    public static int targetKind;
    public static int targetLane;
    // The level's item: shown as body frame 35 and worth 500 points.
    public static int itemId = 0;
    public static int itemSprite = 35;
    public static int itemValue = 500;
    private static int ownedItems;

    // --- Counters ---
    public static int unitsRemaining;
    public static int unitsTotal;
    public static int unitsInLevel;
    public static int unitsPopped;
    public static int comboTotal;
    public static int currentStage;
    public static int stageCount;
    public static int groupCount;
    public static int score;
    public static int progress;
    public static boolean danger;
    public static boolean specialTriggered;
    public static boolean redrawAll;
    private static boolean wobbling;
    public static int shakeTicks;
    private static boolean shaking;

    public static Lane[] lanes = new Lane[MAX_LANES];

    // --- Round: 0 playing, 1 lost, 2 cleared; levelDone waits for pop animations first ---
    public static final int PLAYING = 0;
    public static final int LOST = 1;
    public static final int CLEARED = 2;
    public static int roundState;
    private static boolean levelDone;

    // --- Launcher ---
    /**
     * Aim in 1024ths of a circle, y down: 768 points straight up, and it stays within 224 of it.
     */
    public static int aim = 768;
    private static int drawnAim = 768;
    public static int nextKind;
    /**
     * The colours of the loaded stage; randomKind falls back on them once none is left on the
     * board.
     */
    private static int levelColours = 0x1F;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean firePressed;

    // --- Drawing ---
    private static Image buffer;
    public static Graphics graphics;
    private static Font font;
    public static volatile boolean running;

    // --- Events: a count of each posted id not yet polled ---
    private static int[] eventCounts = new int[64];

    // --- Maths ---
    private static int[] sinTable;
    private static Random rng = new Random();

    // --- Animations: one record a slot, null when the slot is free ---
    private static int[][] anims = new int[MAX_ANIMS][];
    private static SpriteSheet[] animSheets = new SpriteSheet[MAX_ANIMS];
    private static final int A_X = 0, A_Y = 1, A_DY = 2, A_ROW = 3, A_FRAME = 4, A_STEP = 5,
            A_TICKS = 6, A_NOTIFY = 7, A_DRAWN_X = 8, A_DRAWN_Y = 9;

    public Game() {
        buffer = Image.createImage(WIDTH, HEIGHT);
        graphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < MAX_LANES; i++) lanes[i] = new Lane();
        Unit.initialize();
        Unit.updateBounds();
        restart();
    }

    // ==================================================================
    //  Frame loop
    // ==================================================================

    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /**
     * One frame: keys, the units' tick, the round's events, then the back buffer.
     */
    public static synchronized void frame() {
        if (shaking && --shakeTicks <= 0) shaking = false;
        if (roundState != PLAYING) {
            // After an end only FIRE matters: it starts the level again.
            if (firePressed) restart();
            firePressed = false;
            return;
        }
        if (leftHeld) aim -= 8;
        if (rightHeld) aim += 8;
        if (aim < 768 - 224) aim = 768 - 224;
        if (aim > 768 + 224) aim = 768 + 224;
        if (firePressed && !levelDone && !Unit.hasFlyingUnits()) fire();
        firePressed = false;

        Unit.tick();
        Unit.drainPopEffects();
        if (pollEvent(50)) levelDone = true;
        if (pollEvent(51) || Unit.gameOver) endRound();

        // A wobbling unit is drawn away from its place, where clearPaths does not clear it.
        if (redrawAll || wobbling) clearRect(0, 0, WIDTH, BOARD_HEIGHT);
        clearAnimations();
        Unit.clearPaths();
        wobbling = false;
        for (int i = 0; i < Unit.activeCount; i++) wobbling |= Unit.activeUnits[i].wobbleTicks > 0;
        Unit.drawUnits();
        redrawAll = false;
        drawAnimations();
        drawLauncher();
        if (roundState == PLAYING && levelDone && !Unit.hasPendingPopEffects()) {
            roundState = CLEARED;
        }
        if (roundState != PLAYING) drawEnd();
    }

    protected void paint(Graphics g) {
        int dx = 0, dy = 0;
        if (shaking) {
            dx = randomRange(-2, 2);
            dy = randomRange(-2, 2);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.drawImage(buffer, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT) leftHeld = true;
        else if (action == RIGHT) rightHeld = true;
        else if (action == FIRE) firePressed = true;
    }

    protected void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT) leftHeld = false;
        else if (action == RIGHT) rightHeld = false;
    }

    protected void hideNotify() {
        postEvent(44);
    }

    protected void showNotify() {
        postEvent(45);
    }

    // ==================================================================
    //  Round
    // ==================================================================

    /**
     * Starts the level again from stage 0 with the score at 0.
     */
    public static void restart() {
        Unit.resetAllUnits();
        resetEffects();
        for (int i = 0; i < eventCounts.length; i++) eventCounts[i] = 0;
        score = 0;
        currentStage = 0;
        roundState = PLAYING;
        levelDone = false;
        nextStage();
        nextKind = randomKind();
        redrawAll = true;
    }

    /**
     * Loads currentStage from the level stream.
     */
    public static void nextStage() {
        InputStream in = Game.class.getResourceAsStream("/level.bin");
        DataInputStream stream = new DataInputStream(in);
        Unit.loadLevel(stream);
        try {
            stream.close();
        } catch (Exception e) {
            // Nothing is left to read from it.
        }
        if (Unit.getKindMask() != 0) levelColours = Unit.getKindMask();
        // Every unit of the stage is still there.
        progress = 100;
        redrawAll = true;
    }

    public static void endRound() {
        roundState = LOST;
    }

    private static void drawEnd() {
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(28, 84, 120, 36);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);
        graphics.drawString(roundState == CLEARED ? "LEVEL CLEARED" : "ROUND LOST", WIDTH / 2, 88,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("FIRE: play again", WIDTH / 2, 102, Graphics.TOP | Graphics.HCENTER);
    }

    // ==================================================================
    //  Launcher
    // ==================================================================

    private static void fire() {
        Unit shot = Unit.allocateUnit();
        if (shot == null) return;
        shot.kind = nextKind;
        shot.setPosition(LAUNCH_X, LAUNCH_Y);
        shot.savePreviousPosition();
        // 8 px a tick along the aim: each of the four substeps moves at least 1 px on one axis.
        shot.velX = cachedCos(aim) * 8;
        shot.velY = cachedSin(aim) * 8;
        nextKind = randomKind();
    }

    private static void drawLauncher() {
        graphics.setClip(0, 0, WIDTH, BOARD_HEIGHT);
        // The old aim line is painted over in the background colour, so nothing else is erased.
        graphics.setColor(BACKGROUND);
        drawAimLine(drawnAim);
        Unit.bodySprites.drawFrame(graphics, nextKind, LAUNCH_X, LAUNCH_Y);
        graphics.setColor(0xFFFFFF);
        drawAimLine(aim);
        drawnAim = aim;
        // The death line again, where the old aim line was painted over.
        graphics.setColor(DEATH_LINE);
        graphics.drawLine(0, deathLineY, WIDTH - 1, deathLineY);
    }

    private static void drawAimLine(int angle) {
        graphics.drawLine(LAUNCH_X + (cachedCos(angle) * 9 >> 16), LAUNCH_Y + (cachedSin(angle) * 9 >> 16),
                LAUNCH_X + (cachedCos(angle) * 24 >> 16), LAUNCH_Y + (cachedSin(angle) * 24 >> 16));
    }

    // ==================================================================
    //  Events
    // ==================================================================

    public static void postEvent(int id) {
        eventCounts[id]++;
    }

    /**
     * Takes one posted event of this id; false when none is left.
     */
    public static boolean pollEvent(int id) {
        if (eventCounts[id] == 0) return false;
        eventCounts[id]--;
        return true;
    }

    // ==================================================================
    //  Maths
    // ==================================================================

    /**
     * Sine of an angle in 1024ths of a circle, as 16.16.
     */
    public static int cachedSin(int angle) {
        if (sinTable == null) {
            int[] table = new int[1024];
            for (int i = 0; i < 1024; i++) table[i] = (int) (Math.sin(i * Math.PI / 512) * 65536);
            sinTable = table;
        }
        return sinTable[angle & 1023];
    }

    public static int cachedCos(int angle) {
        return cachedSin(angle + 256);
    }

    /**
     * Angle of (x, y) in 0..1023, y down; the first octant is found by bisection on the sine
     * table, since CLDC has no atan.
     */
    public static int atan2(int y, int x) {
        long ax = x < 0 ? -(long) x : x;
        long ay = y < 0 ? -(long) y : y;
        int low = 0, high = 256;
        while (low < high) {
            int mid = (low + high) >> 1;
            if (cachedSin(mid) * ax < cachedCos(mid) * ay) low = mid + 1;
            else high = mid;
        }
        int angle = low;
        if (x < 0) angle = 512 - angle;
        if (y < 0) angle = 1024 - angle;
        return angle & 1023;
    }

    /**
     * 0..n-1, and 0 when n is 0 or less.
     */
    public static int random(int n) {
        return n <= 0 ? 0 : rng.nextInt(n);
    }

    public static int randomRange(int min, int max) {
        return min + random(max - min + 1);
    }

    /**
     * A colour still on the board, or one of the stage's colours when none is left.
     */
    public static int randomKind() {
        int mask = Unit.getKindMask();
        if (mask == 0) mask = levelColours;
        int count = 0;
        for (int k = 0; k < 8; k++) if ((mask & 1 << k) != 0) count++;
        int pick = random(count);
        for (int k = 0; k < 8; k++) {
            if ((mask & 1 << k) != 0 && pick-- == 0) return k;
        }
        return 0;
    }

    // ==================================================================
    //  Drawing
    // ==================================================================

    /**
     * Loads /id.png as a sheet of 15 by 15 px frames.
     */
    public static SpriteSheet loadSprites(int id) {
        try {
            return new SpriteSheet(Image.createImage(Game.class.getResourceAsStream("/" + id + ".png")), 15, 15);
        } catch (Exception e) {
            throw new RuntimeException("sprite sheet " + id + ": " + e);
        }
    }

    /**
     * Draws one frame of a sheet's row with a MIDP transform; n is the caller's count of frames
     * and only one is drawn.
     */
    public static void drawRotated(SpriteSheet sheet, int row, int x, int y, int frame, int transform, int n,
            boolean centred) {
        sheet.draw(graphics, row, frame, x, y, transform, centred);
    }

    /**
     * Repaints the background there: the board colour and the death line.
     */
    public static void clearRect(int x, int y, int w, int h) {
        graphics.setClip(0, 0, WIDTH, BOARD_HEIGHT);
        graphics.setColor(BACKGROUND);
        graphics.fillRect(x, y, w, h);
        if (deathLineY >= y && deathLineY < y + h) {
            graphics.setColor(DEATH_LINE);
            graphics.drawLine(x, deathLineY, x + w - 1, deathLineY);
        }
    }

    public static void beginTrailPass() {
        graphics.setClip(0, 0, WIDTH, BOARD_HEIGHT);
    }

    public static void beginUnitPass() {
        graphics.setClip(0, 0, WIDTH, BOARD_HEIGHT);
    }

    // ==================================================================
    //  Lanes
    // ==================================================================

    public static void resetLanes() {
        for (int i = 0; i < MAX_LANES; i++) {
            Lane lane = lanes[i];
            for (int j = 0; j < lane.unitCount; j++) lane.units[j] = null;
            lane.unitCount = 0;
            lane.anchor = null;
            lane.lockedCount = 0;
            lane.triggerPushDown = false;
            lane.triggerClear = false;
        }
    }

    /**
     * Adds the unit to the lane at phase and group, links it both ways with the lane units one step
     * away and moves it to its place.
     */
    public static void placeInLane(Unit unit, int lane, int phase, int group) {
        Lane strip = lanes[lane];
        unit.laneIndex = lane;
        unit.phase = phase;
        unit.group = group;
        if ((unit.flags & 0x8000) != 0) strip.anchor = unit;
        for (int bit = 1; bit < 0x40; bit <<= 1) if ((unit.flags & bit) != 0) strip.lockedCount++;
        for (int i = 0; i < strip.unitCount; i++) {
            Unit other = strip.units[i];
            int dPhase = other.phase - phase;
            int dGroup = other.group - group;
            if (dPhase < -1 || dPhase > 1 || dGroup < -1 || dGroup > 1) continue;
            int slot = Unit.getNeighborDir(dPhase, dGroup);
            if (slot < 0) continue;
            unit.children[slot] = other;
            other.children[Unit.oppositeSlot[slot]] = unit;
        }
        strip.units[strip.unitCount++] = unit;
        unit.followParent();
    }

    /**
     * Stops the child and places it in the parent's lane at the parent's slot.
     */
    public static void attach(Unit child, Unit parent, int slot) {
        child.velX = 0;
        child.velY = 0;
        child.flags &= ~0x100000;
        placeInLane(child, parent.laneIndex, parent.phase + Unit.getDeltaX(slot),
                parent.group + Unit.getDeltaY(slot));
    }

    /**
     * Takes a lane unit, anchor too, out of its lane and unlinks it; free units are left alone.
     */
    public static void detachFromLane(Unit unit) {
        if (unit.laneIndex < 0) return;
        removeFromLane(lanes[unit.laneIndex], unit);
        unit.detachChildren();
        unit.laneIndex = -2;
        unit.updateGridCell();
    }

    private static void removeFromLane(Lane lane, Unit unit) {
        if (lane.anchor == unit) lane.anchor = null;
        int j = 0;
        for (int i = 0; i < lane.unitCount; i++) {
            if (lane.units[i] != unit) lane.units[j++] = lane.units[i];
        }
        while (lane.unitCount > j) lane.units[--lane.unitCount] = null;
    }

    // Work list of refreshLane and countMatches, and refreshLane's marks by pool id.
    private static Unit[] queue = new Unit[Unit.MAX_UNITS];
    private static boolean[] reached = new boolean[Unit.MAX_UNITS];

    /**
     * Keeps the units that a live anchor still reaches; dead ones leave the list, and the rest fall
     * with gravity and pop while falling.
     */
    public static void refreshLane(int lane) {
        Lane strip = lanes[lane];
        for (int i = 0; i < strip.unitCount; i++) reached[strip.units[i].poolId] = false;
        int count = 0;
        Unit anchor = strip.anchor;
        if (anchor != null && (anchor.flags & 0x20000) == 0) {
            reached[anchor.poolId] = true;
            queue[count++] = anchor;
        }
        for (int q = 0; q < count; q++) {
            for (int s = 0; s < 6; s++) {
                Unit child = queue[q].children[s];
                if (child != null && child.laneIndex == lane && !reached[child.poolId]
                        && (child.flags & 0x20000) == 0) {
                    reached[child.poolId] = true;
                    queue[count++] = child;
                }
            }
        }
        // Falling units pop one after another, two ticks apart.
        int delay = 4;
        for (int i = strip.unitCount - 1; i >= 0; i--) {
            Unit unit = strip.units[i];
            if (reached[unit.poolId]) continue;
            if ((unit.flags & 0x20000) != 0) {
                removeFromLane(strip, unit);
            } else {
                detachFromLane(unit);
                unit.flags |= 0x100000;
                Unit.schedulePop(unit, delay, false);
                delay += 2;
            }
        }
    }

    public static int activeLaneCount() {
        int count = 0;
        for (int i = 0; i < MAX_LANES; i++) if (lanes[i].unitCount > 0) count++;
        return count;
    }

    /**
     * Adds a quarter of the push and the offset to the anchor's velocity.
     */
    public static void pushLane(int lane, int dx, int dy, int fx, int fy) {
        Unit anchor = lanes[lane].anchor;
        if (anchor == null) return;
        anchor.velX += (dx + fx) >> 2;
        anchor.velY += (dy + fy) >> 2;
    }

    /**
     * Damps each anchor, keeps its lane inside the walls and below the top, and carries out the
     * push-down and clear flags.
     */
    public static void updateLanes() {
        for (int l = 0; l < MAX_LANES; l++) {
            Lane lane = lanes[l];
            Unit anchor = lane.anchor;
            if (anchor != null) {
                anchor.velX = anchor.velX * 3 / 4;
                anchor.velY = anchor.velY * 3 / 4;
                if (lane.triggerPushDown) anchor.fixedY += 13 << 16;
                // The lane's extent from the anchor's place and each unit's phase and group.
                int minX = 0, maxX = 0, minY = 0;
                for (int i = 0; i < lane.unitCount; i++) {
                    Unit unit = lane.units[i];
                    if (unit == anchor) continue;
                    int x = unit.phase * 983040 + unit.group * 491520;
                    int y = unit.group * -851968;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                }
                if (anchor.fixedX + minX < Unit.leftBound) {
                    anchor.fixedX = Unit.leftBound - minX;
                    anchor.velX = 0;
                } else if (anchor.fixedX + maxX > Unit.rightBound) {
                    anchor.fixedX = Unit.rightBound - maxX;
                    anchor.velX = 0;
                }
                if (anchor.fixedY + minY < 7 << 16) {
                    anchor.fixedY = (7 << 16) - minY;
                    anchor.velY = 0;
                }
            }
            if (lane.triggerClear) {
                for (int i = 0; i < lane.unitCount; i++) {
                    if (!lane.units[i].isLocked()) Unit.schedulePop(lane.units[i], i, true);
                }
            }
            lane.triggerPushDown = false;
            lane.triggerClear = false;
        }
    }

    /**
     * Marks the unit and every unlocked unit of its kind joined to it through children with 0x10000,
     * each ranked one above the unit it was reached from; returns how many it marked.
     */
    public static int countMatches(Unit unit, int rank) {
        if ((unit.flags & 0x10000) != 0) return 0;
        unit.flags |= 0x10000;
        unit.rank = rank;
        queue[0] = unit;
        int count = 1;
        for (int q = 0; q < count; q++) {
            Unit from = queue[q];
            for (int s = 0; s < 6; s++) {
                Unit child = from.children[s];
                if (child != null && child.kind == unit.kind && !child.isLocked()
                        && (child.flags & 0x10000) == 0) {
                    child.flags |= 0x10000;
                    child.rank = from.rank + 1;
                    queue[count++] = child;
                }
            }
        }
        return count;
    }

    public static void triggerLane(int lane) {
        lanes[lane].triggerClear = true;
    }

    // ==================================================================
    //  Modes without a rule in mode 0
    // ==================================================================

    public static boolean isIcyBackground(int x, int y) {
        return false;
    }

    public static void onShotFlyingMode1(Unit unit) {
    }

    public static void onShotFlyingMode4(Unit unit) {
    }

    public static void onUnitBelowLineMode1(Unit unit) {
    }

    public static void onUnitBelowLineMode6(Unit unit) {
    }

    /**
     * Marks the units around the shot for repaint (render modes 3 and 4 only).
     */
    public static void onShotFlying(Unit unit) {
        Unit.markDirtyCells(unit.screenX - 7, unit.screenY - 7, 15, 15);
    }

    // ==================================================================
    //  HUD
    // ==================================================================

    public static void addScore(int n) {
        score += n;
    }

    public static void setProgress(int pct) {
        progress = pct;
    }

    public static void setDanger(boolean on) {
        danger = on;
    }

    /**
     * Score, a progress bar and a danger mark in the strip under the board.
     */
    public static void updateHud() {
        graphics.setClip(0, BOARD_HEIGHT, WIDTH, HEIGHT - BOARD_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, BOARD_HEIGHT, WIDTH, HEIGHT - BOARD_HEIGHT);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);
        graphics.drawString(String.valueOf(score), 2, BOARD_HEIGHT, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(80, BOARD_HEIGHT + 3, 61, 6);
        graphics.fillRect(81, BOARD_HEIGHT + 4, progress * 60 / 100, 5);
        if (danger) {
            graphics.setColor(0xFF0000);
            graphics.drawString("!", WIDTH - 8, BOARD_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ==================================================================
    //  Effects
    // ==================================================================

    /**
     * Shakes the screen for the next shakeTicks frames.
     */
    public static void startShake() {
        shaking = shakeTicks > 0;
    }

    public static void resetEffects() {
        for (int i = 0; i < MAX_ANIMS; i++) anims[i] = null;
        shaking = false;
        shakeTicks = 0;
    }

    /**
     * Plays the sheet's row for the pop mode once at x, y from firstFrame and posts 26 when it
     * ends; null when no slot is free. The other arguments are the caller's and have no rule here.
     */
    public static Object spawnAnimation(SpriteSheet sheet, int firstFrame, int x, int y, int mode, int skill,
            int step, boolean centred, boolean once, int targetX, int targetY, int tag) {
        return startAnimation(sheet, mode, firstFrame, 1, sheet.columns - firstFrame, x, y, 0, true);
    }

    /**
     * Shows the item rising from x, y, scores its value and owns the level's item.
     */
    public static void spawnItem(int x, int y, int sprite, int value, boolean b) {
        SpriteSheet sheet = Unit.bodySprites;
        startAnimation(sheet, sprite / sheet.columns, sprite % sheet.columns, 0, 12, x, y, -2, false);
        addScore(value);
        if (itemId >= 0) ownedItems |= 1 << itemId;
    }

    public static boolean isItemOwned(int id) {
        return id >= 0 && (ownedItems & 1 << id) != 0;
    }

    private static int[] startAnimation(SpriteSheet sheet, int row, int frame, int step, int ticks, int x, int y,
            int dy, boolean notify) {
        for (int i = 0; i < MAX_ANIMS; i++) {
            if (anims[i] == null) {
                anims[i] = new int[] {x, y, dy, row, frame, step, ticks, notify ? 1 : 0, 0, -100};
                animSheets[i] = sheet;
                return anims[i];
            }
        }
        return null;
    }

    /**
     * Paints the background over where each animation was last drawn, before the units draw.
     */
    private static void clearAnimations() {
        for (int i = 0; i < MAX_ANIMS; i++) {
            int[] anim = anims[i];
            if (anim == null || anim[A_DRAWN_Y] == -100) continue;
            clearRect(anim[A_DRAWN_X] - 7, anim[A_DRAWN_Y] - 7, 15, 15);
            if (anim[A_TICKS] <= 0) anims[i] = null;
        }
    }

    /**
     * Draws each animation's frame and steps it; an ended one is cleared next frame.
     */
    private static void drawAnimations() {
        graphics.setClip(0, 0, WIDTH, BOARD_HEIGHT);
        for (int i = 0; i < MAX_ANIMS; i++) {
            int[] anim = anims[i];
            if (anim == null || anim[A_TICKS] <= 0) continue;
            animSheets[i].drawAnimFrame(graphics, anim[A_ROW], anim[A_FRAME], anim[A_X], anim[A_Y]);
            anim[A_DRAWN_X] = anim[A_X];
            anim[A_DRAWN_Y] = anim[A_Y];
            anim[A_FRAME] += anim[A_STEP];
            anim[A_Y] += anim[A_DY];
            if (--anim[A_TICKS] == 0 && anim[A_NOTIFY] != 0) postEvent(26);
        }
    }
}
