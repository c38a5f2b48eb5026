package unnamed;

/**
 * Frame sequences: sequenceStarts[kind] indexes frames, where a value of 0 or more is a frame, -1
 * ends the sequence and any other negative value jumps back by that many entries.
 */
public final class Animation {
    public short[] sequenceStarts;
    /**
     * Entries are read as little-endian s16; the negative ones are sequence controls.
     */
    public short[] frames;
}
