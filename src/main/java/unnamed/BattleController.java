/*
 * Runs one scored round in which the player picks song slots from a playlist and each pick is
 * matched against notes flowing through an eleven-slot track. setup reads fixed layout points
 * once. startRound loads the venue's images and either restores sprites after a pause or resets
 * all round state and starts the nested Sequencer. Each frame the caller drives update and the
 * draw methods, and command handles button presses. phase selects the behaviour: 0 dialog, 1 first
 * pick, 2 playing, 3 timing bars, 4 power-up menu, 5 set when that menu is left. subState tracks
 * the round result, and update returns false once the round is over.
 */
package unnamed;

public final class BattleController {
    /**
     * Milliseconds since the bank last changed, capped at 250; once it reaches the cap, updateBank
     * lets lastSeen catch up with lastBank.
     */
    public int blinkTimer;
    /**
     * Text id of the scrolling ticker; 0 means no ticker, and nextTickerText starts its cycle from
     * there.
     */
    public int tickerTextId;
    /**
     * Set by countActive when no power-up is left and set after each menu use; while true the menu
     * cannot be opened.
     */
    public boolean isLocked;
    /**
     * Milliseconds left before the slot prompt gives way to the ticker; drawStatus starts it at
     * 5000 and update counts it down.
     */
    public int hintTimer;
    /**
     * 64 when the venue's flag bit 1 forces it, otherwise the venue's 0x80 flag bit, so 0 or 128.
     * With 128 the goal is a score and peak follows the bank.
     */
    public int variant;
    public boolean meterRunning;
    /**
     * Points earned since the last bank update, from moves and the timing bonus; updateBank moves
     * it into bank when dirty is set.
     */
    public int roundScore;
    public Sequencer sequencer;
    /**
     * Animated characters; only the first spriteCount entries are advanced and drawn.
     */
    public AnimationPlayer[] sprites = new AnimationPlayer[6];
    /**
     * Signed countdown in milliseconds that also serves as a scroll position: drawStatus derives
     * the ticker x from offset + delay / 25 and slides queued messages by delay / 12.
     */
    public int delay;
    public int tickAccum;
    public int[][] particleSprites = new int[2][2];
    /**
     * Progress toward goal: lane hits on target channels, or the bank in variant 128.
     */
    public int peak;
    public int bonus;
    public boolean panelInPlace;
    /**
     * When true, the next startRound only restores sprites and music instead of resetting the
     * round.
     */
    public boolean resuming;
    /**
     * Horizontal shift of the two slot arrows; update eases it to -10 while the menu is open and
     * back to 0 otherwise.
     */
    public int shiftX;
    public int venue;
    /**
     * Menu entry 0..8: entries 0..5 are bits of activeMask and 6..8 are gear[4..6].
     */
    public int cursorIndex;
    /**
     * Ten sprite positions read from the data resource, grouped by match size as addSprite
     * explains.
     */
    public SourceRect[] spriteSpots = new SourceRect[10];
    public SourceRect[] cellPos = new SourceRect[8];
    /**
     * Goal tier 0..3 computed by rebuildEffects; it picks the particle style and whether falling
     * particles spawn.
     */
    public int tier;
    public int actionArg;
    /**
     * Result state: 0 running, 2 goal reached, 3 goal reached and still playing, 4 out of slots
     * without the goal, 5 finished.
     */
    public int subState;
    /**
     * Number of playlist slots in the round; progress counts picks toward it.
     */
    public int total;
    public int elapsed;
    public int meterStep;
    public int[] baseSpeed = new int[6];
    public SourceRect[] spritePos = new SourceRect[6];
    public int musicDelay;
    public int activeNotes;
    public int phase;
    /**
     * Phase to return to after a dialog or after the menu.
     */
    public int savedPhase;
    /**
     * Nonzero once the current timing pick has been scored, so a second press or the automatic
     * stop cannot score it again.
     */
    public int matchScored;
    public int holdStart;
    public int holdEnd;
    /**
     * Set when roundScore or pendingScore changed; updateBank clears it after banking roundScore.
     */
    public int dirty;
    /**
     * Left end of the scrolling text, the negative of its width, so the text ends just off the
     * left edge when delay reaches 0.
     */
    public int offset;
    /**
     * Two corner points per venue for the reward cells; only venues 2..10 are read from data,
     * indices 0 and 1 stay null.
     */
    public SourceRect[][] cellCorners = new SourceRect[11][2];
    public int pendingScore;
    public int tileBase;
    public int cursorX;
    /**
     * How often each move kind was awarded this round, indexed like movePoints.
     */
    public int[] moveCounts = new int[10];
    /**
     * Channel of each of the four lanes of the queued song, used by scoreMatch to claim slots.
     */
    public int[] laneChannels = new int[4];
    /**
     * Dialog ids for the venue: 0 is the opening dialog, 2 is shown when the goal is reached and 1
     * when the slots run out without it.
     */
    public int[] dialogIds = new int[3];
    public int lastBank;
    /**
     * Alternates between 1 and 0x10 on every scored pick and is copied into matchScored.
     */
    public int toggle;
    public int goal;
    /**
     * Per-tier particle timers in milliseconds, each compared with the matching timerSteps entry.
     */
    public int[] timers = new int[3];
    public int lastMeter;
    public int score;
    public int spriteCount;
    /**
     * Channels claimed by the last scoreMatch, in claim order; only the first activeNotes entries
     * belong to that match.
     */
    public int[] claimedChannels = new int[4];
    /**
     * Reward count still to be placed in the cells; placeRewards caps it at 24.
     */
    public int pendingRewards;
    /**
     * Number of queued message ids; drawStatus shows the last one, so the newest message is shown
     * first.
     */
    public int queueLen;
    /**
     * Milliseconds since the current pick began, the input of the phase 2 score meter.
     */
    public int meterAcc;
    public int rangeY;
    public int progress;
    /**
     * Lags lastBank by 250 ms after each bank change.
     */
    public int lastSeen;
    public int bannerX;
    public int bank;
    /**
     * One flag per playlist slot, set to 1 when the slot has been picked; 12 entries bound the
     * playlist length.
     */
    public byte[] pickedSlots = new byte[12];
    public int cursorY;
    /**
     * Last picked slot; drawChannels animates the lane bars only while the queued slot equals it.
     */
    public int lastChosen;
    /**
     * Message ids waiting to be shown, each for about two seconds.
     */
    public int[] queue = new int[40];
    public int[] timerSteps = new int[3];
    /**
     * Length of the phase 2 meter in milliseconds, at most 3000.
     */
    public int meterLimit;
    public int rangeX;
    public int meterCap;
    public int usableCount;
    /**
     * Bit set of the six single-use power-ups still available, copied from sound.trickMask at
     * round start.
     */
    public byte activeMask;
    /**
     * Reward level of each of the eight cells, 0 to 3.
     */
    public int[] cellLevels = new int[8];
    public int meterMax;
    public int[] movePoints = new int[10];

    public final void setup(Canvas2 canvas) {
        this.sequencer = new Sequencer();
        // The loops below read ints in a fixed order, first ten spot pairs and then two corner
        // pairs for each venue 2..10, advancing dataOffset by 4 each time, so the order must match
        // the resource.
        canvas.openData(1067);

        int index;
        for (index = 0; index < 10; ++index) {
            this.spriteSpots[index] = canvas.rectPool.obtain();
            this.spriteSpots[index].y = 0;
            this.spriteSpots[index].x = 0;
            this.spriteSpots[index].x = canvas.readInt(canvas.data, canvas.dataOffset);
            canvas.dataOffset += 4;
            this.spriteSpots[index].y = canvas.readInt(canvas.data, canvas.dataOffset);
            canvas.dataOffset += 4;
        }

        // Starting at 2 leaves cellCorners[0] and [1] null, so resetCells, placeRewards and the
        // particle loop only work for venues 2..10.
        for (index = 2; index < 11; ++index) {
            for (int corner = 0; corner < 2; ++corner) {
                this.cellCorners[index][corner] = canvas.rectPool.obtain();
                this.cellCorners[index][corner].y = 0;
                this.cellCorners[index][corner].x = 0;
                this.cellCorners[index][corner].x = canvas.readInt(canvas.data, canvas.dataOffset);
                canvas.dataOffset += 4;
                this.cellCorners[index][corner].y = canvas.readInt(canvas.data, canvas.dataOffset);
                canvas.dataOffset += 4;
            }
        }

        // The cell positions are only zeroed here; resetCells spreads them across the venue's
        // corners at each round start.
        for (index = 0; index < 8; ++index) {
            this.cellPos[index] = canvas.rectPool.obtain();
            this.cellPos[index].y = 0;
            this.cellPos[index].x = 0;
        }

        // Sprites are allocated once here and re-initialised per round, so their count is fixed at
        // six.
        for (index = 0; index < 6; ++index) {
            this.sprites[index] = new AnimationPlayer();
            this.spritePos[index] = canvas.rectPool.obtain();
        }

        // Base frame length in milliseconds per sprite kind; the frame length is this divided by
        // tempoIndex + 1, plus up to 10 ms of jitter.
        this.baseSpeed[0] = 400;
        this.baseSpeed[1] = 500;
        this.baseSpeed[2] = 400;
        this.baseSpeed[3] = 500;
        this.baseSpeed[4] = 500;
        this.baseSpeed[5] = 400;
        // Points per move kind, indexed as described where scoreMatch awards strong lanes.
        this.movePoints[0] = 100;
        this.movePoints[1] = 250;
        this.movePoints[2] = 1000;
        this.movePoints[3] = 500;
        this.movePoints[4] = 50;
        this.movePoints[5] = 100;
        this.movePoints[6] = 250;
        this.movePoints[7] = 50;
        this.movePoints[8] = 200;
        this.movePoints[9] = 500;
        for (index = 0; index < 3; ++index) {
            this.timers[index] = 0;
        }
        // Particle spawn interval per tier level: 500, 1000 and 2000 ms.
        this.timerSteps[0] = 500;
        this.timerSteps[1] = 1000;
        this.timerSteps[2] = 2000;
        // Row 0 gives the sprite range for falling particles, row 1 the sprites for tier 1 and
        // higher-tier effects.
        this.particleSprites[0][0] = 4;
        this.particleSprites[0][1] = 5;
        this.particleSprites[1][0] = 6;
        this.particleSprites[1][1] = 7;
        // Cleared so the first startRound performs a full reset.
        this.resuming = false;
    }

