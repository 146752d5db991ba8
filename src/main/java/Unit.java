/*
 * Runs a fixed pool of 180 game pieces that either fly freely under 16.16 fixed-point velocity or
 * sit attached in lanes that follow a lane anchor, together with the static bookkeeping all pieces
 * share. Each frame, tick() handles posted events, lets Game update the lanes, releases units
 * marked dead and refreshes the 8-pixel spatial grid. It then calls update() on every active unit
 * from a rotating start index and recounts the statistics. A flying unit moves in four
 * quarter-velocity substeps, reflects off the side walls and probes the grid through
 * findHitTarget; a hit runs attachToTarget, which attaches it and schedules chain pops through
 * schedulePop. Scheduled units count pendingTicks down and apply their kind's effect in update(),
 * and clearPaths() and drawUnits() repaint from the flag bits that update() and tick() set and
 * clear.
 */
import java.io.DataInputStream;

public final class Unit {

    /**
     * Capacity of unitPool and activeUnits; allocateUnit returns null once this many units are
     * active.
     */
    public static final int MAX_UNITS = 180;
    /**
     * Number of grid columns; positions map to cells by >> 19, which is whole pixels divided into
     * 8-pixel buckets, so 23 columns cover screen x 0..183.
     */
    public static final int GRID_COLUMNS = 23;
    /**
     * The six lock bits: 1, 2 and 4 are removed by event 23 and 8, 16 and 32 by event 24; any of
     * them set makes isLocked() true.
     */
    public static final int LOCK_BITS = 0x0003F;

    // --- Unit instance fields ---
    public short poolId;
    /**
     * Position in 16.16 fixed point; updateScreenPosition derives screenX and screenY by shifting
     * right 16, so 65536 is one pixel.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Velocity per tick in 16.16; flying units apply it in four substeps of a quarter each,
     * on-board free units apply it whole.
     */
    public int velX;
    public int velY;
    public int screenX;
    public int screenY;
    /**
     * Screen position at the last repaint; clearPath clears around it, and tick() resyncs it to
     * screenX/screenY whenever dirty bit 0x80000 is set.
     */
    public int prevScreenX;
    public int prevScreenY;
    /**
     * Direction of the wobble displacement, set by startWobble from the slot index and fed to
     * Game.cachedSin/cachedCos in draw().
     */
    public int heading;
    /**
     * Peak wobble offset in pixels; draw() animates it while wobbleTicks counts down from
     * wobbleTotal.
     */
    public int wobbleAmp;
    public int wobbleTicks;
    public int wobbleTotal;
    /**
     * Cell this unit occupies in gridCells, or -1 when it is not registered.
     */
    public int gridX;
    public int gridY;
    /**
     * Values below 8 are plain colours counted in kindCounts; higher values select the special pop
     * behaviours in update(), and 42 is never drawn.
     */
    public int kind;
    /**
     * Sprite id drawn last, or a sprite set beforehand so that setTimer copies it into flashSprite
     * for the transition flash.
     */
    public int lastSprite;
    /**
     * Lane index when attached; -1 means flying (collision, escape and game over apply), -2 is
     * another free state that is culled off-screen but does not end the game.
     */
    public int laneIndex;
    /**
     * laneIndex as it was at the start of this update, so a unit detached while popping can still
     * refresh its old lane and clearPaths can pick units that were free.
     */
    public int prevLaneIndex;
    /**
     * Column offset inside the lane: followParent moves 15 px right per phase and, per group, 7.5
     * px right and 13 px down; canMoveTo keeps group at 0 or below.
     */
    public int phase;
    public int group;
    /**
     * Pop countdown: -1 means not scheduled, a positive value drops by one per update, and 0
     * applies the kind's pop effect.
     */
    public int pendingTicks;
    /**
     * Bits seen here: 0x3F locks, 0x40 and 0x1000000 show sprite 24, 0x80 effect overlay, 0x100
     * blocks scheduling, 0x800 stops a kind-25 spawn, 0x8000 lane anchor, 0x10000 match mark,
     * 0x20000 dead, 0x40000 path to clear, 0x80000 redraw, 0x100000 gravity, 0x800000 counts
     * toward level progress.
     */
    public int flags;
    /**
     * Used as the pop delay for units carrying the match mark 0x10000 when attachToTarget scores a
     * match.
     */
    public int rank;
    /**
     * Sprite drawn while flashTicks is 3 or more on an unlocked unit; setTimer captures it from
     * lastSprite.
     */
    public int flashSprite;
    /**
     * Transition counter set to 5 by setTimer; update() lowers it once per tick only after timer
     * has run out, and draw() uses it as the effect animation frame.
     */
    public int flashTicks;
    public int timer;
    /**
     * Six neighbour slots. Links are kept symmetric: slot i of one unit pointing to another pairs
     * with slot oppositeSlot[i] of that unit, which detachChildren relies on to unlink both sides.
     */
    public Unit[] children;

    // --- Sprite data ---
    public static SpriteSheet bodySprites;
    /**
     * Drawn twice at each wall bounce: once at the wall and once 15 px from it along the bounce
     * direction.
     */
    public static SpriteSheet sparkSprites;
    /**
     * Supplies the flash animation (row 0) and the 0x80 overlay animation (row 2).
     */
    public static SpriteSheet effectSprites;

    // --- Caches ---
    public static int[] kindCounts = new int[8];
    /**
     * Bit k set when an unlocked, unscheduled unit of colour k exists.
     */
    public static int kindMask;
    /**
     * True when the last recount found a unit with laneIndex -1.
     */
    public static boolean hasFlyingUnit;
    public static boolean flyingSeen;
    /**
     * Set by any wall reflection and cleared by recountUnits once no flying unit remains;
     * attachToTarget uses it to nudge the lane after a bounced shot.
     */
    public static boolean bounced;
    /**
     * Set when a flying unit leaves the screen; allocateUnit clears it again.
     */
    public static boolean gameOver;
    public static int escapeCount;
    /**
     * Kind of the most recently updated flying unit; initialize sets it to -1.
     */
    public static int flyingKind;
    /**
     * Set to 0 or 3 from the horizontal direction once a flying unit is lower than
     * Game.boardMetrics[0].
     */
    public static int facing;
    /**
     * Screen position where the last attachment happened.
     */
    public static int attachX;
    public static int attachY;
    /**
     * Screen position of the last pop by a unit without gravity bit 0x100000.
     */
    public static int lastPopX;
    public static int lastPopY;
    /**
     * Consecutive attachments that did (popStreak) or did not (missStreak) schedule a pop; each
     * resets the other.
     */
    public static int popStreak;
    public static int missStreak;
    /**
     * Units whose pendingTicks is not -1 at the last recount; dropping from above zero to zero
     * posts event 31.
     */
    public static int poppingCount;
    /**
     * True only during the tick in which a flying unit found a target; tick() resets it before the
     * update loop.
     */
    public static boolean shotHit;
    public static int attachCount;
    /**
     * Units whose screen position changed this tick; in renderMode 4 only the first five are
     * marked for repaint.
     */
    public static int moveCount;
    /**
     * Start offset of the rotated update loop in tick(); every moved unit that gets repainted
     * increments it.
     */
    public static int updateOffset;
    /**
     * Pixel insets from the screen edges and the matching 16.16 x limits; updateBounds derives all
     * four from Game.boardMetrics.
     */
    public static int leftMargin;
    public static int rightMargin;
    public static int leftBound;
    public static int rightBound;
    /**
     * Set to 8 or 20 on attachment and lowered every tick; the death-line check in update() only
     * runs once it is zero or below.
     */
    public static int cooldown;
    /**
     * Weighted height of lane units: 1, 2, 4 or 8 per unit depending on its band.
     */
    public static int heightScore;
    public static int band0Count;
    public static int band1Count;
    public static int band2Count;
    public static int band3Count;
    /**
     * Lane units whose bottom lies below Game.alarmLimit.
     */
    public static int alarmCount;
    /**
     * True when every active unit has group 0.
     */
    public static boolean allGroupZero;
    /**
     * When set, tick() rebuilds the whole grid at its end and clears it.
     */
    public static boolean rebuildPending;
    /**
     * Cycles 0..4; draw() shows overlay frame animFrame >> 1, so frames 0, 0, 1, 1, 2 repeat.
     */
    public static int animFrame;

