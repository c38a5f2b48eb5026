/*
 * Runs a three-tab shop selector. setTab fills slotValues with one price per slot for the chosen
 * tab, and a zero price marks a slot that cannot be bought. step moves index across the non-zero
 * slots, wrapping at the ends. update turns key codes into tab changes or steps and plays the
 * slide animation. draw renders the tabs, the selected item and its price, and activate spends
 * soundState.coins on the selection. index, count, empty and slotValues are rebuilt by setTab and
 * read by the rest. reset loads image 54, which draw measures, and stop releases it.
 */
package unnamed;

public final class Cursor {

    /**
     * True when setTab found no slot with a non-zero price in the current tab; step then returns
     * at once and draw shows only a placeholder text.
     */
    public boolean empty;
    /**
     * Set by step when the index actually changed; update counts scrollOffset back to zero and
     * clears this flag when it arrives.
     */
    public boolean moving;
    /**
     * Makes update play the tab-1 preview sound once per settled selection; a key press, movement
     * or purchase clears it.
     */
    public boolean previewPlayed;
    public int tab;
    public int index;
    public int count;
    // remembered selection of each tab
    public int savedIndex0;
    public int savedIndex1;
    public int savedIndex2;
    /**
     * Number of slots with a non-zero price in the current tab; draw shows the two arrows only
     * when it is above 1.
     */
    public int availableCount;
    /**
     * step sets this to plus or minus 200; draw scales it by 25/200, so 200 shifts the row by 25
     * pixels, one item spacing.
     */
    public int scrollOffset;
    /**
     * A price of zero means unavailable, and step, canBuy and draw all treat it that way. Sized
     * 100 for tab 1, the largest tab.
     */
    public int[] slotValues = new int[100];

    public final void reset(BattleScreen battleScreen, Canvas2 canvas, SoundState soundState) {
        canvas.loadImage(54);
        this.previewPlayed = false;
        this.moving = false;
        // The remembered indices are cleared before setTab, so tab 0 opens at slot 0 and the other
        // tabs do when first chosen.
        this.savedIndex2 = 0;
        this.savedIndex1 = 0;
        this.savedIndex0 = 0;
        setTab(battleScreen, soundState, 0);
    }

    public final void stop(Canvas2 canvas) {
        canvas.stopSound();
        canvas.releaseImage(54);
    }

    /**
     * True only when the slot's value is non-zero, no greater than soundState.coins, and the tab
     * has an available slot.
     */
    public final boolean canBuy(SoundState soundState) {
        if (this.slotValues[this.index] <= soundState.coins && this.slotValues[this.index] != 0 && !this.empty) {
            return true;
        }
        return false;
    }

    public final void update(BattleScreen battleScreen, Canvas2 canvas, SoundState soundState, int ms, int key) {
        // While the slide animation runs, scrollOffset moves toward 0 by ms and key input is
        // ignored.
        if (this.moving) {
            if (this.scrollOffset > 0) {
                // The clamp stops the offset from passing zero; for example, 200 with ms 50
                // reaches 0 after four updates.
                this.scrollOffset = Canvas2.max(this.scrollOffset - ms, 0);
            } else {
                this.scrollOffset = Canvas2.min(this.scrollOffset + ms, 0);
            }
            this.moving = this.scrollOffset != 0;
            // The key is dropped, not queued, so input pressed during the slide has no effect.
            key = 0;
        }
        // Each action accepts two key codes. The tab index wraps, so 2 goes to 0 and 0 goes to 2,
        // and setTab rebuilds the slots each time.
        if (key == 2 || key == 8192) {
            this.tab++;
            if (this.tab == 3) {
                this.tab = 0;
            }
            setTab(battleScreen, soundState, this.tab);
        } else if (key == 1 || key == 128) {
            this.tab--;
            if (this.tab < 0) {
                this.tab = 2;
            }
            setTab(battleScreen, soundState, this.tab);
        } else if (key == 8 || key == 512) {
            step(-1);
            canvas.playSound(931);
        } else if (key == 4 || key == 2048) {
            step(1);
            canvas.playSound(931);
        }
        // The preview sound waits until the selection has stopped moving and no key arrived this
        // update.
        if (key != 0 || this.moving) {
            this.previewPlayed = false;
        } else if (this.tab == 1 && !this.previewPlayed && !this.moving && !this.empty) {
            // (index / 25) * 25 + index % 25 equals index, so index 37 plays sound 978.
            canvas.playSound(941 + ((this.index / 25) * 25) + (this.index % 25));
            this.previewPlayed = true;
        }
    }

