import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Writes the generated sound data into src/main/resources: the MIDI parts r/941..r/1040 (part
 * p, variant v is 941 + p * 25 + v), the short sounds r/931..r/940, the default songs /defsongs
 * and the default settings /settings. Run from the repository root: java tools/MidiParts.java
 *
 * A part file has ntrks 3: a conductor track, an info track whose text event holds the tap
 * markers ("excl=" count,id,... and "gap=" ms) and the note track, one 8-bar loop in A minor
 * (Am F C G twice) with its tempo event first and its end-of-track at the loop end. The conductor
 * track carries a tempo event too, for players that take tempo from the first track only.
 */
public class MidiParts {

    static final String OUT = "src/main/resources/";
    /**
     * Ticks per quarter note; STEP is a sixteenth, 24 ticks.
     */
    static final int DIV = 96;
    static final int STEP = DIV / 4;
    // variant groups of 5, 6, 4, 3, 4 and 3 variants (BattleScreen's groupSizes)
    static final int[] GROUP_START = { 0, 5, 11, 15, 18, 22, 25 };
    static final int[] CHANNEL = { 9, 0, 1, 2 };
    static final int[][] PROGRAM = { { 0, 0, 0, 0, 0, 0 }, { 33, 36, 34, 32, 38, 39 }, { 0, 4, 29, 24, 89, 11 }, { 80, 65, 30, 73, 81, 56 } };
    static final int[] VOLUME = { 110, 112, 80, 100 };
    static final int[] BASS = { 33, 29, 36, 31 };
    static final int[][] CHORD = { { 57, 60, 64 }, { 57, 60, 65 }, { 55, 60, 64 }, { 55, 59, 62 } };
    static final int[] SCALE = { 64, 67, 69, 72, 74, 76, 79, 81 };
    static final int[][] CHORD_TONES = { { 0, 2, 3, 5, 7 }, { 2, 3, 7 }, { 0, 1, 3, 5, 6 }, { 1, 4, 6 } };
    static final int[] KICK_NOTE = { 36, 36, 35, 36, 36, 35 };
    static final int[] SNARE_NOTE = { 38, 38, 38, 37, 39, 40 };
    static final int[] HAT_NOTE = { 42, 42, 51, 42, 46, 42 };
    // per group: kick, snare and hat patterns (16 steps, 'x' hit)
    static final String[][] DRUMS = {
        { "x.......x.......", "....x.......x...", "x.x.x.x.x.x.x.x." },
        { "x..x..x...x..x..", "....x..x.x..x...", "xxxxxxxxxxxxxxxx" },
        { "x.....x.x.......", "....x.......x...", "x.x.x.x.x.x.x.x." },
        { "x..x....x..x....", "..x..x....x..x..", "x.xxx.xxx.xxx.xx" },
        { "x...x...x...x...", "....x.......x...", "..x...x...x...x." },
        { "x......x..x.....", "....x..x.x..x..x", "x.x.x.x.x.x.x.x." } };
    // per group and part 1-3: 'x' note, 'o' octave, 'f' fifth, 'a' next arpeggio note, '-' hold
    static final String[][] LINES = {
        { "x-------x-------", "x-------x-------", "x-------x---x---" },
        { "x..x..o.x.x..o..", "..x...x...x..x..", "x.x...x.x.x...x." },
        { "x.x.x.x.x.x.x.x.", "x-----x-----x---", "x-x-x-x-x---x-x-" },
        { "x..f..x.x..f..x.", "x..x..x...x..x..", "x..x..x.x..x..x." },
        { "..x...x...x...x.", "x-------x---x---", "x.x.x.x.x.x.x.x." },
        { "x-.x-.o.f-.x..o.", "aaaaaaaaaaaaaaaa", "x--x--x-x--x--x-" } };

    /**
     * Packed events, two per note, shared by all files; evCount is reset before each file.
     */
    static int[] evTime = new int[4000];
    static int[] evMsg = new int[4000];
    static int evCount;

    public static void main(String[] args) throws IOException {
        for (int part = 0; part < 4; part++) {
            for (int v = 0; v < 25; v++) {
                writePart(part, v);
            }
        }
        writeSounds();
        writeDefaults();
    }

