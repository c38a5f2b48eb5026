package unnamed;

/**
 * One venue's values: goal, level needed and reward, requirements per channel, range, target
 * channel mask and flags, with its place and neighbours on the map.
 */
public final class SoundSlot {
    public byte goal;
    public byte requiredLevel;
    public byte levelReward;
    public byte id;
    /**
     * Six entries, one per channel.
     */
    public byte[] requirements = new byte[6];
    public byte[] range = new byte[2];
    public byte target;
    public byte styleIndex;
    /**
     * Bit 2 shows the venue as done; bit 8 is set once its story dialog is over.
     */
    public byte flags;
    public SourceRect position;
    public byte[] neighbours = new byte[4];
}