    // --- Direction/neighbor tables ---
    /**
     * Phase and group step of each slot: slot i points at angle i * 170, y down, so 0 is right,
     * 1 down-right, 2 down-left, 3 left, 4 up-left and 5 up-right.
     */
    public static byte[] slotPhaseStep = {1, 1, 0, -1, -1, 0};
    public static byte[] slotGroupStep = {0, -1, -1, 0, 1, 1};
    /**
     * Maps a (dx, dy) pair in -1..1 to a direction: getNeighborDir(0, -1) reads [1][0] = 2, while
     * (0,0), (-1,-1) and (1,1) give -1.
     */
    public static byte[][] neighborDirs = {{-1, 3, 4}, {2, -1, 5}, {1, 0, -1}};
    /**
     * Slot on the neighbour that points back, used to keep children links symmetric.
     */
    public static byte[] oppositeSlot = {3, 4, 5, 0, 1, 2};
    /**
     * Order in which a kind-25 unit visits its six slots, starting at a random offset.
     */
    public static byte[] spreadOrder = {0, 1, 2, 3, 4, 5};

    // --- Grid ---
    public static Unit[][] gridCells = new Unit[GRID_COLUMNS][27];
    /**
     * Output of collectNearbyUnits; the largest radius used, 5, scans at most 5 by 5 = 25 cells,
     * which matches the array length.
     */
    public static Unit[] nearbyUnits = new Unit[25];
    public static int nearbyCount;

    // --- Last collision result ---
    public static Unit hitTarget;
    public static int hitSide;

    /**
     * Pop animations spawned by playPopEffect and not yet acknowledged by event 26.
     */
    public static int pendingPopEffects;
    public static SpriteSheet popSprites;
    /**
     * Set whenever schedulePop schedules a pop; cleared at the start of each attachment and when
     * the last pending animation drains.
     */
    public static boolean popQueued;

    // --- Unit pool ---
    public static Unit[] unitPool = new Unit[MAX_UNITS];
    public static Unit[] activeUnits = new Unit[MAX_UNITS];
    public static int activeCount;

    // ==================================================================
    //  Constructor
    // ==================================================================

    private Unit(short id) {
        this.poolId = id;
        children = new Unit[6];
        // Starting the cell at -1 lets the updateGridCell inside resetState see no old cell to
        // clear.
        gridX = -1;
        gridY = -1;
        resetState();
    }

    // ==================================================================
    //  State management
    // ==================================================================

    private void resetState() {
        // -1000 px in 16.16, so updateGridCell below computes no cell and clears any cell the unit
        // still held.
        fixedX = -65536000;
        fixedY = -65536000;
        velX = 0;
        velY = 0;
        screenX = 0;
        screenY = 0;
        prevScreenX = 0;
        prevScreenY = 0;
        wobbleTicks = 0;
        updateGridCell();
        kind = 0;
        lastSprite = 0;
        laneIndex = -1;
        phase = 0;
        group = 0;
        pendingTicks = -1;
        flashTicks = 0;
        timer = 0;
        flags = 0;
        // Only the redraw bit survives, so locks, death, level membership and gravity are all
        // dropped.
        flags |= 0x80000;
        for (int i = 0; i < 6; i++) children[i] = null;
    }

    // ==================================================================
    //  Tick methods
    // ==================================================================

