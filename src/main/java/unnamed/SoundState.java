package unnamed;

/**
 * Save data and symbol rows. Each of the 4 rows holds up to 25 symbols, stored as row * 25 +
 * symbol (0 to 99) where a flat index is used.
 */
public final class SoundState
{
    public int count;
    public Slot[] channels = new Slot[40];
    public byte[] rowCounts = new byte[4];
    public byte[][] rowSymbols = new byte[4][25];
    public byte[][] rowMarks = new byte[4][25];
    public int timer;
    public int counter;
    public byte level;
    public byte[] sessionKey = new byte[13];
    public byte phase;
    public byte phaseCount;
    public byte savedFlags;
    public byte slotMask;
    public byte[] trackValues = new byte[7];
    public byte[] trackSlots = new byte[12];
    public int lastUnlocked;

    public static final class Slot
    {
        public byte size;
        public byte[] data = new byte[13];
        public byte[] symbols = new byte[4];
        public byte flags;
        public int position;
        public int loudness;
        public int offset;
        public byte[] extra = new byte[4];
    }

    public final void allocateChannels(Canvas2 io)
    {
        for (int i = 0; i < 40; i++) this.channels[i] = new Slot();
    }

    /**
     * Field order must match save exactly. The leading and trailing shorts must be equal, or
     * the load is rejected. On failure the fields already hold the read values and are not
     * restored.
     */
    public final boolean loadSlots(Canvas2 io, SoundSlot[] channels)
    {
        if(!io.reader.open(906)) return false;
        io.busyDepth++;
        short checksum = io.reader.readShort();
        for(int i = 0 ; i < 13 ; i++) sessionKey[i] = io.reader.readByte();
        timer = io.reader.readInt();
        counter = io.reader.readInt();
        this.level = io.reader.readByte();
        this.phase = io.reader.readByte();
        this.phaseCount = io.reader.readByte();
        this.savedFlags = io.reader.readByte();
        this.slotMask = io.reader.readByte();
        for(int i = 0 ; i < 12 ; i++) trackSlots[i] = io.reader.readByte();
        for(int i = 0 ; i < 7 ; i++) trackValues[i] = io.reader.readByte();
        // Only the first 11 channels are stored, 14 bytes each.
        for(int i = 0 ; i < 11 ; i++)
        {
            channels[i].goal = io.reader.readByte();
            channels[i].requiredLevel = io.reader.readByte();
            channels[i].levelReward = io.reader.readByte();
            channels[i].id = io.reader.readByte();
            for (int j = 0; j < 6; j++) channels[i].requirements[j] = io.reader.readByte();
            channels[i].range[0] = io.reader.readByte();
            channels[i].range[1] = io.reader.readByte();
            channels[i].target = io.reader.readByte();
            channels[i].flags = io.reader.readByte();
        }
        for(int i = 0 ; i < 4 ; i++)
        {
            rowCounts[i] = io.reader.readByte();
            // A stored row count above 25 would overrun the row arrays.
            for(int j = 0 ; j < rowCounts[i] ; j++)
            {
                rowSymbols[i][j] = io.reader.readByte();
                rowMarks[i][j] = io.reader.readByte();
            }
        }
        short counter = io.reader.readShort();
        io.reader.close();
        io.busyDepth--;
        if (checksum == counter) return true;
        return false;
    }

    public final void save(Canvas2 io, SoundSlot[] channels)
    {
        // write the state to persistant storage
        if(io.writer.open(906))
        {
            io.busyDepth++;
            int pos;
            // 413 bytes is enough for a full save: 2+13+4+4+5+12+7 header bytes, 11*14 channel
            // bytes, 4 counts plus 4*25*2 symbol bytes, and a 2-byte trailer.
            byte[] data = new byte[413];

            pos = 0;
            // The same marker is written at both ends, and the readers compare the two to detect a
            // save that was cut short.
            int size = io.saveMarker();
            pos += io.writer.writeShort(data, pos, size);
            for(int i = 0 ; i < 13 ; i++) data[pos++] = sessionKey[i];
            pos += io.writer.writeInt(data, pos, this.timer);
            pos += io.writer.writeInt(data, pos, this.counter);
            data[pos++] = this.level;
            data[pos++] = this.phase;
            data[pos++] = this.phaseCount;
            data[pos++] = this.savedFlags;
            data[pos++] = this.slotMask;
            for(int i = 0 ; i < 12 ; i++) data[pos++] = trackSlots[i];
            for(int i = 0 ; i < 7 ; i++) data[pos++] = trackValues[i];
            for(int i = 0 ; i < 11 ; i++)
            {
                 data[pos++] = channels[i].goal;
                 data[pos++] = channels[i].requiredLevel;
                 data[pos++] = channels[i].levelReward;
                 data[pos++] = channels[i].id;
                 for(int j = 0 ; j < 6 ; j++) data[pos++] = channels[i].requirements[j];
                 data[pos++] = channels[i].range[0];
                 data[pos++] = channels[i].range[1];
                 data[pos++] = channels[i].target;
                 // bit 0x10 is not saved
                 data[pos++] = (byte) (channels[i].flags & ~0x10);
            }
            for(int i = 0 ; i < 4 ; i++)
            {
                data[pos++] = rowCounts[i];
                for(int j = 0 ; j < rowCounts[i] ; j++)
                {
                    data[pos++] = rowSymbols[i][j];
                    data[pos++] = rowMarks[i][j];
                }
            }
            pos += io.writer.writeShort(data, pos, size);
            io.writer.write(data, pos);
            io.writer.close();
            io.busyDepth--;
        }
    }

