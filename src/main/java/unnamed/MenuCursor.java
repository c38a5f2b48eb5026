package unnamed;

import java.io.InputStream;

/**
 * The menu engine: loads a mode's slots, sends the mode's handler its events, moves the selection,
 * follows the slots' actions and draws the slots.
 */
public final class MenuCursor {

    public BattleScreen battle;
    public int mode;
    public int nextMode;
    public int[] previousModes;
    public int phase;
    public boolean modal;
    public boolean dialogActive;
    public int frameTime;
    public ItemSlot[] slots;
    public int slotCount;
    public int selectedIndex;
    public int pageIndex;
    public int scrollPos;
    public int listBottom;
    public int blinkCounter;
    public boolean dirty;

    // Slot flags of the menu data next to the handlers' 1 (text entry), 2 (removed), 4 (hidden)
    // and 16 (changed).
    public static final int FORMATTED = 32;
    public static final int LIST = 64;
    public static final int PLAIN = 128;
    public static final int WRAP = 256;
    public static final int SOFT_ONLY = 512;
    // Columns of a slot row in menus.txt.
    public static final int COLUMNS = 13;
    // "+" in the y column: the slot goes below the slot before it.
    public static final int BELOW = 9999;
    public static final int INTRO_MS = 300;
    public static final int OUTRO_MS = 200;
    public static final int APPEAR_MS = 200;

    // Menu data: the slots of mode m are rows[first[m] .. first[m] + size[m]).
    public int[][] rows;
    public int[] first;
    public int[] size;
    public int[] background;
    public int[] autoTime;
    public int[] autoMode;
    public int[] baseTop;
    public boolean[] shown;
    public boolean pending;
    public boolean forward;
    // ms since the current phase began
    public int timer;
    public int blinkTime;
    public int listTop;
    // per mode, the item selected when it was left; a mode reached by "back" selects it again
    public int[] lastSelected;
    private byte[] empty = new byte[1];
    private byte[] text;
    private int pos;

    public final void init(BattleScreen battle) {
        this.battle = battle;
        // Modes are 0..28; select accepts only 1..28, and mode 0 is the state before the first
        // change.
        this.previousModes = new int[29];
        this.first = new int[29];
        this.size = new int[29];
        this.background = new int[29];
        this.autoTime = new int[29];
        this.autoMode = new int[29];
        this.lastSelected = new int[29];
        readData();
        // At least 48 and at least the largest mode, so load never runs past slots, and slots[0]
        // exists even for a mode without slots.
        int capacity = 48;
        for (int m = 0; m < 29; m++) {
            capacity = Canvas2.max(capacity, this.size[m]);
        }
        this.slots = new ItemSlot[capacity];
        for (int i = 0; i < capacity; i++) {
            this.slots[i] = new ItemSlot();
        }
        this.baseTop = new int[capacity];
        this.shown = new boolean[capacity];
        this.mode = 0;
        this.nextMode = 0;
        this.phase = 0;
        this.slotCount = 0;
        this.selectedIndex = 0;
        // The rhythm game's miss feedback: no sound (it would stop the song), a short vibration.
        battle.subMenus[0] = new ItemSlot();
        battle.subMenus[0].soundId = 0;
        battle.subMenus[0].vibrateMs = 60;
    }

