/*
 * Drives the running game through its own key handling and checks the results in the shared
 * BattleScreen fields. It covers a new game with the DJ's name typed in the tutorial, the look
 * editor keeping or undoing an edit, and the career map's rows at several levels. It also checks
 * that a second BattleScreen finds what the first one stored. The game is booted once for the
 * class and every test first returns to mode 6, so all tests drive one game and each sets the
 * fields it depends on before acting. Helpers poll a condition with short sleeps rather than
 * assume a key has already taken effect.
 */
package com.ea.simsdj;

import static com.ea.simsdj.Host.go;
import static com.ea.simsdj.Host.arrive;
import static com.ea.simsdj.Host.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

import unnamed.BattleScreen;
import unnamed.ItemSlot;

/**
 * New game and the DJ's name, the look editor, the career map and what a new start finds again.
 */
public class CareerJobsTest {

    /**
     * The one game every test drives; tests write its fields directly to set up a state and read
     * them to check it.
     */
    static BattleScreen g;

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once before the first test, so g is set for every test.
        Host.toMainMenu();
        g = Host.game();
    }

    /** Each test starts at the main menu. */
    @Before
    public void mainMenu() throws Exception {
        go(6);
    }



    /** Presses a key and waits until the game has acted on it (keys can share a slow frame). */

    /** FIRE through a dialog until the condition holds. */
    static void fireUntil(Callable<Boolean> done) throws Exception {
        // At most 20 presses, 100 ms apart. The condition is checked before each press, so no FIRE
        // is sent once it holds, and the last assert fails the test if it never held.
        for (int i = 0; i < 20 && !done.call(); i++) {
            Host.key(Host.FIRE);
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    /**
     * Takes the bytes up to the first 0, or the whole array when there is none; for example
     * {'K','i','m',0,0} gives "Kim".
     */
    static String name(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n);
    }

    /** The map out of the tutorial, at a level. */
    static void map(int level) throws Exception {
        // Leaves the tutorial and sets the level and settings 11 and 12 before FIRE from mode 6,
        // so the map opened in mode 8 reads them.
        g.setTutorialStep(0, 0);
        g.roster.level = (byte) level;
        g.resetItemSlots();
        g.settings[11] = g.settings[12] = -1;
        Host.key(Host.FIRE);
        arrive(8);
    }

    static ItemSlot venue(int v) {
        // Finds the row of kind 3 whose value is the venue number; if none matches it throws with
        // that number, failing the test.
        for (int i = 0; i < g.cursor.slotCount; i++) {
            if (g.cursor.slots[i].kind == 3 && g.cursor.slots[i].value == v) {
                return g.cursor.slots[i];
            }
        }
        throw new AssertionError("no row for venue " + v);
    }

    @Test
    public void newGameTakesTheDjsNameInTheTutorial() throws Exception {
        // Non-zero level and coins, so the zero checks below prove the new game reset them.
        g.roster.level = 5;
        g.roster.coins = 900;
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitMode(13);
        Host.key(Host.SOFT1);
        arrive(8);
        assertEquals(0, g.roster.level);
        assertEquals(0, g.roster.coins);
        assertEquals(1, g.tutorialMode);
        fireUntil(() -> g.tutorialStep == 2);
        // 5 5 = K, 4 4 4 = i, 6 = m: the 5 key types, it does not end the entry.
        String[] typed = {"J", "K", "Kg", "Kh", "Ki", "Kim"};
        // Each press waits for the buffer to read the next entry of typed. Repeating a key cycles
        // the last letter (5 gives J then K; 4 gives g, h, i), while a different key appends, so 6
        // adds m.
        int[] keys = {'5', '5', '4', '4', '4', '6'};
        for (int i = 0; i < keys.length; i++) {
            String t = typed[i];
            press(keys[i], () -> name(g.inputBuffer).equals(t));
        }
        // Typing leaves the tutorial at step 2; only FIRE moves it to step 3, by which point the
        // typed name is in djName.
        assertEquals(2, g.tutorialStep);
        fireUntil(() -> g.tutorialStep == 3);
        assertEquals("Kim", name(g.roster.djName));
        fireUntil(() -> g.cursor.mode == 7);
    }

    @Test
    public void lookEditorKeepsOnOkAndRestoresOnCancel() throws Exception {
        // Starting from look 0 0 0 gives each press a known result: RIGHT raises settings 7 and 8
        // to 1, and LEFT on the third row takes setting 9 from 0 to 2.
        g.settings[7] = g.settings[8] = g.settings[9] = 0;
        go(7);
        press(Host.RIGHT, () -> g.settings[7] == 1);
        // Texts 339 and 340 name the second and third rows, so each DOWN is confirmed by the
        // selected row's text.
        press(Host.DOWN, () -> g.cursor.slots[g.cursor.selectedIndex].textId == 339);
        press(Host.RIGHT, () -> g.settings[8] == 1);
        press(Host.DOWN, () -> g.cursor.slots[g.cursor.selectedIndex].textId == 340);
        press(Host.LEFT, () -> g.settings[9] == 2);
        // The panel (image 13) is a frame: sprite 117, drawn before it, is seen through it.
        int[] px = new int[1];
        // Reads the pixel at (151, 90) up to 20 times, 50 ms apart, until it shows 0x558C4D; only
        // the low 24 bits are compared, so alpha is ignored.
        for (int i = 0; i < 20 && (px[0] & 0xFFFFFF) != 0x558C4D; i++) {
            Thread.sleep(50);
            Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            screen.getRGB(px, 0, 1, 151, 90, 1, 1);
        }
        assertEquals("558c4d", Integer.toHexString(px[0] & 0xFFFFFF));
        // SOFT1 keeps the edit: back in mode 6, the three settings read 1 1 2.
        Host.key(Host.SOFT1);
        arrive(6);
        assertEquals("1 1 2", g.settings[7] + " " + g.settings[8] + " " + g.settings[9]);
        go(7);
        // '#' picks a random look: a few presses give another one.
        for (int i = 0; i < 6 && g.settings[7] + g.settings[8] * 4 + g.settings[9] * 12 == 33; i++) {
            Host.key('#');
            Thread.sleep(150);
        }
        assertTrue(g.settings[7] + g.settings[8] * 4 + g.settings[9] * 12 != 33);
        // SOFT2 leaves without keeping, so after the # presses the look is again the 1 1 2 kept by
        // SOFT1.
        Host.key(Host.SOFT2);
        arrive(6);
        assertEquals("1 1 2", g.settings[7] + " " + g.settings[8] + " " + g.settings[9]);
    }

    @Test
    public void careerMapLeadsToLibraryAndAfterAStoryToAGig() throws Exception {
        // At level 1, FIRE opens mode 16 and SOFT2 returns to the map; then each DOWN must move
        // settings[10] one row, up to venue 3.
        map(1);
        Host.key(Host.FIRE);
        arrive(16);
        Host.key(Host.SOFT2);
        arrive(8);
        for (int v = 1; v <= 3; v++) {
            int to = v;
            press(Host.DOWN, () -> g.settings[10] == to);
        }
        Host.key(Host.FIRE);
        // The first wait lasts until the story dialog opens, the second until FIRE has closed it;
        // venue 3 then has flag 8, and FIRE leads to mode 10.
        fireUntil(() -> g.cursor.dialogActive);
        fireUntil(() -> !g.cursor.dialogActive);
        assertEquals(8, g.venues[3].flags & 8);
        Host.key(Host.FIRE);
        arrive(10);
    }

    @Test
    public void venuesOpenByLevelAndShowDoneOrLocked() throws Exception {
        // The level each venue needs, by venue number, checked at levels 0, 4 and 8. A venue below
        // its level shows text 160; an open one shows 857 plus its number. For example, venue 7
        // needs 5, so it shows 160 at level 4 and 864 at level 8.
        int[] required = {0, 0, 0, 1, 2, 3, 3, 5, 5, 7, 8};
        for (int level = 0; level <= 8; level += 4) {
            map(level);
            for (int v = 0; v < 11; v++) {
                assertEquals("venue " + v + " at level " + level, level < required[v] ? 160 : 857 + v,
                        venue(v).textId);
            }
            go(6);
        }
        // Re-enters the map with FIRE rather than map(), so it reads this level 1 and flag 2. Done
        // venue 2 shows 159, and venue 4, which needs level 2, shows 160.
        g.roster.level = 1;
        g.venues[2].flags |= 2;
        Host.key(Host.FIRE);
        arrive(8);
        assertEquals(159, venue(2).textId);
        assertEquals(160, venue(4).textId);
        // Go is hidden on a done venue and on a locked one, shown on an open one.
        int[] rows = {2, 3, 4};
        // Expected flag 4 on the Go row (kind 1) for rows 2, 3 and 4: set on done venue 2 and
        // locked venue 4, clear on open venue 3.
        int[] hidden = {4, 0, 4};
        // Row 1 is reached first because each press waits for settings[10] to be exactly one row
        // lower.
        press(Host.DOWN, () -> g.settings[10] == 1);
        for (int i = 0; i < 3; i++) {
            int row = rows[i];
            press(Host.DOWN, () -> g.settings[10] == row);
            // Gives the game time to update the rows before their flags are read.
            Thread.sleep(100);
            for (int s = 0; s < g.cursor.slotCount; s++) {
                if (g.cursor.slots[s].kind == 1) {
                    assertEquals("Go at venue " + rows[i], hidden[i], g.cursor.slots[s].flags & 4);
                }
            }
        }
    }

    @Test
    public void aNewStartFindsTheSavedNameCoinsAndSongs() throws Exception {
        // Values in the live game that the second start must find; copyText writes a
        // zero-terminated "Ann" into djName.
        g.roster.coins = 4321;
        g.display.copyText(g.roster.djName, 0, "Ann\0".getBytes(), 0);
        map(0);
        // Flag 8 on venue 1 lets FIRE on its row open mode 17; the checks run only after the trip
        // to mode 17 and back to 8.
        g.venues[1].flags |= 8;
        press(Host.DOWN, () -> g.settings[10] == 1);
        Host.key(Host.FIRE);
        arrive(17);
        Host.key(Host.SOFT2);
        arrive(8);
        // A separate BattleScreen started on the same MIDlet must read the same coins, name, song
        // count and first song name, so these live outside the game object.
        BattleScreen next = new BattleScreen();
        try {
            assertTrue(next.start(Host.midlet));
            assertEquals(4321, next.roster.coins);
            assertEquals("Ann", name(next.roster.djName));
            assertEquals(g.roster.songCount, next.roster.songCount);
            assertEquals(name(g.roster.nameOf(0)), name(next.roster.nameOf(0)));
        } finally {
            // Runs even when a check fails, pointing the running game's strings back at its own
            // display's resources.
            Host.game().strings = Host.game().display.resources;
        }
    }
}