    /**
     * Returns the number of channels read, or -1 when the open fails or the markers differ; on a
     * mismatch count is reset to 0.
     */
    public final int load(Canvas2 io, int serial)
    {
        if(!io.reader.open(serial)) return -1;
        io.busyDepth++;
        short checksum = io.reader.readShort();
        this.count = io.reader.readByte();
        for(int i = 0 ; i < this.count ; i++)
        {
            this.channels[i].size = io.reader.readByte();
            io.reader.readInto(this.channels[i].data, this.channels[i].size);
            io.reader.readInto(this.channels[i].symbols, 4);
            this.channels[i].flags = io.reader.readByte();
            this.channels[i].position = io.reader.readInt();
            this.channels[i].loudness = io.reader.readInt();
            io.reader.readInto(this.channels[i].extra, 4);
        }
        short counter = io.reader.readShort();
        io.reader.close();
        io.busyDepth--;
        if (checksum == counter) return count;
        this.count = 0;
        return -1;
    }

    public final void saveSongs(Canvas2 io)
    {
        byte temp[];
        int i;
        if(!io.writer.open(904)) return ;
        io.busyDepth++;
        // 31 bytes per channel allows for data of up to 13 bytes. The 5 extra bytes hold the two
        // markers and the count.
        temp = new byte[ 5 + 31 * this.count ];
        i = 0;
        int size = io.saveMarker();
        i += io.writer.writeShort(temp, i, size);
        temp[i++] = (byte) this.count;
        for(int j = 0 ; j < this.count ; j++)
        {
            temp[i++] = this.channels[j].size;
            for(int k = 0 ; k < this.channels[j].size ; k++)
            {
                temp[i++] = this.channels[j].data[k];
            }
            for(int k = 0 ; k < 4 ; k++)
            {
                temp[i++] = this.channels[j].symbols[k];
            }
            temp[i++] = this.channels[j].flags;
            i += io.writer.writeInt(temp, i, this.channels[j].position);
            i += io.writer.writeInt(temp, i, this.channels[j].loudness);
            for(int k = 0 ; k < 4 ; k++)
            {
                temp[i++] = this.channels[j].extra[k];
            }
        }
        i += io.writer.writeShort(temp, i, size);
        io.writer.write(temp, i);
        io.writer.close();
        io.busyDepth--;
    }

    public final byte[] nameOf(int i) { return channels[i].data; }

    /**
     * Returns 0 when count is 0 or all loudness values are negative.
     */
    public final int findLoudestChannel()
    {
        int i = 0;
        int j = -1;
        for(int k = 0 ; k < this.count ; k++)
        {
            if(this.channels[k].loudness > j)
            {
                i = k;
                j = this.channels[k].loudness;
            }
        }
        return i;
    }

    /**
     * Fills results with up to three flat symbol indexes, most frequent first, and returns how
     * many are valid. Symbols must be in the range 0 to 24. Ties keep the earlier index.
     */
    public final int findTopSymbols(int[] results)
    {
        int counts[][] = new int[4][25];
        for(int i = 0 ; i < 4 ; i++)
        {
            for(int j = 0 ; j < 25 ; j++)
            {
                counts[i][j] = 0;
            }
        }
        for(int i = 0 ; i < this.count ; i++)
        {
            for(int j = 0 ; j < 4 ; j++)
            {
          counts[j][this.channels[i].symbols[j]]++;
            }
        }
        int i = 0;
        int j = 0;
        int k = 0;
        int m = 0;
        for(int i1 = 0 ; i1 < 4 ; i1++)
        {
            for(int j1 = 0 ; j1 < 25 ; j1++)
            {
                if(counts[i1][j1] > i)
                {
          k = j;
          j = i;
          i = counts[i1][j1];
          results[2] = results[1];
          results[1] = results[0];
          results[0] = i1 * 25 +j1;
          m++;
                } else
                if(counts[i1][j1] > j)
                {
          k = j;
          j = counts[i1][j1];
          results[2] = results[1];
          results[1] = i1 * 25 + j1;
          m++;
                } else
                if(counts[i1][j1] > k)
                {
          k = counts[i1][j1];
          results[2] = i1 * 25 + j1;
          m++;
                }
            }
        }
        if(m > 3) m = 3;
        return m;
    }

    public final void copyRowSymbols(int i, int[] ai)
    {
        for(int j = 0 ; j < 4 ; j++)
        {
            ai[j] = channels[i].symbols[j];
        }
    }

    public final void decodeChannel(Canvas2 io, int i, byte[] data)
    {
        io.copyText(this.channels[i].data, 0, data, 0);
        // Size includes one terminator byte beyond the text length.
        this.channels[i].size = (byte) (io.textLength(data, 0) + 1);
    }

