/*
 * Tests drive Game as the player would, with key presses and frame steps, and check scores, lane
 * contents and round states. Game's and Unit's fields are static, so boards are built by calling
 * hang or by the stage load, and a test sets Game.nextKind and Game.aim directly before it presses
 * FIRE. A shot is found as the one active unit with laneIndex -1. Each test checks only counts,
 * flags, positions and state that the shown code changes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/*
 * The jobs through Game's frame loop as the MIDlet runs it, on MicroEmulator's default device.
 */
public class GameTest {

    private Game game;

    @Before
    public void start() {
        game = Phone.start();
    }

    private void press(int action) {
        press(game, action);
    }

    /**
     * A press is followed at once by a release. FIRE stays set because keyReleased ignores it, and
     * the next frame uses it. For LEFT and RIGHT the held flag is cleared before any frame runs,
     * so this helper never turns the aim.
     */
    static void press(Game game, int action) {
        game.keyPressed(game.getKeyCode(action));
        game.keyReleased(game.getKeyCode(action));
    }

    /**
     * Empties the board and hangs one lane from an anchor at x, y; each entry is phase, group,
     * kind, the anchor first, as Unit.loadLevel places them.
     */
    static Unit[] hang(int x, int y, int[][] units) {
        Unit.resetAllUnits();
        Unit[] made = new Unit[units.length];
        for (int i = 0; i < units.length; i++) {
            Unit unit = Unit.allocateUnit();
            unit.kind = units[i][2];
            // Only the first entry gets the anchor flag 0x8000 and a position, so placeInLane
            // makes it the lane's anchor. It must come first, since the later units take their
            // place from it.
            if (i == 0) {
                unit.flags |= 0x8000;
                unit.setPosition(x, y);
            }
            // placeInLane links the new unit both ways with every lane unit one phase or group
            // step away. Entries after the anchor can therefore come in any order.
            Game.placeInLane(unit, 0, units[i][0], units[i][1]);
            unit.savePreviousPosition();
            unit.updateGridCell();
            made[i] = unit;
        }
        return made;
    }

    /**
     * Fires straight up from the launcher with the given kind.
     */
    static void fireUp(Game game, int kind) {
        // fire reads nextKind and aim on the next frame and then replaces nextKind with
        // randomKind, so both must be set before FIRE.
        Game.nextKind = kind;
        Game.aim = 768;
        press(game, Canvas.FIRE);
    }

    private void fireUp(int kind) {
        fireUp(game, kind);
    }

    private static Unit flyingShot() {
        for (int i = 0; i < Unit.activeCount; i++) {
            // detachFromLane sets -2, so -1 picks out a unit that has not yet joined a lane.
            if (Unit.activeUnits[i].laneIndex == -1) return Unit.activeUnits[i];
        }
        return null;
    }

    @Test
    public void startHangsStageZeroFromTheAnchors() {
        Phone.frames(1);
        assertEquals(0, Game.currentStage);
        assertEquals(2, Game.activeLaneCount());
        for (int l = 0; l < 2; l++) {
            Lane lane = Game.lanes[l];
            assertTrue(lane.unitCount > 10);
            for (int i = 0; i < lane.unitCount; i++) {
                Unit unit = lane.units[i];
                // The positions are doubled so that half pixels stay whole. updateLanes spaces
                // units 15 px a phase and 7.5 px a group across, and 13 px a group up. For example
                // phase 1 and group -1 gives 30 - 15 = 15 half pixels, which is 7.5 px right of
                // the anchor and 13 px below it. The delta of 1 allows for rounding.
                assertEquals(lane.anchor.screenX * 2 + unit.phase * 30 + unit.group * 15, unit.screenX * 2, 1);
                assertEquals(lane.anchor.screenY - unit.group * 13, unit.screenY);
            }
        }
        assertTrue((Unit.getKindMask() & 1 << Game.nextKind) != 0);
        assertEquals(100, Game.progress);
    }