    /**
     * Reads /menus.txt: "mode n bg auto next" lines, each followed by its slot rows.
     */
    public final void readData() {
        try {
            InputStream in = getClass().getResourceAsStream("/menus.txt");
            byte[] b = new byte[8192];
            int n = 0;
            int r;
            // The buffer doubles as soon as it is full, so each read always has room and a result
            // of 0 or less means the end.
            while ((r = in.read(b, n, b.length - n)) > 0) {
                n += r;
                if (n == b.length) {
                    byte[] bigger = new byte[n * 2];
                    System.arraycopy(b, 0, bigger, 0, n);
                    b = bigger;
                }
            }
            in.close();
            this.text = new byte[n];
            System.arraycopy(b, 0, this.text, 0, n);
        } catch (Exception e) {
            // A missing or unreadable file leaves every mode with zero slots.
            this.text = new byte[0];
        }
        int count = 0;
        for (this.pos = 0; this.pos < this.text.length; this.pos++) {
            if (this.text[this.pos] == 10) {
                count++;
            }
        }
        // One row per newline, plus one for a last line without a newline: an upper bound on the
        // slot rows.
        this.rows = new int[count + 1][];
        count = 0;
        int m = 0;
        this.pos = 0;
        while (this.pos < this.text.length) {
            skipSpaces();
            if (this.pos >= this.text.length) {
                break;
            }
            byte c = this.text[this.pos];
            if (c == 'm') {
                // Steps over the word itself up to the first space or control byte.
                while (this.text[this.pos] > 32) {
                    this.pos++;
                }
                m = number();
                this.first[m] = count;
                this.size[m] = 0;
                this.background[m] = number();
                this.autoTime[m] = number();
                this.autoMode[m] = number();
            } else if (c != '#' && c != 10 && c != 13) {
                int[] row = new int[COLUMNS];
                for (int i = 0; i < COLUMNS; i++) {
                    row[i] = number();
                }
                this.rows[count++] = row;
                this.size[m]++;
            }
            // Anything after the 13 numbers is ignored; the increment after the loop steps past
            // the newline.
            while (this.pos < this.text.length && this.text[this.pos] != 10) {
                this.pos++;
            }
            this.pos++;
        }
        this.text = null;
    }

    private final void skipSpaces() {
        while (this.pos < this.text.length && (this.text[this.pos] == ' ' || this.text[this.pos] == 9)) {
            this.pos++;
        }
    }

    /**
     * The next number on the line: decimal, 0x hex, "-" alone for -1, "+" alone for BELOW.
     */
    private final int number() {
        // Example: "0x1F" gives 31 and "-12" gives -12.
        skipSpaces();
        int sign = 1;
        int radix = 10;
        int value = 0;
        if (this.pos < this.text.length && this.text[this.pos] == '+') {
            this.pos++;
            return BELOW;
        }
        if (this.pos < this.text.length && this.text[this.pos] == '-') {
            this.pos++;
            sign = -1;
            if (this.pos >= this.text.length || this.text[this.pos] <= 32) {
                return -1;
            }
        }
        if (this.pos + 1 < this.text.length && this.text[this.pos] == '0' && this.text[this.pos + 1] == 'x') {
            this.pos += 2;
            radix = 16;
        }
        while (this.pos < this.text.length && this.text[this.pos] > 32) {
            int d = Character.digit((char) this.text[this.pos++], radix);
            value = value * radix + d;
        }
        return sign * value;
    }

    /**
     * Asks for mode n. The change happens after the outro of the current mode; asking again for the
     * mode already asked for does nothing.
     */
    public final void select(int mode) {
        if (mode < 1 || mode > 28 || (this.pending && this.nextMode == mode)) {
            return;
        }
        this.nextMode = mode;
        this.pending = true;
        this.forward = true;
        // In the intro or the active phase the outro starts now; in phase 0 update changes at
        // once, and in phase 8 the running outro continues with the new target.
        if (this.phase == 2 || this.phase == 4) {
            this.phase = 8;
            this.timer = 0;
        }
    }

    /**
     * Goes back to the mode this one was entered from, without recording it (mode 6 when unknown).
     */
    public final void back() {
        int previous = this.previousModes[this.mode];
        if (previous <= 0 || previous == this.mode) {
            previous = 6;
        }
        select(previous);
        // Set after select so that change neither records the previous mode nor skips restoring
        // the old selection.
        this.forward = false;
    }

