package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The engine's shared objects: points and draw states, the text table (data and offsets per text
 * id), the music state and the song export.
 */
public final class ResourceHost {

    public Canvas2 owner;
    // text table
    public byte[] data;
    public int[] offsets;
    // 2 while a song plays, 0 when stopped
    public int musicState;

    /**
     * Each call gives a new point; nothing is shared between callers.
     */
    public final SourceRect newSourceRect() {
        return new SourceRect();
    }

    public final DrawState newDrawState() {
        return new DrawState();
    }

    public final int stringLength(byte[] b, int off) {
        return owner.textLength(b, off);
    }

    public final void releaseCache() {
        // Drops images that were only drawn (loaded on demand): no use count and not kept.
        for (int id = 0; id < owner.imageSlots.length; id++) {
            // Bit 1 of imageFlags keeps an image; an image with uses left also stays.
            if (owner.imageUses[id] == 0 && (owner.imageFlags[id] & 1) == 0) {
                owner.imageSlots[id].image = null;
            }
        }
    }

    /**
     * Saves the song (parts 941 + part * 25 + parts[part], at the tempo the game has set) as a
     * MIDI ringtone named after it, in the phone's tones folder (or the first file system root)
     * through the file API. level, the song's rating tier 1-3, goes into the file as a text event
     * in a track of its own. True when written; the file stays open in exportFile until exportFile.close().
     */
    public final boolean exportRingtone(byte[] name, int[] parts, int level) {
        if (!owner.hasFileApi) {
            return false;
        }
        BattleScreen game = owner.midlet.game;
        byte[] buf = owner.midiBuffer;
        // the header and tracks as BattleScreen.playMusic builds them
        buf[0] = 77;
        buf[1] = 84;
        buf[2] = 104;
        buf[3] = 100;
        game.writeInt(buf, 4, 6, 4);
        game.writeInt(buf, 8, 1, 2);
        game.writeInt(buf, 12, 100, 2);
        int len = 14;
        // Starts at 1 for a track the loop does not write; the count stored at offset 10 also adds
        // the text track.
        int tracks = 1;
        // Microseconds per quarter note, as MIDI tempo is given: a factor of 120 gives 500000.
        int tempo = 60000000 / game.tempoFactors[game.tempoIndex];
        game.firstTrack = true;
        for (int i = 0; i < 4; i++) {
            int added;
            // A part of -1 is skipped, and so is one whose track adds no bytes.
            if (parts[i] != -1 && (added = game.appendTrack(941 + i * 25 + parts[i], buf, len, i, tempo, true)) > 0) {
                len += added;
                tracks++;
            }
        }
        // No part gave a track, so there is no song to save.
        if (tracks == 1) {
            return false;
        }
        byte[] text = ("level " + level).getBytes();
        // Text track body: delta 0 with FF 01 (3 bytes), the length byte, the text, then delta 0
        // with end of track FF 2F 00 (4 bytes). So "level 2" (7 bytes) gives 7 + 8 = 15.
        len += game.writeInt(buf, len, 0x4D54726B, 4);
        len += game.writeInt(buf, len, text.length + 8, 4);
        len += game.writeInt(buf, len, 0xFF01, 3);
        // One length byte, enough for the short "level" text.
        buf[len++] = (byte) text.length;
        System.arraycopy(text, 0, buf, len, text.length);
        len += text.length;
        len += game.writeInt(buf, len, 0xFF2F00, 4);
        // Patches the track count into the header now that all tracks are known.
        game.writeInt(buf, 10, tracks + 1, 2);
        owner.copyTempo(buf, len);

        StringBuffer file = new StringBuffer();
        // Stops at the first zero byte; anything but ASCII letters and digits becomes '_' so the
        // name is usable in a file URL. An empty name gives just ".mid".
        for (int i = 0; i < name.length && name[i] != 0; i++) {
            char c = (char) name[i];
            file.append(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' ? c : '_');
        }
        try {
            String dir = System.getProperty("fileconn.dir.tones");
            if (dir == null) {
                Enumeration roots = FileSystemRegistry.listRoots();
                if (!roots.hasMoreElements()) {
                    return false;
                }
                // Used when the platform names no tones folder; with no root at all nothing is
                // saved.
                dir = "file:///" + roots.nextElement();
            }
            FileConnection connection = (FileConnection) Connector.open(dir + file + ".mid");
            // Kept before writing so exportFile.close() can release the file even when a later
            // step throws.
            exportFile.connection = connection;
            if (connection.exists()) {
                // An older, longer file would otherwise keep its tail after the new song.
                connection.truncate(0);
            } else {
                connection.create();
            }
            exportFile.output = connection.openOutputStream();
            exportFile.output.write(buf, 0, len);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the outside offer chosen in mode 22 (settings[14] = 0-2): the page named by the
     * application property Offer-1, Offer-2 or Offer-3, handed to the platform (its browser). True
     * when the platform took it; when the platform says the MIDlet must close first, it quits.
     */
    public final boolean openOffer() {
        String page = offer();
        if (page == null) {
            return false;
        }
        try {
            // platformRequest returns true when the MIDlet must close before the page opens;
            // settings[15] records that.
            if (owner.midlet.platformRequest(page)) {
                owner.midlet.game.settings[15] = 1;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the offer chosen in mode 22 has a page.
     */
    public final boolean hasOffer() {
        return offer() != null;
    }

    private String offer() {
        // settings[14] of 0-2 picks Offer-1 to Offer-3; an absent property gives null, so no
        // offer.
        return owner.midlet.getAppProperty("Offer-" + (owner.midlet.game.settings[14] + 1));
    }

    // what the song export left open; the game calls close() after each export or offer
    public Mixer exportFile = new Mixer();

    public static final class Mixer {
        public Connection connection;
        public OutputStream output;

        /**
         * The stream is closed before its connection; an IOException is dropped and both fields
         * are still cleared, so a second close does nothing.
         */
        public final void close() {
            try {
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
            output = null;
            connection = null;
        }
    }
}