    public final void startRound(BattleScreen screen, Canvas2 canvas, SoundState sound, int venue) {
        // loadRects allocates the sequencer's rects only on its first call, while time is still
        // -1, and loads its images each time.
        this.sequencer.loadRects(canvas);
        this.venue = venue;
        // Flag bit 1 forces variant 64 and rewrites the venue flags so bit 0x80 is cleared and
        // 0x40 is set.
        if ((screen.venues[this.venue].flags & 1) == 1) {
            this.variant = 64;
            screen.venues[this.venue].flags &= ~0x80;
            screen.venues[this.venue].flags |= 0x40;
        } else {
            this.variant = screen.venues[this.venue].flags & 0x80;
        }

        // Venues 9 and 10 use the same dialogs for every variant; a venue outside 2..10 leaves the
        // previous ids in place.
        switch (this.venue) {
            case 2:
            case 3:
                this.dialogIds[0] = this.variant != 64 ? 537 : 598;
                this.dialogIds[2] = this.variant != 64 ? 539 : 600;
                this.dialogIds[1] = this.variant != 64 ? 544 : 601;
                break;
            case 4:
                this.dialogIds[0] = this.variant != 64 ? 546 : 602;
                this.dialogIds[2] = this.variant != 64 ? 549 : 604;
                this.dialogIds[1] = this.variant != 64 ? 552 : 605;
                break;
            case 5:
                this.dialogIds[0] = this.variant != 64 ? 554 : 606;
                this.dialogIds[2] = this.variant != 64 ? 556 : 608;
                this.dialogIds[1] = this.variant != 64 ? 558 : 609;
                break;
            case 6:
                this.dialogIds[0] = this.variant != 64 ? 560 : 610;
                this.dialogIds[2] = this.variant != 64 ? 562 : 612;
                this.dialogIds[1] = this.variant != 64 ? 564 : 613;
                break;
            case 7:
                this.dialogIds[0] = this.variant != 64 ? 566 : 614;
                this.dialogIds[2] = this.variant != 64 ? 574 : 616;
                this.dialogIds[1] = this.variant != 64 ? 576 : 617;
                break;
            case 8:
                this.dialogIds[0] = this.variant != 64 ? 579 : 618;
                this.dialogIds[2] = this.variant != 64 ? 581 : 619;
                this.dialogIds[1] = this.variant != 64 ? 583 : 620;
                break;
            case 9:
                this.dialogIds[0] = 585;
                this.dialogIds[2] = 586;
                this.dialogIds[1] = 589;
                break;
            case 10:
                this.dialogIds[0] = 591;
                this.dialogIds[2] = 595;
                this.dialogIds[1] = 597;
                break;
            default:
                break;
        }

        // tileBase and tileBase + 1 form the upper and lower background rows drawn by drawGrid.
        switch (venue) {
            case 2:
            case 9:
            case 10:
                this.tileBase = 76;
                break;
            case 3:
            case 5:
            case 6:
                this.tileBase = 72;
                break;
            case 4:
            case 7:
            case 8:
                this.tileBase = 74;
                break;
            default:
                break;
        }

        canvas.loadImage(this.tileBase);
        canvas.loadImage(92);
        canvas.loadImage(87);
        canvas.loadImage(-1);
        // Resuming restores sprites and music without touching score, progress or the sequencer.
        if (this.resuming) {
            if (this.phase == 2) {
                screen.playMusic(true);
            }

            this.resuming = false;
            this.musicDelay = 0;
            this.panelInPlace = false;

            for (int index = 0; index < 6; ++index) {
                // layerOffset(123) gives the sprite's kind, which is used to reload the same
                // animation; for example kind 1 at tempoIndex 1 gets 500 / 2 = 250 ms per frame,
                // plus or minus 10.
                int kind = this.sprites[index].layerOffset(123);
                this.sprites[index].init(canvas, kind + 123, 1041);
                this.sprites[index].setSequence(kind);
                this.sprites[index].frameLength = this.baseSpeed[kind] / (screen.tempoIndex + 1) + screen.display.randomRange(-10, 10);
            }
        } else {
            for (int index = 0; index < 6; ++index) {
                this.sprites[index].init(canvas, index + 123, 1041);
            }

            // A fresh round starts in phase 1; showDialog below saves it as savedPhase, so the
            // opening dialog returns to phase 1.
            this.phase = 1;
            this.progress = 0;
            this.total = sound.playlistLength;

            for (int index = 0; index < 12; ++index) {
                this.pickedSlots[index] = 0;
            }

            for (int index = 0; index < 10; ++index) {
                this.moveCounts[index] = 0;
            }

            // Menu entries come from this copy, so turning power-ups off during the round does not
            // change sound.trickMask.
            this.activeMask = sound.trickMask;
            this.usableCount = this.countActive(sound);
            this.cursorIndex = 0;
            // With direction 0, moveMenuCursor tests entry 0 first and then steps forward to the
            // first available entry.
            this.moveMenuCursor(canvas, sound, 0);
            this.meterRunning = false;
            this.dirty = 0;
            this.score = 0;
            this.lastSeen = 0;
            this.lastBank = 0;
            this.bank = 0;
            this.matchScored = 0;
            this.toggle = 1;
            this.roundScore = 0;
            // In variant 128 peak tracks the banked score, so the goal is scaled by 100 to a point
            // total.
            this.goal = screen.venues[this.venue].goal;
            if (this.variant == 128) {
                this.goal *= 100;
            }

            this.peak = 0;
            this.pendingRewards = 0;
            this.lastChosen = -1;
            this.subState = 0;
            this.shiftX = 0;
            this.bannerX = 0;
            this.activeNotes = 0;
            this.spriteCount = 0;
            this.queueLen = 0;
            this.tickAccum = 0;
            this.delay = 0;
            this.tickerTextId = 0;
            this.hintTimer = 0;
            this.panelInPlace = false;
            this.musicDelay = 0;
            this.resetCells();
            // rebuildEffects divides by goal, so the venue goal must be nonzero; with peak 0 the
            // tier starts at 0.
            this.rebuildEffects(canvas);
            // The venue number becomes the sequencer mode, so venue 2 gets the scripted opening
            // notes in refillSlot.
            this.sequencer.start(canvas, this.venue, screen.venues[this.venue].requirements, screen.venues[this.venue].range);
            this.showDialog(screen, 0);
        }
    }

    public final void endRound(BattleScreen screen, Canvas2 canvas) {
        // Releases the same image ids that startRound and loadRects loaded; the pooled rects are
        // kept for the next round.
        this.sequencer.releaseImages(canvas);
        screen.stopSong();
        canvas.effects.clearAll();

        for (int index = 0; index < 6; ++index) {
            this.sprites[index].release();
        }

        canvas.releaseImage(this.tileBase);
        canvas.releaseImage(92);
        canvas.releaseImage(87);
        canvas.releaseImage(-1);
    }

