package com.ea.simsdj;

import static com.ea.simsdj.Host.until;
import static com.ea.simsdj.Host.go;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import unnamed.BattleController;
import unnamed.BattleScreen;
import unnamed.Cursor;
import unnamed.SoundSlot;
import unnamed.SoundState;

/**
 * The shop, gigs with their results and the finale, pause and resume, the ringtone export and the
 * outside offer.
 */
public class GigJobsTest {

    /**
     * Shared by every test; the game keeps its state between tests, so each test sets what it
     * relies on.
     */
    static BattleScreen g;
    static File home;
    /**
     * Written by the emulator's message listener on another thread and polled by the test thread,
     * so it must be volatile.
     */
    static volatile String shown;

    /**
     * Started as the README starts it: the file API (--impl with the microemu-jsr-75 jar), here in
     * a home of its own, and the application properties of stubs/midlet.jad.
     */
    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("home").toFile();
        // Set before the emulator starts, so its file system lands under this directory, where
        // ringtoneAndOffer looks for the exported file.
        System.setProperty("user.home", home.getPath());
        // What the emulator tells MIDlet classes that it loads itself; these come from the system
        // class loader, as in Host, and ask Java.
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        // Keeps only the last text shown; ringtoneAndOffer waits for it to become non-null.
        Message.addListener((level, title, text, e) -> shown = text);
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "--resizableDevice", "240", "320", "com.ea.simsdj.main",
                "--propertiesjad", "stubs/midlet.jad"}));
        // A daemon thread, so the JVM can exit after the tests while the emulator's loop still
        // runs.
        host.setDaemon(true);
        host.start();
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof main && ((main) MIDletBridge.getCurrentMIDlet()).running);
        // Must be set before toMainMenu, because Host.boot starts a second host whenever midlet is
        // still null.
        Host.midlet = (main) MIDletBridge.getCurrentMIDlet();
        Host.toMainMenu();
        g = Host.game();
        // Past the tutorials, so the menus and gigs below follow their normal path.
        g.setTutorialStep(0, 0);
    }

    /** Each test starts at the main menu. */
    @Before
    public void mainMenu() throws Exception {
        // Returns to the main menu whatever mode the previous test left.
        go(6);
    }



    /** Moves the selection with DOWN to the slot showing text id, then presses key. */
    static void choose(int textId, int key) throws Exception {
        // Bounded at 50 presses, so a missing item fails at the assertion instead of looping
        // forever.
        for (int i = 0; i < 50 && g.cursor.slots[g.cursor.selectedIndex].textId != textId; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals(textId, g.cursor.slots[g.cursor.selectedIndex].textId);
        Host.key(key);
    }

    /** The map on venue v. */
    static void map(int v) throws Exception {
        g.settings[11] = g.settings[12] = -1;
        go(8);
        // At most 12 presses; if the venue is never reached, the wait on settings[10] times out
        // and fails.
        for (int i = 0; i < 12 && g.cursor.slots[g.cursor.selectedIndex].value != v; i++) {
            Host.key(Host.DOWN);
        }
        until(() -> g.settings[10] == v);
    }

    /** A gig at venue 2 (its first dialog seen), the first song picked and playing. */
    static void gig() throws Exception {
        g.venues[2].flags = 0;
        map(2);
        Host.key(Host.SOFT1);
        Host.waitMode(10);
        // the venue's welcome
        until(() -> {
            // FIRE is pressed only in phase 0, so no song is picked early. The wait ends when the
            // panel is in place, slot 0 is queued and the crowd asks for a matching note, so the
            // next FIRE picks the first song.
            if (g.gig.phase == 0) {
                Host.key(Host.FIRE);
            }
            return g.gig.phase == 1 && g.gig.panelInPlace && g.queuedSlot == 0 && armed();
        });
        Host.key(Host.FIRE);
        until(() -> g.gig.progress == 1 && g.gig.phase == 2);
    }

    /** A note the crowd asks for matches the song about to be picked. */
    static boolean armed() {
        int[] stages = g.gig.sequencer.stages;
        return stages[7] == 1 || stages[8] == 1 || stages[9] == 1 || stages[10] == 1;
    }

    /**
     * Reads progress back from the store into a fresh state, so the assertions check what was
     * saved, not what is in memory.
     */
    static SoundState saved() {
        SoundSlot[] venues = new SoundSlot[11];
        Arrays.setAll(venues, i -> new SoundSlot());
        SoundState s = new SoundState();
        assertTrue(s.loadProgress(g.display, venues));
        return s;
    }

    @Test
    public void shopSellsForCoinsAndKeepsThePurchase() throws Exception {
        map(1);
        g.roster.coins = 2000;
        g.roster.gear[0] = 0;
        g.venues[1].flags = 8;
        Host.key(Host.SOFT1);
        Host.waitMode(17);
        // the first upgrade, for 500
        Host.key(Host.FIRE);
        // The purchase happens in a game frame, not during the key call, so the test waits for the
        // coins to change.
        until(() -> g.roster.coins == 1500);
        assertEquals(5, g.roster.gear[0]);
        assertEquals(0, g.shop.slotValues[0]);
        // Leaving the shop saves; the store is then read back.
        Host.key(Host.SOFT2);
        Host.waitMode(8);
        SoundState s = saved();
        assertEquals(1500, s.coins);
        assertEquals(5, s.gear[0]);
    }

    @Test
    public void shopPrices() {
        // A state of its own, apart from the running game.
        SoundState s = new SoundState();
        s.allocateSongs(g.display);
        s.unlockedGroups = 1;
        s.playlistCapacity = 6;
        Cursor c = new Cursor();
        // upgrades: fixed prices, each sold once
        c.setTab(g, s, 0);
        assertArrayEquals(new int[] {500, 1500, 4000, 4000, 500, 500, 1500}, Arrays.copyOf(c.slotValues, 7));
        // The boundary: with 499 coins the item can't be bought, with 500 it can.
        s.coins = 499;
        assertFalse(c.canBuy(s));
        s.coins = 500;
        assertTrue(c.canBuy(s));
        c.activate(g, s);
        assertEquals(0, s.coins);
        assertEquals(5, s.gear[0]);
        // A sold upgrade's price drops to 0.
        assertEquals(0, c.slotValues[0]);
        // notes: 1000 for each level above 1, only of an open kind (kind 0 = notes 0-4) and not owned
        c.setTab(g, s, 1);
        assertEquals(1000, c.slotValues[1]);
        assertEquals(3000, c.slotValues[3]);
        assertEquals(2000, c.slotValues[25 + 1]);
        assertEquals(0, c.slotValues[5]);
        assertEquals(1, c.index);
        s.coins = 1000;
        c.activate(g, s);
        assertEquals(0, s.coins);
        assertEquals(1, s.rowCounts[0]);
        assertEquals(1, s.rowSymbols[0][0]);
        assertEquals(0, c.slotValues[1]);
        // playlist size: 500 for the 7th place, 1000 for the 8th, nothing past 12
        c.setTab(g, s, 2);
        assertEquals(500, c.slotValues[0]);
        s.coins = 500;
        c.activate(g, s);
        // After the 7th place is bought, the next offer is the 8th place at 1000.
        assertEquals(7, s.playlistCapacity);
        assertEquals(1000, c.slotValues[0]);
        s.playlistCapacity = 12;
        c.setTab(g, s, 2);
        // At 12 places the tab is empty and nothing can be bought, whatever the coins.
        assertTrue(c.empty);
        s.coins = 99999;
        assertFalse(c.canBuy(s));
    }

    @Test
    public void gigPicksSongsAndPaysAtTheResults() throws Exception {
        // One charge of the power-up, spent during the loop below.
        g.roster.gear[4] = 1;
        // one crowd hit: the first song reaches it
        g.venues[2].goal = 1;
        g.roster.level = 1;
        int coins = g.roster.coins;
        int level = 1;
        // Read before the gig because the results zero it.
        int reward = g.venues[2].levelReward;
        gig();
        assertEquals(1, g.gig.pickedSlots[0]);
        // FIRE through the dialogs, RIGHT to the next song, UP for the power-up menu and FIRE to
        // spend its charge, FIRE to mix the song in and FIRE again on the beat
        until(() -> {
            BattleController b = g.gig;
            // Once the current slot is picked and no notes are active, RIGHT moves to the next
            // song.
            if (b.phase == 2 && b.pickedSlots[g.queuedSlot] != 0 && b.activeNotes == 0) {
                Host.key(Host.RIGHT);
            } else if (b.phase == 2 && g.roster.gear[4] != 0) {
                Host.key(Host.UP);
            } else {
                Host.key(Host.FIRE);
            }
            return g.cursor.mode == 25;
        });
        assertEquals(0, g.roster.gear[4]);
        assertEquals(2, g.gig.progress);
        Host.waitMode(25);
        // Read only once the results have shown, after the bank is final.
        int bank = g.gig.bank;
        assertEquals(coins + bank, g.roster.coins);
        assertEquals(level + reward, g.roster.level);
        Host.key(Host.FIRE);
        Host.waitMode(8);
        assertEquals(coins + bank, saved().coins);
    }

    @Test
    public void endingAGigEarlyPaysNothing() throws Exception {
        int coins = g.roster.coins;
        int level = g.roster.level;
        gig();
        Host.key(Host.SOFT2);
        Host.waitMode(9);
        // Ending from the pause menu goes through modes 23 and 26, never the results, so coins and
        // level stay as they were.
        choose(201, Host.FIRE);
        Host.waitMode(23);
        Host.key(Host.SOFT1);
        Host.waitMode(26);
        assertEquals(coins, g.roster.coins);
        assertEquals(level, g.roster.level);
        Host.key(Host.FIRE);
        Host.waitMode(8);
    }

    @Test
    public void pauseAndResume() throws Exception {
        gig();
        // the Menu soft key, then Resume
        Host.key(Host.SOFT2);
        Host.waitMode(9);
        Host.key(Host.FIRE);
        Host.waitMode(10);
        assertEquals(1, g.gig.progress);
        assertEquals(1, g.gig.pickedSlots[0]);
        // the host pauses the MIDlet while a song plays, and starts it again
        until(() -> g.ready || g.display.resources.musicState == 2);
        MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Host.midlet).startApp();
        // After startApp the game shows its pause menu instead of carrying on.
        Host.waitMode(9);
        Host.key(Host.SOFT2);
        Host.waitMode(10);
        assertEquals(1, g.gig.progress);
        assertEquals(2, g.gig.phase);
    }

    /** What the results make of a gig that just ended at venue v. */
    static void results(int v, int goal, int peak, int bank) throws Exception {
        // Fields are set directly, then entering mode 25 makes the results from them.
        Arrays.fill(g.gig.moveCounts, 0);
        g.settings[10] = v;
        g.gig.goal = goal;
        g.gig.peak = peak;
        g.gig.bank = bank;
        go(25);
    }

    @Test
    public void gigResults() throws Exception {
        g.roster.coins = g.roster.totalEarned = 100;
        g.roster.level = 8;
        g.venues[9].levelReward = 2;
        g.venues[9].flags = 8;
        g.venues[3].flags = 8;
        // goal reached: the coins earned, the venue's level reward once and at most to level 9
        results(9, 22, 22, 300);
        assertEquals(400, g.roster.coins);
        assertEquals(400, g.roster.totalEarned);
        assertEquals(9, g.roster.level);
        assertEquals(0, g.venues[9].levelReward);
        assertEquals(2, g.venues[9].flags & 2);
        Host.key(Host.FIRE);
        Host.waitMode(8);
        // goal missed: the coins only
        go(6);
        g.roster.level = 1;
        // Peak 11 falls short of goal 12: coins become 400 + 50 = 450, and the level and flag bit
        // 2 are unchanged.
        results(3, 12, 11, 50);
        assertEquals(450, g.roster.coins);
        assertEquals(1, g.roster.level);
        assertEquals(0, g.venues[3].flags & 2);
        // the last venue won: the finale, with the total earned
        go(6);
        // Winning venue 10 leads to the finale, mode 27, where rowCounts[7] holds the total
        // earned.
        results(10, 26, 26, 0);
        Host.key(Host.FIRE);
        Host.waitMode(27);
        assertEquals(g.roster.totalEarned, g.rowCounts[7]);
        Host.key(Host.FIRE);
        Host.waitMode(8);
    }

    @Test
    public void ringtoneAndOffer() throws Exception {
        g.roster.level = 1;
        map(0);
        Host.key(Host.SOFT1);
        Host.waitMode(16);
        choose(458, Host.FIRE);
        Host.waitMode(12);
        byte[] name = g.roster.nameOf(g.songIndex);
        // The file name is the song name with spaces turned to underscores, plus .mid.
        String file = new String(name, 0, g.display.textLength(name, 0)).replace(' ', '_') + ".mid";
        choose(222, Host.FIRE);
        Host.waitMode(28);
        Host.key(Host.SOFT1);
        Host.waitMode(12);
        // in the first root of the file system, c/ or e/
        File tone = new File(home, ".microemulator/filesystem/c/" + file);
        if (!tone.exists()) {
            tone = new File(home, ".microemulator/filesystem/e/" + file);
        }
        // Every standard MIDI file starts with the MThd chunk.
        assertEquals("MThd", new String(Files.readAllBytes(tone.toPath()), 0, 4));
        // the second outside offer, handed to the platform
        go(6);
        choose(850, Host.FIRE);
        Host.waitMode(22);
        // RIGHT moves from the first offer to the second.
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.waitMode(28);
        Host.key(Host.SOFT1);
        Host.waitMode(22);
        until(() -> shown != null);
        assertTrue(shown, shown.endsWith("stubs/offer.html#2"));
    }
}
