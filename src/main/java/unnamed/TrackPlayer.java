/*
 * Runs a timed key-press minigame across four slots, one slot at a time. init fills the per-lane
 * tables and gauge steps, and begin loads images, either resets or keeps the run totals, and
 * selects the colour pattern for the first slot. Each tick, scanNotes judges the nearest note into
 * resultCode and the streak flags; update then turns presses into gauge changes through
 * adjustGauge, closes a slot with scoreLane, and steps the fade phases with isAligned and countTo
 * until all four slots are done and it returns false. drawLane, drawTrail and drawHud render the
 * ring, notes, streak trails and bars from the same fields. Notes are marked hit by negating their
 * time, and effects go through the canvas effect pool.
 */
package unnamed;

/**
 * Rhythm-lane minigame run over LANE_COUNT slots in turn. Each slot fades in, takes key input
 * against a note list, then aligns out before the next slot starts.
 */
public final class TrackPlayer {
    /**
     * Sizes every per-lane array; nextSlot reaching it ends the run in update.
     */
    static final int LANE_COUNT = 4;
    /**
     * Full bar height in pixels; the gauge maps linearly onto 0..BAR_HEIGHT.
     */
    static final int BAR_HEIGHT = 61;
    /**
     * Ring centre, relative to the origin passed to drawLane.
     */
    static final int RING_CX = 70;
    static final int RING_CY = 72;
    /**
     * A trail is whitened only while its start point lies at most this many ticks ahead.
     */
    static final int STREAK_GAP = 200;
    static final int BONUS_DURATION = 2000;
    static final int FLASH_DURATION = 2000;
    static final int GAUGE_LIMIT = 300;
    /**
     * Reaching this comboCount forces the combo bonus, and deltas[4] never rises above it.
     */
    static final int STREAK_REQUIRED = 5;

    /**
     * The codes run consecutively from RESULT_SPAWN, so adjustGauge indexes deltas by result minus
     * 295: excellent 4, perfect 3, good 2, miss 1, spawn 0.
     */
    static final int RESULT_EXCELLENT = 299;
    static final int RESULT_PERFECT = 298;
    static final int RESULT_GOOD = 297;
    static final int RESULT_MISS = 296;
    static final int RESULT_SPAWN = 295;

    static final int P_FADE_IN = 1;
    static final int P_ACTIVE = 2;
    static final int P_ALIGN = 3;

    public int phase;
    public int slot;
    public int nextSlot;

    /**
     * Song tick of each note; a hit note is negated, so negative means handled and readers take
     * the absolute value for position.
     */
    public int[] noteTimes = new int[200];
    /**
     * Values of 2 or more mark streak points; drawLane rewrites earlier entries to 0 or 1.
     */
    public int[] noteKinds = new int[200];
    public int noteCount;
    /**
     * First note still considered; drawLane advances it as notes fall behind dropLimit.
     */
    public int noteStart;
    /**
     * Index of the note scanNotes stopped at, which update negates on a hit.
     */
    public int noteCursor;
    public int resultCode;

    public int[] barHeights = new int[LANE_COUNT];
    /**
     * Weight of each lane in weightedScore: 100 plus 50 per extra note level.
     */
    public int[] stepLengths = new int[LANE_COUNT];
    public int[] laneAccuracies = new int[LANE_COUNT];
    public int totalLength;
    public int weightedScore;
    public int averageAccuracy;

    /**
     * Kept within 0..GAUGE_LIMIT by every update.
     */
    public int gauge;
    /**
     * Step counter and tick accumulator for countTo.
     */
    public int moveProgress;
    public int moveAccum;
    /**
     * Fade position in 0..500 driven by isAligned.
     */
    public int offset;

    public int[] cycleLengths = new int[LANE_COUNT];
    public int[] visibleRanges = new int[LANE_COUNT];
    public int[] ringRadii = new int[LANE_COUNT];
    public int[] biasValues = new int[LANE_COUNT];
    public int[] radiusDips = new int[LANE_COUNT];
    public int[] dropLimits = new int[LANE_COUNT];
    public int[] startTicks = new int[LANE_COUNT];

    /**
     * Gauge change per result code; deltas[4] also serves as the combo bonus base, and bonusDeltas
     * is indexed by comboCount minus 2 in scoreLane.
     */
    public int[] deltas = new int[5];
    public int[] bonusDeltas = new int[5];
    /**
     * Counts EXCELLENT results since the last bonus or reset.
     */
    public int comboCount;
    /**
     * Bit n is set once slot n has been played or skipped.
     */
    public int lanesPlayed;
    public int bonusTimer;
    public int bonusLevel;
    public int flashTimer;
    public int flashLevel;