    public final boolean update(BattleScreen screen, Canvas2 canvas, SoundState sound, int dt) {
        // While the menu is open the arrows slide outward by 10 pixels; screen.approach moves
        // shiftX toward the target with 25 as its step argument.
        int targetShift = this.phase == 4 ? -10 : 0;
        if (this.shiftX != targetShift) {
            this.shiftX = screen.approach(this.shiftX, targetShift, 25);
        }

        // When the hint timer runs out the prompt is replaced by the first ticker text.
        if (this.hintTimer > 0) {
            this.hintTimer = Canvas2.max(this.hintTimer - dt, 0);
            if (this.hintTimer == 0) {
                this.nextTickerText(canvas);
            }
        }

        // delay counts toward 0 from either sign; at 0 the menu label starts a new scroll, or the
        // ticker moves on to its next text.
        if (this.delay != 0) {
            if (this.delay > 0) {
                this.delay = Canvas2.max(this.delay - dt, 0);
            } else {
                this.delay = Canvas2.min(this.delay + dt, 0);
            }

            if (this.delay == 0) {
                if (this.phase == 4) {
                    // Restarts the menu label at the right edge: with width 240 and a 60 pixel
                    // label, offset is -60 and delay 7500, so x = offset + delay / 25 runs from
                    // 240 to -60 at one pixel per 25 ms.
                    this.delay = 25 * (canvas.width - this.offset);
                } else if (this.tickerTextId != 0) {
                    this.nextTickerText(canvas);
                }
            }
        }

        // Each queued message stays for a little over two seconds and is then popped; delay = 240
        // makes the next one slide in.
        if (this.queueLen > 0) {
            this.tickAccum += dt;
            if (this.tickAccum > 2000) {
                --this.queueLen;
                this.tickAccum = 0;
                this.delay = 240;
            }
        }

        // The key bit 0x4000, when enabled, completes the round at once outside venue 2: peak
        // reaches the goal, every slot counts as picked and the goal is added to pendingRewards.
        if (canvas.pressed(screen.enabledKeys & 0x4000) && this.venue != 2) {
            this.peak = this.goal;
            this.pendingRewards += this.goal;
            this.progress = this.total;
            this.rebuildEffects(canvas);
        }

        // Phase 3 runs two timing bars that fill by dt milliseconds each frame until one reaches
        // its random range of 2000 to 3000.
        if (this.phase == 3) {
            if (this.matchScored == 0) {
                this.cursorX = Canvas2.min(this.cursorX + dt, this.rangeX);
                this.cursorY = Canvas2.min(this.cursorY + dt, this.rangeY);
                // If the player never presses, the first full bar stops the pick and scores it
                // with no bonus; message 232 reports this.
                if (this.cursorX == this.rangeX || this.cursorY == this.rangeY) {
                    screen.stopSong();
                    this.matchScored = this.toggle;
                    // toggle alternates between 1 and 0x10 (1 ^ 0x11 = 0x10, and 0x10 ^ 0x11 = 1),
                    // so matchScored is nonzero in either case and marks that a match was scored.
                    this.toggle ^= 0x11;
                    this.scoreMatch(screen, canvas, sound, screen.songIndex);
                    this.musicDelay = 1;
                    this.queueEvent(canvas, 232);
                }
            } else if (screen.songTicks > 250) {
                this.usableCount = this.countActive(sound);
                this.phase = 2;
            }
        } else {
            if (this.phase == 4) {
                // The 520 mask steps the menu cursor back and 2052 forward; each step restarts the
                // label at mid-screen, since delay = 25 * (width / 2 - offset) puts x at width /
                // 2.
                if (canvas.pressed(520)) {
                    this.moveMenuCursor(canvas, sound, -1);
                    this.offset = -canvas.textWidth(258 + this.cursorIndex);
                    this.delay = 25 * (canvas.width / 2 - this.offset);
                } else if (canvas.pressed(2052)) {
                    this.moveMenuCursor(canvas, sound, 1);
                    this.offset = -canvas.textWidth(258 + this.cursorIndex);
                    this.delay = 25 * (canvas.width / 2 - this.offset);
                } else if (canvas.pressed(8194)) {
                    this.phase = 5;
                    this.delay = 2 * screen.display.width;
                } else if (canvas.pressed(1040)) {
                    // Any power-up use disarms the row slots first; they are armed again by
                    // selectTarget once the sequencer settles.
                    this.sequencer.clearStages();
                    if (this.cursorIndex < 6) {
                        // moveMenuCursor only stops on set bits, so the XOR clears the used
                        // power-up. The loop turns the bit back into its index, so cursor 3 gives
                        // bit 8 and slot 3.
                        int bit = 1 << this.cursorIndex;
                        this.activeMask ^= bit;
                        int slot = 0;
                        for (; bit != 1; bit >>= 1) {
                            ++slot;
                        }

                        this.queueEvent(canvas, slot + 249);
                        // The default mode of applyMode turns up to three notes of other channels
                        // into channel slot.
                        this.sequencer.applyMode(canvas, slot, 0);
                        screen.stopSong();
                        canvas.playSound(slot + 933);
                        // musicDelay = 1 makes update restart the music on the next frame, but
                        // only when the menu was opened from phase 2.
                        if (this.savedPhase == 2) {
                            this.musicDelay = 1;
                        }
                    } else {
                        // Cursor positions 6..8 map to gear[4..6]. Each use spends one
                        // charge. Track 4 shuffles the slots, track 5 recolours them, and track 6
                        // forces the next pick.
                        int track = 4 + (this.cursorIndex - 6);
                        --sound.gear[track];
                        this.queueEvent(canvas, track - 4 + 255);
                        if (track == 4) {
                            this.sequencer.shuffle(canvas);
                        } else {
                            this.sequencer.applyMode(canvas, screen.venues[this.venue].styleIndex, track);
                            if (track == 6) {
                                this.selectTarget(screen, sound, screen.queuedSlot, 0);
                            }
                        }

                        screen.stopSong();
                        if (this.savedPhase == 2) {
                            this.musicDelay = 1;
                        }
                    }

                    // Locks the menu until countActive runs again, then moves the cursor to the
                    // next available entry for the next opening.
                    this.isLocked = true;
                    this.moveMenuCursor(canvas, sound, 0);
                    this.phase = 5;
                    this.delay = 2 * screen.display.width;
                }
            } else if (this.phase != 5 && this.phase != 0 && this.phase != 3 && (this.subState == 0 || this.subState == 3) && !this.isLocked && screen.atBottom && this.queueLen == 0 && canvas.pressed(129)) {
                this.savedPhase = this.phase;
                this.phase = 4;
                this.offset = -canvas.textWidth(258 + this.cursorIndex);
                this.delay = 25 * (canvas.width / 2 - this.offset);
                this.tickerTextId = 0;
                this.hintTimer = 0;
            }

            // The round result state machine runs only once the message queue is empty, so each
            // result message is shown before the next state is entered, and not while the
            // power-up menu is open or closing (phases 4 and 5): a result dialog would return to
            // that phase and the menu would never close.
            if (this.queueLen == 0 && this.phase != 0 && this.phase < 4) {
                // Goal reached shows dialog 2. Running out of picks with the meter stopped and no
                // goal queues message 237, and the next pass shows dialog 1. Reaching the goal
                // goes to subState 3 if picks remain, otherwise 5.
                if (this.subState == 0) {
                    if (this.peak >= this.goal) {
                        this.subState = 2;
                        this.showDialog(screen, 2);
                    } else if (this.progress == this.total && !this.meterRunning) {
                        this.subState = 4;
                        this.queueEvent(canvas, 237);
                    }
                } else if (this.subState == 2) {
                    if (this.progress < this.total) {
                        this.subState = 3;
                        this.queueEvent(canvas, 238);
                    } else {
                        this.subState = 5;
                        this.queueEvent(canvas, 236);
                    }
                } else if (this.subState == 3) {
                    if (this.progress == this.total) {
                        this.subState = 5;
                        this.queueEvent(canvas, 236);
                    }
                } else if (this.subState == 4) {
                    this.subState = 5;
                    this.showDialog(screen, 1);
                    screen.stopSong();
                } else if (this.subState == 5 && this.delay == 0) {
                    return false;
                }
            }
        }

        // The phase 2 meter: threshold is 1000 at both ends of the meter and 0 at its middle, so
        // updates come more often and with a higher rate near the middle.
        if (this.phase == 2) {
            this.meterAcc += dt;
            // The first time meterAcc passes the limit it is clamped to it, so the last update is
            // taken exactly at the limit.
            if (this.lastMeter < this.meterLimit && this.meterAcc >= this.meterLimit) {
                this.meterAcc = this.meterLimit;
            }

            if (this.meterAcc <= this.meterLimit && this.meterLimit > 0) {
                int threshold = Canvas2.abs(this.meterLimit / 2 - this.meterAcc) * 1000 / (this.meterLimit / 2);
                if (this.meterAcc - this.lastMeter >= threshold || this.meterAcc == this.meterLimit) {
                    int rate = this.meterMax * (1000 - threshold) / 1000;
                    // Banks the rate applied to the difference between the two positions. For
                    // example meterMax 100, lastMeter 1400 and meterAcc 1500 of 3000: threshold 0,
                    // rate 100, pendingScore 150 - 140 = 10.
                    this.pendingScore = Canvas2.max(this.meterAcc * rate / 1000 - this.lastMeter * rate / 1000, 0);
                    this.lastMeter = this.meterAcc;
                    this.dirty = 1;
                }

                this.meterRunning = true;
                this.phase = 2;
            } else if ((this.meterAcc - this.meterLimit) / 1000 != (this.lastMeter - this.meterLimit) / 1000) {
                this.meterRunning = false;
                this.lastMeter = this.meterAcc;
            }
        }

        this.updateBank(canvas, dt);
        // A queued slot is re-armed each time the sequencer reports that its notes have just
        // stopped moving.
        if (screen.queuedSlot != -1 && this.sequencer.advanceTick(canvas, dt)) {
            this.selectTarget(screen, sound, screen.queuedSlot, 0);
        }

        // This loop only starts from level 2, so only tier 3 (a full goal) spawns the falling
        // particles, one each time the timer reaches its step.
        for (int level = 2; level < this.tier; ++level) {
            this.timers[level] += dt;
            if (this.timers[level] < this.timerSteps[level]) {
                continue;
            }
            // Subtracting the step instead of zeroing keeps leftover time, so spawns keep an even
            // average rate.
            this.timers[level] -= this.timerSteps[level];
            int spawnX = canvas.random(canvas.width);
            int spawnY = canvas.randomRange(0, this.cellCorners[this.venue][0].y);
            int spriteId = canvas.randomRange(this.particleSprites[0][0], this.particleSprites[0][1]);
            canvas.effects.spawn(spawnX, spawnY, spriteId, 100, canvas.randomRange(5, 10));
        }

        // elapsed drives the cell animation frames in drawGrid.
        this.elapsed += dt;
        canvas.effects.advance(dt);
        // musicDelay counts down from any positive value; 1 means the music restarts on the next
        // update.
        if (this.musicDelay > 0) {
            this.musicDelay -= dt;
            if (this.musicDelay <= 0) {
                screen.playMusic(true);
                this.musicDelay = 0;
            }
        }

        return true;
    }

