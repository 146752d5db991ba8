/*
 * Checks the game rules that the jobs depend on: matching, lane pushes and wall bounds, the event
 * queue, the slot and angle tables, and dirty-cell marking. Each test builds its units with
 * GameTest.hang on a fresh Game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/*
 * The rules the jobs rest on: matching, lane bounds, events, and the maths and slot tables that
 * place and aim the units.
 */
public class RulesTest {

    /**
     * Each test runs on a new Game, and Phone sets up the device only once.
     */
    @Before
    public void start() {
        Phone.start();
    }

    @Test
    public void matchesFollowLinksOfOneKindAndSkipLockedUnits() {
        // Anchor kind 1; a kind-1 row to its right, broken by a locked kind-1 unit and a kind 2.
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 1}, {1, 0, 1}, {2, 0, 1}, {3, 0, 1},
                {-1, 0, 2}, {-2, 0, 1}});
        lane[3].flags |= 4;
        // Clears earlier marks first, because the second count below shows that marked units are
        // not counted.
        Unit.clearHighlights();
        // Starting at lane[1] (1,0), the count covers lane[1], lane[0] and lane[2]. Locked lane[3]
        // is skipped, and kind-2 lane[4] cuts off lane[5], which gives 3, with the start at rank 1
        // and its neighbours at rank 2.
        assertEquals(3, Game.countMatches(lane[1], 1));
        assertEquals(1, lane[1].rank);
        assertEquals(2, lane[0].rank);
        assertEquals(2, lane[2].rank);
        assertEquals(0, lane[3].flags & 0x10000);
        assertEquals(0, lane[5].flags & 0x10000);
        // Already marked units are not counted twice.
        assertEquals(0, Game.countMatches(lane[2], 1));
    }

    @Test
    public void pushesAreDampedAndTheLaneStaysBetweenTheWalls() {
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 1}, {-2, 0, 2}, {2, -2, 3}});
        // Here -100<<16 becomes -25<<16, a quarter of the push.
        Game.pushLane(0, -100 << 16, -100 << 16, 0, 0);
        assertEquals(-25 << 16, lane[0].velX);
        Phone.frames(30);
        // lane[1] at column -2 is the lane's leftmost unit, so it is the one that meets the left
        // wall.
        assertEquals(Unit.leftBound, lane[1].fixedX);
        assertTrue(lane[0].screenY >= 7);
        assertEquals(0, lane[0].velX);
        Game.pushLane(0, 200 << 16, 0, 0, 0);
        Phone.frames(30);
        assertEquals(Unit.rightBound, lane[2].fixedX);
    }

    @Test
    public void eventsQueueUntilPolled() {
        // Posting the same id twice queues it twice, and each poll takes one copy.
        Game.postEvent(23);
        Game.postEvent(23);
        assertTrue(Game.pollEvent(23));
        assertTrue(Game.pollEvent(23));
        assertFalse(Game.pollEvent(23));
        assertFalse(Game.pollEvent(24));
    }

    @Test
    public void slotsAnglesAndNeighboursAgree() {
        for (int slot = 0; slot < 6; slot++) {
            int dx = Unit.getDeltaX(slot), dy = Unit.getDeltaY(slot);
            assertEquals(slot, Unit.getNeighborDir(dx, dy));
            assertEquals(slot, Unit.getNeighborDir(-Unit.getDeltaX(Unit.oppositeSlot[slot]),
                    -Unit.getDeltaY(Unit.oppositeSlot[slot])));
            // The slot's screen offset, doubled, points at angle slot * 170.
            int angle = Game.atan2(-dy * 26, dx * 30 + dy * 15);
            assertEquals(slot * 1024 / 6, angle, 12);
        }
        assertEquals(0, Game.atan2(0, 5));
        assertEquals(512, Game.atan2(0, -5));
        assertEquals(768, Game.atan2(-5, 0));
        // 256 + 3072 wraps to a quarter turn, and 65536 is 1.0 in 16.16 fixed point.
        assertEquals(65536, Game.cachedSin(256 + 1024 * 3));
        assertEquals(-65536, Game.cachedCos(-512));
    }

    @Test
    public void dirtyCellsAreMarkedOnlyInRenderModesThreeAndFour() {
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 1}});
        // The dirty bit is cleared first, so the assertions reflect only the calls below.
        lane[0].flags &= ~0x80000;
        Unit.markDirtyCells(80, 12, 15, 15);
        assertEquals(0, lane[0].flags & 0x80000);
        Game.renderMode = 3;
        try {
            Unit.markDirtyCells(80, 12, 15, 15);
        } finally {
            // Restored in finally, so a failure here cannot leave later tests in mode 3.
            Game.renderMode = 0;
        }
        assertTrue((lane[0].flags & 0x80000) != 0);
        assertFalse(lane[0].canMoveTo(4, false));
        assertTrue(lane[0].canMoveTo(1, false));
    }
}
