package com.ea.simsdj;

import static com.ea.simsdj.Host.go;
import static com.ea.simsdj.Host.arrive;
import static com.ea.simsdj.Host.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BattleScreen;
import unnamed.Canvas2;
import unnamed.SoundState;
import unnamed.TrackPlayer;

/**
 * The studio: song library and details, the mixer, the recording with its rating and name; the
 * rules of the note timeline and of the scoring.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StudioJobsTest {

    static BattleScreen g;
    static Canvas2 c;

    @BeforeClass
    public static void boot() throws Exception {
        Host.toMainMenu();
        g = Host.game();
        // A canvas of the test's own on the same MIDlet, used to read stores and build songs apart
        // from the game's.
        c = new Canvas2();
        assertTrue(c.open(Host.midlet));
        g.strings = g.display.resources;
        // Past the tutorials.
        g.setTutorialStep(0, 0);
    }



    /** Presses a key and waits until the game has acted on it. */

    static int selected() {
        return g.cursor.slots[g.cursor.selectedIndex].textId;
    }

    static String name(byte[] b) {
        // textLength gives the name's length in bytes within the buffer.
        return new String(b, 0, c.textLength(b, 0));
    }

    static SoundState songsStore() {
        SoundState s = new SoundState();
        s.allocateSongs(c);
        // Reads the store afresh, so the assertions see what was saved.
        s.loadSongs(c, 904);
        return s;
    }

    static String playlist() {
        String s = "";
        for (int i = 0; i < g.roster.playlistLength; i++) {
            // Song indices joined as digits; this is unambiguous only while they stay below 10.
            s += g.roster.playlist[i];
        }
        return s;
    }

    /** From the library (mode 16), song row n (slot 8 + n) into its details (mode 12). */
    static void openSong(int n) throws Exception {
        if (g.cursor.selectedIndex != 8 + n) {
            press(Host.DOWN, () -> g.cursor.selectedIndex == 8 + n);
        }
        Host.key(Host.FIRE);
        arrive(12);
        assertEquals(n, g.songIndex);
    }

    @Test
    public void libraryChangesThePlaylistRenamesAndDeletes() throws Exception {
        go(6);
        Host.key(Host.FIRE);
        arrive(8);
        Host.key(Host.FIRE);
        arrive(16);
        openSong(0);
        assertEquals("01", playlist());
        // Remove from the playlist, then add again (at the end).
        press(Host.FIRE, () -> playlist().equals("1"));
        arrive(12);
        press(Host.FIRE, () -> playlist().equals("10"));
        arrive(12);
        press(Host.DOWN, () -> selected() == 272);
        press(Host.DOWN, () -> selected() == 221);
        Host.key(Host.FIRE);
        arrive(24);
        // The name "Warm Up" with the caret before it: 9 types a W there.
        press('9', () -> name(g.inputBuffer).equals("WWarm Up"));
        Host.key(Host.SOFT1);
        arrive(16);
        assertEquals("WWarm Up", name(g.roster.nameOf(0)));
        assertEquals("WWarm Up", name(songsStore().nameOf(0)));
        openSong(0);
        // Moves down to 220, whose FIRE deletes the song. The one left is renumbered 0 and stays
        // in the playlist.
        for (int id : new int[] {272, 221, 220}) {
            press(Host.DOWN, () -> selected() == id);
        }
        Host.key(Host.FIRE);
        arrive(16);
        assertEquals("1 Night Drive 0", g.roster.songCount + " " + name(g.roster.nameOf(0)) + " " + playlist());
        // Leaving the library saves it.
        Host.key(Host.SOFT2);
        arrive(8);
        SoundState saved = songsStore();
        assertEquals("1 Night Drive", saved.songCount + " " + name(saved.nameOf(0)));
    }

    @Test
    public void mixerTakesANoteOnEachReelThenRecords() throws Exception {
        go(16);
        assertEquals(275, selected());
        Host.key(Host.FIRE);
        arrive(11);
        for (int i = 0; i < 4; i++) {
            int reel = i;
            // FIRE takes the reel's first note; DOWN moves to the next reel, wrapping from 3 to 0.
            press(Host.FIRE, () -> g.chosenSymbols[reel] == g.roster.rowSymbols[reel][0]);
            press(Host.DOWN, () -> g.mixer.cursor == (reel + 1) % 4);
        }
        // One bit per reel; 15 means all four are set.
        assertEquals(15, g.mixer.activeMask);
        // With every reel set FIRE still picks: reel 0 moved to its next note takes that one.
        press(Host.RIGHT, () -> g.reelIndexes[0] == 1);
        press(Host.FIRE, () -> g.chosenIndexes[0] == 1);
        assertEquals(11, g.cursor.mode);
        Host.key(Host.SOFT1);
        arrive(14);
        assertEquals(g.chosenSymbols[0], g.playSymbols[0]);
        assertTrue(g.rhythmGame.noteCount > 0);
        go(6);
    }

    /** Plays the rhythm game: FIRE at each note of the lane, held from a hold's start to its end. */
    static void playLanes() throws Exception {
        TrackPlayer p = g.rhythmGame;
        long end = System.currentTimeMillis() + 120000;
        while (g.cursor.mode == 14 && System.currentTimeMillis() < end) {
            int lane = p.slot;
            boolean held = false;
            for (int i = 0; p.phase == 2 && p.slot == lane && i < p.noteCount; i++) {
                int t = p.noteTimes[i];
                // Notes in the song's first 2000 ms would score a miss, and notes more than 100 ms
                // past are gone, so both are skipped.
                if (t < 2000 || t < g.songTicks - 100) {
                    continue;
                }
                // Presses 20 ms early, well within the 219 ms hit window.
                while (g.songTicks < t - 20 && p.phase == 2) {
                    Thread.sleep(1);
                }
                if (!held) {
                    Host.midlet.gameCanvas.keyPressed(Host.FIRE);
                    held = true;
                    Thread.sleep(30);
                }
                // Taps (0) and hold ends (3) release the key; hold starts and ticks keep it held.
                if (p.noteKinds[i] == 0 || p.noteKinds[i] == 3) {
                    Host.midlet.gameCanvas.keyReleased(Host.FIRE);
                    held = false;
                }
            }
            // Released at the lane's end, so the next lane starts with the key up.
            Host.midlet.gameCanvas.keyReleased(Host.FIRE);
            Thread.sleep(5);
        }
    }

    @Test
    public void recordingTakesTapsInTimeThenRatesAndNamesTheSong() throws Exception {
        g.resetEditedSong();
        for (int i = 0; i < 4; i++) {
            g.chosenIndexes[i] = 0;
            g.chosenSymbols[i] = g.roster.rowSymbols[i][0];
        }
        g.tempoIndex = 3;
        go(11);
        int songs = g.roster.songCount;
        Host.key(Host.SOFT1);
        arrive(14);
        playLanes();
        arrive(15);
        TrackPlayer p = g.rhythmGame;
        int[] acc = p.laneAccuracies;
        assertTrue("lanes scored", acc[0] + acc[1] + acc[2] + acc[3] > 0);
        int avg = p.averageAccuracy;
        assertEquals(23, g.cursor.slots[1].textId);
        // Below 45 is frame 0, below 85 frame 1, otherwise frame 2.
        assertEquals(avg < 45 ? 0 : avg < 85 ? 1 : 2, g.cursor.slots[1].frame);
        // The screen formats each part's line into text 911 as it draws it.
        String[] parts = {"Drums ", "Bass ", "Keys ", "Lead "};
        int seen = 0;
        // Text 911 is overwritten by each part's line as the screen draws it, so it is polled for
        // up to 5 s until all four lines are seen.
        for (long end = System.currentTimeMillis() + 5000; seen != 15 && System.currentTimeMillis() < end;) {
            int at = g.display.resources.offsets[911];
            String line = new String(g.display.resources.data, at, g.display.textLength(911));
            for (int i = 0; i < 4; i++) {
                seen |= line.startsWith(parts[i] + acc[i] + "% - ") ? 1 << i : 0;
            }
        }
        assertEquals(15, seen);
        Host.key(Host.SOFT1);
        arrive(24);
        // One press of key 2 types A.
        press('2', () -> name(g.inputBuffer).equals("A"));
        Host.key(Host.SOFT1);
        arrive(16);
        assertTrue(playlist().endsWith("" + songs));
        for (SoundState r : new SoundState[] {g.roster, songsStore()}) {
            assertEquals(songs + 1, r.songCount);
            assertEquals("A", name(r.nameOf(songs)));
            for (int i = 0; i < 4; i++) {
                assertEquals(acc[i], r.songs[songs].laneAccuracies[i]);
                assertEquals(g.chosenSymbols[i], r.songs[songs].symbols[i]);
            }
            assertEquals(avg, r.songs[songs].rating);
            assertEquals(p.weightedScore, r.songs[songs].score);
        }
    }

    /** A song of the test's own, apart from the running game. */
    static BattleScreen studio() {
        BattleScreen s = new BattleScreen();
        s.display = c;
        s.rhythmGame = new TrackPlayer();
        s.rhythmGame.init(c);
        return s;
    }

    @Test
    public void noteTimelineOfAPart() throws Exception {
        // Division 100 at 500000 us per beat: one tick is 5 ms.
        String text = "excl=1,42 gap=100";
        int[] events = {
            80, 0x90, 36, 99, 20, 0x80, 36, 0, // 400: tap
            20, 0x90, 42, 99, // 600: an excluded note
            80, 0x90, 38, 99, 16, 0x90, 40, 99, 4, 0x80, 38, 0, // 1000: tap; 1080 is within the gap
            0x81, 0x34, 0x90, 45, 99, 0x81, 0x34, 0x80, 45, 0, // 2000 to 2900: a hold
            20, 0x90, 36, 99, 0, 0xFF, 0x2F, 0}; // 3000: tap
        // Three tracks: conductor, info (the text event with the tap markers), notes.
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        // Format 1, three tracks, division 100.
        part.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 3, 0, 100});
        part.write(new byte[] {'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 0x2F, 0});
        int n = text.length();
        // The length n + 8 covers the meta header (0, FF, 01, n), the n text bytes and the 4-byte
        // end of track. It is one byte, so the text must stay short.
        part.write(new byte[] {'M', 'T', 'r', 'k', 0, 0, 0, (byte) (n + 8), 0, -1, 1, (byte) n});
        part.write(text.getBytes());
        // The event track's length is a single byte too, so there can be at most 255 events.
        part.write(new byte[] {0, -1, 0x2F, 0, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) events.length});
        for (int e : events) {
            part.write(e);
        }
        // The engine takes it as part 941, alone in its pack for the while.
        byte[] pack = c.pack;
        int[] at = c.packOffsets;
        c.pack = part.toByteArray();
        c.packOffsets = new int[1069];
        // Part 941 starts at offset 0 and ends where the next part's offset, 942, says, so it
        // spans the whole pack.
        c.packOffsets[942] = c.pack.length;
        BattleScreen s = studio();
        int added = s.appendTrack(941, new byte[1024], 14, 0, 500000, false);
        // Put back straight after the call, before any assertion can fail.
        c.pack = pack;
        c.packOffsets = at;
        assertTrue(added > 0);
        String got = "";
        for (int i = 0; i < s.rhythmGame.noteCount; i++) {
            got += s.rhythmGame.noteTimes[i] + ":" + s.rhythmGame.noteKinds[i] + " ";
        }
        // ms:kind; kind 0 tap, 1 hold start, 2 hold tick every 200 ms, 3 hold end (200 ms before the
        // release)
        assertEquals("400:0 1000:0 2000:1 2200:2 2400:2 2600:3 3000:0 ", got);
    }

    @Test
    public void scoringHitWindowsGaugeAndLaneRating() {
        BattleScreen s = studio();
        TrackPlayer p = s.rhythmGame;
        p.noteTimes[0] = 3000;
        p.noteTimes[1] = 5000;
        p.noteCount = 2;
        p.windowLimit = 2000;
        // Idle ticks (song ms) against the note at 3000: up to 219 ms early or late is a hit; a
        // press with no note in the window, or in the song's first 2000 ms, is a miss.
        int[][] windows = {{2781, 299}, {3219, 299}, {2780, 296}, {3220, 296}};
        for (int[] w : windows) {
            s.songTicks = w[0];
            // One frame of 20 ms since the last scan.
            s.lastSongTicks = w[0] - 20;
            p.scanNotes(s, c, 20);
            assertEquals("at " + w[0], w[1], p.resultCode);
        }
        // The frame a note passes unplayed tells the game to drop it.
        assertEquals(295, s.timerValue);
        // A note at 1990 falls within the first 2000 ms, so the press is a miss.
        p.noteTimes[0] = 1990;
        s.songTicks = 1990;
        p.scanNotes(s, c, 20);
        assertEquals(296, p.resultCode);
        // Gauge: a hit adds 5, the fifth in a row pays a combo of 16; a miss or drop takes 15; a
        // held streak tick adds 2, letting it go takes 2; these three lower a hit's value by one.
        int[] codes = {299, 299, 299, 299, 299, 296, 295, 297, 0, 299, 296};
        // Example: four hits give 5 to 20; the fifth gives 20 + 5 + 16 = 41; a miss leaves 26 and
        // a drop 11. The last miss would take 13 below zero, so the gauge stops at 0.
        int[] gauge = {5, 10, 15, 20, 41, 26, 11, 13, 11, 13, 0};
        for (int i = 0; i < codes.length; i++) {
            p.adjustGauge(s, codes[i]);
            assertEquals("after " + codes[i], gauge[i], p.gauge);
        }
        // At the lane's end a running combo is paid; the gauge (of 300) plus the upgrade bonus is
        // the lane's accuracy, at most 100.
        p.gauge = 142;
        p.comboCount = 3;
        p.scoreLane(c, 10);
        assertEquals(60, p.laneAccuracies[0]);
        p.slot = 1;
        p.gauge = 300;
        p.scoreLane(c, 10);
        p.laneAccuracies[2] = 30;
        p.stepLengths = new int[] {100, 150, 100, 200};
        // The mean of 60, 100, 30 and 0 is 190 / 4 = 47, rounded down. The score adds each
        // accuracy × step length / 100: 60 + 150 + 30 + 0.
        p.recalcTotals();
        // The rating is the mean; the score weighs each lane by its part's step length.
        assertEquals(47, p.averageAccuracy);
        assertEquals(60 + 150 + 30, p.weightedScore);
    }
}