    public final void selectTarget(BattleScreen screen, SoundState sound, int slot, int delayFactor) {
        // Stores the slot and its song on the screen, where command and the draw methods read
        // them.
        screen.queuedSlot = slot;
        screen.songIndex = sound.playlist[screen.queuedSlot];
        // With delayFactor 0 the prompt appears at once; a nonzero factor makes it slide in from
        // the right, since drawStatus draws it at width / 2 + delay / 2.
        this.delay = 2 * screen.display.width * delayFactor;
        this.tickerTextId = 0;
        this.hintTimer = 0;
        // Stages are cleared before arming, so each lane arms at most one row slot per call.
        this.sequencer.clearStages();

        for (int lane = 0; lane < 4; ++lane) {
            this.laneChannels[lane] = screen.noteGroup(sound.songs[screen.songIndex].symbols[lane]);
            // The lanes are armed only for a slot that has not been picked yet; laneChannels is
            // refreshed in either case so the bars still show the lane channels.
            if (this.pickedSlots[screen.queuedSlot] == 0) {
                this.sequencer.arm(this.laneChannels[lane], sound.songs[screen.songIndex].laneAccuracies[lane]);
            }
        }
    }

    public final void loadMeter(Canvas2 canvas, SoundState sound, int channel) {
        // lastMeter starts at -1 so the first frame of the meter always counts as movement.
        this.meterAcc = 0;
        this.lastMeter = -1;
        this.meterStep = 30;
        // Example: score 900 and rating 50 give meterMax 30 and meterCap 15, so the limit 15000 is
        // clamped to 3000; any rating of 10 or more reaches the 3000 ms cap.
        this.meterMax = sound.songs[channel].score / this.meterStep;
        this.meterCap = sound.songs[channel].rating * this.meterStep / 100;
        this.meterLimit = this.meterCap * 1000;
        this.meterLimit = Canvas2.min(this.meterLimit, 3000);
    }

    public final void scoreMatch(BattleScreen screen, Canvas2 canvas, SoundState sound, int channel) {
        int[] perChannel = new int[6];

        for (int index = 0; index < 6; ++index) {
            perChannel[index] = 0;
        }

        // Queues a remaining-picks message when picks remain, using 235 when exactly one is left;
        // drawStatus fills in total - progress.
        if (this.progress < this.total) {
            this.queueEvent(canvas, this.progress == this.total - 1 ? 235 : 234);
        }

        int matched = 0;
        int strong = 0;

        for (int lane = 0; lane < 4; ++lane) {
            // A lane with accuracy 255 or more counts as strong, whether or not it claims a slot.
            if (sound.songs[channel].laneAccuracies[lane] >= 255) {
                ++strong;
            }

            int laneChannel = this.laneChannels[lane];

            // Each lane claims at most one armed slot, searched from 10 down to 7. claimedChannels holds
            // the claimed channels in the order they were claimed, for takeLane to read.
            for (int slot = 10; slot >= 7; --slot) {
                int claimed;
                if ((claimed = this.sequencer.claimSlot(slot, laneChannel)) != -1) {
                    this.claimedChannels[matched++] = claimed;
                    ++perChannel[claimed];
                    break;
                }
            }
        }

        if (strong >= 2) {
            // Move kinds index movePoints and counts: 0..2 are same-channel pairs, triples and
            // quads; 3 is four different channels; 4..6 are 2..4 matches; 7..9 are 2..4 strong
            // lanes (intensity 255 or more).
            this.roundScore += this.awardMove(canvas, 7 + strong - 2);
        }

        // Example: claims of channels 2, 2, 5 and 1 give matched 3 for kind 5 (250) plus gear[2],
        // a channel pair for kind 0 (100), and only two singles, so no four-channel move.
        if (matched >= 2) {
            this.roundScore += this.awardMove(canvas, 4 + matched - 2);
            this.roundScore += sound.gear[2];
        }

        int singles = 0;

        for (int index = 0; index < 6; ++index) {
            if (perChannel[index] >= 2) {
                this.roundScore += this.awardMove(canvas, 0 + perChannel[index] - 2);
            } else if (perChannel[index] == 1) {
                ++singles;
            }
        }

        // Four singles means all four lanes claimed different channels.
        if (singles == 4) {
            this.roundScore += this.awardMove(canvas, 3);
        }

        // A 10% chance of adding the gear[1] bonus.
        if (canvas.random(100) < 10) {
            this.roundScore += sound.gear[1];
        }

        // roundScore may already hold the timing bonus from command, which is banked together with
        // the moves.
        if (this.roundScore > 0) {
            this.score += this.roundScore;
            this.dirty = 1;
        }

        // activeNotes holds the match size for addSprite until rebuildEffects moves it into
        // pendingRewards.
        this.activeNotes = matched;
        this.spriteCount = 0;
        // A pick with no claimed slot resets the song ticks.
        if (this.activeNotes == 0) {
            screen.songTicks = 0;
        }
    }

    public final void updateSprites(BattleScreen screen, Canvas2 canvas, int dt) {
        for (int index = 0; index < this.spriteCount; ++index) {
            this.sprites[index].advanceTime(dt);
        }
    }

    public final void drawGrid(Canvas2 canvas) {
        // The top tile is drawn at x 0 and mirrored at tileWidth to fill two halves, with tileBase
        // + 1 as a second row below, and a filled strip closes the rest of the screen.
        int tileWidth = canvas.imageWidth(this.tileBase);
        int tileHeight = canvas.imageHeight(this.tileBase);
        canvas.drawImage(this.tileBase, 0, 0, 9);
        canvas.drawImageMirrored(this.tileBase, tileWidth, 0, 9);
        canvas.drawImage(this.tileBase + 1, 0, tileHeight, 9);
        canvas.drawImageMirrored(this.tileBase + 1, tileWidth, tileHeight, 9);
        canvas.fillRect(0, tileHeight * 2 - 2, canvas.width, canvas.height - tileHeight * 2 + 3, 0, 997713);
        canvas.effects.draw(canvas);

        for (int index = 0; index < 8; ++index) {
            if (this.cellLevels[index] > 0) {
                // cellLevels ranges from 1 to 3, so image is cellLevels - 2 (from -1 to 1). The frame
                // cycles once every second, offset by the slot index.
                int image = -1 + this.cellLevels[index] - 1;
                // Example: after 4500 ms, cell 2 shows frame (4 + 2) % 3 = 0, so neighbouring
                // cells are out of step.
                int frame = (this.elapsed / 1000 + index) % 3;
                canvas.drawFrame(image, frame, 3, this.cellPos[index].x, this.cellPos[index].y, 20);
            }
        }
    }

    public final void drawSprites(Canvas2 canvas) {
        // Sprites are drawn in index order, which addSprite keeps sorted by y, so lower sprites
        // are drawn over higher ones.
        for (int index = 0; index < this.spriteCount; ++index) {
            this.sprites[index].render(canvas, this.spritePos[index].x, this.spritePos[index].y);
        }
    }

    public final int awardMove(Canvas2 canvas, int kind) {
        // Message 239 + kind is later formatted by drawStatus with movePoints[kind].
        ++this.moveCounts[kind];
        this.queueEvent(canvas, kind + 239);
        return this.movePoints[kind];
    }

    public final void updateBank(Canvas2 canvas, int dt) {
        // roundScore is banked only when dirty is set; pendingScore is banked on every call.
        if (this.dirty != 0) {
            this.bank += this.roundScore;
            this.roundScore = 0;
            this.dirty = 0;
        }

        this.bank += this.pendingScore;
        this.pendingScore = 0;
        if (this.variant == 128 && this.peak < this.bank) {
            this.peak = this.bank;
        }

        // A new bank value is noticed only after lastSeen has caught up with the previous one, so
        // each change is held for 250 ms.
        if (this.lastBank != this.lastSeen) {
            if (this.blinkTimer >= 250) {
                this.lastSeen = this.lastBank;
            } else {
                this.blinkTimer = Canvas2.min(this.blinkTimer + dt, 250);
            }
        } else if (this.lastBank != this.bank) {
            this.lastBank = this.bank;
            this.blinkTimer = 0;
        }
    }