    /**
     * The symbol's slot bit must be set in slotMask, and rows hold no duplicates.
     */
    public final boolean canAddSymbol(BattleScreen battle, int row, int item)
    {
        int slot = battle.slotForLevel(item);
        int check = 1 << slot;
        if((this.slotMask & check) == 0) return false;
        for(int index = 0 ; index < this.rowCounts[row] ; index++)
        {
            if(this.rowSymbols[row][index] == item) return false;
        }
        return true;
    }

    public final void addSymbol(BattleScreen battle, int row, int item)
    {
        if(!canAddSymbol(battle, row, item)) return;

        byte b;
        byte temp;
        int s;
        int d;
        int i;
        // The row must have room: this method does not check the 25 limit; unlockRandom does.
        temp = this.rowCounts[row]++;
        this.rowSymbols[row][temp] = (byte) item;
        this.rowMarks[row][temp] = 1;
        this.lastUnlocked = item + row * 25;

        // bubble the new entry into place, ordered by note value, then by symbol
        i=1;
        while(i != 0)
        {
            i = 0;
            b = this.rowSymbols[row][0];
            temp = this.rowMarks[row][0];
            s = battle.noteRows[row][b];
            for(int index = 1 ; index < this.rowCounts[row] ; index++)
            {
                d = this.rowSymbols[row][index];
                byte t = this.rowMarks[row][index];
                int n = battle.noteRows[row][d];
                if(s > n || (s == n && b > d))
                {
                    this.rowSymbols[row][index] = b;
                    this.rowSymbols[row][index - 1] = (byte) d;
                    this.rowMarks[row][index] = temp;
                    this.rowMarks[row][index - 1] = t;
                    i = 1;
                }
                b = (byte) d;
                temp = t;
                s = n;
            }
        }
    }

    public final boolean unlockRandom(BattleScreen battle, int mask)
    {
        int valid = 0;
        for(int index = 0 ; index < 4 ; index++)
        {
            if((mask & (1 << index)) != 0)
            {
                if(this.rowCounts[index] < 25) valid |= 1 << index;
            }
        }
        if(valid == 0) return false;
        int count = 0;
        int[] items = new int[100];
        for(int index = 0 ; index < 4 ; index++)
        {
            if((valid & (1 << index)) != 0)
            {
                for (int row = 0; row < 25; row++) if (canAddSymbol (battle, index, row)) items[count++] = row + index * 25;
            }
        }
        if(count == 0) return false;
        // items holds flat indexes; dividing by 25 and taking the remainder recovers row and
        // symbol, e.g. 57 is row 2, symbol 7.
        count = battle.display.random(count);
        addSymbol(battle, items[count] / 25, items[count] % 25);
        return true;
    }

    public final int indexOfSymbol(int i, int j)
    {
        byte symbol = this.channels[i].symbols[j];
        for(int k = 0 ; k < this.rowCounts[j] ; k++)
        {
            if(this.rowSymbols[j][k] == symbol) return k;
        }
        // A symbol not found in its row also returns 0, the same as a match at the first position.
        return 0;
    }

    public final void reset()
    {
        this.sessionKey[0] = 0;
        this.timer = 0;
        this.level = 0;
        this.counter = 0;
        this.phaseCount = 0;
        // Restarts phase at 6 and frees every track slot with -1. Row contents stay as they are,
        // but their counts are reset to 0.
        this.phase = 6;
        this.savedFlags = 0;
        this.slotMask = 0;
        for(int i = 0 ; i < 12 ; i++) this.trackSlots[i] = -1;
        for(int i = 0 ; i < 7 ; i++) this.trackValues[i] = 0;
        for(int i = 0 ; i < 4 ; i++) rowCounts[i] = 0;
    }

    public final void setTrackValue(int i)
    {
        switch(i)
        {
            case 0: trackValues[i] = (byte) 5; break;
            case 1: trackValues[i] = (byte) -6; break;
            case 2: trackValues[i] = (byte) 100; break;
            case 3: trackValues[i] = (byte) 50; break;
            case 4: trackValues[i] = (byte) 1; break;
            case 5: trackValues[i] = (byte) 1; break;
            case 6: trackValues[i] = (byte) 1; break;
        }
    }

    public final boolean hasActiveTrack()
    {
        for(int j = 4 ; j < 7 ; j++)
        {
            if(trackValues[j] != 0) return true;
        }
        return false;
    }

    /**
     * Shifts later slots down one place and marks the freed last slot -1. If phaseCount is already
     * 0, slot 0 is cleared.
     */
    public final void removeFromPlaylist(int index)
    {
        if(phaseCount > 0) phaseCount--;
        for(int i = index ; i < phaseCount ; i++) trackSlots[i] = trackSlots[i + 1];
        trackSlots[phaseCount] = -1;
    }

    public final void refresh()
    {
        for(int i = 0 ; i < 4 ; i++)
        {
            for(int k = 0 ; k < 25 ; k++) rowMarks[i][k] = 0;
        }
    }
}
