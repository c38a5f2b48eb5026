/*
 * Runs a strip of four reels, each scrolling through the rows of symbols that SoundState holds for
 * it, with a cursor picking the reel the player steers. start loads three images and copies the
 * chosen symbols into battle.playSymbols, update turns key presses into cursor, level and
 * selection changes or into timed moves that step battle.reelIndexes toward pendingTargets, and
 * render draws the reels. Bit i of activeMask, the marker offsets and musicPending tie these
 * together: once a selection is committed and every marker has eased to its target,
 * battle.playMusic(true) fires once. Mode 7 freezes update and hides all highlighting, labels and
 * the selector bar in render.
 */
package unnamed;

// strip of colored reels
public final class ReelController {

   // 0 = normal
   // 7 = selection hidden
   public int mode;

   // current reel
   public int cursor;

   // which reels are active
   public int activeMask;

   // selector bar position
   public int scrollOffset;

   // reset
   public final void reset(Canvas2 canvas) {
      mode = 0;
   }

   // prepare reels
   public final void start(BattleScreen battle, Canvas2 canvas) {
      // load images
      canvas.loadImage(1);
      canvas.loadImage(39);
      canvas.loadImage(45);

      // coming back from mode 7
      if (mode == 7) {
         mode = 0;
         // Returning from mode 7 keeps the cursor, reel levels and markers as they were; only the
         // music check is re-armed, and only if some reel is selected.
         musicPending = activeMask != 0;
         return;
      }

      // start us at top
      cursor = 0;
      // A fresh start puts the selector bar on reel 0 with no slide and no move in flight.
      activeMask = 0;
      scrollOffset = 0;
      slideOffset = 0;
      pendingMove = false;

      // reel selection loop
      for (int i = 0; i < 4; i++) {
         // Every marker starts hidden at offset 0, so an active reel's marker visibly slides in
         // toward the target set below.
         targetOffsets[i] = 0;
         markerOffsets[i] = 0;

         // set selected level
         battle.playSymbols[i] = battle.chosenSymbols[i];

         // reel active
         if (battle.chosenSymbols[i] != -1) {
            // With four reels activeMask ranges over 0..15, and 15 means all four are active.
            activeMask |= 1 << i;
            // 27 is the x offset the marker slides to; 0 is its hidden position, and markerOffsets
            // eases toward whichever target is set.
            targetOffsets[i] = 27;
            icons[i] = battle.noteGroup(battle.chosenSymbols[i]);
         }
      }
      // No reel chosen means no music is queued.
      musicPending = activeMask != 0;
   }

   // unload images
   public final void stop(Canvas2 canvas) {
      // These are the same three images start loads; resetting mode makes the next start do a full
      // reset.
      canvas.releaseImage(1);
      canvas.releaseImage(39);
      canvas.releaseImage(45);
      mode = 0;
   }