    public final void drawStatus(BattleScreen screen, Canvas2 canvas, SoundState sound, int x, int y) {
        // The menu label has first priority, then queued messages, then the slot prompt or ticker.
        if (this.phase == 4) {
            canvas.setFont(121);
            int textX = this.offset + this.delay / 25;
            canvas.drawText(258 + this.cursorIndex, textX, y + 8, 16777215, 10);
        } else if (this.queueLen > 0) {
            canvas.setFont(120);
            int textId;
            // Move messages show their points, message 230 shows the timing bonus and switches to
            // 231 for a perfect 100, and 234/235 show the remaining picks; any other id is drawn
            // unformatted.
            if ((textId = this.queue[this.queueLen - 1]) >= 239 && textId < 249) {
                canvas.formatText(911, textId, this.movePoints[textId - 239]);
                textId = 911;
            } else if (textId != 234 && textId != 235) {
                if (textId == 230) {
                    if (this.bonus == 100) {
                        textId = 231;
                    }

                    canvas.formatText(911, textId, this.bonus);
                    textId = 911;
                }
            } else {
                canvas.formatText(911, textId, this.total - this.progress);
                textId = 911;
            }

            // With delay at 240 the message starts 20 pixels lower and rises to y + 8 as delay
            // falls to 0.
            int textY = y + (8 + this.delay / 12);
            canvas.drawText(textId, canvas.width / 2, textY, 16777215, 18);
        } else if (y < canvas.height && screen.queuedSlot != -1) {
            if (this.phase == 3) {
                canvas.setFont(120);
                canvas.drawText(229, canvas.width / 2, y + 8, 16777215, 18);
            } else if (this.tickerTextId != 0) {
                canvas.setFont(121);
                int textX = this.offset + this.delay / 25;
                canvas.formatText(911, this.tickerTextId, this.actionArg);
                canvas.drawText(911, textX, y + 8, 16777215, 10);
            } else if (this.subState != 5) {
                // Showing the prompt starts the five second hint timer, after which the ticker
                // takes over.
                if (this.hintTimer == 0 && this.phase != 0) {
                    this.hintTimer = 5000;
                }

                canvas.setFont(121);
                // Prompt 227 is used for an unpicked slot and 228 for a picked one, both with the
                // song's name.
                int promptId = this.pickedSlots[screen.queuedSlot] == 0 ? 227 : 228;
                canvas.formatWithName(911, promptId, sound.nameOf(screen.songIndex));
                canvas.drawText(911, canvas.width / 2 + this.delay / 2, y + 8, 16777215, 18);
            }

            // The slot arrows are shown only while picks remain.
            if (this.progress < this.total && this.phase != 0) {
                canvas.drawFrame(85, 2, 6, this.shiftX, y + 8, 10);
                canvas.drawFrame(85, 3, 6, canvas.width - this.shiftX, y + 8, 34);
            }
        }
    }

    public final void drawInfo(Canvas2 canvas, int x, int y) {
        canvas.setFont(121);
        // Shows peak out of goal; variant 128 draws it further right.
        canvas.formatText(911, 226, this.peak, this.goal);
        if (this.variant == 128) {
            canvas.drawText(911, x + 64, 12, 16777215, 18);
        } else {
            canvas.drawText(911, x + 32, 12, 16777215, 18);
        }

        this.sequencer.drawAccents(canvas, x, y);
        // command only accepts a pick while this panel is drawn at x 0.
        this.panelInPlace = x == 0;
    }

    public final void drawChannels(BattleScreen screen, Canvas2 canvas, SoundState sound, int x, int y) {
        if (y < canvas.height && screen.queuedSlot != -1) {
            // period is the beat length in milliseconds, and pulse falls from 10 toward 1 across
            // each beat; for example period 500 and songTicks 1250 give 1250 % 500 * 10 / 500 = 5,
            // so pulse 5.
            int period = 60000 / screen.tempoFactors[sound.songs[screen.songIndex].tempoIndex];
            int barOffset = 10;
            int pulse = 10 - screen.songTicks % period * 10 / period;
            int barHeight = canvas.imageHeight(92) - 10;
            int barX = x + (canvas.imageWidth(78) - 16);
            // Bars for a slot other than the last pick, and all bars during phase 3, are drawn
            // taller and without the beat pulse.
            if (screen.queuedSlot != this.lastChosen || this.phase == 3) {
                barHeight += 10;
                pulse = 5;
                barOffset = 0;
            }

            for (int lane = 0; lane < 4; ++lane) {
                // Each bar is clipped to show level + pulse pixels from the bottom, with level
                // scaled from the lane accuracy, where 100 fills the bar.
                int level = sound.songs[screen.songIndex].laneAccuracies[lane] * barHeight / 100;
                int barWidth = canvas.imageWidth(92 + lane) / 7;
                int gap = barHeight - (level + pulse);
                canvas.setClip(barX, y + 19 + barOffset + gap, barWidth, barHeight - gap);
                // A picked slot draws every lane with frame 6 instead of its channel frame.
                canvas.drawFrame(92 + lane, this.pickedSlots[screen.queuedSlot] == 0 ? this.laneChannels[lane] : 6, 7, barX, y + 18, 9);
                barX += barWidth;
            }

            canvas.setClip(0, 0, 0, 0);
        }

        if (this.phase == 3) {
            int centerX = canvas.width / 2;
            int centerY = canvas.height / 2 - 40;
            // A range of zero would divide by zero here, so this block depends on command having
            // set rangeX and rangeY before phase 3 is entered.
            int upperFill = 100 * this.cursorX / this.rangeX;
            int lowerFill = 100 * this.cursorY / this.rangeY;
            canvas.drawImage(87, centerX, centerY, 18);
            canvas.setClip(centerX - 50, 0, upperFill, 0);
            canvas.drawImage(88, centerX, centerY - 3, 18);
            canvas.setClip(centerX - 50, 0, 100 - lowerFill, 0);
            canvas.drawImage(88, centerX, centerY + 3, 18);
            canvas.setClip(0, 0, 0, 0);
            // The upper marker moves right with cursorX and the lower one left with cursorY; they
            // line up when the two percentages add to 100, which is what command scores.
            canvas.drawImage(89, centerX - 50 + upperFill, centerY - 3, 18);
            canvas.drawImage(89, centerX + 50 - lowerFill, centerY + 3, 18);
        }
    }

    public final void command(BattleScreen screen, Canvas2 canvas, SoundState sound, int button) {
        if (button == 1) {
            // In a dialog the button pages it; on the last page the saved phase returns, unless
            // tutorialMode is set.
            if (this.phase == 0) {
                if (screen.tutorialMode == 0 && screen.nextDialogPage()) {
                    this.phase = this.savedPhase;
                }
            } else {
                if (this.phase == 1 || this.phase == 2) {
                    // After the goal the button selects cursor entry 25 instead of picking, while
                    // the goal is not met or all slots are picked.
                    if (this.subState == 2 && (this.peak < this.goal || this.progress == this.total)) {
                        screen.cursor.select(25);
                        return;
                    }

                    // A pick needs an unpicked slot and the info panel fully in place; it marks
                    // the slot, loads the song and starts its meter.
                    if (this.pickedSlots[screen.queuedSlot] == 0 && this.panelInPlace) {
                        this.matchScored = 0;
                        screen.songIndex = sound.playlist[screen.queuedSlot];
                        sound.copySongSymbols(screen.songIndex, screen.playSymbols);
                        screen.tempoIndex = sound.songs[screen.songIndex].tempoIndex;
                        this.pickedSlots[screen.queuedSlot] = 1;
                        ++this.progress;
                        this.lastChosen = screen.queuedSlot;
                        this.loadMeter(canvas, sound, screen.songIndex);
                        // The first pick scores at once and starts the music after a 1000 tick
                        // lead-in; later picks open the phase 3 timing bars.
                        if (this.phase == 1) {
                            this.scoreMatch(screen, canvas, sound, screen.songIndex);
                            this.matchScored = this.toggle;
                            this.toggle ^= 0x11;
                            this.usableCount = this.countActive(sound);
                            screen.playMusic(true);
                            screen.songTicks = -1000;
                            this.phase = 2;
                        } else {
                            this.cursorY = 0;
                            this.cursorX = 0;
                            // Each timing pick gets new random ranges, so the bars fill at
                            // different rates, and cells get their pending rewards.
                            this.rangeX = canvas.randomRange(2000, 3000);
                            this.rangeY = canvas.randomRange(2000, 3000);
                            this.phase = 3;
                            this.tickerTextId = 0;
                            this.hintTimer = 0;
                            this.placeRewards(canvas);
                        }
                    }
                } else if (this.phase == 3) {
                    if (this.matchScored != 0) {
                        return;
                    }

                    // This reduces to |x% + y% - 100|. Example: 60% and 43% give 3, so a bonus of
                    // 50; 50% and 50% give 0, so the full 100. A miss of 10 or more gives no
                    // bonus.
                    int miss = Canvas2.abs(100 * this.cursorX / this.rangeX - 50 - (50 - 100 * this.cursorY / this.rangeY));
                    this.bonus = 0;
                    if (miss == 0) {
                        this.bonus = 100;
                    } else if (miss < 5) {
                        this.bonus = 50;
                    } else if (miss < 10) {
                        this.bonus = 25;
                    }

                    this.roundScore += this.bonus;
                    this.dirty = 1;
                    this.scoreMatch(screen, canvas, sound, screen.songIndex);
                    screen.stopSong();
                    this.matchScored = this.toggle;
                    this.toggle ^= 0x11;
                    this.musicDelay = 1;
                    if (this.bonus > 0) {
                        this.queueEvent(canvas, 230);
                    } else {
                        this.queueEvent(canvas, 232);
                    }
                }
            }
        } else if (button == 2) {
            canvas.playSound(932);
        }
    }

