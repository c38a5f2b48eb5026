/*
 * Reads and writes save data through a MIDP RecordStore, or for reading a resource bundled with
 * the application, depending on mode. open finds a name in the string table. openFromBytes tries a
 * record store first and, when reading, falls back to getResourceAsStream. Reads use the buffered
 * first record when a store opened, else the input stream, and each write appends one record.
 * readInt and readShort decode little-endian values through scratch, while writeShort and writeInt
 * encode into a caller's array. Failed reads and writes call close, which releases what the
 * current mode opened.
 */
package unnamed;

import com.ea.simsdj.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStream {

    public main midlet;
    public InputStream input = null;
    public RecordStore recordStoreIn = null;
    public RecordStore recordStoreOut = null;
    // 1 = reading, 2 = writing
    public int mode;
    /**
     * Bytes consumed so far, counting through buffer or the input stream.
     */
    public int position;
    /**
     * Holds a copy of record 1 when reading from a record store; null when reading from a
     * resource.
     */
    public byte[] buffer = null;
    public byte[] scratch = new byte[4];

    public final void init(main midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;
    }

    public final boolean open(int textId) {
        // textId selects an offset into the shared string data, where the store or resource name
        // starts.
        return openFromBytes(this.midlet.game.strings.data, this.midlet.game.strings.offsets[textId]);
    }

    public final boolean openFromBytes(byte[] data, int offset) {
        // Mode 3 or missing data returns false without closing or changing any state.
        if (this.mode != 3 && data != null) {
            // Closes first so any store or stream from a previous open is released.
            close();
            this.midlet.game.strings.owner.sleep(10);
            int length = this.midlet.game.strings.stringLength(data, offset);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(length);
            byteArrayOutputStream.write(data, offset, length);
            // The same slash-prefixed, trimmed name serves as the record store name and the
            // resource path.
            String name = new StringBuffer().append("/").append(byteArrayOutputStream.toString()).toString().trim();
            if (openStore(name)) {
                return true;
            }
            // A write never falls back to a resource, because resources can only be read.
            if (this.mode == 2) {
                return false;
            }
            // fall back to a resource bundled with the application
            try {
                // Errors are swallowed and input stays null, so the method returns false.
                this.input = this.midlet.getClass().getResourceAsStream(name);
                this.position = 0;
            } catch (Exception e) {
            }
            if (this.input != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean readInto(byte[] dest, int length) {
        return readChunk(dest, 0, length);
    }

    /**
     * All or nothing: either length bytes land at dest[offset..], or the stream is closed and
     * false returned.
     */
    public final boolean readChunk(byte[] dest, int offset, int length) {
        if (this.mode != 1) {
            return false;
        }
        if (this.recordStoreIn == null || this.buffer == null) {
            try {
                // A short read from the stream counts as a failure.
                if (this.input.read(dest, offset, length) == length) {
                    this.position += length;
                    return true;
                }
            } catch (IOException e) {
            }
        } else if (this.position + length <= this.buffer.length) {
            for (int i = offset; i < offset + length; i++) {
                dest[i] = this.buffer[this.position];
                this.position = this.position + 1;
            }
            return true;
        }
        close();
        return false;
    }

    /**
     * May return fewer bytes than asked; from the buffer it clamps to what remains, returning 0 at
     * the end.
     */
    public final int readSome(byte[] dest, int length) {
        if (this.mode != 1) {
            return 0;
        }
        if (this.recordStoreIn == null || this.buffer == null) {
            try {
                int read = this.input.read(dest, 0, length);
                this.position += read;
                return read;
            } catch (IOException e) {
                close();
                return 0;
            }
        } else {
            if (length > this.buffer.length - this.position) {
                length = this.buffer.length - this.position;
            }
            for (int i = 0; i < length; i++) {
                dest[i] = this.buffer[this.position];
                this.position = this.position + 1;
            }
            return length;
        }
    }

    public final boolean write(byte[] data, int length) {
        if (this.mode != 2) {
            return false;
        }
        try {
            // Each call adds a new record, so records follow the order of the writes.
            this.recordStoreOut.addRecord(data, 0, length);
            return true;
        } catch (RecordStoreException e) {
            close();
            return false;
        }
    }

    public final void close() {
        try {
            // Releases only what the current mode opens, and ignores close errors.
            if (this.mode == 1) {
                if (this.input != null) {
                    this.input.close();
                }
                this.input = null;
                if (this.recordStoreIn != null) {
                    this.recordStoreIn.closeRecordStore();
                }
                this.recordStoreIn = null;
                this.buffer = null;
            } else if (this.mode == 2) {
                if (this.recordStoreOut != null) {
                    this.recordStoreOut.closeRecordStore();
                }
                this.recordStoreOut = null;
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    public final int readInt() {
        readInto(this.scratch, 4);
        // Little-endian: scratch bytes 01 00 00 00 give 1.
        return ((this.scratch[3] & 255) << 24) | ((this.scratch[2] & 255) << 16) | ((this.scratch[1] & 255) << 8) | (this.scratch[0] & 255);
    }

    public final short readShort() {
        readInto(this.scratch, 2);
        // For example, scratch bytes 0x34, 0x12 give 0x1234.
        return (short) (((this.scratch[1] & 255) << 8) | (this.scratch[0] & 255));
    }

    public final byte readByte() {
        readInto(this.scratch, 1);
        return this.scratch[0];
    }

    /**
     * Returns the byte count so callers can advance their offset.
     */
    public final int writeShort(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value & 255);
        dest[offset + 1] = (byte) ((value >> 8) & 255);
        return 2;
    }

    public final int writeInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value & 255);
        dest[offset + 1] = (byte) ((value >> 8) & 255);
        dest[offset + 2] = (byte) ((value >> 16) & 255);
        dest[offset + 3] = (byte) ((value >> 24) & 255);
        return 4;
    }

    public final boolean openStore(String name) {
        try {
            if (this.mode == 1) {
                this.buffer = null;
                // A missing store throws, and the catch below returns false, so openFromBytes
                // tries the resource instead.
                this.recordStoreIn = RecordStore.openRecordStore(name, false);
                if (this.recordStoreIn != null) {
                    this.buffer = new byte[this.recordStoreIn.getRecordSize(1)];
                    if (this.buffer != null) {
                        // getRecord returns the record's bytes, replacing the array allocated just
                        // before.
                        this.buffer = this.recordStoreIn.getRecord(1);
                    }
                    this.position = 0;
                }
                if (this.recordStoreIn == null || this.buffer == null) {
                    return false;
                }
                return true;
            } else if (this.mode != 2) {
                return false;
            } else {
                // writing always starts from an empty store
                try {
                    // A missing store is fine here; only the delete error is ignored.
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreNotFoundException e) {
                }
                this.recordStoreOut = RecordStore.openRecordStore(name, true);
                if (this.recordStoreOut != null) {
                    return true;
                }
                return false;
            }
        } catch (RecordStoreException e) {
            close();
            return false;
        }
    }
}