    /**
     * Origin from the last drawLane, used to place effects and the flash in screen coordinates.
     */
    public int originX;
    public int originY;
    /**
     * Notes earlier than this tick are neither drawn nor reported; in tutorial mode 3 at step 1 or
     * below it is 0, so every note counts.
     */
    public int windowLimit;

    static final int FADE_IN = 104;

    public final void init(Canvas2 canvas) {
        int[] anchorTable = {30, -1, 38, 9, 44, 18, 55, 24};
        int[] cycleTable = {80, 80, 110, 130};
        int[] rangeTable = {88, 132, 176, 220};
        int[] radiusTable = {30, 40, 48, 59};
        int[] biasInit = {-5, 15, 15, 15};
        int[] dropLimitInit = {-10, -3, -10, -40};
        int[] startTicksInit = {-1500, -2500, -3500, -4500};
        int[] dipInit = {3, 5, 4, 5};
        // Every lane reads the same table entries: anchor (114, 90), cycle 110, range 176, radius
        // 48, bias 15, dip 4, drop -10 and start -3500.
        for (int lane = 0; lane < LANE_COUNT; lane++) {
            anchors[lane] = canvas.rectPool.obtain();
            anchors[lane].x = RING_CX + anchorTable[4];
            anchors[lane].y = RING_CY + anchorTable[5];
            cycleLengths[lane] = 100 * cycleTable[2] / 100;
            visibleRanges[lane] = rangeTable[2];
            ringRadii[lane] = radiusTable[2];
            biasValues[lane] = biasInit[2];
            radiusDips[lane] = dipInit[2];
            dropLimits[lane] = dropLimitInit[2];
            startTicks[lane] = startTicksInit[2];
        }
        sineX[0] = 4521998;
        sineX[1] = 7209058;
        sineX[2] = 4587617;
        sineX[3] = 6701056;
        sineX[4] = 1402751;
        sineX[5] = 86784;
        int[] deltaInit = {-15, 5, -15, 8, 2, 11, 5, 13, 5, 18};
        int k = 0;
        // Splits the pairs, giving deltas {-15, -15, 2, 5, 5} and bonusDeltas {5, 8, 11, 13, 18}.
        for (int i = 0; i < 5; i++) {
            deltas[i] = deltaInit[k++];
            bonusDeltas[i] = deltaInit[k++];
        }
        resuming = false;
    }

    public final void begin(BattleScreen battle, Canvas2 canvas) {
        canvas.loadImage(FADE_IN);
        canvas.loadImage(23);
        canvas.loadImage(110);
        // A resumed run keeps its lane scores, slot and totals, and clears the flag so later
        // begins reset.
        if (resuming) {
            resuming = false;
        } else {
            lanesPlayed = 0;
            gauge = 0;
            totalLength = 0;
            for (int i = 0; i < LANE_COUNT; i++) {
                if (i == 0) {
                    battle.playSymbols[i] = battle.chosenSymbols[i];
                } else {
                    battle.playSymbols[i] = -1;
                }
                battle.reelIndexes[i] = battle.chosenIndexes[i];
                // A noteRows value of 3 gives two extra levels and a step length of 200.
                int extraLevels = battle.noteRows[i][battle.chosenSymbols[i]] - 1;
                stepLengths[i] = extraLevels * 50 + 100;
                laneAccuracies[i] = 0;
                totalLength += stepLengths[i];
                barHeights[i] = 0;
            }
            averageAccuracy = 0;
            slot = 0;
            nextSlot = slot;
            // A positive gear value replaces both penalties; gear 50 gives -750 / 100, which
            // truncates to -7.
            if (battle.roster.gear[3] > 0) {
                deltas[0] = -15 * battle.roster.gear[3] / 100;
                deltas[1] = -15 * battle.roster.gear[3] / 100;
            }
        }
        hitFlag = false;
        inStreak = false;
        streakStarted = false;
        moveProgress = 0;
        moveAccum = 0;
        offset = 0;
        comboCount = 0;
        bonusTimer = 0;
        flashTimer = 0;
        flashLevel = 0;
        isAligned(battle, 0, 128);
        phase = P_FADE_IN;
        windowLimit = (battle.tutorialMode == 3) && (battle.tutorialStep <= 1) ? 0 : 2000;
        // No group equals -1, so updatePattern always recolours here.
        patternIndex = -1;
        battle.playMusic(false);
        updatePattern(battle, canvas, slot);
    }