    public final int takeLane(BattleScreen screen, int lane) {
        // Outside variant 128 a claimed lane adds one to peak when its channel bit is set in the
        // venue's target mask; channel 5 sets bit 32.
        if (this.variant != 128) {
            int bit = 1 << this.claimedChannels[lane];
            if ((screen.venues[this.venue].target & bit) == bit) {
                ++this.peak;
            }
        }

        return this.claimedChannels[lane];
    }

    public final int countActive(SoundState sound) {
        int count = 0;

        // Indices 0..5 are the bits in activeMask; 6..8 add the charges of gear[4..6]. A
        // count of zero locks the menu.
        for (int index = 0; index < 9; ++index) {
            if (index < 6) {
                if ((this.activeMask & 1 << index) != 0) {
                    ++count;
                }
            } else {
                count += sound.gear[4 + (index - 6)];
            }
        }

        this.isLocked = count == 0;
        return count;
    }

    public final void moveMenuCursor(Canvas2 canvas, SoundState sound, int direction) {
        // Loops only while some entry is available, so with nothing left the cursor stays where it
        // is. The index wraps between 0 and 8.
        while (this.activeMask != 0 || sound.hasGearCharges()) {
            this.cursorIndex += direction;
            if (direction == 0) {
                direction = 1;
            }

            if (this.cursorIndex < 0) {
                this.cursorIndex = 8;
            }

            if (this.cursorIndex >= 9) {
                this.cursorIndex = 0;
            }

            if (this.cursorIndex < 6) {
                int bit = 1 << this.cursorIndex;
                if ((this.activeMask & bit) != 0) {
                    return;
                }
            } else {
                int track = 4 + (this.cursorIndex - 6);
                if (sound.gear[track] != 0) {
                    return;
                }
            }
        }
    }

    public final boolean clearForcedPick() {
        return this.sequencer.clearForcedPick();
    }

    public final void resetCells() {
        // Eight cells are spread evenly between the two corners with seven gaps; corners at x 20
        // and 160 give a step of 20 and cells at 20, 40, ..., 160.
        int cellX = this.cellCorners[this.venue][0].x;
        int cellY = this.cellCorners[this.venue][0].y;
        int stepX = (this.cellCorners[this.venue][1].x - cellX) / 7;

        for (int index = 0; index < 8; ++index) {
            this.cellLevels[index] = 0;
            this.cellPos[index].x = cellX;
            this.cellPos[index].y = cellY;
            cellX += stepX;
        }

        this.elapsed = 0;
    }

    public final void placeRewards(Canvas2 canvas) {
        // 24 equals eight cells times level 3, so the random fill below always finds a cell that
        // is not full.
        int wanted = Canvas2.min(this.pendingRewards, 24);
        int placed = 0;

        for (int index = 0; index < 8; ++index) {
            // Levels already placed are subtracted, so repeated calls only add the difference.
            placed += this.cellLevels[index];
        }

        // Venue 2 only uses the two end cells: level 3 once the rewards reach the goal, level 2
        // for any smaller positive amount, and nothing for zero.
        if (this.venue == 2) {
            if (wanted >= this.goal) {
                this.cellLevels[0] = 3;
                this.cellLevels[7] = 3;
                return;
            }

            if (wanted > 0) {
                this.cellLevels[0] = 2;
                this.cellLevels[7] = 2;
                return;
            }
        } else {
            for (; placed < wanted; ++placed) {
                int slot;
                do {
                    slot = canvas.random(8);
                } while (this.cellLevels[slot] == 3);

                ++this.cellLevels[slot];
            }
        }
    }

    // Rebuilds the particle effects over the active sprites for the reached tier.
    public final void rebuildEffects(Canvas2 canvas) {
        // Example: peak 20 of 30 gives 66 / 33 = tier 2; peak at or above the goal gives 100 / 33
        // = tier 3; below 33% it is tier 0.
        this.tier = Canvas2.min(this.peak, this.goal) * 100 / this.goal / 33;
        canvas.effects.clearAll();
        int side = 1;

        for (int index = 0; index < this.spriteCount; ++index) {
            int posX = this.spritePos[index].x;
            int posY = this.spritePos[index].y;
            int particle;
            if (this.tier == 1) {
                particle = canvas.effects.spawn(posX, posY, this.particleSprites[1][0], 100, -1);
                canvas.effects.setFrame(particle, side, index);
            }

            if (this.tier > 1) {
                // After the goal, while play goes on, each sprite gets four particles placed 10 or
                // 20 pixels around it instead of one.
                if (this.subState == 3) {
                    for (int corner = 0; corner < 4; ++corner) {
                        int dx = corner == 1 ? 20 : (corner == 3 ? -20 : 0);
                        int dy = corner == 0 ? 10 : (corner == 2 ? -10 : 0);
                        particle = canvas.effects.spawn(posX + dx, posY + dy, this.particleSprites[1][1], 300, -1);
                        canvas.effects.setFrame(particle, side, index);
                    }
                } else {
                    particle = canvas.effects.spawn(posX, posY, this.particleSprites[1][1], 100, -1);
                    canvas.effects.setFrame(particle, side, index);
                }
            }

            // side alternates between 1 and -1 from sprite to sprite and is passed to setFrame.
            side = -side;
        }

        // addSprite reads activeNotes, so sprites for a match must be added before this call
        // clears it.
        this.pendingRewards += this.activeNotes;
        this.activeNotes = 0;
    }

    public final void addSprite(BattleScreen screen, int kind) {
        // spriteCount grows by one per call and is not reset in this class, so at most six sprites
        // can be added.
        int slot = this.spriteCount++;
        this.sprites[slot].init(screen.display, kind + 123, 1041);
        this.sprites[slot].setSequence(kind);
        this.sprites[slot].frameLength = this.baseSpeed[kind] / (screen.tempoIndex + 1) + screen.display.randomRange(-10, 10);
        boolean taken = true;
        int base = 0;

        // base is the triangular number 0+1+...+(activeNotes-1), so with n active notes the picks
        // come from spriteSpots[base .. base+n-1]; for n = 3 that is indices 3, 4 and 5. spriteSpots
        // holds 10 entries, which covers n up to 4.
        for (int count = 1; count < this.activeNotes; ++count) {
            base += count;
        }

        // Draws spots from the match's group until one differs from every earlier sprite's
        // position.
        while (taken) {
            int pick = base + screen.display.random(this.activeNotes);
            this.spritePos[slot].x = this.spriteSpots[pick].x;
            this.spritePos[slot].y = this.spriteSpots[pick].y;
            taken = false;

            for (int other = 0; other < slot && !taken; ++other) {
                taken = this.spritePos[slot].x == this.spritePos[other].x && this.spritePos[slot].y == this.spritePos[other].y;
            }
        }

        // Keep sprites ordered by their vertical position.
        boolean swapped = true;
        // A bubble sort by y that restarts after each swap; the kinds are swapped by
        // re-initialising both players, so each animation restarts with new jitter.
        while (swapped) {
            swapped = false;

            for (int index = 0; index < this.spriteCount - 1; ++index) {
                if (this.spritePos[index].y > this.spritePos[index + 1].y) {
                    int firstKind = this.sprites[index].layerId - 123;
                    int secondKind = this.sprites[index + 1].layerId - 123;
                    this.sprites[index].init(screen.display, secondKind + 123, 1041);
                    this.sprites[index + 1].init(screen.display, firstKind + 123, 1041);
                    this.sprites[index].setSequence(secondKind);
                    this.sprites[index + 1].setSequence(firstKind);
                    this.sprites[index].frameLength = this.baseSpeed[secondKind] / (screen.tempoIndex + 1) + screen.display.randomRange(-10, 10);
                    this.sprites[index + 1].frameLength = this.baseSpeed[firstKind] / (screen.tempoIndex + 1) + screen.display.randomRange(-10, 10);
                    int posX = this.spritePos[index].x;
                    int posY = this.spritePos[index].y;
                    this.spritePos[index].x = this.spritePos[index + 1].x;
                    this.spritePos[index].y = this.spritePos[index + 1].y;
                    this.spritePos[index + 1].x = posX;
                    this.spritePos[index + 1].y = posY;
                    swapped = true;
                    break;
                }
            }
        }
    }

    public final void showDialog(BattleScreen screen, int dialog) {
        // phase 0 pauses picks and the result machine until command pages through the dialog and
        // restores savedPhase.
        screen.startDialog(this.dialogIds[dialog], -1);
        this.savedPhase = this.phase;
        this.phase = 0;
        this.tickerTextId = 0;
        this.hintTimer = 0;
    }

    public final void queueEvent(Canvas2 canvas, int event) {
        // Each queued event restarts the 240 ms slide-in that drawStatus uses for the newest
        // message.
        this.queue[this.queueLen++] = event;
        this.delay = 240;
    }

