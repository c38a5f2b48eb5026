package unnamed;

/**
 * One slot of a menu mode: a text or an image, or an area that the mode's handler draws itself.
 */
public final class ItemSlot {
    public int textId;
    public int kind;
    public int action;
    public int value;
    public int flags;
    public byte frame;
    /**
     * x and y are where the slot is drawn; animate moves them toward left and top.
     */
    public short x;
    public short y;
    /**
     * The laid-out box: right is left + width and bottom is top + height.
     */
    public short left;
    public short top;
    public short right;
    public short bottom;
    public int width;
    public int height;
    public int padding;
    public int font;
    public int timer;
    public int animState;
    public byte lineCount;
    public int cursorPos;
    public int style;
    public int soundId;
    public int vibrateMs;
}