    static void writePart(int part, int v) throws IOException {
        int group = 0;
        // GROUP_START ends with 25, so the loop stops for every v below 25. For example, v 7 is
        // group 1 with k 2.
        while (v >= GROUP_START[group + 1]) {
            group++;
        }
        int k = v - GROUP_START[group];
        // The seed depends only on the file number, so every run writes the same bytes.
        Random random = new Random(1000 + part * 25 + v);
        int ch = CHANNEL[part];
        evCount = 0;
        int taps = 0;
        if (part == 0) {
            String kick = vary(DRUMS[group][0], k, random);
            String snare = vary(DRUMS[group][1], k / 2, random);
            for (int bar = 0; bar < 8; bar++) {
                for (int s = 0; s < 16; s++) {
                    int t = (bar * 16 + s) * STEP;
                    // In bars 3 and 7, odd variants replace the kicks of the last four steps with
                    // snare hits.
                    boolean fill = bar % 4 == 3 && s >= 12 && (k & 1) == 1;
                    if (kick.charAt(s) == 'x' && !fill) {
                        note(ch, t, STEP, KICK_NOTE[group], 110);
                        taps++;
                    }
                    if (snare.charAt(s) == 'x' || fill) {
                        note(ch, t, STEP, SNARE_NOTE[group], 100);
                        taps++;
                    }
                    if (DRUMS[group][2].charAt(s) == 'x') {
                        note(ch, t, STEP, HAT_NOTE[group], s % 4 == 0 ? 90 : 60);
                        taps++;
                    }
                }
            }
            // The note 49 hit is not counted in taps; the info track lists 49 under excl.
            if (k >= 2) {
                note(ch, 0, STEP, 49, 100);
            }
        } else {
            String line = vary(LINES[group][part - 1], k, random);
            int pitch = 2 + random.nextInt(3);
            int arp = 0;
            for (int bar = 0; bar < 8; bar++) {
                for (int s = 0; s < 16; s++) {
                    // a rest or a held step on an eighth plays too, so taps fill every eighth
                    char c = line.charAt(s);
                    if ((c == '.' || c == '-') && s % 2 == 1) {
                        continue;
                    }
                    int len = 1;
                    // A hold only extends a note over the following odd step, so a note spans one
                    // or two steps. d leaves 4 ticks of silence before the next step, e.g. two
                    // steps give 2 * 24 - 4 = 44 ticks.
                    while (s + len < 16 && (s + len) % 2 == 1 && line.charAt(s + len) == '-') {
                        len++;
                    }
                    int t = (bar * 16 + s) * STEP;
                    int d = len * STEP - 4;
                    // Every played step counts as a tap, whether a hit or a held rest.
                    taps++;
                    if (part == 1) {
                        // The root of the bar's chord is raised an octave for 'o', a fifth for
                        // 'f', and another octave from variant 3 on.
                        int n = BASS[bar % 4] + (c == 'o' ? 12 : c == 'f' ? 7 : 0) + (k >= 3 ? 12 : 0);
                        note(ch, t, d, n, 100);
                    } else if (part == 2) {
                        if (c == 'a') {
                            // arp is incremented before the octave term is read, so successive
                            // arpeggio notes take chord tones 0,1,2,0,1,2 with offsets
                            // 0,0,+12,+12,+12,0.
                            note(ch, t, d, CHORD[bar % 4][arp++ % 3] + 12 * (arp / 3 % 2), 90);
                        } else {
                            for (int i = 0; i < 3; i++) {
                                // Variant 2 plays the block chord an octave lower.
                                note(ch, t, d, CHORD[bar % 4][i] - (k == 2 ? 12 : 0), 90);
                            }
                        }
                    } else {
                        if (s % 4 == 0) {
                            // On each quarter the melody snaps to the nearest chord tone of the
                            // bar. Between quarters it moves -2..+2 scale degrees, clamped to
                            // 0..7, and the index carries over across bars.
                            pitch = nearest(CHORD_TONES[bar % 4], pitch);
                        } else {
                            pitch = Math.max(0, Math.min(SCALE.length - 1, pitch + random.nextInt(5) - 2));
                        }
                        note(ch, t, d, SCALE[pitch] - (group == 5 ? 12 : 0) + (k == 3 ? 12 : 0), 100);
                    }
                }
            }
        }
        // busy parts keep taps at least 180 ms apart
        int gap = taps > 20 ? 180 : 20;
        String info = part == 0 ? "excl=1,49 gap=" + gap : "excl=0 gap=" + gap;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header(out, 1, 3);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        meta(track, 0, 3, "song".getBytes());
        // Time signature 4/4: the denominator as a power of two, 24 clocks per click, 8
        // thirty-seconds per quarter.
        meta(track, 0, 0x58, new byte[] { 4, 2, 24, 8 });
        meta(track, 0, 0x51, tempo(115));
        meta(track, 0, 0x2F, new byte[0]);
        chunk(out, track);
        track = new ByteArrayOutputStream();
        meta(track, 0, 1, info.getBytes());
        meta(track, 0, 0x2F, new byte[0]);
        chunk(out, track);
        chunk(out, noteTrack(ch, PROGRAM[part][group], VOLUME[part], 115, 128 * STEP));
        save("r/" + (941 + part * 25 + v), out.toByteArray());
    }