   // per-frame update
   public final void update(BattleScreen battle, Canvas2 canvas, SoundState sound, int deltaMs) {
      // only when normal
      if (mode != 0) return;

      // settle slide offset
      if (slideOffset != 0) {
         // slideOffset decays toward zero by deltaMs per frame; for example 250 with 16 ms frames
         // reaches 0 after 16 frames, and render divides it by 25 to shift side symbols by up to
         // 10 pixels.
         if (slideOffset > 0) {
            slideOffset = Canvas2.max(slideOffset - deltaMs, 0);
         } else {
            slideOffset = Canvas2.min(slideOffset + deltaMs, 0);
         }
      }

      // animate the reel bars
      for (int i = 0; i < 4; i++) {
         if (markerOffsets[i] != targetOffsets[i]) {
            markerOffsets[i] = battle.approach(markerOffsets[i], targetOffsets[i], 3);
         }
      }

      // read input
      int input = canvas.repeatKeys(10895, deltaMs);

      // no input while reels move or in mode 7
      if (pendingMove || mode == 7) input = 0;

      // new cursor
      int newCursor = cursor;

      // switch reel
      if (input == 2 || input == 8192) newCursor++;
      // Two keys move the cursor each way, one reel per frame.
      if (input == 1 || input == 128) newCursor--;

      // wrap around
      if (newCursor != cursor) {
         // Wrapping sets scrollOffset straight to the new row (0, or 3 * 48 = 144) instead of
         // letting render ease it across every reel, and render draws the arrows only once
         // scrollOffset equals the cursor's row.
         if (newCursor >= 4) {
            newCursor = 0;
            scrollOffset = 0;
         } else if (newCursor < 0) {
            newCursor = 3;
            scrollOffset = 144;
         }
         cursor = newCursor;
         slideOffset = 0;
      }

      // level of current reel
      int selectedLevel = battle.reelIndexes[cursor];

      // switch level
      if (input == 4 || input == 2048) selectedLevel++;
      if (input == 8 || input == 512) selectedLevel--;
      // Levels clamp to 0..rowCounts - 1 with no wraparound; with 5 rows, stepping up from level 4
      // stays at 4.
      if (selectedLevel >= sound.rowCounts[cursor]) selectedLevel = sound.rowCounts[cursor] - 1;
      if (selectedLevel < 0) selectedLevel = 0;
      if (selectedLevel != battle.reelIndexes[cursor]) {
         // The slide starts on the side the move came from: a lower level gives -250, a higher one
         // 250.
         slideOffset = selectedLevel < battle.reelIndexes[cursor] ? -250 : 250;
         battle.reelIndexes[cursor] = selectedLevel;
      }

      // reels moving to targets
      if (pendingMove) {
         // default: everyone done
         boolean allDone = true;

         // Only reels with a target other than -1 move; allDone stays true only when every such
         // reel has landed.
         for (int i = 0; i < 4; i++) {
            // only reels with a target
            if (pendingTargets[i] != -1) {
               // approach target
               battle.reelIndexes[i] = battle.approach(battle.reelIndexes[i], pendingTargets[i], 3);
               if (battle.reelIndexes[i] == pendingTargets[i]) {
                  // select on arrival
                  if ((activeMask & 1 << i) == 0) {
                     // A reel that lands while inactive is selected at its landing level and its
                     // marker restarts from 0; reels kept active already sit on their target and
                     // are left as they are.
                     battle.chosenIndexes[i] = battle.reelIndexes[i];
                     battle.chosenSymbols[i] = sound.rowSymbols[i][battle.chosenIndexes[i]];
                     icons[i] = battle.noteGroup(battle.chosenSymbols[i]);
                     activeMask |= 1 << i;
                     markerOffsets[i] = 0;
                     targetOffsets[i] = 27;
                  }
               } else {
                  allDone = false; // not there yet
               }
            }
         }
         // commitSelection copies the choices into playSymbols and queues the music; clearing
         // pendingMove lets input through again next frame.
         if (allDone) {
            // DONE
            commitSelection(battle, canvas);
            pendingMove = false;
         }
      } else {
         // Each action checks a key gated by its bit of battle.enabledKeys, and only the first
         // matching branch runs in a frame.
         if (canvas.pressed(battle.enabledKeys & 0x40) || canvas.pressed(65536)) {
            // shuffle mode
            pendingMove = true;
            for (int i = 0; i < 4; i++) {
               battle.chosenIndexes[i] = -1;
               battle.chosenSymbols[i] = -1;
               // pick a random level different from the current one
               int rand;
               // The random level is redrawn until it differs from the current one, so every
               // shuffled reel visibly moves.
               while ((rand = canvas.random(sound.rowCounts[i])) == battle.reelIndexes[i]) { }
               pendingTargets[i] = rand;
            }
            // With every bit cleared, each reel is selected as it lands.
            activeMask = 0;
         } else if (canvas.pressed(battle.enabledKeys & 0x80)) {
            // reshuffle current reel
            pendingMove = true;
            for (int i = 0; i < 4; i++) {
               // current reel gets a random target
               if (i == cursor) {
                  battle.chosenIndexes[i] = -1;
                  battle.chosenSymbols[i] = -1;
                  int rand;
                  while ((rand = canvas.random(sound.rowCounts[i])) == battle.reelIndexes[i]) {}
                  pendingTargets[i] = rand;
                  // Only the cursor reel is re-rolled; other active reels target their own level
                  // so they count as landed at once, and inactive ones get -1 and are skipped.
                  activeMask &= ~(1 << i);
               } else {
                  // keep selected reels
                  if ((activeMask & 1 << i) != 0) {
                     pendingTargets[i] = battle.reelIndexes[i];
                  } else {
                     pendingTargets[i] = -1;
                  }
               }
            }
         } else if (canvas.pressed(battle.enabledKeys & 0x100)) {
            // align all reels on the current symbol
            pendingMove = true;

            // symbol under cursor
            byte levelId = sound.rowSymbols[cursor][battle.reelIndexes[cursor]];

            // plan reel movements
            for (int i = 0; i < 4; i++) {
               // Every matching row overwrites pendingTargets, so each reel heads for the last row
               // holding the cursor's symbol.
               battle.chosenIndexes[i] = -1;
               battle.chosenSymbols[i] = -1;
               for (int ii = 0; ii < sound.rowCounts[i]; ii++) {
                  if (sound.rowSymbols[i][ii] == levelId) {
                     pendingTargets[i] = ii;
                  }
                }
            }
            // Clearing the mask makes every reel get selected on arrival.
            activeMask = 0; // none active
         } else if (canvas.pressed(battle.enabledKeys & 0x400)) {
            // reshuffle the other reels
            pendingMove = true;
            // The mirror of the single-reel reshuffle: all reels but the cursor's are re-rolled,
            // and the cursor reel stays put if active.
            for (int i = 0; i < 4; i++) {
               // not the current reel
               if (i != cursor) {
                  // random target
                  battle.chosenIndexes[i] = -1;
                  battle.chosenSymbols[i] = -1;
                  int rand;
                  while ((rand = canvas.random(sound.rowCounts[i])) == battle.reelIndexes[i]) {}
                  pendingTargets[i] = rand;
                  activeMask &= ~(1 << i); // not active
               } else {
                  if ((activeMask & 1 << i) != 0) {
                     pendingTargets[i] = battle.reelIndexes[i];
                  } else {
                     pendingTargets[i] = -1;
                  }
               }
            }
         } else if (canvas.pressed(battle.enabledKeys & 0x800)) {
            // toggle all
            boolean unselect = battle.chosenSymbols[cursor] != -1;

            // The cursor reel decides the direction: if it is selected all four are cleared,
            // otherwise all four are selected at their shown levels, with playSymbols, activeMask
            // and musicPending set here directly.
            for (int i = 0; i < 4; i++) {
               // select or clear all
               battle.chosenIndexes[i] = unselect ? -1 : battle.reelIndexes[i];
               // chosenIndexes is written first because the chosen symbol is looked up with it.
               battle.chosenSymbols[i] = unselect ? -1 : sound.rowSymbols[i][battle.chosenIndexes[i]];
               battle.playSymbols[i] = unselect ? -1 : battle.chosenSymbols[i];
               targetOffsets[i] = unselect ? 0 : 27;
               if (!unselect) icons[i] = battle.noteGroup(battle.chosenSymbols[i]);
            }
            // 15 sets all four reel bits.
            activeMask = unselect ? 0 : 15;
            musicPending = true;
         } else if (canvas.pressed(battle.enabledKeys & 0x4000)) {
            // only with all reels active
            if (activeMask == 15) {
               // Runs only when all four reels are active.
               for (int i = 0; i < 4; i++) {
                  int accuracy = canvas.random(0, TrackPlayer.GAUGE_LIMIT);
                  // Multiplying before dividing keeps the percentage exact; a draw of half the
                  // limit gives 50.
                  accuracy = accuracy * 100 / TrackPlayer.GAUGE_LIMIT;
                  battle.rhythmGame.laneAccuracies[i] = accuracy;
               }
               battle.rhythmGame.recalcTotals();
               battle.cursor.select(15);
            }
         } else if (canvas.pressed(1040) && mode == 0) {
            // toggle current reel
            int reel = cursor;
            // Comparing the chosen index with the shown one means a selected reel moved to another
            // level gets reselected there, not cleared.
            if (battle.chosenIndexes[reel] != battle.reelIndexes[reel]) {
               // select reel
               battle.chosenIndexes[reel] = battle.reelIndexes[reel];
               // The symbol is looked up with the index stored just above.
               battle.chosenSymbols[reel] = sound.rowSymbols[reel][battle.chosenIndexes[reel]];
               icons[reel] = battle.noteGroup(battle.chosenSymbols[reel]);

               // animate the marker sliding in
               targetOffsets[reel] = 27;
               markerOffsets[reel] = 0;
            } else {
               // deselect reel
               battle.chosenIndexes[reel] = -1;
               // The marker is not reset here; it eases back to 0 and render keeps drawing it
               // until it arrives.
               battle.chosenSymbols[reel] = -1;
               targetOffsets[reel] = 0;
            }

            // commit
            commitSelection(battle, canvas);
         }
      }

      // check if all marker animations finished
      if (musicPending) {
         // The loop leaves musicPending true only if every marker sits on its target; otherwise it
         // is set back to true so the check repeats next frame and playMusic fires just once.
         for (int i = 0; i < 4 && musicPending; i++) musicPending = markerOffsets[i] == targetOffsets[i];
         if (musicPending) {
            battle.playMusic(true);
            musicPending = false;
         } else {
            musicPending = true;
         }
      }
   }