    public final void draw(BattleScreen battleScreen, Canvas2 canvas, SoundState soundState, int x, int y) {
        int halfTabWidth = canvas.imageWidth(54) / 2;
        int halfTabHeight = canvas.imageHeight(54) / 2;
        for (int tabIndex = 0; tabIndex < 3; tabIndex++) {
            // Tabs are stacked down the left side 24 pixels apart, starting 13 pixels below y,
            // with their captions centred in the tab image.
            canvas.drawImage(tabIndex == this.tab ? 54 : 55, x, (y + 13) + (tabIndex * 24), 9);
            if (tabIndex == this.tab) {
                canvas.setFont(120);
            } else {
                canvas.setFont(121);
            }
            canvas.drawText(342 + tabIndex, x + halfTabWidth, y + 13 + tabIndex * 24 + halfTabHeight, 16777215, 18);
        }
        int panelWidth = canvas.imageWidth(51);
        // For example, a panel 100 wide gives (149 / 2) - 5 = 69 as the horizontal centre of the
        // item area.
        int center = ((panelWidth + 49) / 2) - 5;
        // An empty tab shows only text 350 and returns, so no price or arrows are drawn.
        if (this.empty) {
            canvas.setFont(120);
            canvas.drawText(350, x + center, y + 30, 16777215, 18);
            return;
        }
        canvas.setClip(114, 0, 2 * ((panelWidth - 59) - 60), 0);
        canvas.setFont(121);
        if (this.tab == 0) {
            // The sprite sheet holds one frame per slot, so its width divided by count gives one
            // frame's width.
            int frameWidth = canvas.imageWidth(57) / this.count;
            int textWidth = ((panelWidth - 49) - 20) - frameWidth;
            canvas.drawFrame(57, this.index, this.count, x + 49 + 5, y + 30, 10);
            canvas.formatText(911, 345, 351 + this.index);
            // When the formatted name is wider than the space left, it is moved up half a line so
            // two wrapped lines stay centred.
            canvas.drawWrapped(911, x + 49 + 5 + frameWidth + 5, y + 30 + (canvas.textWidth(911) > textWidth ? -(canvas.lineHeight / 2) : 0), 16777215, 255, 10, textWidth);
        } else if (this.tab == 1) {
            int before = this.index;
            int shownBefore = 0;
            // At scrollOffset 200 the row sits 25 pixels right of its rest place and slides back
            // as update shrinks the offset.
            int offsetX = center + ((this.scrollOffset * 25) / 200);
            // up to three neighbours on each side of the selection
            while (before-- > 0 && shownBefore < 3) {
                if (this.slotValues[before] != 0) {
                    canvas.drawFrame(59, battleScreen.noteGroup(before % 25), 6, (x + offsetX) - ((shownBefore * 25) + 25), y + 30, 18);
                    shownBefore++;
                }
            }
            canvas.drawFrame(58, battleScreen.noteGroup(this.index % 25), 6, x + offsetX, y + 30, 18);
            int shownAfter = 0;
            int after = this.index;
            // Walks right up to count - 1, skipping zero slots, and places up to three neighbours
            // 25 pixels apart.
            while (after++ < this.count - 1 && shownAfter < 3) {
                if (this.slotValues[after] != 0) {
                    canvas.drawFrame(59, battleScreen.noteGroup(after % 25), 6, x + offsetX + (shownAfter * 25) + 25, y + 30, 18);
                    shownAfter++;
                }
            }
        } else {
            // Shows the capacity after buying this slot, capacity + index + 1, which matches what
            // activate adds.
            canvas.formatText(911, 377, soundState.playlistCapacity + this.index + 1);
            canvas.drawText(911, x + center, y + 30, 16777215, 18);
        }
        canvas.setClip(0, 0, 0, 0);
        if (this.availableCount > 1) {
            canvas.drawFrame(56, 0, 2, x + 49, y + 30, 18);
            canvas.drawFrame(56, 1, 2, (x + panelWidth) - 5, y + 30, 18);
        }
        if (this.tab == 0) {
            int textWidth = panelWidth - 54;
            // A wrapped block of n lines is moved up by (n - 1) half lines so it stays centred on
            // y + 73.
            int lines = (canvas.wrappedHeight(358 + this.index, 121, textWidth) / canvas.lineHeight) - 1;
            canvas.drawWrapped(358 + this.index, x + 49 + 5, y + 73 - lines * canvas.lineHeight / 2, 16777215, 255, 10, textWidth);
        } else if (this.tab == 1) {
            int item = this.index % 25;
            int itemType = battleScreen.noteGroup(item);
            int group = this.index / 25;
            // The item's row value, name, group kind and group pick the text parts, with group =
            // index / 25 and item = index % 25.
            canvas.formatText(911, 347 + (battleScreen.noteRows[group][item] - 2), 725 + (item * 4) + group, 365 + itemType, 371 + group);
            canvas.drawText(911, x + 49 + 5, (y + 73) - (canvas.lineHeight / 2), 16777215, 10);
        } else {
            canvas.formatText(911, 376, soundState.playlistCapacity);
            canvas.drawText(911, x + 49 + 5, y + 73, 16777215, 10);
        }
        // The font of the price line shows whether the player can afford the selection.
        if (canBuy(soundState)) {
            canvas.setFont(120);
        } else {
            canvas.setFont(121);
        }
        canvas.formatText(911, 346, this.slotValues[this.index]);
        canvas.drawText(911, x + 49 + 5, y + 108, 16777215, 10);
    }