    /**
     * Variant k of a group pattern: k random steps changed (a rest or a held step becomes a hit, a
     * short hit becomes a rest).
     */
    static String vary(String s, int k, Random random) {
        char[] c = s.toCharArray();
        for (int i = 0; i < k; i++) {
            // Step 0 is never picked, so every variant keeps its first step. A position can be
            // picked twice, so at most k steps differ.
            int p = 1 + random.nextInt(15);
            // A rest becomes a hit only after another rest, and a hit becomes a rest only when no
            // hold follows it. In an arpeggio line the new hit is 'a'.
            if (c[p] == '-' || c[p] == '.' && c[p - 1] == '.') {
                c[p] = c[0] == 'a' ? 'a' : 'x';
            } else if (c[p] != '.' && (p + 1 == 16 || c[p + 1] != '-')) {
                c[p] = '.';
            }
        }
        return new String(c);
    }

    static byte[] tempo(int bpm) {
        // At 115 bpm this is 60000000 / 115 = 521739 microseconds per quarter, written as 07 F6
        // 0B.
        int t = 60000000 / bpm;
        return new byte[] { (byte) (t >> 16), (byte) (t >> 8), (byte) t };
    }

    static int nearest(int[] tones, int pitch) {
        int best = tones[0];
        for (int i = 1; i < tones.length; i++) {
            // The strict comparison keeps the earlier tone on a tie, e.g. pitch 1 between tones 0
            // and 2 gives 0.
            if (Math.abs(tones[i] - pitch) < Math.abs(best - pitch)) {
                best = tones[i];
            }
        }
        return best;
    }

    static void note(int ch, int t, int len, int n, int vel) {
        add(t + len, 0x80 | ch, n, 64);
        add(t, 0x90 | ch, n, vel);
    }

    /**
     * Keeps the events sorted by time, note-offs before note-ons at the same time.
     */
    static void add(int t, int status, int d1, int d2) {
        // Doubling the tick and adding 1 for note-ons makes a note-off sort before a note-on at
        // the same tick. A drum hit lasts one full STEP, so it ends exactly where the next hit on
        // that note starts. Equal keys keep their insertion order.
        int key = t * 2 + ((status & 0xF0) == 0x90 ? 1 : 0);
        int i = evCount++;
        while (i > 0 && evTime[i - 1] > key) {
            evTime[i] = evTime[i - 1];
            evMsg[i] = evMsg[i - 1];
            i--;
        }
        evTime[i] = key;
        evMsg[i] = (status << 16) | (d1 << 8) | d2;
    }