   // drawing
   public final void render(BattleScreen battle, Canvas2 canvas, SoundState sound, int originX, int originY) {
      // Rows are 48 pixels tall; the cursor reel is highlighted only once the selector bar has
      // reached its row.
      int selectorTop = cursor * 48;
      int width = canvas.imageWidth(39) - 62;
      // Symbol strips hold six frames, so one frame is a sixth of the image width; centerX centers
      // the middle frame in the symbol window.
      int centerWidth = canvas.imageWidth(41) / 6;
      int centerX = width / 2 - centerWidth / 2;
      int sideWidth = canvas.imageWidth(43) / 6;
      for (int i = 0; i < 4; i++) {
         // highlighted
         boolean selected = battle.chosenSymbols[i] != -1 || (i == cursor && scrollOffset == selectorTop) || (pendingMove && pendingTargets[i] != -1);
         int posY = i * 48;

         // Mode 7 overrides every highlight.
         if (mode == 7) selected = false;

         // draw reel box
         canvas.drawImage(39 + (selected ? 1 : 0), originX, originY + posY, 9);

         // draw reel symbols
         int page = selected ? 1 : 0;
         // Only levels within 7 of the shown level are drawn; since ii rises, the loop stops past
         // +7.
         for (int ii = 0; ii < sound.rowCounts[i]; ii++) {
            int relativePos = ii - battle.reelIndexes[i];
            if (relativePos < -7) continue; // too far left
            if (relativePos > 7) break; // too far right
            // Symbols are clipped to the window that starts 56 pixels right of the reel box.
            canvas.setClip(originX + 56, originY + posY, width, 48);
            int slotId = battle.noteGroup(sound.rowSymbols[i][ii]);

            // Side symbols sit sideWidth apart outward from the middle frame; level -1 sits one
            // sideWidth left of it, and the right side starts after centerWidth.
            if (relativePos < 0) {
               // left
               canvas.drawFrame(43 + page, slotId, 6, originX + 56 + centerX - sideWidth + relativePos * sideWidth + (i == cursor ? slideOffset / 25 : 0), originY + posY + 5, 9);
            } else if (relativePos == 0) {
               // middle
               canvas.drawFrame(41 + page, slotId, 6, originX + 56 + centerX, originY + posY + 5, 9);
               // A row mark of 1 adds an overlay frame on the middle symbol.
               if (sound.rowMarks[i][ii] == 1) {
                  canvas.drawFrame(50, page, 2, originX + 56 + centerX, originY + posY + 5, 9);
               }
            } else {
               // right
               canvas.drawFrame(45 + page, slotId, 6, originX + 56 + centerX + centerWidth + relativePos * sideWidth + (i == cursor ? slideOffset / 25 : 0), originY + posY + 5, 9);
            }

            if (relativePos == 0) {
               // draw notes
               canvas.setClip(originX, 0, 0, 0);
               // Notes are drawn right to left, 6 pixels apart, while noteCount counts down to 0.
               int noteCount = battle.noteRows[i][sound.rowSymbols[i][ii]];
               while (noteCount-- > 0) {
                  canvas.drawFrame(49, page, 2, originX + 56 + width - (noteCount * 6), originY + posY + 12 * 3, 33);
               }

               // draw marker
               if (markerOffsets[i] != targetOffsets[i] || (selected && battle.chosenIndexes[i] != -1)) {
                  // The marker shows while it moves or while its reel is selected; it cycles 4
                  // frames only when settled with no move pending, so a tick count of 250 gives
                  // frame 250 * 4 / 333 = 3.
                  int frame = 0;
                  if (markerOffsets[i] == targetOffsets[i] && !pendingMove) {
                     frame = (battle.elapsedTicks % 333) * 4 / 333;
                  }
                  // icons[i] comes from noteGroup and indexes these six colors.
                  int[] colors = {0xFF0000, 0xFF00FF, 0x800080, 0x808000, 0x00FFFF, 0x7000};
                  canvas.fillRect(originX + markerOffsets[i] - 6, originY + posY + 25 - 6, 12, 12, colors[icons[i]], colors[icons[i]]);
                  canvas.drawFrame(47, frame, 4, originX + markerOffsets[i], originY + posY + 25, 18);
               }
            }

            // reset clip
            canvas.setClip(0, 0, 0, 0);
         }

         // reel label
         if (mode != 7) {
            canvas.setFont(selected ? 121 : 122);
            // Labels are indexed by symbol * 4 + reel, so each symbol has four entries, one per
            // reel.
            int nameIndex = sound.rowSymbols[i][battle.reelIndexes[i]] * 4 + i;
            int group = battle.noteGroup(sound.rowSymbols[i][battle.reelIndexes[i]]);
            canvas.formatText(910, 825, 725 + nameIndex);
            canvas.formatText(911, 334, 910, 328 + group);
            canvas.drawText(911, originX + 56, originY + posY + 41, 16777215, 10);
         }
      }
      if (mode != 7) {
         int posY = cursor * 48;
         // Arrows appear only once the bar sits on the cursor's row and a lower or higher level
         // exists.
         if (battle.reelIndexes[cursor] > 0 && scrollOffset == posY) {
            // draw arrows
            canvas.drawFrame(48, 0, 2, originX + 56 + centerX, originY + posY + 18, 34);
         }
         if (battle.reelIndexes[cursor] < sound.rowCounts[cursor] - 1 && scrollOffset == posY) {
            canvas.drawFrame(48, 1, 2, originX + 56 + centerX + centerWidth, originY + posY + 18, 10);
         }

         // move and draw the selector bar
         scrollOffset = battle.approach(scrollOffset, posY, 3);
         // scrollOffset is eased here in render, once per draw, not in update.
         canvas.drawFrame(1, cursor, 4, originX, originY + scrollOffset, 9);
      }
   }

   /**
    * commits the current selection
    */
   public final void commitSelection(BattleScreen battle, Canvas2 canvas) {
      // activeMask is rebuilt from scratch from the chosen symbols.
      activeMask = 0;
      for (int i = 0; i < 4; i++) {
         battle.playSymbols[i] = battle.chosenSymbols[i];

         // set reel active
         if (battle.chosenSymbols[i] != -1) {
            activeMask |= 1 << i;
         }
      }
      musicPending = true;
   }

   /**
    * Ranges -250..250 and shifts only the cursor reel's side symbols.
    */
   public int slideOffset;
   /**
    * Per reel, the level a move heads for, or -1 for a reel that stays out of the move.
    */
   public int[] pendingTargets = new int[4];
   public int[] targetOffsets = new int[4];
   /**
    * Per reel index into the marker color table.
    */
   public int[] icons = new int[4];
   public int[] markerOffsets = new int[4];
   /**
    * Set when music should start once all markers settle.
    */
   public boolean musicPending;
   /**
    * While true, navigation and action keys are ignored.
    */
   public boolean pendingMove;
}
