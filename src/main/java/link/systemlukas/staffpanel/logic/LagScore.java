package link.systemlukas.staffpanel.logic;

/** Per-chunk lag score: entities plus double-weighted tile entities. Pure. */
public final class LagScore {
    private LagScore() {}
    /**
     * 10 entities and 4 tile entities score 18.
     */
    public static int score(int entities, int tileEntities) { return entities + 2 * tileEntities; }
}