    /**
     * The queued events after tempo, volume and program; the end of track at endTick sets the
     * loop length.
     */
    static ByteArrayOutputStream noteTrack(int ch, int program, int volume, int bpm, int endTick) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        meta(track, 0, 0x51, tempo(bpm));
        varInt(track, 0);
        track.write(0xB0 | ch);
        track.write(7);
        track.write(volume);
        varInt(track, 0);
        track.write(0xC0 | ch);
        track.write(program);
        int last = 0;
        for (int i = 0; i < evCount; i++) {
            int t = evTime[i] / 2;
            varInt(track, t - last);
            last = t;
            track.write(evMsg[i] >> 16);
            track.write((evMsg[i] >> 8) & 0x7F);
            track.write(evMsg[i] & 0x7F);
        }
        // With endTick 128 * STEP = 3072, the last drum step at 3048 ends at 3072 too, so the
        // delta is 0 and the loop is exactly 8 bars. The max keeps a later note-off from giving a
        // negative delta.
        meta(track, Math.max(0, endTick - last), 0x2F, new byte[0]);
        return track;
    }

    /**
     * Sounds 931-940: click, back, the six action sounds, round lost and round won. Each is a
     * format 0 file of one short phrase: program and notes (pitch, length in 16ths).
     */
    static void writeSounds() throws IOException {
        int[][] sounds = {
            { -1, 75, 1 },
            { 11, 72, 2, 67, 2 },
            { 80, 60, 1, 64, 1, 67, 2 },
            { 80, 62, 1, 66, 1, 69, 2 },
            { 81, 64, 1, 67, 1, 71, 2 },
            { 81, 65, 1, 69, 1, 72, 2 },
            { 87, 67, 1, 71, 1, 74, 2 },
            { 87, 69, 1, 72, 1, 76, 2 },
            { 57, 67, 2, 66, 2, 65, 2, 64, 6 },
            { 56, 60, 2, 64, 2, 67, 2, 72, 6 } };
        for (int i = 0; i < sounds.length; i++) {
            int[] s = sounds[i];
            // A negative program selects channel 9 and program 0.
            int ch = s[0] < 0 ? 9 : 0;
            evCount = 0;
            int t = 0;
            for (int j = 1; j < s.length; j += 2) {
                // Each note sounds 4 ticks short of its length, and t ends at the full length of
                // the last note, which sets the end of track.
                note(ch, t, s[j + 1] * STEP - 4, s[j], 110);
                t += s[j + 1] * STEP;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            header(out, 0, 1);
            chunk(out, noteTrack(ch, Math.max(0, s[0]), 120, 120, t));
            save("r/" + (931 + i), out.toByteArray());
        }
    }

    /**
     * /defsongs in SoundState.loadSongs layout (marker, count, per song: name size, name with
     * its 0, 4 part variants, tempo, rating, score, 4 part scores, marker) and /settings (marker,
     * 13 ints, marker), all little-endian.
     */
    static void writeDefaults() throws IOException {
        String[] names = { "Warm Up", "Night Drive" };
        int[][] parts = { { 0, 0, 0, 0 }, { 5, 1, 5, 1 } };
        int[] tempos = { 1, 2 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 1, 2);
        out.write(names.length);
        for (int i = 0; i < names.length; i++) {
            // The size byte counts the trailing 0, e.g. "Warm Up" gives 8, so names must stay
            // under 255 bytes.
            out.write(names[i].length() + 1);
            out.write(names[i].getBytes());
            out.write(0);
            for (int j = 0; j < 4; j++) {
                out.write(parts[i][j]);
            }
            out.write(tempos[i]);
            le(out, 0, 4);
            le(out, 0, 4);
            le(out, 0, 4);
        }
        le(out, 1, 2);
        save("defsongs", out.toByteArray());

        // mode after the language 3, no language yet, not asked, tutorial 1 step 0, music and
        // vibration on, look 0 0 0, no venue and no list position yet
        int[] settings = { 3, -1, 0, 1, 0, 1, 1, 0, 0, 0, -1, -1, -1 };
        out = new ByteArrayOutputStream();
        le(out, 1, 2);
        for (int i = 0; i < settings.length; i++) {
            le(out, settings[i], 4);
        }
        le(out, 1, 2);
        save("settings", out.toByteArray());
    }

    static void header(ByteArrayOutputStream out, int format, int tracks) {
        out.write('M');
        out.write('T');
        out.write('h');
        out.write('d');
        be(out, 6, 4);
        be(out, format, 2);
        be(out, tracks, 2);
        be(out, DIV, 2);
    }

    static void chunk(ByteArrayOutputStream out, ByteArrayOutputStream track) {
        out.write('M');
        out.write('T');
        out.write('r');
        out.write('k');
        // The length counts only the track bytes, not the 8-byte chunk header.
        be(out, track.size(), 4);
        byte[] b = track.toByteArray();
        out.write(b, 0, b.length);
    }

    static void meta(ByteArrayOutputStream out, int delta, int type, byte[] data) {
        varInt(out, delta);
        out.write(0xFF);
        out.write(type);
        varInt(out, data.length);
        out.write(data, 0, data.length);
    }

    static void varInt(ByteArrayOutputStream out, int value) {
        // This writes at most four bytes, so values must stay below 2^28. For example, 200 gives
        // 81 48, and 0 gives a single 00.
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((value >> shift) & 0x7F) | 0x80);
        }
        out.write(value & 0x7F);
    }

    static void be(ByteArrayOutputStream out, int value, int n) {
        while (n-- > 0) {
            out.write(value >> (8 * n));
        }
    }

    /**
     * Little-endian, e.g. le(out, 1, 2) writes 01 00.
     */
    static void le(ByteArrayOutputStream out, int value, int n) {
        for (int i = 0; i < n; i++) {
            out.write(value >> (8 * i));
        }
    }

    static void save(String name, byte[] data) throws IOException {
        // FileOutputStream does not create directories, so OUT and its r directory must exist,
        // relative to the working directory.
        FileOutputStream f = new FileOutputStream(OUT + name);
        f.write(data);
        f.close();
    }
}
