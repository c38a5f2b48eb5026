package unnamed;

/**
 * A point, or the top-left corner of a source region.
 */
public final class SourceRect {
    /**
     * Holders change x and y in place, so a shared point changes for all.
     */
    public int x;
    public int y;
}