    @Test
    public void aimTurnsAndTheShotBouncesOffTheWallWithASpark() {
        Phone.frames(1);
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        // 40 frames at 8 a frame would turn the aim by 320, but frame clamps it at 768 - 224 =
        // 544.
        Phone.frames(40);
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        assertEquals(768 - 224, Game.aim);
        press(Canvas.FIRE);
        Phone.frames(1);
        Unit shot = flyingShot();
        assertNotNull(shot);
        // At 544 the aim points up and to the left, so its cosine, and with it velX, is negative.
        assertTrue(shot.velX < 0);
        // A second FIRE while the shot flies launches nothing.
        int active = Unit.activeCount;
        // frame skips fire while Unit.hasFlyingUnits, so a second FIRE allocates nothing.
        press(Canvas.FIRE);
        Phone.frames(1);
        assertEquals(active, Unit.activeCount);
        while (shot.laneIndex == -1 && shot.velX < 0) Phone.frames(1);
        assertTrue(Unit.bounced);
        assertTrue(shot.velX > 0);
        assertTrue(shot.screenX >= Unit.leftMargin);
    }

    @Test
    public void threeOfAKindPopForOneHundredEach() {
        // Two kind-1 units under the anchor; a kind-1 shot from below joins them.
        Unit[] lane = hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 1}, {1, -1, 1}});
        Phone.frames(1);
        fireUp(1);
        Phone.frames(1);
        Unit shot = flyingShot();
        while (shot.laneIndex == -1) Phone.frames(1);
        assertEquals(0, shot.laneIndex);
        assertTrue(lane[1].wobbleTicks > 0 || lane[2].wobbleTicks > 0);
        Phone.frames(10);
        // The three kind-1 units pop at 100 each. The kind-3 anchor does not match, so it stays.
        assertEquals(300, Game.score);
        assertEquals(1, Game.lanes[0].unitCount);
        assertSame(lane[0], Game.lanes[0].anchor);
        // The lane swings a few px away from the hit and stays on the board.
        int swing = lane[0].screenX - 88;
        assertTrue(swing != 0 && swing > -12 && swing < 12);
        // A shot slower than a pixel a substep still sticks where it touches.
        Unit slow = Unit.allocateUnit();
        slow.kind = 2;
        slow.setPosition(lane[0].screenX, lane[0].screenY + 12);
        // In 16.16, -65536 is 1 px a tick upward, far slower than the 8 px a tick of a fired shot.
        slow.velY = -65536;
        Phone.frames(2);
        assertEquals(0, slow.laneIndex);
    }

    @Test
    public void twoOfAKindNudgeTheLaneAfterABounce() {
        Unit[] lane = hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 1}, {1, -1, 2}});
        Phone.frames(1);
        Unit.bounced = true;
        fireUp(1);
        Phone.frames(1);
        Unit.bounced = true;
        while (flyingShot() != null) Phone.frames(1);
        assertEquals(0, Game.score);
        // The count is 4: the anchor, the two hung units and the shot. Only two kind-1 units
        // touch, so nothing pops.
        assertEquals(4, Game.lanes[0].unitCount);
        // A straight shot counts as rightward: the lane drifts a few px right.
        Phone.frames(10);
        assertTrue(lane[0].screenX > 88 && lane[0].screenX < 96);
    }

    @Test
    public void unitsCutOffFromTheAnchorFallAndPop() {
        Unit[] lane = hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 1}, {0, -2, 2}, {1, -3, 2}});
        Phone.frames(1);
        int remaining = Game.unitsRemaining;
        Unit.schedulePop(lane[1], 0, true);
        Phone.frames(2);
        assertEquals(1, Game.lanes[0].unitCount);
        // Popping lane[1] cuts lane[2] and lane[3] off from the anchor. refreshLane detaches them
        // (-2) and sets 0x100000 on each unit that falls.
        assertEquals(-2, lane[2].laneIndex);
        assertTrue((lane[3].flags & 0x100000) != 0);
        int y = lane[3].screenY;
        Phone.frames(3);
        assertTrue(lane[3].screenY > y);
        Phone.frames(12);
        assertEquals(1, Unit.activeCount);
        assertFalse(Unit.hasPendingPopEffects());
        // Two free level units popping in one tick leave the pool and count once each.
        for (int i = 0; i < 2; i++) {
            Unit free = Unit.allocateUnit();
            free.setPosition(40 + 60 * i, 120);
            free.flags |= 0x800000;
            Unit.schedulePop(free, 0, true);
        }
        Phone.frames(3);
        assertEquals(1, Unit.activeCount);
        assertEquals(remaining - 2, Game.unitsRemaining);
        // Popping the anchor drops and pops what is left.
        Unit.schedulePop(lane[0], 0, true);
        Phone.frames(1);
        assertEquals(0, Game.lanes[0].unitCount);
    }

    @Test
    public void clearingAStageLoadsTheNextThenTheLevelEnds() {
        Phone.frames(1);
        Unit.schedulePop(Game.lanes[0].anchor, 0, true);
        Unit.schedulePop(Game.lanes[1].anchor, 0, true);
        Phone.frames(3);
        assertEquals(1, Game.currentStage);
        assertTrue(Game.activeLaneCount() > 0);
        while (Game.currentStage < Game.stageCount) {
            assertEquals(Game.PLAYING, Game.roundState);
            for (int l = 0; l < Game.MAX_LANES; l++) {
                // Popping each anchor lets refreshLane drop the rest of its lane. That clears the
                // stage, and the next one loads.
                if (Game.lanes[l].anchor != null) Unit.schedulePop(Game.lanes[l].anchor, 0, true);
            }
            Phone.frames(3);
        }
        // frame turns roundState to CLEARED only after levelDone is set and no pop effect is
        // pending, so the test gives the animations time to end.
        Phone.frames(60);
        assertEquals(Game.CLEARED, Game.roundState);
        press(Canvas.FIRE);
        Phone.frames(1);
        assertEquals(Game.PLAYING, Game.roundState);
        assertEquals(0, Game.currentStage);
        assertEquals(0, Game.score);
        assertEquals(2, Game.activeLaneCount());
    }

    @Test
    public void roundIsLostBelowTheDeathLineOrWhenAShotEscapes() {
        Unit[] lane = hang(88, 20, new int[][] {{0, 0, 3}});
        Phone.frames(1);
        // Here + binds tighter than <<, so the shift applies to deathLineY + 2. That puts the
        // anchor 2 px below the death line in 16.16.
        lane[0].fixedY = Game.deathLineY + 2 << 16;
        Phone.frames(2);
        assertEquals(Game.LOST, Game.roundState);
        press(Canvas.FIRE);
        Phone.frames(1);
        assertEquals(Game.PLAYING, Game.roundState);

        // The anchor hangs at x 160, far right of the launcher at 88. A shot fired straight up
        // misses the lane.
        hang(160, 20, new int[][] {{0, 0, 3}});
        Phone.frames(1);
        fireUp(1);
        Phone.frames(40);
        assertTrue(Unit.gameOver);
        assertEquals(Game.LOST, Game.roundState);
    }

    @Test
    public void popAnimationsReportBackAndHidingCoversTheUnits() {
        Unit[] lane = hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 1}});
        Phone.frames(1);
        Unit.schedulePop(lane[1], 0, true);
        Phone.frames(2);
        assertTrue(Unit.hasPendingPopEffects());
        Phone.frames(6);
        assertFalse(Unit.hasPendingPopEffects());
        // hideNotify posts event 44 and showNotify posts event 45; each check runs one frame after
        // its call.
        game.hideNotify();
        Phone.frames(1);
        assertTrue((lane[0].flags & 0x1000000) != 0);
        game.showNotify();
        Phone.frames(1);
        assertEquals(0, lane[0].flags & 0x1000000);
    }
}