    public final void nextTickerText(Canvas2 canvas) {
        int next;
        // The ticker cycles bank (233), goal (186), remaining picks (234/235), then bank again;
        // the checks below skip bank in phase 1, goal after subState leaves 0, and remaining once
        // every slot is picked. Example: phase 2, subState 0, 3 of 5 picked: 233, 186, 234 with 2,
        // 233.
        if ((next = this.tickerTextId) == 0) {
            next = 233;
        } else if (next == 233) {
            next = 186;
        } else if (next >= 186 && next <= 193) {
            next = 234;
        } else if (next == 234 || next == 235) {
            next = 233;
        }

        if (next == 233 && this.phase == 1) {
            next = 186;
        }

        if (next == 186 && this.subState != 0) {
            next = 234;
        }

        if (next == 234 && this.progress == this.total) {
            next = 233;
        }

        this.actionArg = 0;
        this.tickerTextId = next;
        if (this.tickerTextId == 233) {
            this.actionArg = this.bank;
        } else if (this.tickerTextId == 186) {
            if (this.variant == 128) {
                ++this.tickerTextId;
            } else if (this.variant == 64) {
                // Goal text ids 186..193 run in parallel with the variants: 128 uses 187, and 64
                // uses 188 + (channel - 3), so channel 2 gives 187 and channel 6 gives 191.
                this.tickerTextId += this.venue - 2 + 1;
            }

            this.actionArg = this.goal;
        } else if (this.tickerTextId == 234) {
            // With one pick left the singular text 235 replaces 234.
            if (this.progress == this.total - 1) {
                this.tickerTextId = 235;
            }

            this.actionArg = this.total - this.progress;
        }

        canvas.formatText(911, this.tickerTextId, this.actionArg);
        // Every new text starts at the right edge and scrolls off the left, as with the menu
        // label.
        this.offset = -canvas.textWidth(911);
        this.delay = 25 * (canvas.width - this.offset);
    }

    public static final class Sequencer {
        /**
         * Sequencer clock in milliseconds; -1 before start marks that its rects have not been
         * allocated.
         */
        public int time;
        /**
         * Height of image 96, the distance a claimed note rises before it is removed.
         */
        public int targetLevel;
        /**
         * Animation frame 0..3, advancing every 62 ms.
         */
        public int beat;
        public int[] channelCounts;
        public int[] pairCounts;
        /**
         * Channel per slot, -1 for empty; slots 0..6 form a column and 7..10 a row.
         */
        public int[] slotChannel;
        /**
         * Accent kind 0 or 1 per slot, -1 for none.
         */
        public int[] slotSub;
        public SourceRect[] targetRects;
        public SourceRect[] currentRects;
        public SourceRect[] offsets;
        /**
         * 0 idle, 1 armed, 2 counting beats before removal; only row slots use 1 and 2.
         */
        public int[] stages;
        public int[] stageStart;
        public int[] stageBeats;
        /**
         * Layout waiting to be applied one slot per tick while pendingSync is set.
         */
        public int[] queuedChannel;
        public int[] queuedSub;
        public boolean pendingSync;
        /**
         * When set, arm and claimSlot ignore the channel.
         */
        public boolean forcedPick;
        /**
         * Number of moves made in this tick; the previous tick's count is kept to detect when
         * motion stops.
         */
        public int eventCount;
        public int lastEventCount;
        /**
         * Accents still to hand out, spread over the notes by a countdown.
         */
        public int pairTotal;
        public int pairCountdown;
        public int pairOffset;
        public int pairInterval;
        public int mode;
        public int modeCount;

        Sequencer() {
            this.time = -1;
            this.channelCounts = new int[6];
            this.pairCounts = new int[2];
            this.slotChannel = new int[11];
            this.slotSub = new int[11];
            this.targetRects = new SourceRect[11];
            this.currentRects = new SourceRect[11];
            this.offsets = new SourceRect[11];
            this.stages = new int[11];
            this.stageStart = new int[11];
            this.stageBeats = new int[11];
            this.queuedChannel = new int[11];
            this.queuedSub = new int[11];
        }

        public final void loadRects(Canvas2 canvas) {
            if (this.time == -1) {
                for (int slot = 0; slot < 11; ++slot) {
                    this.targetRects[slot] = canvas.rectPool.obtain();
                    this.currentRects[slot] = canvas.rectPool.obtain();
                    this.offsets[slot] = canvas.rectPool.obtain();
                }
            }

            canvas.loadImage(96);
            canvas.loadImage(90);
            canvas.loadImage(91);
        }

        public final void start(Canvas2 canvas, int mode, byte[] counts, byte[] pairs) {
            this.mode = mode;
            this.modeCount = 0;

            for (int index = 0; index < 6; ++index) {
                this.channelCounts[index] = counts[index];
            }

            this.pairCounts[0] = pairs[0];
            this.pairCounts[1] = pairs[1];
            this.pairTotal = this.pairCounts[0] + this.pairCounts[1];
            if (this.pairTotal > 0) {
                // Example: 40 notes and 4 accents give an interval of 10; a countdown of 3 sets
                // the offset to 6, so the next countdown lands at the start of the following
                // ten-note window.
                this.pairInterval = this.totalCount() / this.pairTotal;
                this.pairCountdown = canvas.random(this.pairInterval);
                this.pairOffset = this.pairInterval - this.pairCountdown - 1;
            }

            int columnWidth = canvas.imageWidth(96) / 6;
            int rowHeight = canvas.imageHeight(97);
            // Pairs of x and distance from the bottom: seven column slots stacked downward by row
            // height plus 3, then four row slots 81 pixels up, side by side by column width plus
            // 2.
            int[] layout = new int[] {3, 179, 3, 179 - (rowHeight + 3) * 1, 3, 179 - (rowHeight + 3) * 2, 3, 179 - (rowHeight + 3) * 3, 3,
                    179 - (rowHeight + 3) * 4, 3, 179 - (rowHeight + 3) * 5, 3, 179 - (rowHeight + 3) * 6, 39, 81, 39 + (columnWidth + 2) * 1, 81,
                    39 + (columnWidth + 2) * 2, 81, 39 + (columnWidth + 2) * 3, 81};
            this.time = 0;
            this.beat = 0;
            this.pendingSync = false;
            this.forcedPick = false;
            this.targetLevel = canvas.imageHeight(96);
            int cursor = 0;

            for (int slot = 0; slot < 11; ++slot) {
                this.slotChannel[slot] = -1;
                this.slotSub[slot] = -1;
                this.targetRects[slot].x = layout[cursor++];
                this.targetRects[slot].y = canvas.height - layout[cursor++];
                this.offsets[slot].y = 0;
                this.offsets[slot].x = 0;
                this.stages[slot] = 0;
            }
        }

        public final void refillSlot(Canvas2 canvas, int slot) {
            this.slotChannel[slot] = -1;
            this.slotSub[slot] = -1;
            if (this.isEmpty()) {
                return;
            }

            // In mode 2 the first eight notes are fixed: channel 0 four times, then 1, 0, 1, 0;
            // this assumes the counts for channels 0 and 1 cover them.
            if (this.mode == 2 && this.modeCount < 8) {
                int picked;
                if (this.modeCount < 4) {
                    picked = 0;
                } else {
                    picked = (this.modeCount & 1) == 1 ? 0 : 1;
                }

                --this.channelCounts[picked];
                this.slotChannel[slot] = picked;
                ++this.modeCount;
                return;
            }

            int picked;
            // isEmpty was checked, so a channel with notes left exists and the loop ends; drawing
            // is weighted only by which channels remain, not by how many.
            do {
                picked = canvas.random(6);
            } while (this.channelCounts[picked] == 0);

            --this.channelCounts[picked];
            this.slotChannel[slot] = picked;
            if (this.pairTotal > 0) {
                // When the countdown hits 0 the note gets an accent whose kind is drawn in
                // proportion to the remaining counts of each kind.
                if (this.pairCountdown-- == 0) {
                    int sub = canvas.random(this.pairTotal) < this.pairCounts[0] ? 0 : 1;
                    this.slotSub[slot] = sub;
                    --this.pairCounts[sub];
                    --this.pairTotal;
                    this.pairCountdown = canvas.random(this.pairInterval) + this.pairOffset;
                    this.pairOffset = this.pairInterval - (this.pairCountdown - this.pairOffset) - 1;
                }
            }
        }

        public final int totalCount() {
            int sum = 0;

            for (int index = 0; index < 6; ++index) {
                sum += this.channelCounts[index];
            }

            return sum;
        }

        public final boolean isEmpty() {
            return this.totalCount() == 0;
        }

        public final boolean clearForcedPick() {
            this.forcedPick = false;
            return true;
        }

