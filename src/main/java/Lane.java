/*
 * One lane: the units that hang from a lane anchor. Game fills and updates it; Unit reads it to
 * reach the units of its lane and to flag pushes and clears.
 */
public final class Lane {

    /**
     * The lane's units in the order they were placed; the anchor is one of them.
     */
    public Unit[] units = new Unit[Unit.MAX_UNITS];
    public int unitCount;
    /**
     * The unit the others follow; null once it has left the lane.
     */
    public Unit anchor;
    /**
     * Lock bits of the lane's units; each unlock event takes one off.
     */
    public int lockedCount;
    /**
     * Set by a push-down unit; updateLanes moves the lane one row down and clears it.
     */
    public boolean triggerPushDown;
    /**
     * Set by a clear unit; updateLanes schedules every unlocked unit and clears it.
     */
    public boolean triggerClear;
    public int initialCount;
    public int dropTimer;
    public int dropCountdown;
}
