/**
 * What ArcherDuel, its TowerAreaManagers and their Animations ask of the game and report to it.
 * Sides are ArcherDuel.SIDE_LEFT and SIDE_RIGHT.
 */
public interface EventSink
{
    /** Tree positions {x, y} relative to the tower's base, one row per tree. */
    public int[][] getLeftTerrain();

    public int[][] getRightTerrain();

    public int getGroundLength();

    public int getLeftX();

    public int getLeftY();

    public int getRightX();

    public int getRightY();

    public boolean isMyTurn();

    public void setBudgets(byte ownBudget, byte otherBudget);

    public void setActivePlayer(int actorNr);

    public void notifyTurnOver();

    /** A shot of the given type hit a component of the tower on the given side. */
    public void recordHit(byte side, int shotType);

    /** The area code (1 to 11) a simulated shot would hit. */
    public void notifyHitArea(int code);

    /** The keep of the given side fell. */
    public void notifyKeepFell(byte side);

    /** Trees of the right tower are tested once the shot passes this x from the tower's base. */
    public int getRightTreeLimit();

    /** Trees of the left tower are tested while the shot is left of this x from the tower's base. */
    public int getLeftTreeLimit();

    /** The message a tower in flight applies: the area code of the shot, or 0 for the trees. */
    public int getHitArea();

    public void animationFinished(String name);
}