    public final void selectItem(int page, int index) {
        if (index >= 0 && index < this.slotCount && selectable(this.slots[index])) {
            this.selectedIndex = index;
        }
        if (page >= 0 && page < this.slotCount && (this.slots[page].flags & LIST) != 0) {
            // Scrolls so that row page, with half its padding, starts at the list top.
            this.scrollPos = Canvas2.max(this.baseTop[page] - this.slots[page].padding / 2 - this.listTop, 0);
        }
        reveal();
        // Snaps rows to their new tops instead of tweening them.
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].y = this.slots[i].top;
        }
    }

    public final void update(int ms) {
        Canvas2 c = this.battle.display;
        this.frameTime = ms;
        this.timer += ms;
        // Example: ms = 600 adds 2 blinks and keeps 100 ms for the next frame.
        for (this.blinkTime += ms; this.blinkTime >= 250; this.blinkTime -= 250) {
            this.blinkCounter++;
        }
        // A mode changes only from phase 0 or once the outro has run OUTRO_MS.
        if (this.pending && (this.phase == 0 || (this.phase == 8 && this.timer >= OUTRO_MS))) {
            change();
            return;
        }
        if (this.phase == 4 && !this.dialogActive && !this.pending) {
            input();
            // The old mode sees nothing more of a frame whose key started a change.
            if (this.pending) {
                return;
            }
        }
        if (this.phase != 4) {
            // Outside the active phase keys are dropped, so presses during an intro or outro reach
            // no handler.
            c.flush();
        }
        // Slots first, then the mode: a dialog slot that takes FIRE in event 1 flushes the keys
        // so that the mode's own update in event 8 does not see the same FIRE (tutorials 2 and 4).
        for (int i = 0; i < this.slotCount; i++) {
            if ((this.slots[i].flags & 2) == 0) {
                this.battle.onMenuEvent(this.mode, i, 1);
            }
        }
        this.battle.onMenuEvent(this.mode, this.selectedIndex, 8);
        animate(ms);
    }

    /**
     * Leaves the old mode, loads and lays out the new one and starts its intro.
     */
    public final void change() {
        int old = this.mode;
        int to = this.nextMode;
        // Phase 0 during the events below, so a select from a handler does not start an outro of
        // the mode being built.
        this.phase = 0;
        if (old != 0) {
            this.lastSelected[old] = this.selectedIndex;
            this.battle.onMenuEvent(old, this.selectedIndex, 16);
        }
        this.pending = false;
        // Only forward moves record where a mode came from, so going back keeps the chain intact.
        if (this.forward && to != old) {
            this.previousModes[to] = old;
        }
        this.mode = to;
        this.dialogActive = false;
        load();
        // Going back restores the old item only while it is still in range and selectable.
        if (!this.forward && this.lastSelected[to] < this.slotCount && selectable(this.slots[this.lastSelected[to]])) {
            this.selectedIndex = this.lastSelected[to];
        }
        this.battle.onMenuEvent(to, this.selectedIndex, 4);
        for (int i = 0; i < this.slotCount; i++) {
            // Event 256 comes before measuring, so handlers can change texts and flags that layout
            // depends on; event 512 comes after layout.
            this.battle.onMenuEvent(to, i, 256);
        }
        this.listTop = -1;
        for (int i = 0; i < this.slotCount; i++) {
            layout(i);
            ItemSlot s = this.slots[i];
            if (this.listTop < 0 && (s.flags & (LIST | 2)) == LIST) {
                this.listTop = this.baseTop[i] - s.padding / 2;
            }
        }
        fixSelection();
        reveal();
        this.battle.onMenuEvent(to, this.selectedIndex, 4096);
        for (int i = 0; i < this.slotCount; i++) {
            this.battle.onMenuEvent(to, i, 512);
        }
        Canvas2 c = this.battle.display;
        for (int i = 0; i < this.slotCount; i++) {
            ItemSlot s = this.slots[i];
            // Slots visible at the start count as shown and so play no appear effect.
            this.shown[i] = (s.flags & 6) == 0;
            // Slots slide in from one screen width to the right; text entry slots start in place.
            s.x = (short) ((s.flags & 1) == 0 ? s.left + c.width : s.left);
            s.y = s.top;
        }
        this.timer = 0;
        // A mode asked for during these events skips the intro and goes straight to the outro.
        this.phase = this.pending ? 8 : 2;
    }

    /**
     * Fresh copies of the mode's slots from the menu data, with the selection on the first
     * selectable slot (when the first selectable row is bound to a setting, the row of that setting
     * holding the setting's value).
     */
    public final void load() {
        int m = this.mode;
        this.slotCount = this.size[m];
        this.selectedIndex = -1;
        this.scrollPos = 0;
        this.pageIndex = 0;
        // The list area ends 24 px above the bottom of the screen.
        this.listBottom = this.battle.display.height - 24;
        int bound = -2;
        for (int i = 0; i < this.slotCount; i++) {
            int[] d = this.rows[this.first[m] + i];
            ItemSlot s = this.slots[i];
            s.textId = d[0];
            s.kind = d[1];
            s.action = d[2];
            s.value = d[3];
            s.flags = d[4];
            s.frame = 0;
            s.font = d[8];
            s.padding = d[9];
            s.width = d[10];
            s.height = d[11];
            s.timer = 0;
            s.animState = 0;
            s.lineCount = 0;
            s.cursorPos = 0;
            s.style = 0;
            s.soundId = 0;
            s.vibrateMs = 0;
            // Column 12 of the first selectable row names the setting the selection follows; only
            // kind 3 and 7 rows bound to that same setting can take the start selection.
            if (bound == -2 && (s.kind == 3 || s.kind == 4 || s.kind == 5 || s.kind == 7)) {
                bound = d[12];
            }
            if (d[12] >= 0) {
                if (s.kind == 3 || s.kind == 7) {
                    // Example: the setting holds 2 and the rows have values 0, 1, 2: the third row
                    // is selected.
                    if (this.selectedIndex < 0 && d[12] == bound && this.battle.settings[d[12]] == s.value) {
                        this.selectedIndex = i;
                    }
                } else {
                    // Other bound kinds show the setting's value as their frame.
                    s.frame = (byte) this.battle.settings[d[12]];
                }
            }
            place(i, d[10], d[11]);
            s.x = s.left;
            s.y = s.top;
        }
        fixSelection();
    }

    /**
     * Measures slot i (after event 128 for a formatted text) and places it from its data.
     */
    public final void layout(int i) {
        ItemSlot s = this.slots[i];
        if ((s.flags & 2) != 0) {
            return;
        }
        Canvas2 c = this.battle.display;
        int[] d = this.rows[this.first[this.mode] + i];
        int w = d[10];
        int h = d[11];
        if (s.textId >= 0 && (s.flags & 1) == 0) {
            if (s.textId < 136) {
                // Column 10 is the frame count of a strip: a 96 px wide image with 4 frames is 24
                // px wide.
                w = c.imageWidth(s.textId) / Canvas2.max(d[10], 1);
                h = c.imageHeight(s.textId);
            } else {
                int id = textOf(i);
                // At least 1, so the line count below never divides by zero.
                int line = Canvas2.max(c.fontHeight(s.font), 1);
                if (wrapped(s)) {
                    if (w <= 0) {
                        // Without a data width a wrapped text takes the screen width less 24 px.
                        w = c.width - 24;
                    }
                    h = c.wrappedHeight(id, s.font, w);
                } else {
                    w = Canvas2.max(c.measureWidth(id, s.font), d[10]);
                    h = c.wrappedHeight(id, s.font, 0);
                }
                s.lineCount = (byte) (h / line);
                // The data height is a minimum.
                h = Canvas2.max(h, d[11]);
            }
        }
        s.width = w;
        s.height = h;
        place(i, w, h);
    }

    /**
     * Sets left/top/right/bottom from the data position, its anchor and the size w x h. A list row
     * is shifted up by the list's scroll position.
     */
    public final void place(int i, int w, int h) {
        ItemSlot s = this.slots[i];
        Canvas2 c = this.battle.display;
        int[] d = this.rows[this.first[this.mode] + i];
        // Negative positions count from the right or bottom edge: -10 on a 240 px screen is 230.
        int x = d[5] < 0 ? c.width + d[5] : d[5];
        int y = d[6] < 0 ? c.height + d[6] : d[6];
        if (d[6] == BELOW) {
            y = 0;
            // Below the nearest earlier slot that is not removed, with this slot's padding
            // between; with none, at y 0.
            for (int j = i - 1; j >= 0; j--) {
                if ((this.slots[j].flags & 2) == 0) {
                    y = this.baseTop[j] + this.slots[j].height + s.padding;
                    break;
                }
            }
        }
        if ((d[7] & 16) != 0) {
            x -= w / 2;
        } else if ((d[7] & 32) != 0) {
            x -= w;
        }
        if ((d[7] & 2) != 0) {
            y -= h / 2;
        } else if ((d[7] & 4) != 0) {
            y -= h;
        }
        // Kept unscrolled, so BELOW and reveal work in list coordinates.
        this.baseTop[i] = y;
        if ((s.flags & LIST) != 0) {
            y -= this.scrollPos;
        }
        s.left = (short) x;
        s.top = (short) y;
        s.right = (short) (x + w);
        s.bottom = (short) (y + h);
    }

    /**
     * The text a text slot shows: 911 for a formatted slot (after its event 128), the page of a
     * text body, or textId + frame.
     */
    public final int textOf(int i) {
        ItemSlot s = this.slots[i];
        if ((s.flags & FORMATTED) != 0) {
            // Empty unless the handler formats it (a tutorial may take the event instead).
            this.battle.display.setValue(911, this.empty);
            this.battle.onMenuEvent(this.mode, i, 128);
            return 911;
        }
        if (s.kind == 10) {
            return s.textId + this.pageIndex;
        }
        return s.textId + s.frame;
    }

    public final boolean wrapped(ItemSlot s) {
        return (s.flags & WRAP) != 0 || s.style == 1 || s.kind == 10;
    }

    public final boolean selectable(ItemSlot s) {
        return (s.kind == 3 || s.kind == 4 || s.kind == 5 || s.kind == 7) && (s.flags & 6) == 0;
    }

    /**
     * Keeps selectedIndex on a selectable slot when there is one, and always a valid index.
     */
    public final void fixSelection() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.slotCount && selectable(this.slots[this.selectedIndex])) {
            return;
        }
        for (int i = 0; i < this.slotCount; i++) {
            if (selectable(this.slots[i])) {
                this.selectedIndex = i;
                return;
            }
        }
        // With nothing selectable an out-of-range index becomes 0, so slots[selectedIndex] stays
        // readable.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.slotCount) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Scrolls the list so that the selected row lies between the list top and listBottom, and
     * moves the rows' tops; pageIndex becomes the first row shown.
     */
    public final void reveal() {
        ItemSlot s = this.slots[this.selectedIndex];
        if (this.selectedIndex < this.slotCount && (s.flags & LIST) != 0) {
            int top = this.baseTop[this.selectedIndex] - s.padding / 2;
            int bottom = top + s.height + s.padding;
            // Example: baseTop 300, padding 10, height 20, listTop 40, listBottom 296: the row
            // spans 295..325, so scrollPos becomes 29.
            if (top - this.scrollPos < this.listTop) {
                this.scrollPos = top - this.listTop;
            } else if (bottom - this.scrollPos > this.listBottom) {
                this.scrollPos = bottom - this.listBottom;
            }
        }
        this.scrollPos = Canvas2.max(this.scrollPos, 0);
        int firstShown = -1;
        for (int i = 0; i < this.slotCount; i++) {
            ItemSlot row = this.slots[i];
            if ((row.flags & LIST) != 0) {
                row.top = (short) (this.baseTop[i] - this.scrollPos);
                row.bottom = (short) (row.top + row.height);
                if (firstShown < 0 && (row.flags & 2) == 0 && row.top - row.padding / 2 >= this.listTop) {
                    firstShown = i;
                }
            }
        }
        if (firstShown >= 0) {
            this.pageIndex = firstShown;
        }
    }

    /**
     * Navigation and activation for one frame of the active phase.
     */
    public final void input() {
        Canvas2 c = this.battle.display;
        int m = this.mode;
        // An autoTime of 0 or more switches to autoMode after that many ms; above 0 any key also
        // switches.
        if (this.autoTime[m] >= 0 && (this.timer >= this.autoTime[m] || (this.autoTime[m] > 0 && c.pressed(-1)))) {
            select(this.autoMode[m]);
            return;
        }
        // While a name is typed, the keypad digits are letters: only the real arrows and fire count.
        boolean typing = false;
        int ok = -1;
        int cancel = -1;
        int body = -1;
        for (int i = 0; i < this.slotCount; i++) {
            ItemSlot s = this.slots[i];
            if ((s.flags & 1) != 0) {
                typing = true;
            }
            if (s.kind == 1 && ok < 0) {
                ok = i;
            } else if (s.kind == 2 && cancel < 0) {
                cancel = i;
            } else if (s.kind == 10 && (s.flags & 6) == 0 && body < 0) {
                body = i;
            }
        }
        // Outside text entry the masks add more key bits to the arrows and fire.
        int up = typing ? 1 : 129;
        int down = typing ? 2 : 8194;
        int left = typing ? 8 : 520;
        int right = typing ? 4 : 2052;
        int fire = typing ? 16 : 1040;
        ItemSlot sel = this.slots[this.selectedIndex];
        boolean hasSelection = this.selectedIndex < this.slotCount && selectable(sel);
        if (c.pressed(0x40000)) {
            if (cancel >= 0 && enabled(cancel)) {
                activate(cancel);
            }
            return;
        }
        if (c.pressed(0x20000)) {
            if (ok >= 0 && enabled(ok)) {
                // An OK slot with action 0 hands the key on to the selected item.
                if (activate(ok) == 0 && !this.pending && hasSelection) {
                    activate(this.selectedIndex);
                }
            } else if (hasSelection) {
                activate(this.selectedIndex);
            }
            return;
        }
        if (body >= 0) {
            int pages = Canvas2.max(c.pageCount(this.slots[body].textId), 1);
            int page = this.pageIndex;
            if (c.pressed(up | left)) {
                page = Canvas2.max(page - 1, 0);
            } else if (c.pressed(down | right | fire)) {
                page = Canvas2.min(page + 1, pages - 1);
            }
            // At the first or last page the key falls through to the handling below.
            if (page != this.pageIndex) {
                this.pageIndex = page;
                // Marked changed so that animate measures the new page.
                this.slots[body].flags |= 16;
                click();
                return;
            }
        }
        if (c.pressed(fire)) {
            int action = 0;
            if (hasSelection) {
                action = activate(this.selectedIndex);
            }
            // An item that goes nowhere (a venue, a spinner) hands FIRE on to the OK slot, unless
            // that slot is for the soft key only (the mixer and the recording take FIRE themselves).
            if (action == 0 && !this.pending && !(hasSelection && sel.kind == 5) && ok >= 0 && enabled(ok)
                    && (this.slots[ok].flags & SOFT_ONLY) == 0) {
                activate(ok);
            }
            return;
        }
        // Left and right step a kind 4 item or flip a kind 5 toggle.
        if (hasSelection && (sel.kind == 4 || sel.kind == 5) && c.pressed(left | right)) {
            activate(this.selectedIndex);
            return;
        }
        int step = c.pressed(up) ? -1 : c.pressed(down) ? 1 : 0;
        if (step != 0 && hasSelection) {
            int i = this.selectedIndex;
            do {
                // Wraps around: with 5 slots, going up from 0 reaches 4; the loop ends at the
                // start when no other slot is selectable.
                i = (i + step + this.slotCount) % this.slotCount;
            } while (i != this.selectedIndex && !selectable(this.slots[i]));
            if (i != this.selectedIndex) {
                this.selectedIndex = i;
                reveal();
                click();
            }
        }
    }

    public final boolean enabled(int i) {
        return (this.slots[i].flags & 6) == 0;
    }

    /**
     * Activates slot i: a bound setting is written first (a toggle flips it), then event 64, then
     * the slot's action is followed. Returns the action.
     */
    public final int activate(int i) {
        ItemSlot s = this.slots[i];
        int setting = this.rows[this.first[this.mode] + i][12];
        int[] settings = this.battle.settings;
        if (s.kind == 5 && setting >= 0) {
            // Any value other than 1 becomes 1.
            settings[setting] = settings[setting] == 1 ? 0 : 1;
            s.frame = (byte) settings[setting];
            s.flags |= 16;
        } else if (setting >= 0 && (s.kind == 3 || s.kind == 7)) {
            settings[setting] = s.value;
        }
        // Kind 2 (cancel) plays no click.
        if (s.kind != 2) {
            click();
        }
        this.battle.onMenuEvent(this.mode, i, 64);
        int action = s.action;
        // Above 0 the action is a mode, -1 goes back, 0 stays.
        if (action > 0) {
            select(action);
        } else if (action == -1) {
            back();
        }
        return action;
    }

    /**
     * The cursor click, left out while a song plays: the one player would stop it.
     */
    public final void click() {
        if (!this.battle.ready && this.battle.display.resources.musicState != 2) {
            this.battle.display.playSound(931);
        }
    }

    /**
     * Re-measures changed slots, runs the appear effects and the tweens, and ends the intro.
     */
    public final void animate(int ms) {
        Canvas2 c = this.battle.display;
        boolean settled = true;
        if ((this.slots[this.selectedIndex].flags & 2) != 0) {
            fixSelection();
        }
        for (int i = 0; i < this.slotCount; i++) {
            ItemSlot s = this.slots[i];
            if ((s.flags & 2) != 0) {
                continue;
            }
            boolean visible = (s.flags & 4) == 0;
            // A changed slot is measured again and snaps to its box, then plays the appear effect
            // unless one is running.
            if ((s.flags & 16) != 0) {
                s.flags &= ~16;
                layout(i);
                s.x = s.left;
                s.y = s.top;
                if (s.timer == 0 && s.animState == 0) {
                    s.animState = 1;
                }
            } else if (visible && !this.shown[i] && s.timer == 0) {
                s.animState = 1;
            }
            this.shown[i] = visible;
            if (s.animState != 0) {
                s.timer += ms;
                if (s.timer >= APPEAR_MS) {
                    s.timer = 0;
                    s.animState = 0;
                }
            }
            // During the outro slots slide one screen width to the left.
            int target = this.phase == 8 ? s.left - c.width : s.left;
            s.x = (short) approach(s.x, target, ms);
            s.y = (short) approach(s.y, s.top, ms);
            // Only x counts for settling.
            if (s.x != s.left) {
                settled = false;
            }
        }
        // The intro ends once every slot is in place or after INTRO_MS, whichever comes first.
        if (this.phase == 2 && (settled || this.timer >= INTRO_MS)) {
            for (int i = 0; i < this.slotCount; i++) {
                this.slots[i].x = this.slots[i].left;
            }
            this.phase = 4;
            this.timer = 0;
        }
    }

    public static final int approach(int v, int target, int ms) {
        int distance = Canvas2.abs(target - v);
        // At least 1 px per call, so the target is always reached; distance 240 and ms 30 move 120
        // + 3 + 1 = 124.
        int step = distance * ms / 60 + ms / 8 + 1;
        if (step >= distance) {
            return target;
        }
        return v < target ? v + step : v - step;
    }

    public final void stop() {
        this.pending = false;
        this.phase = 0;
        this.slotCount = 0;
    }

    /**
     * Draws the frame: the mode's background (mode 10 has drawn its own), then every shown slot
     * in data order (dialog boxes last): event 1024, the slot's own text or image, event 2.
     */
    public final void draw() {
        Canvas2 c = this.battle.display;
        c.setClip(0, 0, 0, 0);
        int bg = this.mode == 0 ? 0 : this.background[this.mode];
        if (bg >= 0 && this.mode != 10) {
            c.fillRect(0, 0, c.width, c.height, bg, bg);
        }
        for (int i = 0; i < this.slotCount; i++) {
            if (this.slots[i].textId != -2) {
                drawSlot(i);
            }
        }
        // Dialog slots (textId -2) go in a second pass so they cover the others.
        for (int i = 0; i < this.slotCount; i++) {
            if (this.slots[i].textId == -2) {
                drawSlot(i);
            }
        }
        this.dirty = false;
    }

    public final void drawSlot(int i) {
        Canvas2 c = this.battle.display;
        ItemSlot s = this.slots[i];
        if ((s.flags & 6) != 0) {
            return;
        }
        // List rows are drawn only inside the list area.
        if ((s.flags & LIST) != 0 && (s.y - s.padding / 2 < this.listTop - 1 || s.y + s.height + s.padding / 2 > this.listBottom + 1)) {
            return;
        }
        // Restored after event 2, so a handler may shift the slot for this frame only.
        int x = s.x;
        int y = s.y;
        if (s.textId >= 136) {
            c.setFont(s.font);
        }
        this.battle.onMenuEvent(this.mode, i, 1024);
        if (i == this.selectedIndex && selectable(s) && (s.flags & PLAIN) == 0) {
            // The highlight reaches 6 px past each side and covers the padding.
            c.fillRect(s.x - 6, s.y - s.padding / 2 - 1, s.width + 12, s.height + s.padding + 2, 0x2050A0, 0xFFFFFF);
        }
        if (s.animState != 0) {
            // The appear effect opens the slot from its middle.
            int w = s.width * s.timer / APPEAR_MS + 1;
            c.setClip(s.x + (s.width - w) / 2, s.y, w, s.height);
        }
        if ((s.flags & 1) != 0) {
            c.fillRect(s.x, s.y, s.width, s.height, 0, 0xFFFFFF);
        } else if (s.textId >= 0 && s.textId < 136) {
            int frames = this.rows[this.first[this.mode] + i][10];
            if (frames > 1) {
                c.drawFrame(s.textId, s.frame, frames, s.x, s.y, 9);
            } else {
                c.drawImage(s.textId, s.x, s.y, 9);
            }
        } else if (s.textId >= 136) {
            int id = textOf(i);
            c.setFont(s.font);
            int color = i == this.selectedIndex && selectable(s) ? 0xFFFF00 : 0xFFFFFF;
            // Each line is aligned in the slot's box as the data anchor says.
            int anchor = this.rows[this.first[this.mode] + i][7] & 48;
            int tx = anchor == 16 ? s.x + s.width / 2 : anchor == 32 ? s.x + s.width : s.x;
            c.drawWrapped(id, tx, s.y, color, 255, 1 | (anchor == 0 ? 8 : anchor), wrapped(s) ? s.width : 0);
        }
        if (s.animState != 0) {
            c.setClip(0, 0, 0, 0);
        }
        this.battle.onMenuEvent(this.mode, i, 2);
        s.x = (short) x;
        s.y = (short) y;
        c.setClip(0, 0, 0, 0);
    }
}