        public final boolean advanceTick(Canvas2 canvas, int dt) {
            int previousTime = this.time;
            this.time += dt;
            // Notes move one pixel per 4 ms, taken from the clock so no fractions are lost; time
            // 10 plus dt 7 gives 17 / 4 - 10 / 4 = 2 pixels.
            int step = this.time / 4 - previousTime / 4;
            this.beat = this.time / 62 % 4;
            this.lastEventCount = this.eventCount;
            this.eventCount = 0;
            // A queued layout is applied one differing slot per tick and returns false; once all
            // match, lastEventCount is forced to 11 so a quiet tick reports completion.
            if (this.pendingSync) {
                for (int slot = 0; slot < 11; ++slot) {
                    if (this.slotChannel[slot] != this.queuedChannel[slot] || this.slotSub[slot] != this.queuedSub[slot]) {
                        this.slotChannel[slot] = this.queuedChannel[slot];
                        this.slotSub[slot] = this.queuedSub[slot];
                        return false;
                    }
                }

                this.pendingSync = false;
                this.lastEventCount = 11;
            }

            // Running from 10 down lets each note move at most one slot per tick, since the slot
            // it moves into was already processed.
            for (int slot = 10; slot >= 0; --slot) {
                if (this.slotChannel[slot] == -1) {
                    int previous;
                    // Slot 0 takes a new note that enters from x = -12; the others take their
                    // neighbour's note only once it has reached its target.
                    if ((previous = slot - 1) == -1) {
                        this.refillSlot(canvas, slot);
                        this.currentRects[slot].x = -12;
                        this.currentRects[slot].y = this.targetRects[0].y;
                        if (this.slotChannel[slot] >= 0) {
                            ++this.eventCount;
                        }
                    } else if (this.slotChannel[previous] >= 0 && this.currentRects[previous].x == this.targetRects[previous].x && this.currentRects[previous].y == this.targetRects[previous].y) {
                        this.slotChannel[slot] = this.slotChannel[previous];
                        this.slotSub[slot] = this.slotSub[previous];
                        this.currentRects[slot].x = this.currentRects[previous].x;
                        this.currentRects[slot].y = this.currentRects[previous].y;
                        this.slotChannel[previous] = -1;
                        this.slotSub[previous] = -1;
                        ++this.eventCount;
                    }
                } else {
                    if (this.currentRects[slot].x < this.targetRects[slot].x) {
                        this.currentRects[slot].x = Canvas2.min(this.currentRects[slot].x + step, this.targetRects[slot].x);
                        ++this.eventCount;
                    }

                    if (this.currentRects[slot].y < this.targetRects[slot].y) {
                        this.currentRects[slot].y = Canvas2.min(this.currentRects[slot].y + step, this.targetRects[slot].y);
                        ++this.eventCount;
                    }

                    // A claimed note rises by half a step per tick to targetLevel, then counts
                    // five beats (about 310 ms) before its slot is emptied.
                    if (this.offsets[slot].y != 0) {
                        if (this.offsets[slot].y < this.targetLevel) {
                            this.offsets[slot].y = Canvas2.min(this.offsets[slot].y + step / 2, this.targetLevel);
                        } else if (this.stages[slot] == 1) {
                            this.stages[slot] = 2;
                            this.stageBeats[slot] = 0;
                            this.stageStart[slot] = this.time;
                        } else {
                            this.stageBeats[slot] = (this.time - this.stageStart[slot]) / 62;
                            if (this.stageBeats[slot] >= 5) {
                                this.slotChannel[slot] = -1;
                                this.slotSub[slot] = -1;
                                this.offsets[slot].y = 0;
                                this.offsets[slot].x = 0;
                                this.stages[slot] = 0;
                            }
                        }
                    }
                }
            }

            // Returns true only on the first tick with no motion after a tick with motion.
            if (this.lastEventCount > 0 && this.eventCount == 0) {
                return true;
            } else {
                return false;
            }
        }

        public final void draw(Canvas2 canvas, int x, int y) {
            // Draws the backgrounds of the column and row areas before the notes.
            canvas.fillRect(x + this.targetRects[0].x, y + this.targetRects[0].y, 12, 109, 2171970, 2171970);
            canvas.fillRect(x + this.targetRects[7].x, y + this.targetRects[7].y, 90, 21, 2171970, 2171970);

            for (int slot = 0; slot < 11; ++slot) {
                if (this.slotChannel[slot] >= 0) {
                    int drawX = x + this.currentRects[slot].x + this.offsets[slot].x;
                    int drawY = this.currentRects[slot].y - this.offsets[slot].y;
                    // Notes in their final countdown are hidden; column notes use image 97 and row
                    // notes image 96.
                    if (this.stages[slot] < 2) {
                        if (slot < 7) {
                            canvas.drawFrame(97, this.slotChannel[slot], 6, drawX, drawY, 9);
                        } else {
                            canvas.drawFrame(96, this.slotChannel[slot], 6, drawX, drawY, 9);
                        }
                    }
                }
            }
        }

        public final void drawAccents(Canvas2 canvas, int x, int y) {
            int noteWidth = canvas.imageWidth(97) / 6;

            for (int slot = 0; slot < 11; ++slot) {
                if (this.slotChannel[slot] >= 0) {
                    int drawX = x + this.currentRects[slot].x + this.offsets[slot].x;
                    int drawY = this.currentRects[slot].y - this.offsets[slot].y;
                    // Accent marks are hidden once a note starts rising.
                    if (this.slotSub[slot] != -1 && this.offsets[slot].y == 0) {
                        if (slot < 7) {
                            canvas.drawFrame(99, this.slotSub[slot], 2, drawX + noteWidth + 5, drawY, 9);
                        } else {
                            canvas.drawFrame(98, this.slotSub[slot], 2, drawX, drawY - 3, 12);
                        }
                    }

                    // Armed row slots pulse with the beat, and counting slots also show their beat
                    // count as a frame from 0 to 4.
                    if (slot >= 7 && this.stages[slot] > 0) {
                        canvas.drawFrame(90, this.beat, 4, drawX, drawY, 9);
                        if (this.stages[slot] == 2) {
                            canvas.drawFrame(91, this.stageBeats[slot], 5, drawX + 10, drawY + 5, 18);
                        }
                    }
                }
            }
        }

        public final void clearStages() {
            // Only row slots can be armed, so only they are reset.
            for (int slot = 7; slot < 11; ++slot) {
                this.stages[slot] = 0;
            }
        }

        public final void arm(int channel, int intensity) {
            // Prefers accent 1, which needs intensity 85 or more, then accent 0 at 45 or more,
            // then no accent, each searched from slot 10 down. Intensity 60 skips accent 1 and
            // takes an accent 0 slot.
            for (int sub = 1; sub >= -1; --sub) {
                for (int slot = 10; slot >= 7; --slot) {
                    if (this.forcedPick) {
                        if (this.stages[slot] == 0) {
                            this.stages[slot] = 1;
                            return;
                        }
                    } else if (this.slotChannel[slot] == channel && this.stages[slot] == 0 && this.slotSub[slot] == sub && (sub == -1 || intensity >= (sub == 0 ? 45 : 85))) {
                        this.stages[slot] = 1;
                        return;
                    }
                }
            }
        }

        public final int claimSlot(int slot, int channel) {
            // Setting offsets.y to 1 starts the rise in advanceTick and stops the same slot from
            // being claimed twice.
            if ((this.slotChannel[slot] == channel || this.forcedPick) && this.offsets[slot].y == 0 && this.stages[slot] == 1) {
                this.offsets[slot].x = 0;
                this.offsets[slot].y = 1;
                return this.slotChannel[slot];
            } else {
                return -1;
            }
        }

        // Prepares a new slot layout that advanceTick applies step by step.
        public final void applyMode(Canvas2 canvas, int target, int mode) {
            // Counts occupied slots of other channels; the choices below only use such slots, so
            // the random loops always end.
            int others = 0;
            switch (mode) {
                case 5:
                    for (int slot = 0; slot < 11; ++slot) {
                        this.queuedChannel[slot] = this.slotChannel[slot];
                        this.queuedSub[slot] = this.slotSub[slot];
                        if (this.queuedChannel[slot] != target && this.queuedChannel[slot] != -1) {
                            ++others;
                        }
                    }

                    // Mode 5 picks one other channel at random and turns all of its notes into
                    // target.
                    if (others > 0) {
                        int pick;
                        int replaced;
                        do {
                            pick = canvas.random(11);
                        } while ((replaced = this.queuedChannel[pick]) == target || replaced == -1);

                        for (int slot = 0; slot < 11; ++slot) {
                            if (this.queuedChannel[slot] == replaced) {
                                this.queuedChannel[slot] = target;
                            }
                        }
                    }
                    break;
                case 6:
                    // Mode 6 changes no layout. It only makes the next arm and claim calls accept
                    // any channel, until clearForcedPick clears it.
                    this.forcedPick = true;
                    return;
                default:
                    for (int slot = 0; slot < 11; ++slot) {
                        this.queuedChannel[slot] = this.slotChannel[slot];
                        this.queuedSub[slot] = this.slotSub[slot];
                        if (this.queuedChannel[slot] != -1 && this.queuedChannel[slot] != target) {
                            ++others;
                        }
                    }

                    // Each pass converts one slot, so at most three notes change and others stays
                    // above the remaining passes.
                    for (int remaining = Canvas2.min(others, 3); remaining > 0; --remaining) {
                        int pick;
                        do {
                            pick = canvas.random(11);
                        } while (this.queuedChannel[pick] == -1 || this.queuedChannel[pick] == target);

                        this.queuedChannel[pick] = target;
                    }
                    break;
            }

            this.pendingSync = true;
        }

        public final void shuffle(Canvas2 canvas) {
            for (int slot = 0; slot < 11; ++slot) {
                // -2 marks a queued position as not yet filled; a random permutation is built by
                // retrying taken positions, and empty slots are moved as well.
                this.queuedChannel[slot] = -2;
            }

            for (int slot = 0; slot < 11; ++slot) {
                int pick;
                do {
                    pick = canvas.random(11);
                } while (this.queuedChannel[pick] != -2);

                this.queuedChannel[pick] = this.slotChannel[slot];
                this.queuedSub[pick] = this.slotSub[slot];
            }

            // The shuffled layout appears one slot per tick through advanceTick.
            this.pendingSync = true;
        }

        public final void releaseImages(Canvas2 canvas) {
            // Releases the images that loadRects loads; the rects stay allocated for the next
            // round.
            canvas.releaseImage(96);
            canvas.releaseImage(90);
            canvas.releaseImage(91);
        }
    }
}
