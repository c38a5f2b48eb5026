package unnamed;

/**
 * Hands out points that the callers keep.
 */
public final class RectPool {
    /**
     * Every call returns a new point, so a caller may keep and change it.
     */
    public final SourceRect obtain() {
        return new SourceRect();
    }
}