    /**
     * Deducts the slot's value from soundState.coins before applying it, then rebuilds the tab so
     * spent or bought slots drop out.
     */
    public final void activate(BattleScreen battleScreen, SoundState soundState) {
        if (canBuy(soundState)) {
            battleScreen.display.playSound(931);
            soundState.coins -= this.slotValues[this.index];
            switch (this.tab) {
                case 0:
                    // Tab 0 grants the gear slot itself, and setTab then prices that slot at zero
                    // once gear marks it owned.
                    soundState.grantGear(this.index);
                    break;
                case 1:
                    soundState.addSymbol(battleScreen, this.index / 25, this.index % 25);
                    // Stops the preview of the bought item and clears previewPlayed so the next
                    // settled selection plays its own sound.
                    battleScreen.display.stopSound();
                    this.previewPlayed = false;
                    break;
                case 2:
                    soundState.playlistCapacity += this.index + 1;
                    // Capacity changed, so every tab-2 price shifts and the selection restarts at
                    // the first slot.
                    this.savedIndex2 = 0;
                    break;
            }
            // Rebuilding the tab removes the bought slot and recounts availableCount and empty.
            setTab(battleScreen, soundState, this.tab);
        }
    }

    public final void setTab(BattleScreen battleScreen, SoundState soundState, int newTab) {
        int slot;
        this.tab = newTab;
        switch (this.tab) {
            case 0:
                this.availableCount = 0;
                this.empty = true;
                this.index = this.savedIndex0;
                this.count = 7;
                // Gear prices by slot; a slot whose soundState.gear entry is non-zero is owned and
                // gets price zero.
                int[] prices = {500, 1500, 4000, 4000, 500, 500, 1500};
                slot = 0;
                while (slot < this.count) {
                    if (soundState.gear[slot] != 0) {
                        this.slotValues[slot] = 0;
                    } else {
                        this.slotValues[slot] = prices[slot];
                        this.empty = false;
                        this.availableCount++;
                    }
                    slot++;
                }
                break;
            case 1:
                this.availableCount = 0;
                this.empty = true;
                this.index = this.savedIndex1;
                this.count = 100;
                int item = 0;
                while (item < this.count) {
                    int group = item / 25;
                    int member = item % 25;
                    if (soundState.canAddSymbol(battleScreen, group, member)) {
                        // The price is (row value - 1) * 1000, so a row value of 3 costs 2000 and
                        // a row value of 1 gives zero, which marks the slot unavailable.
                        this.slotValues[item] = (battleScreen.noteRows[group][member] - 1) * 1000;
                        this.empty = false;
                        this.availableCount++;
                    } else {
                        this.slotValues[item] = 0;
                    }
                    item++;
                }
                break;
            case 2:
                this.availableCount = 0;
                this.empty = true;
                this.index = this.savedIndex2;
                this.count = Canvas2.min(12 - soundState.playlistCapacity, 1);
                int total = 0;
                int[] upgradeCosts = {500, 1000, 2000, 3000, 4000, 5000};
                slot = 0;
                while (slot < this.count) {
                    // Prices are running totals, so slot n buys n + 1 capacity steps at once. For
                    // example, capacity 7 makes slot 0 level 1, costing 1000; levels past 5 reuse
                    // the last cost.
                    int level = (soundState.playlistCapacity - 6) + slot;
                    int sum = total + (level < 6 ? upgradeCosts[level] : upgradeCosts[5]);
                    total = sum;
                    this.slotValues[slot] = sum;
                    this.empty = false;
                    this.availableCount++;
                    slot++;
                }
                break;
        }
        // If the remembered slot is no longer available, the selection moves forward to the next
        // one; step does nothing when the tab is empty.
        if (this.slotValues[this.index] == 0) {
            step(1);
        }
    }

    /**
     * Assumes at least one non-zero slot in 0..count-1, which empty being false guarantees;
     * otherwise the skip loop would never end.
     */
    public final void step(int direction) {
        if (this.empty) {
            return;
        }
        int previous = this.index;
        // skip over empty slots, wrapping around
        do {
            this.index += direction;
            if (this.index < 0) {
                this.index = this.count - 1;
            } else if (this.index >= this.count) {
                this.index = 0;
            }
        } while (this.slotValues[this.index] == 0);
        if (this.tab == 0) {
            this.savedIndex0 = this.index;
        }
        if (this.tab == 1) {
            this.savedIndex1 = this.index;
        }
        if (this.tab == 2) {
            this.savedIndex2 = this.index;
        }
        // With only one available slot the loop comes back to the same index, so no slide starts.
        this.moving = this.index != previous;
        if (this.moving) {
            this.scrollOffset = 200 * direction;
        }
    }
}
