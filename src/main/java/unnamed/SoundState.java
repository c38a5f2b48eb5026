/*
 * Holds one player's career: DJ name, money, level, playlist, gear, four rows of up to 25 unlocked
 * symbols with a mark byte each, and up to 40 song slots. loadProgress and saveProgress move the
 * career, plus the first 11 venue records, to and from store 906 through the canvas reader and
 * writer. loadSongs and saveSongs do the same for the song list. Each record begins and ends with
 * the same marker from canvas.saveMarker, and a load that reads two different markers is rejected.
 * canvas.busyDepth is raised for the length of each read or write. Symbols are identified as row *
 * 25 + symbol, and addSymbol keeps each row sorted.
 */
package unnamed;

public final class SoundState
{
    public int songCount;
    /**
     * Entries stay null until allocateSongs runs.
     */
    public Slot[] songs = new Slot[40];
    public byte[] rowCounts = new byte[4];
    /**
     * Row i uses only its first rowCounts[i] entries.
     */
    public byte[][] rowSymbols = new byte[4][25];
    public byte[][] rowMarks = new byte[4][25];
    public int coins;
    public int totalEarned;
    public byte level;
    public byte[] djName = new byte[13];
    public byte playlistCapacity;
    public byte playlistLength;
    public byte trickMask;
    public byte unlockedGroups;
    public byte[] gear = new byte[7];
    public byte[] playlist = new byte[12];
    public int lastUnlocked;

    public static final class Slot
    {
        public byte nameSize;
        public byte[] name = new byte[13];
        public byte[] symbols = new byte[4];
        public byte tempoIndex;
        public int rating;
        public int score;
        public int offset;
        public byte[] laneAccuracies = new byte[4];
    }

    /**
     * Must run before loadSongs or any other access to songs, since every slot starts null.
     */
    public final void allocateSongs(Canvas2 canvas)
    {
        for (int i = 0; i < 40; i++) this.songs[i] = new Slot();
    }

    /**
     * Field order must match saveProgress exactly. The leading and trailing shorts must be equal, or
     * the load is rejected. On failure the fields already hold the read values and are not
     * restored.
     */
    public final boolean loadProgress(Canvas2 canvas, SoundSlot[] venues)
    {
        // If the store cannot be opened, nothing has been read and busyDepth is left unchanged.
        if(!canvas.reader.open(906)) return false;
        canvas.busyDepth++;
        short startMarker = canvas.reader.readShort();
        for(int i = 0 ; i < 13 ; i++) djName[i] = canvas.reader.readByte();
        coins = canvas.reader.readInt();
        totalEarned = canvas.reader.readInt();
        this.level = canvas.reader.readByte();
        this.playlistCapacity = canvas.reader.readByte();
        this.playlistLength = canvas.reader.readByte();
        this.trickMask = canvas.reader.readByte();
        this.unlockedGroups = canvas.reader.readByte();
        for(int i = 0 ; i < 12 ; i++) playlist[i] = canvas.reader.readByte();
        for(int i = 0 ; i < 7 ; i++) gear[i] = canvas.reader.readByte();
        // Only the first 11 venues are stored, 14 bytes each.
        for(int i = 0 ; i < 11 ; i++)
        {
            venues[i].goal = canvas.reader.readByte();
            venues[i].requiredLevel = canvas.reader.readByte();
            venues[i].levelReward = canvas.reader.readByte();
            venues[i].id = canvas.reader.readByte();
            for (int j = 0; j < 6; j++) venues[i].requirements[j] = canvas.reader.readByte();
            venues[i].range[0] = canvas.reader.readByte();
            venues[i].range[1] = canvas.reader.readByte();
            venues[i].target = canvas.reader.readByte();
            venues[i].flags = canvas.reader.readByte();
        }
        for(int i = 0 ; i < 4 ; i++)
        {
            rowCounts[i] = canvas.reader.readByte();
            // Only the stored count of pairs follows each row count, so the record length depends
            // on the rows.
            for(int j = 0 ; j < rowCounts[i] ; j++)
            {
                rowSymbols[i][j] = canvas.reader.readByte();
                rowMarks[i][j] = canvas.reader.readByte();
            }
        }
        short endMarker = canvas.reader.readShort();
        canvas.reader.close();
        canvas.busyDepth--;
        if (startMarker == endMarker) return true;
        return false;
    }

