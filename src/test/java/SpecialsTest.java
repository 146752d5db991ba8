import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/*
 * The special kinds and flags: each group set off as the running game sets it off, by a shot's
 * contact (Unit.schedulePop) or by a shot itself.
 */
public class SpecialsTest {

    private Game game;

    @Before
    public void start() {
        game = Phone.start();
    }

    /**
     * Fires a kind-1 shot straight up and runs until it has attached; under an anchor at x 88 it
     * lands at phase 1, group -2, touching phases 0 and 1 of group -1.
     */
    private void fireUpAndAttach() {
        GameTest.fireUp(game, 1);
        for (int i = 0; i < 40 && (i == 0 || Unit.hasFlyingUnits()); i++) Phone.frames(1);
        assertFalse(Unit.hasFlyingUnits());
    }

    @Test
    public void blastShakesAndPopsNeighboursAndTheirNeighbours() {
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 10}, {1, -1, 2}, {-1, -1, 0},
                {-2, -1, 4}});
        fireUpAndAttach();
        // Kind 10 set the shake going: it counts down frame by frame.
        Phone.frames(2);
        assertTrue(Game.shakeTicks > 0 && Game.shakeTicks < 15);
        // The unit two steps from the blast pops before the dropped lane's pops begin.
        Phone.frames(3);
        assertTrue((lane[4].flags & 0x20000) != 0 || lane[4].laneIndex == -1);
        assertEquals(0, Game.lanes[0].unitCount);
    }

    @Test
    public void colourBombPopsEveryUnitOfItsColourInTheLane() {
        // The lane's last unit is of the bomb's colour too.
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {-1, 0, 2}, {1, 0, 14}, {0, -1, 2}});
        Unit.schedulePop(lane[2], 0, false);
        Phone.frames(6);
        assertEquals(1, Game.lanes[0].unitCount);
        assertSame(lane[0], Game.lanes[0].units[0]);
    }

    @Test
    public void chainTurnsItsNeighboursToFortyAndTheyPopTogether() {
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 21}, {1, -1, 2}, {-1, -1, 0}});
        fireUpAndAttach();
        assertEquals(40, lane[0].kind);
        assertEquals(40, lane[1].kind);
        assertEquals(40, lane[3].kind);
        Unit.schedulePop(lane[3], 0, false);
        Phone.frames(7);
        assertEquals(0, Game.lanes[0].unitCount);
    }

    @Test
    public void rowPopsItsRowAndClearPopsTheLane() {
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 1}, {1, -1, 22}, {2, -1, 0},
                {3, -1, 1}});
        Unit.schedulePop(lane[2], 0, false);
        Phone.frames(5);
        assertEquals(1, Game.lanes[0].unitCount);

        lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {1, 0, 1}, {2, 0, 23}, {0, -1, 0}});
        Unit.schedulePop(lane[2], 0, false);
        Phone.frames(3);
        assertTrue(lane[3].pendingTicks >= 0 || lane[3].laneIndex != 0);
        Phone.frames(4);
        assertEquals(0, Game.lanes[0].unitCount);
    }

    @Test
    public void spawnerFillsItsFreeSlotsAndStays() {
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 25}});
        Unit.schedulePop(lane[1], 0, false);
        Phone.frames(2);
        // Slots to the right, below and to the left are free; up-right is the anchor.
        assertEquals(7, Game.lanes[0].unitCount);
        assertEquals(0, lane[1].laneIndex);
        assertTrue(lane[1].kind < 8);
        // Suppressed, it leaves its lane as it pops.
        lane[1].kind = 25;
        lane[1].flags |= 0x800;
        Unit.schedulePop(lane[1], 0, false);
        Phone.frames(1);
        assertEquals(-2, lane[1].laneIndex);
    }

    @Test
    public void pushesMoveTheLane() {
        Unit[] lane = GameTest.hang(88, 60, new int[][] {{0, 0, 3}, {0, -1, 26}, {-1, 0, 28}, {1, 0, 29},
                {1, -1, 27}});
        Unit.schedulePop(lane[1], 0, false);
        Phone.frames(3);
        assertEquals(73, lane[0].screenY);
        Unit.schedulePop(lane[2], 0, false);
        Phone.frames(20);
        assertTrue(lane[0].screenX < 82);
        int x = lane[0].screenX;
        Unit.schedulePop(lane[3], 0, false);
        Phone.frames(20);
        assertTrue(lane[0].screenX > x + 6);
        Unit.schedulePop(lane[4], 0, false);
        Phone.frames(20);
        assertTrue(lane[0].screenY < 67);
    }

    @Test
    public void itemInTheLevelIsPickedUpOnceAndOwned() {
        // Stage 2 holds the item flags; until the item is owned they load as kinds 35 and 41.
        Game.currentStage = 2;
        Unit.resetAllUnits();
        Game.nextStage();
        Unit item = null;
        for (int i = 0; i < Unit.activeCount; i++) {
            if ((Unit.activeUnits[i].flags & 0x1000) != 0) item = Unit.activeUnits[i];
        }
        assertFalse(Game.isItemOwned(Game.itemId));
        assertEquals(35, item.kind);
        Unit.schedulePop(item, 0, false);
        Phone.frames(2);
        assertEquals(Game.itemValue, Game.score);
        assertTrue(Game.isItemOwned(Game.itemId));
        Unit.resetAllUnits();
        Game.nextStage();
        for (int i = 0; i < Unit.activeCount; i++) {
            assertTrue(Unit.activeUnits[i].kind != 35 && Unit.activeUnits[i].kind != 41);
        }
    }

    @Test
    public void unlockersTakeOffOneLockOfTheirGroup() {
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {1, 0, 0}, {2, 0, 0}, {-1, 0, 31},
                {-2, 0, 32}});
        lane[1].flags |= 1 | 2;
        lane[2].flags |= 8;
        Game.lanes[0].lockedCount = 3;
        // A locked unit survives its own pop.
        Unit.schedulePop(lane[2], 0, false);
        Phone.frames(1);
        assertEquals(0, lane[2].laneIndex);
        Unit.schedulePop(lane[3], 0, false);
        Phone.frames(3);
        assertEquals(2, lane[1].flags & 0x3F);
        assertEquals(8, lane[2].flags & 0x3F);
        Unit.schedulePop(lane[4], 0, false);
        Phone.frames(3);
        assertEquals(0, lane[2].flags & 0x3F);
        assertEquals(1, Game.lanes[0].lockedCount);
    }

    @Test
    public void wildcardTakesTheShotsColourAndCoveredUnitsAreRevealed() {
        // The shot touches the wildcard and a covered kind-2 unit; the wildcard joins it and the
        // kind-1 unit beyond.
        Unit[] lane = GameTest.hang(88, 20, new int[][] {{0, 0, 3}, {0, -1, 11}, {1, -1, 2}, {-1, -1, 1}});
        lane[2].flags |= 0x40;
        fireUpAndAttach();
        assertEquals(1, lane[1].kind);
        assertEquals(0, lane[2].flags & 0x40);
        assertEquals(24, lane[2].flashSprite);
        Phone.frames(6);
        assertEquals(300, Game.score);
    }
}
