package unnamed;

/**
 * Destination rectangle of a region copy.
 */
public final class DrawState {
    public int x;
    public int y;
    public int width;
    public int height;
}