    public final void saveProgress(Canvas2 canvas, SoundSlot[] venues)
    {
        // write the state to persistant storage
        if(canvas.writer.open(906))
        {
            canvas.busyDepth++;
            int pos;
            // With the 2-byte markers and 4-byte ints that the song sizing below also assumes, a
            // record with all four rows full is 407 bytes, so 413 bytes is enough.
            byte[] data = new byte[413];

            pos = 0;
            int marker = canvas.saveMarker();
            pos += canvas.writer.writeShort(data, pos, marker);
            for(int i = 0 ; i < 13 ; i++) data[pos++] = djName[i];
            pos += canvas.writer.writeInt(data, pos, this.coins);
            pos += canvas.writer.writeInt(data, pos, this.totalEarned);
            data[pos++] = this.level;
            data[pos++] = this.playlistCapacity;
            data[pos++] = this.playlistLength;
            data[pos++] = this.trickMask;
            data[pos++] = this.unlockedGroups;
            for(int i = 0 ; i < 12 ; i++) data[pos++] = playlist[i];
            for(int i = 0 ; i < 7 ; i++) data[pos++] = gear[i];
            for(int i = 0 ; i < 11 ; i++)
            {
                 data[pos++] = venues[i].goal;
                 data[pos++] = venues[i].requiredLevel;
                 data[pos++] = venues[i].levelReward;
                 data[pos++] = venues[i].id;
                 for(int j = 0 ; j < 6 ; j++) data[pos++] = venues[i].requirements[j];
                 data[pos++] = venues[i].range[0];
                 data[pos++] = venues[i].range[1];
                 data[pos++] = venues[i].target;
                 // bit 0x10 is not saved
                 data[pos++] = (byte) (venues[i].flags & ~0x10);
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
            pos += canvas.writer.writeShort(data, pos, marker);
            // Only the first pos bytes are written, so fewer filled rows give a shorter record.
            canvas.writer.write(data, pos);
            canvas.writer.close();
            canvas.busyDepth--;
        }
    }

    /**
     * Returns the number of songs read, or -1 when the open fails or the markers differ; on a
     * mismatch songCount is reset to 0.
     */
    public final int loadSongs(Canvas2 canvas, int storeId)
    {
        // Slots are filled in order from 0; songCount comes from a signed byte in the record.
        if(!canvas.reader.open(storeId)) return -1;
        canvas.busyDepth++;
        short startMarker = canvas.reader.readShort();
        this.songCount = canvas.reader.readByte();
        for(int i = 0 ; i < this.songCount ; i++)
        {
            this.songs[i].nameSize = canvas.reader.readByte();
            // Exactly nameSize bytes are read into the 13-byte name buffer.
            canvas.reader.readInto(this.songs[i].name, this.songs[i].nameSize);
            canvas.reader.readInto(this.songs[i].symbols, 4);
            this.songs[i].tempoIndex = canvas.reader.readByte();
            this.songs[i].rating = canvas.reader.readInt();
            this.songs[i].score = canvas.reader.readInt();
            canvas.reader.readInto(this.songs[i].laneAccuracies, 4);
        }
        short endMarker = canvas.reader.readShort();
        canvas.reader.close();
        canvas.busyDepth--;
        if (startMarker == endMarker) return songCount;
        this.songCount = 0;
        return -1;
    }

    public final void saveSongs(Canvas2 canvas)
    {
        byte data[];
        int pos;
        // Saving always targets store 904, while loadSongs reads from whatever store id it is
        // given.
        if(!canvas.writer.open(904)) return ;
        canvas.busyDepth++;
        // 31 bytes per song allows for a name of up to 13 bytes. The 5 extra bytes hold the two
        // markers and songCount.
        data = new byte[ 5 + 31 * this.songCount ];
        pos = 0;
        int marker = canvas.saveMarker();
        pos += canvas.writer.writeShort(data, pos, marker);
        data[pos++] = (byte) this.songCount;
        for(int j = 0 ; j < this.songCount ; j++)
        {
            data[pos++] = this.songs[j].nameSize;
            // Only nameSize bytes of the name are stored, matching the readInto call in loadSongs.
            for(int k = 0 ; k < this.songs[j].nameSize ; k++)
            {
                data[pos++] = this.songs[j].name[k];
            }
            for(int k = 0 ; k < 4 ; k++)
            {
                data[pos++] = this.songs[j].symbols[k];
            }
            data[pos++] = this.songs[j].tempoIndex;
            pos += canvas.writer.writeInt(data, pos, this.songs[j].rating);
            pos += canvas.writer.writeInt(data, pos, this.songs[j].score);
            for(int k = 0 ; k < 4 ; k++)
            {
                data[pos++] = this.songs[j].laneAccuracies[k];
            }
        }
        pos += canvas.writer.writeShort(data, pos, marker);
        canvas.writer.write(data, pos);
        canvas.writer.close();
        canvas.busyDepth--;
    }

    public final byte[] nameOf(int i) { return songs[i].name; }

    /**
     * Returns 0 when songCount is 0 or all scores are negative.
     */
    public final int findBestSong()
    {
        // The strict comparison keeps the first of several equal scores: scores 5, 9, 9 return 1.
        int best = 0;
        int bestScore = -1;
        for(int k = 0 ; k < this.songCount ; k++)
        {
            if(this.songs[k].score > bestScore)
            {
                best = k;
                bestScore = this.songs[k].score;
            }
        }
        return best;
    }

    public final int findTopSymbols(int[] results)
    {
        // Counts how often each symbol appears in each row across the songs; every symbol must lie
        // between 0 and 24.
        int counts[][] = new int[4][25];
        for(int i = 0 ; i < 4 ; i++)
        {
            for(int j = 0 ; j < 25 ; j++)
            {
                counts[i][j] = 0;
            }
        }
        for(int i = 0 ; i < this.songCount ; i++)
        {
            for(int j = 0 ; j < 4 ; j++)
            {
          counts[j][this.songs[i].symbols[j]]++;
            }
        }
        int firstCount = 0;
        int secondCount = 0;
        int thirdCount = 0;
        int found = 0;
        for(int row = 0 ; row < 4 ; row++)
        {
            for(int symbol = 0 ; symbol < 25 ; symbol++)
            {
                // Inserts into a descending top three and shifts lower entries down, so results
                // must hold at least three elements. With counts A=2, then B=5, then C=3 the
                // results are B, C, A.
                if(counts[row][symbol] > firstCount)
                {
          thirdCount = secondCount;
          secondCount = firstCount;
          firstCount = counts[row][symbol];
          results[2] = results[1];
          results[1] = results[0];
          results[0] = row * 25 +symbol;
          // found counts insertions; each inserts a different id and the slots fill from 0, so
          // capped at 3 it tells how many leading results are valid.
          found++;
                } else
                if(counts[row][symbol] > secondCount)
                {
          thirdCount = secondCount;
          secondCount = counts[row][symbol];
          results[2] = results[1];
          results[1] = row * 25 + symbol;
          found++;
                } else
                if(counts[row][symbol] > thirdCount)
                {
          thirdCount = counts[row][symbol];
          results[2] = row * 25 + symbol;
          found++;
                }
            }
        }
        if(found > 3) found = 3;
        return found;
    }

    public final void copySongSymbols(int song, int[] dest)
    {
        for(int j = 0 ; j < 4 ; j++)
        {
            // dest must have room for four values, one per row.
            dest[j] = songs[song].symbols[j];
        }
    }

    public final void setSongName(Canvas2 canvas, int song, byte[] name)
    {
        canvas.copyText(this.songs[song].name, 0, name, 0);
        // nameSize is one more than the length canvas.textLength reports for name.
        this.songs[song].nameSize = (byte) (canvas.textLength(name, 0) + 1);
    }

    /**
     * The symbol's slot bit must be set in unlockedGroups, and rows hold no duplicates.
     */
    public final boolean canAddSymbol(BattleScreen battle, int row, int item)
    {
        // Example: an item in note group 2 needs bit 1 << 2, which is 4, set in unlockedGroups.
        int slot = battle.noteGroup(item);
        int check = 1 << slot;
        if((this.unlockedGroups & check) == 0) return false;
        for(int index = 0 ; index < this.rowCounts[row] ; index++)
        {
            if(this.rowSymbols[row][index] == item) return false;
        }
        return true;
    }

    public final void addSymbol(BattleScreen battle, int row, int item)
    {
        if(!canAddSymbol(battle, row, item)) return;

        byte prevSymbol;
        byte temp;
        int prevNoteValue;
        int symbol;
        int swapped;
        // The row must have room: this method does not check the 25 limit; unlockRandom does.
        temp = this.rowCounts[row]++;
        this.rowSymbols[row][temp] = (byte) item;
        this.rowMarks[row][temp] = 1;
        // Records the unlocked symbol as row * 25 + item.
        this.lastUnlocked = item + row * 25;

        // bubble the new entry into place, ordered by note value, then by symbol
        swapped=1;
        // Passes repeat until one makes no swap; each mark moves with its symbol.
        while(swapped != 0)
        {
            swapped = 0;
            prevSymbol = this.rowSymbols[row][0];
            temp = this.rowMarks[row][0];
            prevNoteValue = battle.noteRows[row][prevSymbol];
            for(int index = 1 ; index < this.rowCounts[row] ; index++)
            {
                symbol = this.rowSymbols[row][index];
                byte mark = this.rowMarks[row][index];
                int noteValue = battle.noteRows[row][symbol];
                if(prevNoteValue > noteValue || (prevNoteValue == noteValue && prevSymbol > symbol))
                {
                    this.rowSymbols[row][index] = prevSymbol;
                    this.rowSymbols[row][index - 1] = (byte) symbol;
                    this.rowMarks[row][index] = temp;
                    this.rowMarks[row][index - 1] = mark;
                    swapped = 1;
                }
                prevSymbol = (byte) symbol;
                temp = mark;
                prevNoteValue = noteValue;
            }
        }
    }

    public final boolean unlockRandom(BattleScreen battle, int mask)
    {
        int valid = 0;
        for(int index = 0 ; index < 4 ; index++)
        {
            // Bits 0 to 3 of mask select rows, and rows that already hold 25 symbols are left out.
            if((mask & (1 << index)) != 0)
            {
                if(this.rowCounts[index] < 25) valid |= 1 << index;
            }
        }
        if(valid == 0) return false;
        int count = 0;
        int[] items = new int[100];
        for(int row = 0 ; row < 4 ; row++)
        {
            if((valid & (1 << row)) != 0)
            {
                // Candidates are stored as row * 25 + symbol; at most four rows of 25 fit in the
                // 100 slots.
                for (int symbol = 0; symbol < 25; symbol++) if (canAddSymbol (battle, row, symbol)) items[count++] = symbol + row * 25;
            }
        }
        if(count == 0) return false;
        // The value returned by random(count) is used directly as an index into the candidates;
        // for example a candidate 57 decodes to row 2, symbol 7.
        count = battle.display.random(count);
        addSymbol(battle, items[count] / 25, items[count] % 25);
        return true;
    }

    public final int indexOfSymbol(int song, int row)
    {
        // Returns the song's symbol position within its row; a symbol absent from the row gives 0,
        // the same as one found first.
        byte symbol = this.songs[song].symbols[row];
        for(int k = 0 ; k < this.rowCounts[row] ; k++)
        {
            if(this.rowSymbols[row][k] == symbol) return k;
        }
        return 0;
    }

    public final void reset()
    {
        this.djName[0] = 0;
        this.coins = 0;
        this.level = 0;
        this.totalEarned = 0;
        this.playlistLength = 0;
        // A new career starts with 6 playlist places, and -1 marks each of the 12 slots empty.
        this.playlistCapacity = 6;
        this.trickMask = 0;
        this.unlockedGroups = 0;
        for(int i = 0 ; i < 12 ; i++) this.playlist[i] = -1;
        for(int i = 0 ; i < 7 ; i++) this.gear[i] = 0;
        // Setting the counts to 0 empties the rows while leaving the stored symbols and marks in
        // the arrays.
        for(int i = 0 ; i < 4 ; i++) rowCounts[i] = 0;
    }

    public final void grantGear(int item)
    {
        // Items 0 to 6 each set their own gear slot to a fixed value; any other item is ignored.
        switch(item)
        {
            case 0: gear[item] = 5; break;
            case 1: gear[item] = -6; break;
            case 2: gear[item] = 100; break;
            case 3: gear[item] = 50; break;
            case 4: gear[item] = 1; break;
            case 5: gear[item] = 1; break;
            case 6: gear[item] = 1; break;
        }
    }

    public final boolean hasGearCharges()
    {
        // Only slots 4 to 6 count, and grantGear sets each of them to 1.
        for(int j = 4 ; j < 7 ; j++)
        {
            if(gear[j] != 0) return true;
        }
        return false;
    }

    /**
     * Shifts later slots down one place and marks the freed last slot -1. If playlistLength is already
     * 0, slot 0 is cleared.
     */
    public final void removeFromPlaylist(int index)
    {
        if(playlistLength > 0) playlistLength--;
        // Example: length 3 holding a, b, c with index 0 becomes length 2 holding b, c, -1.
        for(int i = index ; i < playlistLength ; i++) playlist[i] = playlist[i + 1];
        playlist[playlistLength] = -1;
    }

    public final void clearMarks()
    {
        // Resets the mark on every one of the 100 row positions, used or not.
        for(int i = 0 ; i < 4 ; i++)
        {
            for(int k = 0 ; k < 25 ; k++) rowMarks[i][k] = 0;
        }
    }
}