    private void update() {
        // Snapshot taken before any detach, so the pop code can still refresh the lane the unit
        // left.
        prevLaneIndex = laneIndex;

        // Free units outside -15..191 by -15..223 are marked dead; only a flying one counts as an
        // escape and sets gameOver.
        if ((laneIndex == -2 || laneIndex == -1)
                && (screenX < -15 || screenX > 191 || screenY < -15 || screenY > 223)) {
            flags |= 0x20000;
            if (laneIndex == -1) {
                escapeCount++;
                gameOver = true;
            }
        }

        // ============ In flight ============
        if (laneIndex == -1) {
            // A flying unit needs its old area cleared and a redraw every tick.
            flags |= 0x40000;
            flags |= 0x80000;

            flyingKind = kind;

            // The velocity is split into four substeps so collision tests run at a quarter of the
            // per-tick distance; the low two bits are lost here.
            int stepX = this.velX >> 2;
            int stepY = velY >> 2;

            for (int step = 0; step < 4; step++) {
                this.fixedX += stepX;
                this.fixedY += stepY;
                // Gravity adds 13107 per substep to the vertical step, so after four substeps velY
                // rebuilt below is about 4 * 52428 larger.
                if ((flags & 0x100000) != 0) stepY += 13107;
                boolean stepBounce = false;

                // Reflect off the side walls.
                if (this.fixedX < leftBound) {
                    // Mirrors the overshoot about the wall: with leftBound at 20 px and x at 18
                    // px, x becomes 22 px and both step and velocity flip.
                    this.fixedX += 2 * (leftBound - this.fixedX);
                    stepX *= -1;
                    this.velX *= -1;
                    bounced = true;
                    stepBounce = true;
                } else if (this.fixedX > rightBound) {
                    this.fixedX -= 2 * (this.fixedX - rightBound);
                    stepX *= -1;
                    this.velX *= -1;
                    bounced = true;
                    stepBounce = true;
                }

                // The bounce spark is skipped when Game.gameMode is 2 or 3; the new velX sign tells
                // which wall was hit, since a leftward velocity means the right wall.
                if (stepBounce && Game.gameMode != 2 && Game.gameMode != 3) {
                    int wallX = this.velX <= 0 ? Game.WIDTH - rightMargin : leftMargin;
                    Game.drawRotated(sparkSprites, 0, wallX, screenY, 0, 0, 1, true);

                    int directionAngle = Game.atan2(velY, -this.velX);
                    int sin256 = Game.cachedSin(directionAngle + 256);
                    int cos256 = Game.cachedCos(directionAngle + 256);

                    int impactX = wallX + (sin256 * 15 >> 16);
                    int impactY = screenY + (cos256 * -15 >> 16);
                    Game.drawRotated(sparkSprites, 0, impactX, impactY, 1, 0, 1, true);
                }

                // Collision and background checks only run once the unit is below the top edge of
                // the board.
                if (this.fixedY > 0) {
                    if (findHitTarget(this.fixedX, this.fixedY, stepX, stepY)) {
                        shotHit = true;
                        // The rest of the substeps, the screen update and the pop countdown are
                        // skipped for this tick; attachToTarget takes over the unit.
                        attachToTarget();
                        return;
                    }
                    if (Game.isIcyBackground(this.fixedX, this.fixedY)) {
                        // Contact with the background schedules the shot itself to pop at once;
                        // only a matching kind (or 8, 10, 11 or 12 plus the target kind) triggers
                        // the target lane, any other kind flags it to push down.
                        schedulePop(this, 0, true);
                        if (this.kind != Game.targetKind && this.kind != 11 && this.kind != 8
                                && this.kind != 10 && this.kind != 12 + Game.targetKind)
                            Game.lanes[Game.targetLane].triggerPushDown = true;
                        else Game.triggerLane(Game.targetLane);
                    }
                }
            }

            updateScreenPosition();
            // Velocity is rebuilt from the substeps so reflections and gravity carry into the next
            // tick.
            this.velX = stepX << 2;
            velY = stepY << 2;

            if (screenY > Game.boardMetrics[0]) {
                facing = (this.velX > 0) ? 0 : 3;
            }
            if (this.fixedY > 0) {
                if (Game.gameMode == 1) Game.onShotFlyingMode1(this);
                else if (Game.gameMode == 4) Game.onShotFlyingMode4(this);
                Game.onShotFlying(this);
            }
        }
        // ============ On board ============
        else {
            // A dead unit still on the board does nothing more and is released by the next
            // removeDead.
            if ((flags & 0x20000) != 0) return;

            // Lane members are placed from their lane anchor; anchors (0x8000) and units not in a
            // lane move by their own velocity, with gravity adding 52428 per tick.
            if (laneIndex >= 0 && (flags & 0x8000) == 0) {
                followParent();
            } else {
                fixedX += velX;
                fixedY += velY;
                if ((flags & 0x100000) != 0) velY += 52428;
            }

            updateScreenPosition();

            // After the cooldown, a lane unit below the death line ends the round through a
            // mode-specific path; skipped while Game.nativeBridgeActive is set.
            if (!Game.nativeBridgeActive && laneIndex >= 0 && cooldown <= 0 && screenY > Game.deathLineY) {
                if (Game.gameMode == 1) Game.onUnitBelowLineMode1(this);
                else if (Game.gameMode == 6) Game.onUnitBelowLineMode6(this);
                else if (Game.moveResolution != 4) Game.postEvent(51);
                else Game.endRound();
            }

            int dx = prevScreenX - screenX;
            int dy = prevScreenY - screenY;
            if (dx != 0 || dy != 0) {
                moveCount++;
                // In renderMode 4 only the first five moved units are marked each tick; the rest
                // are left as they are.
                if (Game.renderMode != 4 || moveCount < 6) {
                    updateOffset++;
                    flags |= 0x40000;
                    flags |= 0x80000;
                }
            }
        }

        // Countdown runs every tick; reaching 0 applies the pop on the following update.
        if (pendingTicks > 0) {
            pendingTicks--;
        } else if (pendingTicks == 0) {
            boolean destroyed = true;
            // Any popped unit carrying 0x200 raises Game.specialTriggered.
            Game.specialTriggered |= (flags & 0x200) != 0;

            if ((flags & 0x100000) == 0) {
                lastPopX = screenX;
                lastPopY = screenY;
            }

            switch (kind) {
                case 8:
                case 9:
                // Blasts: neighbours pop at delays 1, 2, 3 and so on; kind 10 also shakes the
                // screen, marks neighbours with 0x400 and reaches unscheduled neighbours of
                // neighbours. Kind-25 neighbours get 0x800 so they pop without spawning.
                case 10: {
                    if (kind == 10) {
                        Game.shakeTicks = 15;
                        Game.startShake();
                    }
                    int order = 1;
                    for (int i = 0; i < 6; i++) {
                        Unit child = children[i];
                        if (child == null || child.isLocked()) continue;
                        if (child.kind == 25) child.flags |= 0x800;
                        schedulePop(child, order++, true);
                        if (kind == 10) {
                            child.flags |= 0x400;
                            for (int j = 0; j < 6; j++) {
                                Unit grandchild = child.children[j];
                                if (grandchild != null && !grandchild.isLocked() && grandchild.pendingTicks < 0) {
                                    schedulePop(grandchild, order++, true);
                                }
                            }
                        }
                    }
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19: {
                    // Pops every unit of the matching colour in the lane.
                    int matchKind = kind - 12;
                    if (laneIndex >= 0) {
                        Unit[] units = Game.lanes[laneIndex].units;
                        int index = Game.lanes[laneIndex].unitCount;
                        int order = 0;
                        while (index-- > 0) {
                            Unit other = units[index];
                            if (other.kind == matchKind && !other.isLocked()) {
                                schedulePop(other, order, true);
                                order++;
                            }
                        }
                    }
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                // Chains through unlocked neighbours of the same kind 21, using effect mode 2.
                case 21: {
                    int order = 1;
                    for (int i = 0; i < 6; i++) {
                        Unit child = children[i];
                        if (child != null && !child.isLocked() && child.kind == 21) {
                            schedulePop(child, order++, true);
                        }
                    }
                    Game.detachFromLane(this);
                    playPopEffect(this, 2);
                    break;
                }
                // Delays grow with the phase distance, so with phase 3 a unit at phase 1 pops
                // after 2 ticks and one at phase 6 after 3, spreading outward.
                case 22: {
                    // Pops every unit in the same row of the lane.
                    if (laneIndex >= 0) {
                        Lane strip = Game.lanes[laneIndex];
                        int index = strip.unitCount;
                        while (index-- > 0) {
                            Unit other = strip.units[index];
                            if (other.group == group && !other.isLocked()) {
                                int dd = other.phase - phase;
                                if (other.kind == 25) {
                                    other.flags |= 0x800;
                                }
                                schedulePop(other, dd < 0 ? -dd : dd, true);
                            }
                        }
                    }
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                case 23: {
                    if (laneIndex >= 0) Game.lanes[laneIndex].triggerClear = true;
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                // Unless suppressed by 0x800, refills each reachable free slot with a random-kind
                // unit, using delays 3 to 8 in visit order (the delay rises even for skipped
                // slots), then rerolls its own kind and survives.
                case 25: {
                    if (laneIndex >= 0 && (flags & 0x800) == 0) {
                        // Spawns new units into the free neighbouring slots.
                        int delay = 3;
                        int offset = Game.random(6);
                        for (int k = 0; k < 6; k++) {
                            byte slot = spreadOrder[(k + offset) % 6];
                            if (canMoveTo(slot, true)) {
                                Unit child = children[slot];
                                if (child == null) {
                                    child = allocateUnit();
                                    child.lastSprite = 42;
                                    Game.attach(child, this, slot);
                                }
                                if (child.isPlain()) {
                                    child.kind = Game.randomKind();
                                    child.setTimer(delay);
                                }
                            }
                            delay++;
                        }
                        kind = Game.randomKind();
                        resetTimer();
                        destroyed = false;
                        break;
                    }
                    // A suppressed or free kind-25 unit leaves its lane, plays the effect and is
                    // destroyed.
                    Game.detachFromLane(this);
                    playPopEffect(this, 0);
                    break;
                }
                case 26: {
                    if (laneIndex >= 0) Game.lanes[laneIndex].triggerPushDown = true;
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                case 27: {
                    // Kinds 27, 28 and 29 push their lane by 15 px (983040) up, left or right
                    // respectively.
                    if (laneIndex >= 0) Game.pushLane(laneIndex, 0, -983040, 0, 0);
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                case 28: {
                    if (laneIndex >= 0) Game.pushLane(laneIndex, -983040, 0, 0, 0);
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                case 29: {
                    if (laneIndex >= 0) Game.pushLane(laneIndex, 983040, 0, 0, 0);
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                case 35:
                case 41: {
                    // Item pickups spawn Game's item at the pop position when an item id is set
                    // and the bridge is off or overridden.
                    if ((!Game.nativeBridgeActive || Game.bridgeOverride) && Game.itemId >= 0) {
                        Game.spawnItem(screenX, screenY, Game.itemSprite, Game.itemValue, false);
                    }
                    Game.detachFromLane(this);
                    playPopEffect(this, 1);
                    break;
                }
                // Like kind 21 but also follows locked neighbours of kind 40.
                case 40: {
                    int order = 1;
                    for (int i = 0; i < 6; i++) {
                        Unit child = children[i];
                        if (child != null && child.kind == 40) {
                            schedulePop(child, order++, true);
                        }
                    }
                    Game.detachFromLane(this);
                    playPopEffect(this, 2);
                    break;
                }
                default: {
                    // A locked lane unit survives its countdown; everything else detaches and uses
                    // effect mode 1 if marked by a kind-10 blast, else mode 0.
                    if (isLocked() && laneIndex >= 0) {
                        // Locked units don't auto-destruct.
                        destroyed = false;
                    } else {
                        Game.detachFromLane(this);
                        if ((flags & 0x400) != 0) {
                            playPopEffect(this, 1);
                        } else {
                            playPopEffect(this, 0);
                        }
                    }
                    break;
                }
            }

            // The dead bit makes removeDead release the unit next tick; only non-plain or locked
            // units call addScore(0).
            if (destroyed) {
                flags |= 0x20000;

                if (!isPlain()) Game.addScore(0);

                // Uses the pre-update lane index because detachFromLane may already have changed
                // laneIndex.
                if (prevLaneIndex >= 0) Game.refreshLane(prevLaneIndex);

                // Units loaded from the level count towards progress.
                if ((flags & 0x800000) != 0) {
                    Game.unitsRemaining--;
                    if (Game.gameMode == 0) {
                        int pct = (Game.nativeBridgeActive && Game.bridgeOverride) ? 0
                                : (Game.unitsRemaining * 100 / Game.unitsTotal);
                        Game.setProgress(pct);
                    }
                    Game.unitsPopped++;
                }
            } else {
                // A survivor returns to the unscheduled state so it can be scheduled again.
                pendingTicks = -1;
            }
        }

        if (flashTicks > 0) {
            // The flash waits until timer has counted down past zero, then loses one frame per
            // tick with a redraw each time.
            if (timer-- <= 0) {
                flashTicks--;
                flags |= 0x80000;
            }
        }
    }

    // ==================================================================
    //  Attach to target (unit collision)
    // ==================================================================

    private void attachToTarget() {
        Game.postEvent(21);
        attachCount++;
        Game.redrawAll = true;
        attachX = screenX;
        attachY = screenY;
        popQueued = false;

        // Plain unlocked shots get the shorter death-line grace period.
        cooldown = isPlain() ? 8 : 20;

        // Velocity before attaching, used for the nudge direction when too few units match.
        int savedVelX = velX;

        // Near a wall the attach slot switches to the other side slot when that slot on the target
        // is free, e.g. side 2 becomes 1 when the target is within 8 px of the left margin.
        if (hitSide == 2 && hitTarget.children[1] == null && hitTarget.screenX - 8 < leftMargin)
            hitSide = 1;
        else if (hitSide == 1 && hitTarget.children[2] == null && hitTarget.screenX + 8 > Game.WIDTH - rightMargin)
            hitSide = 2;

        Unit target = hitTarget;
        int lane = target.laneIndex;
        if (lane < 0) return;

        if (kind == 30) {
            kind = Game.randomKind();
            resetTimer();
        }

        // Anchor captured before attaching; the push after a match is computed from its position.
        Unit laneAnchor = Game.lanes[lane].anchor;
        Game.attach(this, target, hitSide);
        updateGridCell();

        // Wildcard takes the colour of the hit unit or of a suitable neighbour.
        if (kind == 11) {
            boolean mergeOk = true;
            if (hitTarget.kind < 8 && !hitTarget.isLocked()) {
                kind = hitTarget.kind;
            } else {
                int[] indices;
                if (hitSide == 1) {
                    indices = new int[] {5, 3, 0, 2, 1};
                } else {
                    indices = new int[] {4, 0, 3, 1, 2};
                }

                int i;
                for (i = 0; i < 5; i++) {
                    Unit other = children[indices[i]];
                    if (other != null && !other.isLocked() && other.kind < 8) break;
                }
                if (i == 5) {
                    mergeOk = false;
                } else {
                    kind = children[indices[i]].kind;
                }
            }

            if (mergeOk) {
                flags = 0;
                flags |= 0x80000;
                resetTimer();
            }
        }

        // Each neighbour wobbles away unless locked, passes on 0x200, loses 0x40 with a flash, and
        // reacts by kind.
        for (int i = 0; i < 6; i++) {
            Unit child = children[i];
            if (child == null) continue;

            if (!child.isLocked()) {
                child.startWobble(i, false);
            }

            Game.specialTriggered |= (child.flags & 0x200) != 0;

            if ((child.flags & 0x40) != 0) {
                child.lastSprite = 24;
                child.resetTimer();
                child.flags &= ~0x40;
            }

            // Kinds outside this list react on contact only as handled inside: kind 25 pops at
            // once and is kept from spawning under an 8 or 10 shot, kind 11 copies a plain
            // unlocked shot, kinds 31, 32 and 40 pop.
            if (child.kind != 8 && child.kind != 9 && child.kind != 22 && child.kind != 23
                    && child.kind != 26 && (child.kind < 12 || child.kind > 19)
                    && child.kind != 27 && child.kind != 28 && child.kind != 29
                    && child.kind != 10 && child.kind != 35 && child.kind != 41) {
                if (child.kind == 25) {
                    if (!child.isLocked()) {
                        schedulePop(child, 0, false);
                    }
                    if (kind == 8 || kind == 10) {
                        child.flags |= 0x800;
                    }
                } else if (child.kind == 11) {
                    if (!child.isLocked() && isPlain()) {
                        child.kind = kind;
                        child.flags = flags & ~0x800000;
                        child.flags |= 0x80000;
                        child.resetTimer();
                    }
                } else if ((child.kind == 31 && !child.isLocked())
                        || (child.kind == 32 && !child.isLocked())
                        || child.kind == 40) {
                    schedulePop(child, 0, false);
                }
            } else if (!child.isLocked()) {
                schedulePop(child, 0, false);
            }
        }

        // Match marks are cleared first, so only units marked during this count carry 0x10000 in
        // the pop loop below.
        clearHighlights();
        int matchCount = Game.countMatches(this, 1);

        // With more than one lane active, the first same-kind unlocked unit in another lane within
        // 30 px Manhattan (1966080) adds its matches too.
        if (Game.activeLaneCount() > 1) {
            for (int i = 0; i < activeCount; i++) {
                Unit other = activeUnits[i];
                if (other.laneIndex != laneIndex && other.kind == kind
                        && !other.isLocked()
                        && manhattanDistance(this, other) < 1966080) {
                    matchCount += Game.countMatches(other, 1);
                    break;
                }
            }
        }

        // Below three matches nothing pops; a shot that bounced nudges its lane 6 px in its
        // original horizontal direction.
        if (matchCount < 3) {
            if (bounced && laneAnchor != null) {
                int dir = (savedVelX < 0 ? -6 : 6) << 16;
                Game.pushLane(lane, dir, 0, 0, 0);
            }
        } else {
            // Score is 100 per matched unit, so four matches add 400.
            Game.addScore(matchCount * 100);
            Game.comboTotal += matchCount;
            Game.lanes[lane].dropCountdown--;

            for (int i = 0; i < activeCount; i++) {
                Unit other = activeUnits[i];
                if ((other.flags & 0x10000) != 0) {
                    schedulePop(other, other.rank, true);
                }
            }

            Game.refreshLane(lane);

            if (laneAnchor != null) {
                int dir = (laneAnchor.fixedX - hitTarget.fixedX < 0 ? -6 : 6) << 16;
                int fx = (laneAnchor.fixedX - hitTarget.fixedX) >> 2;
                Game.pushLane(lane, dir, 0, fx, 0);
            }
        }

        // Shots of these kinds pop themselves at once after attaching.
        if (kind == 8 || kind == 22 || kind == 23 || kind == 26 || kind == 23
                || kind == 40 || kind == 25 || (kind >= 12 && kind <= 19)
                || kind == 27 || kind == 28 || kind == 29
                || kind == 10 || kind == 35 || kind == 41) {
            schedulePop(this, 0, true);
        }

        if (kind == 21) {
            spreadChainKind();
        }

        // A kind-21 neighbour converts its own neighbours, and the attached unit itself, to kind
        // 40 where eligible.
        for (int i = 0; i < 6; i++) {
            Unit child = children[i];
            if (child != null && child.kind == 21) {
                child.spreadChainKind();
                setChainKind();
            }
        }

        // addScore(0) runs only from the second pop-scheduling attachment in a row.
        if (popQueued) {
            popStreak++;
            missStreak = 0;
            if (popStreak > 1) Game.addScore(0);
        } else {
            popStreak = 0;
            missStreak++;
        }

        // The attached unit wobbles with the smaller amplitude, pointing away from the slot it
        // entered through.
        startWobble(oppositeSlot[hitSide], true);
    }

    // ==================================================================
    //  State queries
    // ==================================================================

    public final boolean isLocked() {
        return (flags & LOCK_BITS) != 0;
    }

    /**
     * True only for plain colours without any lock bit.
     */
    private boolean isPlain() {
        return kind < 8 && !isLocked();
    }

    /**
     * Bits 1 and 8 match any direction; side directions 2..4 also match on bits 2 or 16, the
     * others on bits 4 or 32.
     */
    public final boolean matchesDirection(int dir) {
        if ((flags & 9) != 0) return true;
        if (isSideDir(dir) && (flags & 0x12) != 0) return true;
        if (!isSideDir(dir) && (flags & 0x24) != 0) return true;
        return false;
    }

    // ==================================================================
    //  Timers and flags
    // ==================================================================

    public final void setTimer(int duration) {
        timer = duration;
        flashSprite = lastSprite;
        flashTicks = 5;
    }

    private void resetTimer() {
        setTimer(0);
    }

    /**
     * Plain unlocked units and kinds 11 and 21 become kind 40 with a fresh flash; others stay
     * unchanged.
     */
    private void setChainKind() {
        if (isPlain() || kind == 11 || kind == 21) {
            kind = 40;
            resetTimer();
        }
    }

    private void spreadChainKind() {
        for (int i = 0; i < 6; i++) {
            Unit child = children[i];
            if (child != null) child.setChainKind();
        }
        setChainKind();
    }

    // ==================================================================
    //  Drawing
    // ==================================================================

    private void startWobble(int slot, boolean near) {
        if (Game.gameMode != 2 && Game.gameMode != 3) {
            heading = slot * 170 - 85 + Game.random(170);

            int minDist = 6, maxDist = 12;
            if (near) {
                minDist = 3;
                maxDist = 6;
            }
            wobbleAmp = Game.randomRange(minDist, maxDist);
            wobbleTicks = wobbleTotal = Game.randomRange(6, 8);
        }
    }

    private void clearAt(int x, int y, int w, int h) {
        // Offsets are relative to the old position, because the area to erase is where the unit
        // was.
        Game.clearRect(prevScreenX + x, prevScreenY + y, w, h);
    }

    // Clears the area the unit covered at its previous position.
    private void clearPath() {
        if ((flags & 0x40000) != 0 || (flags & 0x20000) != 0) {
            int dx = prevScreenX - screenX;
            int dy = prevScreenY - screenY;
            if (Game.renderMode != 3 && Game.renderMode != 4) {
                if (dy == -1 && dx == 0) {
                    clearAt(-6, -6, 13, 5);
                } else if (dy == 1 && dx == 0) {
                    clearAt(-6, 2, 13, 5);
                } else {
                    clearAt(-7, -7, 15, 15);
                }
            } else if (dy == -1) {
                clearAt(-2, -7, 5, 1);
                clearAt(-4, -6, 9, 1);
                clearAt(-5, -5, 11, 1);
                clearAt(-6, -4, 13, 1);
                clearAt(-7, -2, 15, 1);
            } else if (dy == 1) {
                clearAt(-7, 2, 15, 1);
                clearAt(-6, 4, 13, 1);
                clearAt(-5, 5, 11, 1);
                clearAt(-4, 6, 9, 1);
                clearAt(-2, 7, 5, 1);
            } else {
                clearAt(-2, -7, 5, 1);
                clearAt(-4, -6, 9, 1);
                clearAt(-5, -5, 11, 1);
                clearAt(-6, -4, 13, 2);
                clearAt(-7, -2, 15, 5);
                clearAt(-6, 3, 13, 2);
                clearAt(-5, 5, 11, 1);
                clearAt(-4, 6, 9, 1);
                clearAt(-2, 7, 5, 1);
            }
        }
        flags &= ~0x40000;
    }

    // === Draw unit ===
    private void draw() {
        // Dead units and kind 42 are never drawn.
        if ((flags & 0x20000) != 0) return;
        if (kind == 42) {
            return;
        }
        boolean atBottom = screenY > Game.deathLineY - 15;
        // Outside renderMode 0..2, a unit is only repainted when everything is redrawn, when it is
        // within 15 px of the death line, or when its 0x80 or 0x80000 bit is set.
        if (Game.redrawAll || atBottom || (flags & 0x80080) != 0
                || Game.renderMode == 2 || Game.renderMode == 0 || Game.renderMode == 1) {
            int drawX = screenX;
            int drawY = screenY;

            if (wobbleTicks > 0) {
                // Progress maps to 0..768 over the wobble; after 256 the sine is halved and lifted
                // by 0.5 so the unit settles halfway back. E.g. total 6 with 3 left gives ratio
                // 384, then the amount is scaled by wobbleAmp pixels.
                int ratio = (wobbleTotal - wobbleTicks) * 768 / wobbleTotal;
                int amp = Game.cachedSin(ratio);
                if (ratio > 256) amp = amp / 2 + 32768;
                amp = amp * wobbleAmp >> 16;
                int sinVal = Game.cachedSin(heading);
                int cosVal = Game.cachedCos(heading);
                drawX += cosVal * amp >> 16;
                drawY += sinVal * amp >> 16;
                wobbleTicks--;
            }

            int spriteId = kind;

            // Bit 1 or 8 replaces the body sprite; the flash rule below can override that.
            if ((flags & 1) != 0) spriteId = 33;
            else if ((flags & 8) != 0) spriteId = 34;

            // In the last frames of a flash, flags 0x1000000 or 0x40 show sprite 24; earlier
            // frames of an unlocked unit show the frozen flashSprite.
            if (flashTicks < 3) {
                if ((flags & 0x1000000) != 0 || (flags & 0x40) != 0)
                    spriteId = 24;
            } else if (!isLocked()) {
                spriteId = flashSprite;
            }

            bodySprites.drawFrame(Game.graphics, spriteId, drawX, drawY);

            // Overlays for the lock flags.
            if ((flags & 0x1000000) == 0 && (flags & 0x40) == 0) {
                if ((flags & 0x10) != 0) bodySprites.drawFrame(Game.graphics, 36, drawX, drawY);
                if ((flags & 0x20) != 0) bodySprites.drawFrame(Game.graphics, 37, drawX, drawY);
                if ((flags & 2) != 0) bodySprites.drawFrame(Game.graphics, 38, drawX, drawY);
                if ((flags & 4) != 0) bodySprites.drawFrame(Game.graphics, 39, drawX, drawY);
            }
            // Remembered so the next setTimer flashes from the sprite currently shown.
            lastSprite = spriteId;

            if (flashTicks > 0 && timer <= 0) {
                effectSprites.drawAnimFrame(Game.graphics, 0, flashTicks,
                        drawX, drawY);
            }

            if ((flags & 0x80) != 0 && (Game.moveResolution != 4 || Game.effectsLevel != 0)) {
                effectSprites.drawAnimFrame(Game.graphics, 2, animFrame >> 1, drawX, drawY);
            }
        }

        flags &= ~0x40000;
    }

    // ==================================================================
    //  Position
    // ==================================================================

    public final void setPosition(int x, int y) {
        // Takes whole pixels and converts them to 16.16.
        this.fixedX = x << 16;
        this.fixedY = y << 16;
    }

    /**
     * Marks the current position as already painted and requests a redraw.
     */
    public final void savePreviousPosition() {
        updateScreenPosition();
        prevScreenX = screenX;
        prevScreenY = screenY;
        flags |= 0x80000;
    }

    public final void followParent() {
        if (laneIndex < 0) return;
        Unit parent = Game.lanes[laneIndex].anchor;
        if (parent == null) return;
        // Phase 2, group -1 gives an x 30 - 7.5 = 22.5 px right of the anchor and a y 13 px lower
        // than the anchor.
        fixedX = parent.fixedX + phase * 983040 + group * 491520;
        fixedY = parent.fixedY + group * -851968;
        updateScreenPosition();
    }

    private void updateScreenPosition() {
        screenX = this.fixedX >> 16;
        screenY = this.fixedY >> 16;
    }

    private boolean isNear(int x, int y) {
        int dx = screenX - x;
        int dy = screenY - y;
        // Within 14 px, since 196 is 14 squared.
        return (dx * dx + dy * dy) < 196;
    }

    public final boolean isInRect(int rx, int ry, int rw, int rh) {
        // Inclusive test with a 7 px margin on every side.
        return screenX >= rx - 7 && screenX <= rx + rw + 7
                && screenY >= ry - 7 && screenY <= ry + rh + 7;
    }

    public final void detachChildren() {
        for (int i = 0; i < 6; i++) {
            Unit child = children[i];
            if (child != null) {
                children[i] = null;
                // Clears the back link too, so no neighbour keeps pointing at a released unit.
                child.children[oppositeSlot[i]] = null;
            }
        }
    }

    // ==================================================================
    //  Movement
    // ==================================================================

    public final boolean canMoveTo(int dir, boolean ignoreBottom) {
        int dx = getDeltaX(dir);
        int dy = getDeltaY(dir);
        int nfx = this.fixedX + dx * 983040 + dy * 491520;
        int nextGroup = this.group + dy;
        if (!ignoreBottom) {
            int ny = this.fixedY + dy * -851968;
            if (ny > Game.deathLineY << 16) return false;
        }
        return nextGroup <= 0 && nfx >= leftBound && nfx <= rightBound;
    }

    // ==================================================================
    //  Units manager
    // ==================================================================

    public static final void initialize() {
        // The pool must exist before any counters or grid are reset.
        createUnitPool();
        initPopEffects();
        hasFlyingUnit = false;
        cooldown = 0;
        escapeCount = 0;
        popStreak = 0;
        missStreak = 0;
        attachCount = 0;
        flyingKind = -1;
        clearGrid();
        Game.resetEffects();

        bodySprites = Game.loadSprites(74);
        sparkSprites = Game.loadSprites(75);
        effectSprites = Game.loadSprites(76);
    }

    /**
     * Each margin is the board inset plus 7 px: an inset of 10 gives leftMargin 17 and leftBound
     * 17 << 16, while rightBound is (176 - rightMargin) << 16.
     */
    public static final void updateBounds() {
        leftMargin = Game.boardMetrics[4] + 7;
        rightMargin = Game.boardMetrics[5] + 7;
        leftBound = leftMargin << 16;
        rightBound = Game.WIDTH - rightMargin << 16;
    }

    public static final int getDeltaX(int dir) {
        return slotPhaseStep[dir];
    }

    public static final int getDeltaY(int dir) {
        return slotGroupStep[dir];
    }

    /**
     * dx and dy must each be -1, 0 or 1.
     */
    public static final int getNeighborDir(int dx, int dy) {
        return neighborDirs[dx + 1][dy + 1];
    }

    private static boolean isSideDir(int dir) {
        return dir >= 2 && dir <= 4;
    }

    public static final void clearHighlights() {
        for (int i = 0; i < activeCount; i++) {
            activeUnits[i].flags &= ~0x10000;
        }
    }

    private static void recountUnits() {
        // Rebuilds every per-tick statistic from scratch in a single pass over the active units.
        allGroupZero = true;
        for (int i = 0; i < 8; i++) kindCounts[i] = 0;
        hasFlyingUnit = false;
        kindMask = 0;
        alarmCount = 0;
        band3Count = 0;
        band2Count = 0;
        band1Count = 0;
        band0Count = 0;
        int previousPopping = poppingCount;
        poppingCount = 0;
        boolean belowLine = false;
        for (int i = 0; i < activeCount; i++) {
            Unit unit = activeUnits[i];
            if (unit.group != 0) allGroupZero = false;
            if (unit.pendingTicks != -1) poppingCount++;
            if (unit.kind < 8) {
                kindCounts[unit.kind]++;
                if (!unit.isLocked() && unit.pendingTicks < 0) {
                    kindMask |= 1 << unit.kind;
                }
            }
            if (unit.laneIndex >= 0) {
                // Bottom edge is 7 px below the centre; bands are split by Game's three height
                // limits.
                int bottom = unit.fixedY + 458752;
                if (bottom < Game.heightLimit1) {
                    band0Count++;
                } else if (bottom < Game.heightLimit2) {
                    band1Count++;
                } else if (bottom < Game.heightLimit3) {
                    band2Count++;
                } else {
                    band3Count++;
                }
                if (bottom > Game.alarmLimit) alarmCount++;
                if (unit.screenY + 7 > Game.deathLineY) belowLine = true;
            }
            if (unit.laneIndex == -1) {
                hasFlyingUnit = true;
                if (Game.moveResolution == 4) flyingSeen = true;
            }
        }
        Game.setDanger(belowLine);
        // Three units in band 0 and two in band 3 give 3 + 16 = 19.
        heightScore = band0Count * 1 + band1Count * 2 + band2Count * 4 + band3Count * 8;
        // Bounce state lasts only while a unit is in flight.
        if (!hasFlyingUnit) bounced = false;
        if (previousPopping > 0 && poppingCount == 0) Game.postEvent(31);
    }

    public static final int getKindMask() {
        return kindMask;
    }

    public static final boolean hasFlyingUnits() {
        return hasFlyingUnit;
    }

    public static final void loadLevel(DataInputStream stream) {
        // Stream layout: group count byte; per group, x and y shorts in thousandths of 176 and 208
        // px, a stage byte and a unit count int, followed by that many records of phase byte,
        // group byte, kind byte and flags short. An x of 500 lands at 88 px.
        try {
            boolean delayedSpawn = Game.currentStage > 0;
            if (Game.moveResolution == 4) delayedSpawn = false;
            byte groupTotal = stream.readByte();
            Game.groupCount = groupTotal;
            Game.unitsTotal = 0;
            Game.unitsInLevel = 0;
            for (int g = 0; g < groupTotal; g++) {
                int originX = stream.readShort() * Game.WIDTH / 1000;
                int originY = stream.readShort() * Game.BOARD_HEIGHT / 1000;
                byte stage = stream.readByte();
                // stageCount grows to cover the highest stage seen in any group.
                if (stage >= Game.stageCount) Game.stageCount = stage + 1;
                int count = stream.readInt();
                Game.unitsTotal += count;
                for (int n = 0; n < count; n++) {
                    // Only the current stage's units are allocated; other records are skipped by
                    // reading their five bytes.
                    if (stage == Game.currentStage) {
                        Game.unitsInLevel++;
                        Unit unit = allocateUnit();
                        // The first unit of each group becomes the lane anchor at the group
                        // origin; the others follow it.
                        if (n == 0) {
                            unit.flags |= 0x8000;
                            unit.fixedX = originX << 16;
                            unit.fixedY = originY << 16;
                        }
                        byte unitPhase = stream.readByte();
                        byte unitGroup = stream.readByte();
                        unit.kind = stream.readByte();
                        unit.flags |= stream.readShort();
                        // Flag 0x1000 or 0x2000 swaps the kind to 35 or 41 when Game.itemId is not
                        // owned.
                        if ((unit.flags & 0x1000) != 0) {
                            if (!Game.isItemOwned(Game.itemId)) unit.kind = 35;
                        } else if ((unit.flags & 0x2000) != 0 && !Game.isItemOwned(Game.itemId)) {
                            unit.kind = 41;
                        }
                        Game.placeInLane(unit, g, unitPhase, unitGroup);
                        unit.flags |= 0x800000;
                        unit.savePreviousPosition();
                        unit.updateGridCell();
                        // After the first stage, each unit waits n ticks before its flash, so a
                        // group appears one unit per tick.
                        if (delayedSpawn) {
                            unit.lastSprite = 42;
                            unit.setTimer(n);
                        }
                    } else {
                        stream.readByte();
                        stream.readByte();
                        stream.readByte();
                        stream.readShort();
                    }
                }
                Lane lane = Game.lanes[g];
                lane.initialCount = lane.unitCount;
                lane.dropTimer = 0;
                lane.dropCountdown = 0;
            }
            Game.unitsRemaining = Game.unitsTotal;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs even after a read failure, placing whatever was loaded before it recounts and
        // shuffles.
        for (int i = 0; i < activeCount; i++) {
            activeUnits[i].followParent();
        }
        recountUnits();
        shuffleUnits();
    }

    public static final void setAllCovered(boolean on, boolean ignoreTimers) {
        for (int i = 0; i < activeCount; i++) {
            Unit unit = activeUnits[i];
            // Turning on keeps the current kind as the flash sprite; turning off flashes from
            // sprite 24. ignoreTimers skips the flash restart.
            if (on) {
                if ((unit.flags & 0x1000000) == 0) {
                    unit.lastSprite = unit.kind;
                    if (!ignoreTimers) unit.resetTimer();
                    unit.flags |= 0x1000000;
                }
            } else if ((unit.flags & 0x1000000) != 0) {
                unit.lastSprite = 24;
                if (!ignoreTimers) unit.resetTimer();
                // Clears only bit 0x1000000.
                unit.flags &= 0xfeffffff;
            }
            unit.flags |= 0x80000;
        }
    }

    public static final void markDirtyCells(int rx, int ry, int rw, int rh) {
        // Only renderMode 3 and 4 track dirty cells. The rect grows by 7 px and maps to 8-pixel
        // cells with an exclusive end: rx 20 and rw 10 give columns 1 to 4.
        if (Game.renderMode != 3 && Game.renderMode != 4) return;
        int startI = (rx - 7) >> 3;
        int startJ = (ry - 7) >> 3;
        int endI = ((rx + rw + 7) >> 3) + 1;
        int endJ = ((ry + rh + 7) >> 3) + 1;

        if (startI < 0) startI = 0;
        if (startJ < 0) startJ = 0;
        if (endI > GRID_COLUMNS) endI = GRID_COLUMNS;
        if (endJ > 27) endJ = 27;

        for (int j = startJ; j < endJ; j++) {
            for (int i = startI; i < endI; i++) {
                Unit unit = gridCells[i][j];
                if (unit != null) {
                    unit.flags |= 0x80000;
                }
            }
        }
    }

    /**
     * px and py are 16.16; a 4-cell window is searched for a unit within 15 px Manhattan.
     */
    public static final boolean hasUnitNear(int px, int py) {
        if (collectNear(px, py, 4)) {
            for (int i = 0; i < nearbyCount; i++) {
                if (distanceTo(nearbyUnits[i], px, py) <= 983040) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final int manhattanDistance(Unit first, Unit second) {
        int dx = second.fixedX - first.fixedX;
        int dy = second.fixedY - first.fixedY;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    private static int distanceTo(Unit unit, int px, int py) {
        int dx = px - unit.fixedX;
        int dy = py - unit.fixedY;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    public static final int manhattan(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    // ==================================================================
    //  Tick
    // ==================================================================

    public static final void tick() {
        // Event handling, lane updates and release happen before positions and grid cells are
        // refreshed, and units update only after that.
        animFrame++;
        animFrame %= 5;

        if (Game.pollEvent(44)) setAllCovered(true, false);
        if (Game.pollEvent(45)) setAllCovered(false, false);

        // Remove one level of the first lock group.
        if (Game.pollEvent(23)) {
            for (int i = 0; i < activeCount; i++) {
                Unit unit = activeUnits[i];
                int flag = -1;
                if ((unit.flags & 1) != 0) flag = 1;
                else if ((unit.flags & 2) != 0) flag = 2;
                else if ((unit.flags & 4) != 0) flag = 4;
                if (flag != -1) {
                    unit.resetTimer();
                    unit.flags &= ~flag;
                    if (unit.laneIndex >= 0) Game.lanes[unit.laneIndex].lockedCount--;
                }
                if (unit.kind == 31) schedulePop(unit, 0, false);
            }
        }

        // Remove one level of the second lock group.
        if (Game.pollEvent(24)) {
            for (int i = 0; i < activeCount; i++) {
                Unit unit = activeUnits[i];
                int flag = -1;
                if ((unit.flags & 8) != 0) flag = 8;
                else if ((unit.flags & 0x10) != 0) flag = 16;
                else if ((unit.flags & 0x20) != 0) flag = 32;
                if (flag != -1) {
                    unit.resetTimer();
                    unit.flags &= ~flag;
                    if (unit.laneIndex >= 0) Game.lanes[unit.laneIndex].lockedCount--;
                }
                if (unit.kind == 32) schedulePop(unit, 0, false);
            }
        }

        Game.updateLanes();
        removeDead();

        // Dirty grid cells.
        for (int i = 0; i < activeCount; i++) {
            Unit unit = activeUnits[i];
            if ((unit.flags & 0x80000) != 0) {
                unit.flags &= ~0x80000;
                unit.prevScreenX = unit.screenX;
                unit.prevScreenY = unit.screenY;
                unit.updateGridCell();
            }
        }

        shotHit = false;
        moveCount = 0;

        // Rotate the update order.
        if (activeCount > 0) updateOffset %= activeCount;
        int startIndex = updateOffset;

        for (int i = 0; i < activeCount; i++) {
            activeUnits[(i + startIndex) % activeCount].update();
        }

        recountUnits();
        Game.updateHud();

        // With no lane left in mode 0, the stage advances, or event 50 is posted after the last
        // stage.
        if (Game.moveResolution != 4 && Game.gameMode == 0 && Game.activeLaneCount() == 0 && !Game.nativeBridgeActive) {
            Game.currentStage++;
            if (Game.currentStage >= Game.stageCount) Game.postEvent(50);
            else Game.nextStage();
        }
        cooldown--;

        if (rebuildPending) {
            rebuildGrid();
            rebuildPending = false;
        }
    }

    private static void removeDead() {
        for (int i = 0; i < activeCount; i++) {
            Unit unit = activeUnits[i];
            // releaseUnit moves the released unit just past the live range of activeUnits and the
            // last live entry into its place, which is checked next.
            if ((unit.flags & 0x20000) != 0) {
                releaseUnit(unit.poolId);
                i--;
            }
        }
    }

    public static final void clearPaths() {
        // renderMode 1 only clears paths of units that were not in a lane at their last update.
        if (Game.renderMode == 1) {
            Game.beginTrailPass();
            for (int i = 0; i < activeCount; i++) {
                if (activeUnits[i].prevLaneIndex < 0)
                    activeUnits[i].clearPath();
            }
        } else {
            for (int i = 0; i < activeCount; i++) {
                activeUnits[i].clearPath();
            }
        }
    }

    public static final void drawUnits() {
        Game.beginUnitPass();
        for (int i = 0; i < activeCount; i++) {
            activeUnits[i].draw();
        }
    }

    // ==================================================================
    //  Grid
    // ==================================================================

    private static void clearGrid() {
        for (int row = 0; row < 27; row++) {
            for (int col = 0; col < GRID_COLUMNS; col++) {
                gridCells[col][row] = null;
            }
        }
    }

    private static void rebuildGrid() {
        clearGrid();
        for (int i = 0; i < activeCount; i++) {
            Unit unit = activeUnits[i];
            if (unit == null) continue;
            if (unit.laneIndex >= 0) {
                // >> 19 turns 16.16 into 8-pixel cells; a unit outside the 23 by 27 grid gets none.
                unit.gridX = unit.fixedX >> 19;
                unit.gridY = unit.fixedY >> 19;
                if (unit.gridX >= 0 && unit.gridX < GRID_COLUMNS && unit.gridY >= 0 && unit.gridY < 27) {
                    gridCells[unit.gridX][unit.gridY] = unit;
                } else {
                    unit.gridY = -1;
                    unit.gridX = -1;
                }
            } else {
                unit.gridY = -1;
                unit.gridX = -1;
            }
        }
    }

    private static boolean collectNear(int px, int py, int bucketRadius) {
        return collectNearbyUnits(px >> 19, py >> 19, bucketRadius);
    }

    private static boolean collectNearbyUnits(int gx, int gy, int bucketRadius) {
        nearbyCount = 0;
        // The window is bucketRadius cells wide, starting half of it before the centre and clamped
        // to the grid: radius 5 at column 10 scans columns 8 to 12.
        int startX = gx - (bucketRadius >> 1);
        int endX = startX + bucketRadius;
        if (startX < 0) startX = 0;
        if (endX >= GRID_COLUMNS) endX = GRID_COLUMNS;
        int startY = gy - (bucketRadius >> 1);
        int endY = startY + bucketRadius;
        if (startY < 0) startY = 0;
        if (endY >= 27) endY = 27;

        for (int col = startX; col < endX; col++) {
            for (int row = startY; row < endY; row++) {
                Unit unit = gridCells[col][row];
                if (unit != null) {
                    nearbyUnits[nearbyCount] = unit;
                    nearbyCount++;
                }
            }
        }

        return nearbyCount > 0;
    }

    /**
     * Moves the unit's grid entry when its cell changes; units outside a lane or at non-positive
     * coordinates end up with no cell.
     */
    public final void updateGridCell() {
        if (laneIndex < 0) removeFromGrid();

        int oldGX = gridX;
        int oldGY = gridY;
        int newGX = -1, newGY = -1;
        if (fixedX > 0 && fixedY > 0) {
            newGX = fixedX >> 19;
            newGY = fixedY >> 19;
        }

        // The old cell is cleared only when the cell changes, and a new cell is taken only in a
        // lane and inside the 23 by 27 grid.
        if (oldGX != newGX || oldGY != newGY) {
            if (oldGX >= 0) gridCells[oldGX][oldGY] = null;
            if (laneIndex >= 0 && newGX >= 0 && newGX < GRID_COLUMNS && newGY >= 0 && newGY < 27) {
                gridCells[newGX][newGY] = this;
            } else {
                newGX = -1;
                newGY = -1;
            }
            gridX = newGX;
            gridY = newGY;
        }
    }

    private void removeFromGrid() {
        int gx = gridX;
        int gy = gridY;
        if (gx >= 0 && gy >= 0) {
            gridCells[gx][gy] = null;
        }
        gridX = -1;
        gridY = -1;
    }

    // Traces the last step of a flying unit against nearby units and records the hit.
    private static boolean findHitTarget(int px, int py, int dx, int dy) {
        boolean found = false;
        collectNear(px, py, 5);
        for (int i = 0; i < nearbyCount; i++) {
            Unit target = nearbyUnits[i];
            // Once a hit is found the remaining candidates are skipped, so the first qualifying
            // unit wins.
            if (found) continue;
            int ddx = target.screenX - (px >> 16);
            if ((ddx < 0 ? -ddx : ddx) > 17) continue;
            int ddy = target.screenY - (py >> 16);
            if ((ddy < 0 ? -ddy : ddy) > 17) continue;
            if (ddx * ddx + ddy * ddy >= 196) continue;

            int stepX = (dx < 0 ? -dx : dx) >> 16;
            int stepY = (dy < 0 ? -dy : dy) >> 16;
            int step = stepX > stepY ? stepX : stepY;
            // A step under one pixel is still traced once.
            if (step == 0) step = 1;
            int curX = px - dx;
            int curY = py - dy;
            int remStepX = dx / step;
            int remStepY = dy / step;

            while (step-- > 0) {
                int screenCurX = curX >> 16;
                int screenCurY = curY >> 16;
                if (target.isNear(screenCurX, screenCurY)) {
                    // The contact angle, shifted by 85 and divided into 170-wide sectors, gives
                    // the slot 0..5 on the target.
                    hitSide = (Game.atan2(screenCurY - target.screenY, screenCurX - target.screenX) + 85) / 170 % 6;
                    // Contact in slots 4 and 5 counts only when the target's group is below 0.
                    if (target.group < 0 || hitSide != 4 && hitSide != 5) {
                        hitTarget = target;
                        found = true;
                        break;
                    }
                }
                curX += remStepX;
                curY += remStepY;
            }
        }
        return found;
    }

    public static final void initPopEffects() {
        pendingPopEffects = 0;
        popSprites = Game.loadSprites(78);
    }

    // ==================================================================
    //  Units
    // ==================================================================

    public static final void schedulePop(Unit unit, int delay, boolean halt) {
        if ((unit.flags & 0x100) != 0) return;
        popQueued = true;

        if ((unit.flags & 0x40) != 0) {
            unit.lastSprite = 24;
            unit.resetTimer();
            unit.flags &= ~0x40;
        }
        // Only an earlier pop replaces a pending one: pending 5 with delay 2 becomes 2, delay 7 is
        // ignored. With halt, the unit also stops and loses gravity.
        if (unit.pendingTicks < 0 || unit.pendingTicks > delay) {
            unit.pendingTicks = delay;
            if (halt) {
                unit.velX = 0;
                unit.velY = 0;
                unit.flags &= ~0x100000;
            }
        }
    }

    private static void playPopEffect(Unit unit, int mode) {
        Game.postEvent(22);
        // Mode 0 passes 1 as the skill argument and any other mode passes 0; an active bridge
        // without override forces mode 3.
        int skill = mode > 0 ? 0 : 1;
        if (Game.nativeBridgeActive && !Game.bridgeOverride) mode = 3;
        if (unit.kind == 42) return;
        Object effect = Game.spawnAnimation(popSprites, 0, unit.screenX, unit.screenY,
                mode, skill, 1, true, true,
                -1, -1, 282);
        // Only spawned animations are counted, so drainPopEffects expects one event 26 for each.
        if (effect != null) pendingPopEffects++;
    }

    public static final void drainPopEffects() {
        while (Game.pollEvent(26)) {
            // The queue empties when the last outstanding animation reports back.
            if (pendingPopEffects == 1) popQueued = false;
            pendingPopEffects--;
        }
    }

    public static final boolean hasPendingPopEffects() {
        return pendingPopEffects > 0;
    }

    // ==================================================================
    //  Unit pool
    // ==================================================================

    private static void createUnitPool() {
        activeCount = 0;
        // Only missing units are created, and their activeUnits entries start in id order.
        for (short i = 0; i < MAX_UNITS; i++) {
            if (unitPool[i] == null) {
                Unit unit = new Unit(i);
                unitPool[i] = unit;
                activeUnits[i] = unit;
            }
        }
    }

    public static final Unit allocateUnit() {
        if (activeCount >= MAX_UNITS) return null;
        // Takes the first entry past the live range and marks it with 0x4000.
        Unit unit = activeUnits[activeCount];
        gameOver = false;
        activeCount++;
        unit.flags |= 0x4000;
        return unit;
    }

    private static void releaseUnit(short poolId) {
        Unit unit = getUnitById(poolId);
        // Swaps the unit into the first inactive position: releasing index 1 of 5 moves entry 4 to
        // index 1. Kinds 31 and 32 post the unlock events that tick() handles next frame.
        activeCount--;
        if (unit.kind == 31) Game.postEvent(23);
        if (unit.kind == 32) Game.postEvent(24);
        unit.detachChildren();
        int i = 0;
        while (activeUnits[i] != unit) i++;
        activeUnits[i] = activeUnits[activeCount];
        activeUnits[activeCount] = unit;
        unit.resetState();
    }

    public static final void resetAllUnits() {
        for (short i = 0; i < MAX_UNITS; i++) unitPool[i].resetState();
        activeCount = 0;
        Game.resetLanes();
        clearGrid();
    }

    /**
     * Randomises the update and draw order after loading.
     */
    private static void shuffleUnits() {
        int count = activeCount;
        for (int i = 0; i < count; i++) {
            int j = Game.random(count - 1);
            Unit tmp = activeUnits[i];
            activeUnits[i] = activeUnits[j];
            activeUnits[j] = tmp;
        }
    }

    private static Unit getUnitById(short id) {
        // -1 maps to no unit; other ids must be within the pool.
        return id == -1 ? null : unitPool[id];
    }
}
