/*
 * Keeps a fixed pool of sprite animations on top of the canvas. initialize loads up to eight
 * sprite sheets, each with its own opacity, and on its first run allocates twenty slots whose
 * rectangles come from the canvas rectangle pool. spawn claims the first idle slot, advance moves
 * each active slot's clock and retires the slot once its loops are used up, and draw picks each
 * slot's frame from that clock. initialize must run before spawn or draw, since both index sprites
 * and slots directly, and release makes the next initialize reload everything.
 */
package unnamed;

public final class EffectPool {
    /**
     * Bounds both the sprites array and the number of id/opacity pairs read by initialize.
     */
    static final int MAX_SPRITES = 8;

    /**
     * An animated sprite instance. position holds where it is drawn; srcB to srcD are only zeroed.
     */
    public static final class Effect {
        public boolean active = false;
        public int elapsed = 0;
        public int frameLength;
        public int sprite;
        public int frameCount;
        public int loopsLeft;
        public boolean reversed;
        public SourceRect position;
        public SourceRect srcB;
        public SourceRect srcC;
        public SourceRect srcD;
    }

    /**
     * Zero until initialize allocates the slots, and again after release, so the loops over slots
     * do nothing in that state.
     */
    public int slotCount = 0;
    public Effect[] slots = new Effect[20];
    public TextRun[] sprites = new TextRun[MAX_SPRITES];

    public final void initialize(Canvas2 canvas) {
        if (slotCount == 0) {
            // pairs of sprite id and opacity in percent
            int[] spriteIds = {
                    129, 100, 130, 100,
                    131, 100, -1, 100,
                    132, 80, 133, 80,
                    134, 65, 135, 65
            };
            for (int i = 0, a = 0; i < MAX_SPRITES; i++, a += 2) {
                sprites[i] = null;
                // Converts the opacity percent to 0..255, for example 100 gives 255, 80 gives 204
                // and 65 gives 165.
                int alpha = spriteIds[a + 1] * 255 / 100;
                // A sheet is taken from spriteSheets at id minus 119 (129 lands at index 10) only
                // when the load reports success; otherwise the entry stays null.
                if (canvas.loadSpriteSheet(spriteIds[a], alpha == 255)) {
                    sprites[i] = canvas.spriteSheets[spriteIds[a] - 119];
                }
                if (sprites[i] != null) {
                    sprites[i].color = alpha;
                }
            }
            // The slots are allocated on the first call after construction or release. Later calls
            // just deactivate them.
            slotCount = 20;
            for (int i = 0; i < slotCount; i++) {
                slots[i] = new Effect();
                slots[i].position = canvas.rectPool.obtain();
                slots[i].srcB = canvas.rectPool.obtain();
                slots[i].srcC = canvas.rectPool.obtain();
                slots[i].srcD = canvas.rectPool.obtain();
            }
        }
        for (int i = 0; i < slotCount; i++) {
            slots[i].active = false;
        }
    }

    public final void advance(int delta) {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i].active) {
                slots[i].elapsed += delta;
                // A loop lasts frameCount times frameLength, so 6 frames of 50 end at 300; a start
                // of 0 loops never reaches zero here and keeps repeating.
                if (slots[i].elapsed >= slots[i].frameCount * slots[i].frameLength) {
                    slots[i].loopsLeft--;
                    if (slots[i].loopsLeft == 0) {
                        slots[i].active = false;
                    } else {
                        // Carries the overshoot into the next loop so timing does not drift.
                        slots[i].elapsed -= slots[i].frameCount * slots[i].frameLength;
                    }
                }
            }
        }
    }

    public final int countActive() {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i].active) {
                count++;
            }
        }
        return count;
    }

    public final void draw(Canvas2 canvas) {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i].active) {
                int sprite = slots[i].sprite;
                // With elapsed 120 and frameLength 50 this gives frame 2, and the modulo keeps it
                // below frameCount.
                int frame = (slots[i].elapsed / slots[i].frameLength) % slots[i].frameCount;
                if (slots[i].reversed) {
                    // Mirrors the index so frame 0 shows the last frame.
                    frame = slots[i].frameCount - 1 - frame;
                }
                sprites[sprite].draw(slots[i].position.x, slots[i].position.y, frame, false, canvas);
            }
        }
    }

    public final int spawn(int x, int y, int spriteId, int frameLength, int loops) {
        // Returns -1 here too, so callers cannot tell a bad id from a full pool.
        if (spriteId <= -1) {
            return -1;
        }
        int slot = -1;
        // Slots are reused in index order; when all are busy the effect is dropped and -1
        // returned.
        for (int i = 0; i < slotCount; i++) {
            if (!slots[i].active) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return slot;
        }
        slots[slot].position.x = x;
        slots[slot].position.y = y;
        slots[slot].srcB.x = 0;
        slots[slot].srcB.y = 0;
        slots[slot].srcC.x = 0;
        slots[slot].srcC.y = 0;
        slots[slot].srcD.x = 0;
        slots[slot].srcD.y = 0;
        slots[slot].elapsed = 0;
        slots[slot].frameLength = frameLength;
        slots[slot].loopsLeft = loops;
        slots[slot].sprite = spriteId;
        // spriteId must name a loaded sheet, since its glyph count is read without a null check.
        slots[slot].frameCount = sprites[spriteId].glyphCount;
        slots[slot].reversed = false;
        slots[slot].active = true;
        return slot;
    }

    public final void setFrame(int slot, int direction, int frame) {
        // Checks against the array length, not slotCount, and leaves the active flag alone; frame
        // 7 on a 6-frame sprite starts at one frameLength.
        if (slot >= 0) {
            if (slot < slots.length) {
                // A negative direction plays the frames backward, starting from frame.
                slots[slot].elapsed = (frame % slots[slot].frameCount) * slots[slot].frameLength;
                slots[slot].reversed = direction < 0;
            }
        }
    }

    public final void clearAll() {
        for (int i = 0; i < slotCount; i++) {
            slots[i].active = false;
        }
    }

    public final void release(Canvas2 canvas) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (sprites[i] != null) {
                sprites[i].unload(canvas);
            }
            sprites[i] = null;
        }
        // The next initialize loads the sprites again.
        slotCount = 0;
    }
}