    public final void finish(Canvas2 canvas) {
        // Totals are computed before the images are released.
        recalcTotals();
        canvas.effects.clearAll();
        canvas.releaseImage(23);
        canvas.releaseImage(110);
        canvas.releaseImage(112);
        canvas.releaseImage(FADE_IN);
    }

    public final void recalcTotals() {
        averageAccuracy = 0;
        weightedScore = 0;
        for (int i = 0; i < LANE_COUNT; i++) {
            averageAccuracy += laneAccuracies[i];
            // Each lane adds its weight scaled by accuracy, for example step 150 at 80 percent
            // adds 120, truncated per lane.
            weightedScore += stepLengths[i] * laneAccuracies[i] / 100;
        }
        averageAccuracy /= LANE_COUNT;
    }

    public final boolean update(BattleScreen battle, Canvas2 canvas, int t) {
        // Both display timers count down by the tick length and stop at zero.
        bonusTimer = Canvas2.max(bonusTimer - t, 0);
        flashTimer = Canvas2.max(flashTimer - t, 0);
        switch (phase) {
            case P_FADE_IN:
                // Waits for the fade to finish, then for countTo to bring moveProgress up to 2,
                // before play starts.
                if (isAligned(battle, t, 192)) {
                    if (countTo(t, 2)) {
                        gauge = 0;
                        battle.timerValue = 0;
                        // Each bit in lanesPlayed records a slot that has been played.
                        lanesPlayed |= (1 << slot);
                        phase = P_ACTIVE;
                        // The song clock starts negative, giving a lead-in before the first notes.
                        battle.songTicks = startTicks[slot];
                        deltas[4] = 5;
                        canvas.effects.clearAll();
                    }
                }
                break;
            case P_ACTIVE:
                // The press is judged by the resultCode scanNotes computed, and a non-miss
                // consumes the note at noteCursor.
                if (canvas.pressed(1040)) {
                    battle.timerValue = resultCode;
                    int sx;
                    int sy;
                    if (battle.timerValue == RESULT_MISS) {
                        canvas.vibrate(500);
                        playFeedback(battle, canvas, 0);
                        sx = originX + anchors[slot].x;
                        sy = originY + anchors[slot].y;
                        canvas.effects.spawn(sx, sy, 1, 50, 1);
                    } else {
                        if (inStreak && !streakStarted) {
                            // Pressing partway through a streak scores only GOOD; full credit
                            // needs the press that opens the streak.
                            battle.timerValue = RESULT_GOOD;
                        }
                        hitFlag = true;
                        noteTimes[noteCursor] *= -1;
                        if (noteTimes[noteCursor] == 0) {
                            // Zero would not change sign, so it becomes -1 to stay marked as hit.
                            noteTimes[noteCursor] = -1;
                        }
                        sx = originX + anchors[slot].x;
                        sy = originY + anchors[slot].y;
                        canvas.effects.spawn(sx, sy, 0, 50, 1);
                        canvas.effects.spawn(sx, sy, 2, 50, 1);
                    }
                }
                // Idle ticks start at startTicks (negative) and grow. Past 1000 the slot's time is
                // up and its score is locked in.
                if (battle.songTicks > 1000 && !battle.ready) {
                    scoreLane(canvas, battle.roster.gear[0]);
                    battle.stopSong();
                    nextSlot = slot + 1;
                    phase = P_ALIGN;
                } else if (inStreak) {
                    // While a streak key stays held, each tick judged at least PERFECT adds the
                    // GOOD step; letting go costs the release penalty.
                    if (hitFlag) {
                        if (resultCode >= RESULT_PERFECT) {
                            adjustGauge(battle, RESULT_GOOD);
                            noteTimes[noteCursor] *= -1;
                            int sx = originX + anchors[slot].x;
                            int sy = originY + anchors[slot].y;
                            canvas.effects.spawn(sx, sy, 0, 25, 1);
                        }
                    } else {
                        adjustGauge(battle, 0);
                        int sx = originX + anchors[slot].x;
                        int sy = originY + anchors[slot].y;
                        canvas.effects.spawn(sx, sy, 1, 50, 1);
                    }
                } else if (canvas.pressed(battle.enabledKeys & 0x4000)) {
                    comboCount = 0;
                    lanesPlayed |= (1 << slot);
                    gauge = canvas.random(0, GAUGE_LIMIT);
                    scoreLane(canvas, battle.roster.gear[0]);
                    battle.stopSong();
                    nextSlot = slot + 1;
                    phase = P_ALIGN;
                    battle.songTicks = 0;
                }
                // Once ready, reaching 255 ends the slot early, but only after the level flash has
                // finished.
                if (battle.ready && gauge >= 255 && flashTimer == 0) {
                    scoreLane(canvas, battle.roster.gear[0]);
                    battle.stopSong();
                    nextSlot = slot + 1;
                    phase = P_ALIGN;
                }
                break;
            case P_ALIGN:
                // Steps moveProgress back to 0, then waits for the fade to close, before moving to
                // the next slot.
                if (countTo(t, 0)) {
                    if (isAligned(battle, t, 128)) {
                        if (battle.songTicks > 1000) {
                            // After the fourth slot the run ends, and false tells the caller to
                            // leave.
                            if (nextSlot == LANE_COUNT) {
                                return false;
                            }
                            slot = nextSlot;
                            updatePattern(battle, canvas, slot);
                            phase = P_FADE_IN;
                            battle.playSymbols[slot] = battle.chosenSymbols[slot];
                            battle.playMusic(false);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * result is a result code, or 0 for a streak that was let go, which costs deltas[2] and counts
     * as RESULT_SPAWN. The gauge is always clamped to 0..GAUGE_LIMIT.
     */
    public final void adjustGauge(BattleScreen battle, int result) {
        int prev = gauge;
        if (result == 0) {
            gauge = Canvas2.min(Canvas2.max(gauge - deltas[2], 0), GAUGE_LIMIT);
            result = RESULT_SPAWN;
        } else {
            gauge = Canvas2.min(Canvas2.max(gauge + deltas[result - RESULT_SPAWN], 0), GAUGE_LIMIT);
        }
        if (result == RESULT_EXCELLENT) {
            comboCount++;
        }
        boolean forceBonus = false;
        // Both a full streak and a MISS or release trigger the bonus check, which pays only when
        // at least two EXCELLENTs were banked.
        if ((comboCount == STREAK_REQUIRED) || result <= RESULT_MISS) {
            forceBonus = true;
        }
        if (forceBonus) {
            if (result <= RESULT_MISS) {
                deltas[4] = Canvas2.max(deltas[4] - 1, 1);
            }
            if (comboCount >= 2) {
                bonusTimer = BONUS_DURATION;
                bonusLevel = comboCount - 2;
                // With comboCount 5 and deltas[4] 5 this adds 16, tripled to 48 for slot 2 with
                // symbol 16.
                int add = 2 * deltas[4] * comboCount / 3;
                if ((slot == 2) && battle.playSymbols[slot] == 16) {
                    add *= 3;
                }
                gauge = Canvas2.min(Canvas2.max(gauge + add, 0), GAUGE_LIMIT);
                deltas[4] = Canvas2.min(deltas[4] + comboCount, STREAK_REQUIRED);
            }
            comboCount = 0;
        }
        // Crossing 255 upward starts the level 2 flash and crossing 135 the level 1 flash; falling
        // below 67 or 195 lowers the level without flashing.
        if ((prev < 255) && gauge >= 255 && flashLevel <= 1) {
            flashLevel = 2;
            flashTimer = FLASH_DURATION;
        } else if ((prev < 135) && gauge >= 135 && flashLevel == 0) {
            flashLevel = 1;
            flashTimer = FLASH_DURATION;
        } else if (gauge < 67) {
            flashLevel = 0;
        } else if (gauge < 195 && flashLevel == 2) {
            flashLevel = 1;
        }
    }

    public final void scoreLane(Canvas2 canvas, int modifier) {
        // A combo still pending when the slot closes is paid from bonusDeltas rather than
        // deltas[4].
        if (comboCount >= 2) {
            gauge = Canvas2.min(Canvas2.max(gauge + bonusDeltas[comboCount - 2], 0), GAUGE_LIMIT);
        }
        comboCount = 0;
        // A gauge of 240 gives 80 percent before the modifier; only the upper bound is capped.
        int h = gauge * 100 / GAUGE_LIMIT;
        int accuracy = h + modifier;
        if (accuracy > 100) {
            accuracy = 100;
        }
        laneAccuracies[slot] = accuracy;
        // The same gauge of 240 yields a bar of 48 pixels.
        h = gauge * BAR_HEIGHT / GAUGE_LIMIT;
        barHeights[slot] = Canvas2.max(Canvas2.min(h, BAR_HEIGHT), 0);
    }

    public final void scanNotes(BattleScreen battle, Canvas2 canvas, int t) {
        int h = gauge * BAR_HEIGHT / GAUGE_LIMIT;
        // While the slot plays, the bar is kept at least 2 pixels high, unlike scoreLane's floor
        // of 0.
        barHeights[slot] = Canvas2.max(Canvas2.min(h, BAR_HEIGHT), 2);
        // Defaults to MISS each tick, so a press with no note in reach is judged a miss.
        resultCode = RESULT_MISS;
        inStreak = false;
        int next = noteStart;
        int end = noteCount;
        while (next < end) {
            noteCursor = next++;
            int dist = noteTimes[noteCursor];
            // Skips notes already hit.
            if (dist < 0) {
                continue;
            }
            // Before tick 2000 no note is judged.
            if (battle.songTicks < 2000) {
                break;
            }
            boolean streak = noteKinds[noteCursor] >= 2;
            streakStarted = (!inStreak) && streak;
            inStreak = streak;
            // Distance is in units of 20 ticks: a note at 5000 with the clock at 4850 is 7 units
            // away, within the EXCELLENT window of 10.
            dist = Canvas2.abs((dist - battle.songTicks) / 20);
            if (dist <= 10) {
                resultCode = RESULT_EXCELLENT;
                break;
            }
            if (dist <= 10) {
                resultCode = RESULT_PERFECT;
                break;
            }
            if (dist <= 10) {
                resultCode = RESULT_GOOD;
                break;
            }
            // A note still ahead but outside the window stops the scan as a miss.
            if (noteTimes[noteCursor] > battle.songTicks) {
                resultCode = RESULT_MISS;
                break;
            }
            // A passed, unhit note that is not kind 2 and lies at or after windowLimit reports
            // RESULT_SPAWN when it was no more than 10 units behind the previous tick's clock.
            if ((noteKinds[noteCursor] != 2) && (noteTimes[noteCursor] >= windowLimit)) {
                dist = (noteTimes[noteCursor] - battle.lastSongTicks) / 20 + 10;
                if (dist >= 0) {
                    battle.timerValue = RESULT_SPAWN;
                }
            }
        }
        // hitFlag survives only while the key stays held inside a streak, which update relies on
        // to tell holding from letting go.
        if (!canvas.held(1040) || !inStreak) {
            hitFlag = false;
        }
        canvas.effects.advance(t);
    }

    public final void drawHeader(BattleScreen battle, Canvas2 canvas, SoundState sound, int x, int y) {
        if (phase == P_ACTIVE) {
            int i = slot;
            canvas.setFont(121);
            // The label id is 725 plus four times the reel's row symbol plus the slot, so symbol 2
            // in slot 1 gives 734.
            canvas.formatText(911, 825, 725 + (sound.rowSymbols[i][battle.reelIndexes[i]] * 4 + i));
            canvas.drawText(911, canvas.width / 2 - 17, y + 14, 16777215, 18);
        }
    }

    public final void drawLane(BattleScreen battle, Canvas2 canvas, int x, int y) {
        originX = x;
        originY = y;
        if (phase != P_ACTIVE) {
            canvas.drawImage(FADE_IN, x + RING_CX - 29, y + RING_CY + 23, 9);
            return;
        }
        int sx = 0;
        int lx = 0;
        int ly = 0;
        // The backdrop toggles every cycle length of song ticks, for example on during 110..219
        // for a cycle of 110.
        int blink = Canvas2.abs(battle.songTicks) / cycleLengths[slot] % 2;
        if (blink == 1) {
            canvas.drawImage(105, x + RING_CX - 70, y + RING_CY - 60, 9);
        }
        int sy = 147;
        int lane = slot;
        int range = visibleRanges[lane];
        int span = ringRadii[lane];
        int dip = radiusDips[lane];
        int bias = biasValues[lane];
        int dropLimit = dropLimits[lane];
        int next = noteStart;
        int end = noteCount;
        // an odd state means a streak start point waits for its end point
        int state = 0;
        int streakTime = 0;
        while (next < end) {
            int dist = 20 + (Canvas2.abs(noteTimes[next++]) - battle.songTicks) / 20;
            if (dist < range) {
                // Notes behind the hit line or already hit take no part in trails.
                if (dist - 20 < 0 || noteTimes[next - 1] <= 0) {
                    continue;
                }
                if (noteKinds[next - 1] >= 2) {
                    if ((state & 1) == 0) {
                        int prevTime = noteTimes[next - 2];
                        // A start point earlier than tick 2000 is demoted to kind 0 and gets no
                        // trail.
                        if (Canvas2.abs(prevTime) < 2000) {
                            noteKinds[next - 2] = 0;
                            continue;
                        }
                        streakTime = prevTime;
                        int prevDist = 20 + (Canvas2.abs(prevTime) - battle.songTicks) / 20;
                        prevDist -= 20;
                        int prevRange = range - 20;
                        int prevHalf = prevRange / 2;
                        // Maps distance onto a 256-step circle whose sine and cosine tables are
                        // scaled by 65536; with range 176, distance 78 gives 78 * 192 / 156 - 15 =
                        // 81.
                        int prevAngle = (prevDist * 192 / prevRange - bias) & 0xff;
                        // The radius dips toward mid-track; with half 78 and span 48 the middle
                        // sits 5 pixels inward.
                        int prevRadius = span - (prevHalf - Canvas2.abs(prevDist - prevHalf)) * 5 / prevHalf;
                        if (prevDist >= 0) {
                            sx = RING_CX + (battle.cosTable[prevAngle] * prevRadius >> 16);
                            sy = RING_CY - (battle.sinTable[prevAngle] * prevRadius >> 16);
                        } else {
                            // A start already past the hit line is drawn from the anchor.
                            sx = anchors[slot].x;
                            sy = anchors[slot].y;
                        }
                        state++;
                    }
                    int noteDist = 20 + (Canvas2.abs(noteTimes[next - 1]) - battle.songTicks) / 20;
                    noteDist -= 20;
                    int noteRange = range - 20;
                    int noteHalf = noteRange / 2;
                    int noteAngle = (noteDist * 192 / noteRange - bias) & 0xff;
                    // With dip 4 the midpoint radius is 48 - 78 * 4 / 78 = 44, returning to 48 at
                    // both ends.
                    int noteRadius = span - (noteHalf - Canvas2.abs(noteDist - noteHalf)) * dip / noteHalf;
                    lx = RING_CX + (battle.cosTable[noteAngle] * noteRadius >> 16);
                    ly = RING_CY - (battle.sinTable[noteAngle] * noteRadius >> 16);
                    continue;
                }
                if ((state & 1) == 1) {
                    // A normal note after an open start closes that trail.
                    drawTrail(canvas, sx, sy, lx, ly, x, y, span, inStreak && hitFlag && (streakTime - battle.songTicks) <= STREAK_GAP);
                    state++;
                }
                continue;
            }
            if (noteKinds[next - 1] >= 2) {
                // A streak point beyond the visible range pins the trail end at the bottom of the
                // ring.
                lx = RING_CX;
                ly = RING_CY + span;
                if ((state & 1) == 0 && next - 1 != noteStart) {
                    int prevTime = noteTimes[next - 2];
                    if (Canvas2.abs(prevTime) < 2000) {
                        noteKinds[next - 2] = 0;
                    } else {
                        streakTime = prevTime;
                        int prevDist = 20 + (Canvas2.abs(prevTime) - battle.songTicks) / 20;
                        prevDist -= 20;
                        int prevRange = range - 20;
                        int prevHalf = prevRange / 2;
                        int prevAngle = (prevDist * 192 / prevRange - bias) & 0xff;
                        int prevRadius = span - (prevHalf - Canvas2.abs(prevDist - prevHalf)) * 5 / prevHalf;
                        if (prevDist >= 0) {
                            sx = RING_CX + (battle.cosTable[prevAngle] * prevRadius >> 16);
                            sy = RING_CY - (battle.sinTable[prevAngle] * prevRadius >> 16);
                        } else {
                            sx = anchors[slot].x;
                            sy = anchors[slot].y;
                        }
                        state++;
                        // Kind 1 lets this start point be drawn below even when it falls before
                        // windowLimit.
                        noteKinds[next - 2] = 1;
                    }
                }
            }
            break;
        }
        if ((state & 1) == 1) {
            drawTrail(canvas, sx, sy, lx, ly, x, y, span, inStreak && hitFlag && (streakTime - battle.songTicks) <= STREAK_GAP);
        }
        canvas.setClip(0, 0, 0, 0);
        int idx = noteStart;
        int last = noteCount;
        while (idx < last) {
            int time = noteTimes[idx++];
            int dist = 20 + (Canvas2.abs(time) - battle.songTicks) / 20;
            if (dist >= range) {
                break;
            }
            // A note more than 30 units behind the hit line leaves the scan window for good.
            if (dist < dropLimit) {
                noteStart++;
                continue;
            }
            if (noteTimes[idx - 1] >= 0 && (noteKinds[idx - 1] != 2 && (Canvas2.abs(time) >= windowLimit || noteKinds[idx - 1] == 1))) {
                dist -= 20;
                int noteRange = range - 20;
                int noteHalf = noteRange / 2;
                int noteAngle = (dist * 192 / noteRange - bias) & 0xff;
                int noteRadius = span - (noteHalf - Canvas2.abs(dist - noteHalf)) * dip / noteHalf;
                // Notes more than 10 units past the hit line use the second image.
                int variant = dist >= -10 && time >= 0 ? 0 : 1;
                int nx = RING_CX + (battle.cosTable[noteAngle] * noteRadius >> 16);
                int ny = RING_CY - (battle.sinTable[noteAngle] * noteRadius >> 16);
                canvas.drawFrameVariant(110 + variant, patternIndex, 6, x + nx, y + ny, variant, 18);
            }
        }
        canvas.effects.draw(canvas);
        canvas.drawImage(FADE_IN, x + RING_CX - 29, y + RING_CY + 23, 9);
        // The anchor animation cycles through 12 frames, one per 100 song ticks.
        canvas.drawFrame(109, Canvas2.abs(battle.songTicks) / 100 % 12, 12,
                x + anchors[slot].x, y + anchors[slot].y, 18);
        canvas.setClip(0, 0, 0, 0);
    }

    public final void drawTrail(Canvas2 canvas, int fromX, int fromY, int toX, int toY, int x0, int y0, int span, boolean whitened) {
        int[] order = {0, 2, 3, 4};
        // Quadrants follow screen coordinates: 0 lower right, 1 upper right, 2 upper left and 3
        // lower left, in the order the angle grows.
        int firstQ = fromX > RING_CX ? (fromY > RING_CY ? 0 : 1) : (fromY < RING_CY ? 2 : 3);
        int lastQ = toX > RING_CX ? (toY > RING_CY ? 0 : 1) : (toY < RING_CY ? 2 : 3);
        // An end quadrant before the start one runs the trail to quadrant 3.
        if (lastQ < firstQ) {
            lastQ = 3;
        }
        for (int q = firstQ; q <= lastQ; q++) {
            int ex = toX;
            int ey = toY;
            if (q < lastQ) {
                // Each quadrant but the last ends where the ring meets the next axis, so the arc
                // is drawn piece by piece.
                ex = q == 0 ? RING_CX + span : q == 2 ? RING_CX - span : RING_CX;
                ey = q == 1 ? RING_CY - span : q == 3 ? RING_CY + span : RING_CY;
            }
            // The clip is the segment's bounding box padded by 3 pixels, so drawing the whole ring
            // image shows only that arc.
            canvas.setClip(x0 + (Canvas2.min(fromX, ex) - 3), y0 + (Canvas2.min(fromY, ey) - 3),
                    Canvas2.abs(ex - fromX) + 6, Canvas2.abs(ey - fromY) + 6 + order[2]);
            if (!whitened) {
                canvas.drawImageAlpha(112, x0 + RING_CX, y0 + RING_CY + order[2],
                        229, 18, false);
            } else {
                canvas.drawImageAlpha(113, x0 + RING_CX, y0 + RING_CY + order[2],
                        229, 18, false);
            }
            fromX = ex;
            fromY = ey;
        }
    }

    public final void drawHud(BattleScreen battle, Canvas2 canvas, int x, int y) {
        int top = y + 9;
        if (nextSlot < LANE_COUNT) {
            int frame = 6;
            if (flashTimer > 0) {
                // Blinks in 200-tick halves between frame 6 and the frame for flashLevel.
                if ((flashTimer / 200 & 1) == 0) {
                    frame = 6 + flashLevel;
                }
            }
            canvas.drawFrame(107, frame, 9, x + 6 + nextSlot * 6, top, 9);
        }
        int beatLength = 60000 / battle.tempoFactors[battle.tempoIndex];
        // At 120 per minute a beat lasts 500 ticks; the double modulo keeps negative clocks in
        // range, and the pulse falls from 10 toward 1 each beat.
        int pulse = (battle.songTicks % beatLength + beatLength) % beatLength;
        pulse = 10 - pulse * 10 / beatLength;
        for (int i = 0; i < LANE_COUNT; i++) {
            int h = (phase == P_ACTIVE) ? pulse : 10;
            // Visible bar height is the lane's bar plus the pulse while playing, or a flat 10
            // otherwise, clipped from the bottom.
            h = BAR_HEIGHT - (barHeights[i] + h);
            if (BAR_HEIGHT - h > 0) {
                int idx = battle.noteGroup(battle.chosenSymbols[i]);
                int side = 0;
                if (i == nextSlot) {
                    side = 1;
                }
                canvas.setClip(0, top + 10 + h, canvas.width, BAR_HEIGHT - h);
                canvas.drawFrame(106 + side, idx, 9, x + 6 + i * 6, top, 9);
            }
        }
        canvas.setClip(0, 0, 0, 0);
        if (comboCount >= 2) {
            canvas.setFont(121);
            canvas.drawText(301 + comboCount - 2, x + 17, y + 108, 16777215, 18);
        }
        if (bonusTimer > 0) {
            // The bonus text rises from 100 down to 70 as its timer runs out.
            int h = 70 + 30 * bonusTimer / BONUS_DURATION;
            canvas.setFont(120);
            canvas.drawText(301 + bonusLevel, x + 17, y + h, 16777215, 18);
        }
        if (flashTimer > 0) {
            if ((flashTimer / 200 & 1) == 0) {
                canvas.drawFrame(23, flashLevel, 3, originX + RING_CX, originY + RING_CY + 2, 18);
            }
        }
    }

    /**
     * When set, the next begin keeps the run's totals once.
     */
    public boolean resuming;
    public boolean inStreak;
    public boolean streakStarted;
    public int patternIndex;
    public boolean hitFlag;
    public SourceRect[] anchors = new SourceRect[LANE_COUNT];

    public int[] sineX = new int[6];

    public final boolean isAligned(BattleScreen battle, int t, int level) {
        int h;
        // Level 128 closes the fade toward offset 0, and any other level opens it toward 500.
        if (level == 1 << 7) {
            offset = Canvas2.max(offset - t, 0);
        } else {
            offset = Canvas2.min(offset + t, 500);
        }
        // h spans 128..192, so 128 matches for offsets up to 7 and 192 only at 500.
        h = (64 * offset / 500) + (1 << 7);
        if (h == level) {
            return true;
        }
        return false;
    }

    public final boolean countTo(int t, int n) {
        // Succeeds once moveProgress equals n, clearing the accumulator for the next call.
        if (moveProgress == n) {
            moveAccum = 0;
            return true;
        }
        moveAccum += t;
        // Moves one step toward n per 100 accumulated ticks; at 16 ticks per call that takes 7
        // calls.
        if (moveAccum > (100)) {
            moveAccum -= (100);
            if (moveProgress < n) {
                moveProgress++;
            } else {
                moveProgress--;
            }
        }
        return false;
    }

    public final void updatePattern(BattleScreen battle, Canvas2 canvas, int i) {
        // The recolour is skipped when the slot uses the same note group as the last one.
        if (patternIndex == battle.noteGroup(battle.chosenSymbols[i])) {
            return;
        }
        patternIndex = battle.noteGroup(battle.chosenSymbols[i]);
        canvas.releaseImage(112);
        byte[] rgb = new byte[6 / 2];
        byte[] colors = {
                0x01, 0x00, 0x00,
                0x01, 0x00, 0x01,
                0x02, 0x00, 0x01,
                0x01, 0x01, 0x00,
                0x08, 0x01, 0x01,
                0x08, 0x01, 0x00,
        };
        // Reuses the parameter as a loop index and reads row patternIndex, so the group must lie
        // in 0..5.
        for (i = 0; i < 6 / 2; i++) {
            rgb[i] = colors[patternIndex * (6 / 2) + i];
        }
        canvas.recolorImage(112, 1, 5 + 10, rgb, false);
        canvas.recolorImage(113, 1, 5 + 10, rgb, false);
    }

    public final void playFeedback(BattleScreen battle, Canvas2 canvas, int menuIndex) {
        // Plays the sound and vibration of the given sub-menu entry only when effects are switched
        // on.
        if (canvas.effectsEnabled) {
            canvas.playEffect(battle.subMenus[menuIndex].soundId, battle.subMenus[menuIndex].vibrateMs, 1);
        }
    }
}
