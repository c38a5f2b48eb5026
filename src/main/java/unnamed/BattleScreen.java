/*
 * Runs the game's screens and the song engine behind them. start loads saved settings and
 * progress, then each frame update polls input, acts on a song that was playing when input paused,
 * advances the wall and song clocks, and hands control to the menu cursor. The cursor's per-mode
 * callbacks arrive in onMenuEvent, which passes some modes on to the on*Event helpers and first
 * lets handleSpecial, the tutorial layer, see or swallow many of them. Those handlers share venue
 * progress (venues, defaultVenues, nextRoundVenues), the song store in roster, a paged portrait
 * dialog (startDialog, nextDialogPage, scrollDialog, playEffect) and a keypad text entry. Songs
 * are played by building a type 1 MIDI file from four per-part resources, rewriting tempo and
 * velocities and recording the song length and a rhythm note timeline on the way.
 */
package unnamed;

import com.ea.simsdj.main;

public final class BattleScreen {

	public Canvas2 display;
	public MenuCursor cursor;
	public SoundState roster;
	public MusicPlayer musicPlayer;
	public Cursor shop;
	public ReelController mixer;
	public TrackPlayer rhythmGame;
	public BattleController gig;
	public Overlay unused;
	public ResourceHost strings;
	public boolean active;
	/**
	 * Seventeen persisted options and progress values, addressed by index: 0 the mode entered
	 * after mode 2, 1 the language, 2 a first-run flag, 3 and 4 the tutorial mode and step, 5
	 * sound, 6 vibration, 7 to 9 the figure's style and two variants, 10 the current venue, 11 and
	 * 12 a saved menu page and index, 14 a small choice value, and 15 set to 1 to end the app on
	 * the next update.
	 */
	public int[] settings;
	/**
	 * Milliseconds since the current song started. advance adds each frame's dt, stopSong and
	 * playMusic reset it, and the rhythm tutorial can push it to -2000 to hold back
	 * startSongClock.
	 */
	public int songTicks;
	/**
	 * True while a song counts as playing. startSongClock sets it once the player reports the
	 * start, playMusic sets it directly when sound is off, and stopSong and advance clear it.
	 */
	public boolean ready;
	/**
	 * Result of handing the built MIDI data to the player; startSongClock turns it into ready once
	 * and then clears it.
	 */
	public boolean songLoaded;
	/**
	 * Set by playMusic before the parts are appended so that only the first resource copied
	 * contributes its leading chunk.
	 */
	public boolean firstTrack;
	/**
	 * Variant chosen for each of the four parts, an offset within that part's 25 resources, or -1
	 * to leave the part out of the song.
	 */
	public int[] playSymbols;
	public int[] reelIndexes;
	/**
	 * Part picks the tutorial compares with the current ones so it reacts only to a fresh set; -1
	 * entries match no pick.
	 */
	public int[] rememberedPicks;
	/**
	 * Value handed to the rhythm gauge on the next update of slot 289 in onPlayEvent; 0 means
	 * nothing is pending.
	 */
	public int timerValue;
	/**
	 * Index 0-3 into tempoFactors; 2 is the value restored by resetSlotsAndMenus and
	 * resetEditedSong.
	 */
	public int tempoIndex;
	/**
	 * Beats per minute for each tempo index. playMusic and copyTrackEvents turn one into
	 * microseconds per beat as 60000000 / bpm.
	 */
	public int[] tempoFactors;
	/**
	 * Live state of the 11 venues: flags, current goal and rewards, plus id, style, map position
	 * and neighbours. roster.saveProgress and loadProgress store and restore it.
	 */
	public SoundSlot[] venues;
	/**
	 * Starting goal, level, reward, requirements, range and target for each venue; resetItemSlots
	 * copies them into venues.
	 */
	public SoundSlot[] defaultVenues;
	/**
	 * Values that venues 3 to 8 take once beaten, indexed by venue minus 3 in onSlotEvent.
	 */
	public SoundSlot[] nextRoundVenues;
	public int selectedSlot;
	public int lastDirection;
	/**
	 * Playlist position tied to the song being edited: -1 none, -2 append a new position when the
	 * song is saved. In mode 10 it is compared with selectedSlot to send a new target to the
	 * round.
	 */
	public int queuedSlot;
	/**
	 * Song being viewed or edited, or -1 for a new song that takes the next free index when its
	 * name is confirmed.
	 */
	public int songIndex;
	/**
	 * Song list selection to restore once on return to mode 16; -1 means nothing is saved.
	 */
	public int savedListIndex;
	public int savedListPage;
	public int[] chosenIndexes;
	public int[] chosenSymbols;
	/**
	 * Cumulative end of each of the six note groups, built from sizes 5, 6, 4, 3, 4, 3 into 5, 11,
	 * 15, 18, 22, 25. Group g covers notes from the previous bound up to, not including, its own.
	 */
	public int[] groupBounds;
	/**
	 * Unlock level of each of the 25 notes in each of the four rows, read from resource 1066 and
	 * compared by unlockNotes and pickLowestNote.
	 */
	public int[][] noteRows;
	/**
	 * Name being typed: at most 12 characters followed by a zero, since handleTextInput never lets
	 * the caret pass index 12.
	 */
	public byte[] inputBuffer;
	public byte[] inputSource;
	/**
	 * Pixel width of each typed character including a 1 pixel gap before every character but the
	 * first, so adding or subtracting them moves the caret's pixel span.
	 */
	public int[] charWidths;
	public int inputFont;
	/**
	 * Caret position in characters. inputStart and inputEnd are the pixel span of the character
	 * still being cycled by multi-tap, and are equal when none is pending.
	 */
	public int inputCaret;
	public int inputStart;
	public int inputEnd;
	/**
	 * Entry mode cycled 0-3 by key 32768: 0 capitalises at the start and after a space, 2
	 * capitalises every letter, 3 gives digits only.
	 */
	public int inputMode;
	public int lastKey;
	public int lastChar;
	/**
	 * Millisecond counter shared by the song name scroller and the text entry, where it times the
	 * caret blink and the 2000 ms commit of a pending character.
	 */
	public int nameScrollTime;
	public DrawState inputArea;
	/**
	 * Wall-clock milliseconds; lastTicks keeps the previous frame's value so approach can count
	 * the boundaries crossed between the two.
	 */
	public int elapsedTicks = 0;
	public int lastTicks = 0;
	public int lastSongTicks = 0;
	/**
	 * Current dialog text and the exclusive end of its range. When they are equal there is no
	 * dialog and playEffect draws nothing.
	 */
	public int dialogText;
	public int dialogEnd;
	/**
	 * Vertical scroll of the dialog text, zero or negative; playEffect eases panelOffset toward
	 * panelTarget, which nextDialogPage and scrollDialog set.
	 */
	public int panelOffset;
	public int panelTarget;
	public int lineWidth;
	/**
	 * Visible height of the dialog text, four lines of font 121; measured is the wrapped height of
	 * the current page and overflowing says it does not fit.
	 */
	public int maxOffset;
	public int measured;
	public boolean overflowing;
	/**
	 * slideX is the dialog box's x while it slides in, and slideSpeed is used as the portrait's x.
	 */
	public int slideX;
	public int slideSpeed;
	/**
	 * lastTier is the speaker last drawn; prevTier is the portrait tier whose image is loaded, or
	 * -1 when none is.
	 */
	public int lastTier;
	public int prevTier;
	public int targetTier;
	/**
	 * Set to 0 by startDialog, moved to 1 by the first playEffect and to -1 by the next
	 * scrollDialog or when a dialog ends.
	 */
	public int slideState;
	public int tutorialMode;
	public int tutorialStep;
	public int songLength;
	public boolean looping;
	/**
	 * Note numbers the rhythm timeline ignores; entry 0 holds the count and entries start at index
	 * 1.
	 */
	public int[] excludedIds;
	/**
	 * Minimum gap in ms between two timeline notes; reset to 20 for each part and replaced if the
	 * part's text event gives one.
	 */
	public int noteWindow;
	/**
	 * Figure style and variants on entering mode 7, put back into settings if the edit is
	 * cancelled.
	 */
	public int[] lastMenuValues;
	public ItemSlot[] subMenus;
	public int[] sinTable;
	public int[] cosTable;
	/**
	 * Position of the result row sliding in, and the list's scroll origin in the results screens.
	 */
	public SourceRect cursorAnim;
	/**
	 * Bit 1 set when results start above panelTop and bit 2 when they run past panelBottom;
	 * drawResults fills it and the scroll keys and arrow slots read it.
	 */
	public byte scrollDir;
	public int panelTop;
	public int panelBottom;
	/**
	 * Row of the results being revealed; earlier rows are shown at rest and 10 means all are
	 * revealed.
	 */
	public int resultIndex;
	/**
	 * Value for each of the ten result rows. -1 hides a row, and 0 hides rows 0 to 6 in
	 * drawResults.
	 */
	public int[] rowCounts;
	/**
	 * Notes won or listed for the results, each packed as row * 25 + note.
	 */
	public int[] rowNotesList;
	public int[] partScores;
	public int[] partGroups;
	public int enabledKeys;
	public int[] partKeys;

	/**
	 * Array sizes set limits the rest of the code relies on: 4 parts, 11 venues, 6 next-round
	 * entries, 25 notes per row, 256 table entries and 13 bytes of name.
	 */
	public BattleScreen() {
		settings = new int[17];
		playSymbols = new int[4];
		reelIndexes = new int[4];
		rememberedPicks = new int[4];
		tempoFactors = new int[4];
		venues = new SoundSlot[11];
		defaultVenues = new SoundSlot[11];
		nextRoundVenues = new SoundSlot[6];
		chosenIndexes = new int[4];
		chosenSymbols = new int[4];
		groupBounds = new int[6];
		noteRows = new int[4][25];
		inputBuffer = new byte[13];
		inputSource = new byte[13];
		charWidths = new int[13];
		excludedIds = new int[256];
		lastMenuValues = new int[10];
		subMenus = new ItemSlot[1];
		sinTable = new int[256];
		cosTable = new int[256];
		rowCounts = new int[10];
		rowNotesList = new int[25];
		partScores = new int[4];
		partGroups = new int[4];
		partKeys = new int[4];
	}

	/**
	 * ringtonePending and offerPending tell mode 28 what to do when confirmed; leaving mode 28
	 * clears both.
	 */
	public boolean ringtonePending = false;
	public boolean offerPending = false;
	/**
	 * Set by pause when a song was playing outside mode 9; resume copies it into queued for update
	 * to act on.
	 */
	public boolean songActive = false;
	public boolean queued = false;
	public boolean atBottom = false;
	public boolean showMemory = false;

	/**
	 * Shows a figure made of three images chosen by a style 0-3, two of them recoloured from one
	 * of three palettes each: variantA for image 64+style and variantB for 60+style. show and hide
	 * load and free the images, update swaps palettes in place, and draw stacks them at offsets
	 * set by init.
	 */
	public final class MusicPlayer {
		public int style;
		public int variantA;
		public int variantB;
		public boolean loaded;
		public SourceRect[] headSprites;
		public SourceRect[] shadowSprites;
		public int[][] colorsA;
		public int[][] colorsB;
		public byte[][] palettesA;
		public byte[][] palettesB;

		public MusicPlayer() {
			loaded = false;
			headSprites = new SourceRect[4];
			shadowSprites = new SourceRect[4];
			colorsA = new int[4][3];
			colorsB = new int[4][3];
			palettesA = new byte[3][];
			palettesB = new byte[3][];
			// A style of -1 marks that nothing is loaded; hide puts it back.
			style = -1;
			for (int i = 0; i < 3; i++)
				palettesA[i] = null;
			for (int i = 0; i < 3; i++)
				palettesB[i] = null;
			loaded = false;
		}

		/**
		 * Fills the per-style draw offsets and swatch colours. It is called once from
		 * resetSlotsAndMenus after the display is open, since each offset object comes from
		 * display.resources.
		 */
		public final void init() {
			int[] table = new int[16];
			table[0] = 6;
			table[1] = 90;
			table[2] = 10;
			table[3] = 60;
			table[4] = 5;
			table[5] = 82;
			table[6] = -6;
			table[7] = 73;
			table[8] = 12;
			table[9] = 82;
			table[10] = 0;
			table[11] = 77;
			table[12] = 7;
			table[13] = 80;
			table[14] = -8;
			table[15] = 63;
			// Four values per style are read in order: head x, head y, shadow x, shadow y, so
			// style 1 takes 5, 82, -6 and 73.
			int i = 0;
			for (int j = 0; j < 4; j++) {
				headSprites[j] = BattleScreen.this.display.resources.newSourceRect();
				shadowSprites[j] = BattleScreen.this.display.resources.newSourceRect();
				headSprites[j].x = table[(i++)];
				headSprites[j].y = table[(i++)];
				shadowSprites[j].x = table[(i++)];
				shadowSprites[j].y = table[(i++)];
			}
			table = new int[12];
			table[0] = 16631954;
			table[1] = 5681919;
			table[2] = 15440218;
			table[3] = 16721703;
			table[4] = 13265664;
			table[5] = 4013373;
			table[6] = 16776081;
			table[7] = 2706568;
			table[8] = 12589597;
			table[9] = 7032832;
			table[10] = 26744;
			table[11] = 10158098;
			// Twelve values fill a 4 by 3 grid, one row per style and one column per variant;
			// getColorA reads colorsA[style][variantA], and the second table works the same for
			// getColorB.
			i = 0;
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 3; k++)
					colorsA[j][k] = table[(i++)];
			table = new int[12];
			table[0] = 11600643;
			table[1] = 223409;
			table[2] = 242019;
			table[3] = 11213600;
			table[4] = 1419543;
			table[5] = 1776555;
			table[6] = 6140619;
			table[7] = 13327712;
			table[8] = 6802269;
			table[9] = 5185820;
			table[10] = 5989636;
			table[11] = 1192281;
			i = 0;
			for (int j = 0; j < 4; j++)
				for (int m = 0; m < 3; m++)
					colorsB[j][m] = table[(i++)];
			this.style = -1;
			this.loaded = false;
		}

		/**
		 * Returns early when the same style and variants are already loaded; otherwise frees the
		 * old images and builds the new ones.
		 */
		public final void show(Canvas2 canvas, int newStyle, int newVariantA, int newVariantB) {
			if ((loaded) && (this.style == newStyle) && (variantA == newVariantA) && (variantB == newVariantB))
				return;
			// busyDepth is raised around the loading and lowered after, as start and loadPortrait
			// also do.
			canvas.busyDepth += 1;
			hide(canvas);
			this.style = newStyle;
			variantA = newVariantA;
			variantB = newVariantB;
			// Each style has three palette resources per image, so style 2 reads 1048-1050 for A
			// and 1060-1062 for B. copyResource leaves each in canvas.data, and the reference is
			// kept per variant.
			for (int i = 0; i < 3; i++) {
				canvas.copyResource(1042 + this.style * 3 + i, null, true);
				palettesA[i] = canvas.data;
			}
			for (int i = 0; i < 3; i++) {
				canvas.copyResource(1054 + this.style * 3 + i, null, true);
				palettesB[i] = canvas.data;
			}
			// Image 68+style is loaded as is, while 64+style and 60+style are built from the
			// chosen palette, so both palette arrays must be filled first.
			canvas.loadImage(68 + this.style);
			canvas.setPalette(64 + this.style, 0, 16, palettesA[variantA], 54, true);
			canvas.setPalette(60 + this.style, 0, 16, palettesB[variantB], 54, true);
			this.loaded = true;
			canvas.busyDepth -= 1;
		}

		public final void hide(Canvas2 canvas) {
			if (!this.loaded)
				return;
			// The three image ids match those made in show, so style must still hold the loaded
			// value when hide runs.
			canvas.releaseImage(68 + this.style);
			canvas.releaseImage(64 + this.style);
			canvas.releaseImage(60 + this.style);
			for (int i = 0; i < 3; i++)
				palettesA[i] = null;
			for (int i = 0; i < 3; i++)
				palettesB[i] = null;
			this.style = -1;
			this.loaded = false;
		}

		/**
		 * Does nothing when no figure is loaded. It checks style, then variantA, then variantB,
		 * and returns after the first change it applies; a new style reloads everything.
		 */
		public final void update(Canvas2 canvas, int newStyle, int newVariantA, int newVariantB) {
			if (!this.loaded)
				return;
			if (this.style != newStyle) {
				hide(canvas);
				show(canvas, newStyle, newVariantA, newVariantB);
				return;
			}
			if (variantA != newVariantA) {
				variantA = newVariantA;
				// The recoloured image is released before setPalette builds it again from the new
				// palette.
				canvas.releaseImage(64 + this.style);
				canvas.setPalette(64 + this.style, 0, 16, palettesA[variantA], 54, true);
				return;
			}
			if (variantB != newVariantB) {
				variantB = newVariantB;
				canvas.releaseImage(60 + this.style);
				canvas.setPalette(60 + this.style, 0, 16, palettesB[variantB], 54, true);
			}
		}

		public final void draw(Canvas2 canvas, int x, int y, int anchor) {
			if (!this.loaded)
				return;
			// With anchor 8 a negative shadow offset would place image 68+style left of x, so x is
			// moved right by that amount first.
			if ((shadowSprites[this.style].x < 0) && (anchor == 8))
				x -= shadowSprites[this.style].x;
			canvas.drawImage(60 + this.style, x, y, 4 + anchor);
			// For anchors 32 and 16 x is moved to the body image's left edge, so the head and
			// shadow offsets below are measured from there.
			if (anchor == 32) {
				x -= canvas.imageWidth(60 + this.style);
			} else if (anchor == 16) {
				x -= canvas.imageWidth(60 + this.style) / 2;
			}
			canvas.drawImage(64 + this.style, x + headSprites[this.style].x, y - headSprites[this.style].y, 0x9);

			canvas.drawImage(68 + this.style, x + shadowSprites[this.style].x,
					y - shadowSprites[this.style].y, 0x9);
		}

		/**
		 * 0 when nothing is loaded; otherwise the colour for the loaded style and variant.
		 */
		public final int getColorA() {
			return this.loaded ? colorsA[this.style][this.variantA] : 0;
		}

		public final int getColorB() {
			return this.loaded ? colorsB[this.style][this.variantB] : 0;
		}
	}

	/**
	 * Draws the bottom bar: text 466 centred when a slot is selected, and the given frame of image
	 * 14 right of it.
	 */
	public final void drawLoading(int frame) {
		// The bar height is the taller of image 14 and font 121 so neither is cut.
		int x = this.display.width / 2;
		int screenHeight = this.display.height;
		int barHeight = Canvas2.max(this.display.imageHeight(14), this.display.fontHeight(121));
		this.display.fillRect(0, screenHeight - barHeight, this.display.width, barHeight, 0, 0);
		int centerY = screenHeight - barHeight / 2;
		// Text 466 is drawn only while active with a language set; x then moves to the text's
		// right edge so the frame of image 14 sits 5 pixels after it.
		if (this.active && this.display.language != -1) {
			this.display.drawTextFont(466, x, centerY, 121, 0xFFFFFF, 18);
			x += this.display.measureWidth(466, 121) / 2;
		}
		this.display.drawFrame(14, frame, 4, x + 5, centerY, 10);
	}

	/**
	 * Builds the display and subsystems, reads saved settings into them and picks the first mode;
	 * returns false if the display cannot open.
	 */
	public final boolean start(main midlet) {
		this.display = new Canvas2();
		this.cursor = new MenuCursor();
		if (!this.display.open(midlet))
			return false;
		this.cursor.init(this);
		// The subsystems are created before resetSlotsAndMenus runs, because it sets up gig,
		// mixer, rhythmGame and roster and calls musicPlayer.init.
		this.display.busyDepth++;
		this.roster = new SoundState();
		this.musicPlayer = new MusicPlayer();
		this.shop = new Cursor();
		this.mixer = new ReelController();
		this.rhythmGame = new TrackPlayer();
		this.gig = new BattleController();
		this.unused = new Overlay();
		// Entries 0-15 are cleared before readState, so values it does not fill start at 0.
		for (int i = 0; i < 16; i++)
			this.settings[i] = 0;
		this.display.readState(this.settings, 13);
		this.display.soundEnabled = (this.settings[5] == 1);
		this.display.vibrationEnabled = (this.settings[6] == 1);
		this.display.language = this.settings[1];
		this.tutorialMode = this.settings[3];
		this.tutorialStep = this.settings[4];
		this.resetSlotsAndMenus();
		this.display.busyDepth -= 1;
		int lang;
		// When defaultLanguage gives -2 and the first-run flag is still 0, the flag is set and the
		// language forced to -1, so the language menu appears.
		if (((lang = this.display.defaultLanguage()) == -2) && (this.settings[2] == 0)) {
			this.settings[2] = 1;
			lang = this.display.language = -1;
		}
		// With no language in use the default is stored in settings[1] and applied unless it is
		// -1.
		if (this.display.language == -1) {
			this.settings[1] = lang;
			if (this.settings[1] != -1)
				this.display.language = this.settings[1];
		}
		// Mode 1 is the language menu; with a language known it is applied and mode 2 starts.
		if (this.settings[1] == -1) {
			this.cursor.select(1);
		} else {
			this.display.setLanguage(this.settings[1]);
			this.cursor.select(2);
		}
		this.active = true;
		return this.active;
	}

	/**
	 * Settings are written before the display shuts down, since writeState goes through it.
	 */
	public final void stop() {
		this.active = false;
		this.display.writeState(this.settings, 13);
		this.musicPlayer.hide(this.display);
		this.cursor.stop();
		this.display.shutdown();
	}

	/**
	 * One frame: poll input, act on a queued song, advance the clocks and the cursor. Returns
	 * false once settings[15] is 1, which mode 28 sets to end the app.
	 */
	public final boolean update(int dt) {
		this.display.pollInput(dt);
		// Key 32768 toggles showMemory.
		if (this.display.pressed(32768))
			this.showMemory = !this.showMemory;
		// A song flagged by resume is restarted in modes 4 and 5. In other modes it opens
		// mode 9, which remembers where to return.
		if (this.queued) {
			this.queued = false;
			if ((this.cursor.mode == 4) || (this.cursor.mode == 5)) {
				playMusic(true);
			} else {
				this.cursor.previousModes[9] = this.cursor.mode;
				this.cursor.select(9);
			}
			this.display.flush();
		}
		advance(dt);
		this.cursor.update(dt);
		if (this.settings[15] == 1)
			this.active = false;
		return this.active;
	}

	/**
	 * Advances both clocks by dt ms. The song timer (songTicks) is compared with
	 * songLength, the song length from copyTrackEvents.
	 */
	public final void advance(int dt) {
		// Previous values are saved first so approach sees only this frame's elapsed time.
		this.lastTicks = this.elapsedTicks;
		this.lastSongTicks = this.songTicks;
		this.elapsedTicks += dt;
		this.songTicks += dt;
		// In mode 5 the song restarts whenever it runs past its length, whether or not it was
		// looping.
		if (this.cursor.mode == 5) {
			if ((this.ready) && (this.songTicks > this.songLength))
				playMusic(true);
		} else if ((this.songTicks >= this.songLength) && (this.songLength > 0))
			if (this.ready) {
				// A ready song that reaches its length restarts its clock if looping, or is marked
				// stopped with musicState 0; if it was not ready musicState is cleared as well. A
				// songLength of 0 skips all of this.
				if (this.looping) {
					this.songTicks = 0;
				} else {
					this.display.resources.musicState = 0;
					this.ready = false;
					this.songTicks = 0;
				}
			} else
				this.display.resources.musicState = 0;
		// Mode 10 moves the round's sprites each frame, and mode 14 scans notes only while the
		// rhythm game is in its active phase.
		if (this.cursor.mode == 10)
			this.gig.updateSprites(this, this.display, dt);
		else if ((this.cursor.mode == 14) && (this.rhythmGame.phase == TrackPlayer.P_ACTIVE))
			this.rhythmGame.scanNotes(this, this.display, dt);
	}

	/**
	 * Background layers go first so the cursor's menu draws over them.
	 */
	public final void draw() {
		drawBackground();
		this.cursor.draw();
	}

	public final void drawBackground() {
		// Modes 10 and 5 both draw the gig sprites; only mode 10 adds the grid beneath them.
		if ((this.cursor.mode == 10) || (this.cursor.mode == 5)) {
			if (this.cursor.mode == 10)
				this.gig.drawGrid(this.display);
			this.gig.drawSprites(this.display);
		}
	}

	public final void sendInput(int key, boolean down) {
		this.display.sendKey(key, down);
	}

	/**
	 * Remembers whether a song was playing when input paused, then stops it. resume restarts
	 * it through queued.
	 */
	public final void pause() {
		// A song playing while mode 9 is open is not remembered, so resuming from that menu queues
		// nothing.
		this.songActive = (((this.ready) || (this.display.resources.musicState == 2)) && (this.cursor.mode != 9));
		stopSong();
		this.display.flush();
	}

	public final void resume() {
		this.queued = this.songActive;
		this.display.flush();
	}

	/**
	 * Aligns songTicks with the moment playback begins. In mode 14 it waits for the active phase,
	 * a negative songTicks holds it back, and consumeSongStart must report a start.
	 */
	public final void startSongClock() {
		if (((this.cursor.mode != 14) || (this.rhythmGame.phase == TrackPlayer.P_ACTIVE)) && (this.songTicks >= 0) && (this.display.consumeSongStart())) {
			// songLoaded turns into ready only once per playMusic call.
			if (this.songLoaded) {
				this.ready = true;
				this.songLoaded = false;
			}
			this.songTicks = 0;
		}
	}

	/**
	 * Central handler for an event of the mode at the slot index.
	 * Events seen here: 4 enter, 16 leave, 8 per-frame update, 256 slot setup, 1 slot update, 2
	 * draw, 1024 before drawing, 128 text formatting, 64 activate, 4096 after layout, 512 prepare.
	 */
	public final void onMenuEvent(int mode, int slotIndex, int event) {
		// The slot is fetched before the switch, so slotIndex must be valid even for enter and
		// leave events.
		ItemSlot slot = this.cursor.slots[slotIndex];
		switch (mode) {
		case 1:
			// Leaving the language menu applies the chosen language if it changed and saves
			// settings.
			if (event == 16) {
				if (this.display.language != this.settings[1])
					this.display.setLanguage(this.settings[1]);
				this.display.writeState(this.settings, 13);
			} else if (event == 256) {
				// Until a language is chosen, kind 3 gets action 2 and kind 2 gets flags 2 and 4;
				// once chosen, kind 3 gets action -1.
				if (slot.kind == 3) {
					if (this.settings[1] == -1) {
						slot.action = 2;
					} else {
						slot.action = -1;
					}
				} else if ((slot.kind == 2) && (this.settings[1] == -1))
					slot.flags |= 6;
			}
			break;
		case 2:
			// canSkip returns true, so entering mode 2 passes straight to the mode stored in
			// settings[0].
			if ((event == 4) && (canSkip()))
				this.cursor.select(this.settings[0]);
			break;
		case 3:
			if (event == 16)
				this.display.soundEnabled = (this.settings[5] == 1);
			break;
		case 4:
			// Every part is set to variant 10 and the song loops, so playMusic reads resources
			// 951, 976, 1001 and 1026.
			if (event == 4) {
				this.playSymbols[0] = 10;
				this.playSymbols[1] = 10;
				this.playSymbols[2] = 10;
				this.playSymbols[3] = 10;
				playMusic(true);
			} else if (event == 16) {
				break;
			} else if ((event == 256) && (slot.textId == 2)) {
				slot.cursorPos = 0;
			}
			break;
		case 5:
			if (event == 4) {
				// Sprite i plays animation order[i] from image 123 plus that index. frameLength
				// divides the base speed by tempoIndex + 1, so tempo 2 steps three times as often
				// as tempo 0. Sprites are spaced by width / 7: width 176 gives x 25, 50 and so on
				// up to 150.
				int[] order = { 0, 3, 4, 1, 2, 5 };
				for (int i = 0; i < 6; i++) {
					int anim = order[i];
					this.gig.sprites[i].init(this.display, anim + 123, 1041);
					this.gig.sprites[i].setSequence(anim);
					this.gig.sprites[i].frameLength = (this.gig.baseSpeed[anim] / (this.tempoIndex + 1));
					this.gig.spritePos[i].x = ((i + 1) * (this.display.width / 7));
					this.gig.spritePos[i].y = (this.display.height - 20);
				}
			} else if (event == 16) {
				for (int i = 0; i < 6; i++)
					this.gig.sprites[i].release();
			} else if (event == 8) {
				for (int i = 0; i < 6; i++)
					this.gig.sprites[i].advanceTime(this.cursor.frameTime);
			} else if (event == 2) {
				if (slot.textId == 3) {
					// Even sprites draw first and odd ones over them.
					for (int i = 0; i < 6; i += 2)
						this.gig.sprites[i].render(this.display, this.gig.spritePos[i].x,
								this.gig.spritePos[i].y);
					for (int i = 1; i < 6; i += 2)
						this.gig.sprites[i].render(this.display, this.gig.spritePos[i].x,
								this.gig.spritePos[i].y);
				}
			} else if (event == 1)
				if (slot.textId == 145)
					if (this.cursor.phase == 4) {
						// Slot 145 blinks with a 500 ms half period once the cursor reaches phase
						// 4, and any key stops the song and opens mode 6. Before phase 4
						// elapsedTicks is held at 0 so the blink starts in step.
						if (this.elapsedTicks / 500 % 2 == 0) {
							slot.flags &= -5;
						} else {
							slot.flags |= 4;
						}
						if (this.display.pressed(-1)) {
							stopSong();
							this.cursor.select(6);
						}
					} else {
						this.elapsedTicks = 0;
					}
			break;
		case 6:
			break;
		case 7:
			onTargetEvent(mode, slotIndex, event);
			break;
		case 8:
			// The tutorial sees mode 8 events first and may handle them alone.
			if (handleSpecial(mode, slotIndex, event))
				break;
			// Entering the venue map makes the cursor modal and turns a missing venue into 0
			// before loading image 12.
			if (event == 4) {
				this.cursor.modal = true;
				if (this.settings[10] == -1)
					this.settings[10] = 0;
				if (this.settings[11] <= -1)
					this.settings[10] = 0;
				this.display.loadImage(12);
			} else if (event == 16) {
				this.display.releaseImage(12);
				this.cursor.modal = false;
				this.musicPlayer.hide(this.display);
			} else if (event == 256) {
				// For a kind 3 slot value is a venue index; a venue above the player's level shows
				// text 160 and one with flag 2 shows 159.
				if (slot.kind == 3) {
					int item = slot.value;
					if (this.roster.level < this.venues[item].requiredLevel) {
						slot.textId = 160;
					} else if ((this.venues[item].flags & 2) == 2)
						slot.textId = 159;
				}
			} else if (event == 4096) {
				// After layout the page and index stored on activation are selected again.
				if (this.settings[12] > -1)
					this.cursor.selectItem(this.settings[11], this.settings[12]);
			} else if (event == 8) {
				// Each frame the current venue follows the highlighted slot.
				this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
			} else if (event == 1) {
				// Kind 1 is shown only for a venue the level reaches and that lacks flag 2.
				if (slot.kind == 1) {
					int item = this.settings[10];
					if ((this.roster.level >= this.venues[item].requiredLevel) && ((this.venues[item].flags & 2) != 2)) {
						slot.flags &= -5;
					} else {
						slot.flags |= 4;
					}
				} else if (slot.textId == -2) {
					int item;
					if ((item = this.settings[10]) != 0) {
						if (item != 1) {
							// With an empty playlist a venue with flag 4 shows text 827, and
							// finishing clears only flag 4.
							if (this.roster.playlistLength == 0) {
								if ((this.venues[item].flags & 4) == 4) {
									if ((slot.flags & 4) == 4) {
										slot.timer = 0;
										startDialog(827, -1);
										slot.flags &= -5;
									} else if (this.display.pressed(1040)) {
										if (nextDialogPage()) {
											this.venues[item].flags ^= 4;
											slot.flags |= 4;
										}
									} else
										scrollDialog();
								}

							} else if ((this.venues[item].flags & 4) == 4) {
								if ((slot.flags & 4) == 4) {
									slot.timer = 0;
									showUnlockStart(item);
									slot.value = this.dialogEnd;
									slot.lineCount = (byte) (slot.value - this.dialogText);
									slot.flags &= -5;
								} else if (this.display.pressed(1040)) {
									if (nextDialogPage()) {
										this.venues[item].flags ^= 12;
										slot.flags |= 4;
										this.roster.saveProgress(this.display, this.venues);
									}
								} else {
									scrollDialog();
								}
							} else if ((this.venues[item].flags & 0x10) == 16) {
								if ((slot.flags & 4) == 4) {
									slot.timer = 0;
									slot.flags &= -5;
									showUnlockEnd(item);
									slot.value = this.dialogEnd;
									slot.lineCount = (byte) (slot.value - this.dialogText);
								} else if (this.display.pressed(1040)) {
									if (nextDialogPage()) {
										this.venues[item].flags ^= 0x30;
										slot.flags |= 4;
										// Finishing venue 10 clears flags 4 and 16 of venue 0
										// (mask 0xFFFFFFEB) and sets 8 and 32.
										if (item == 10) {
											this.venues[0].flags &= 0xFFFFFFEB;
											this.venues[0].flags |= 0x28;
										} else {
											// Otherwise the selection moves to the next venue: if
											// its level is not reached it goes back to the one
											// before, and if it has flag 1 or 2 it skips one
											// further. From venue 5, a locked venue 6 gives 4 and
											// a finished venue 6 gives 7.
											item++;
											if (this.roster.level < this.venues[item].requiredLevel) {
												item--;
												item--;
											} else if ((this.venues[item].flags & 3) != 0)
												item++;
											this.settings[10] = item;
										}
										this.roster.saveProgress(this.display, this.venues);
									}
								} else
									scrollDialog();
							} else
								slot.flags |= 4;
						} else
							slot.flags |= 4;
					} else
						slot.flags |= 4;
				}
			} else if (event == 128) {
				// Text 911 is built from the slot's text and the current venue's goal.
				this.display.formatText(911, slot.textId, this.venues[this.settings[10]].goal);
			} else if (event == 2) {
				if (slot.kind == 3) {
					int item = slot.value;
					// Once phase 4 is reached, a reward icon sits 3 pixels right of a reachable,
					// unfinished venue that still has a level reward.
					if ((this.cursor.phase == 4) && ((this.venues[item].flags & 3) == 0) && (this.roster.level >= this.venues[item].requiredLevel)
							&& (this.venues[item].levelReward > 0)) {
						int iconX = slot.x + slot.width + 3;
						this.display.drawFrame(12, 1, 2, iconX, slot.y, 9);
					}
				}
				if (slot.textId == -2)
					playEffect(slot.x, slot.y, slot.left);
			} else if ((event == 64) && (slot.kind == 1)) {
				// The page and index are stored so the 4096 event can select them again on return.
				this.settings[12] = this.cursor.selectedIndex;
				this.settings[11] = this.cursor.pageIndex;
				int item;
				// Venue 0 takes action 16. From level 8 it queues the closing dialog (flag 16)
				// unless flag 32 is set; otherwise from level 3 it queues the opening one (flag 4)
				// unless flag 8 is set.
				if ((item = this.settings[10]) == 0) {
					slot.action = 16;
					if ((this.roster.level >= 8) && ((this.venues[item].flags & 0x20) == 0)) {
						this.venues[item].flags |= 16;
					} else if ((this.roster.level >= 3) && ((this.venues[item].flags & 8) == 0))
						this.venues[item].flags |= 4;
				} else if (item == 1) {
					// Venue 1 takes action 17 and queues its opening dialog once coins are above
					// 0, unless flag 8 is set.
					slot.action = 17;
					if ((this.roster.coins > 0) && ((this.venues[item].flags & 8) == 0)) {
						this.venues[item].flags |= 4;
					}
				} else if ((this.roster.level < this.venues[item].requiredLevel) || ((this.venues[item].flags & 0x12) != 0)) {
					// A venue above the player's level, or with flag 2 or 16, keeps action 0 and
					// the map stays open.
					slot.action = 0;
				} else if (this.roster.playlistLength == 0) {
					// With no songs listed the opening dialog is queued and the map stays.
					this.venues[item].flags |= 4;
					slot.action = 0;
				} else if (((this.venues[item].flags & 8) == 8) || (item == 2)) {
					// A venue whose opening was seen, or venue 2, saves progress and takes action
					// 10; any other queues its opening dialog first and stays.
					this.roster.saveProgress(this.display, this.venues);
					slot.action = 10;
				} else {
					this.venues[item].flags |= 4;
					slot.action = 0;
				}
			}
			break;
		case 9:
			// The menu is modal. Leaving toward mode 10 or 14 marks that screen as resuming so it
			// does not start over.
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16) {
				this.cursor.modal = false;
				if (this.cursor.nextMode == 10) {
					this.gig.resuming = true;
				} else if (this.cursor.nextMode == 14) {
					this.rhythmGame.resuming = true;
				}
			} else if (event == 256) {
				// Options get flags 2 and 4 depending on the mode the menu was opened from: 212
				// needs mode 11 outside tutorial 2, 386 needs 10, 11 or 14, 201 and 199 need 10,
				// 200 needs 14, and 197 needs an offer address.
				if (slot.textId == 197) {
					if (!this.display.hasOfferAddress)
						slot.flags |= 6;
				} else if (slot.textId == 212) {
					if ((this.tutorialMode == 2) || (this.cursor.previousModes[this.cursor.mode] != 11))
						slot.flags |= 6;
				} else if (slot.textId == 386) {
					if ((this.cursor.previousModes[this.cursor.mode] != 11) && (this.cursor.previousModes[this.cursor.mode] != 10)
							&& (this.cursor.previousModes[this.cursor.mode] != 14))
						slot.flags |= 6;
				} else if (slot.textId == 201) {
					if ((this.tutorialMode == 4 && this.tutorialStep < 8) || (this.cursor.previousModes[this.cursor.mode] != 10))
						slot.flags |= 6;
				} else if (slot.textId == 199) {
					if (this.cursor.previousModes[this.cursor.mode] != 10)
						slot.flags |= 6;
				} else if ((slot.textId == 200) && (this.cursor.previousModes[this.cursor.mode] != 14))
					slot.flags |= 6;
			} else if ((event == 64) && (slot.action == 8))
				this.roster.clearMarks();
			break;
		case 10:
			if (handleSpecial(mode, slotIndex, event))
				break;
			if (event == 4) {
				// Entering a round frees fonts and the cache. Unless resuming, the selection and
				// queue start fresh; venue 3 ends the tutorial before the round starts.
				releaseResources();
				if (!this.gig.resuming) {
					this.queuedSlot = -1;
					this.selectedSlot = 0;
				}
				if (this.settings[10] == 3)
					setTutorialStep(0, 0);
				this.gig.startRound(this, this.display, this.roster, this.settings[10]);
			} else if (event == 16) {
				this.musicPlayer.hide(this.display);
				this.gig.endRound(this, this.display);
			} else if (event == 8) {
				// A false update ends the round and opens the results, mode 25.
				if (!this.gig.update(this, this.display, this.roster, this.cursor.frameTime)) {
					this.cursor.select(25);
				} else if (this.gig.activeNotes > 0) {
					// When a forced pick clears, each active lane's channel gets a sprite and the
					// effects are rebuilt.
					if (this.gig.clearForcedPick()) {
						for (int lane = 0; lane < this.gig.activeNotes; lane++) {
							int channel = this.gig.takeLane(this, lane);
							this.gig.addSprite(this, channel);
						}
						this.gig.rebuildEffects(this.display);
					}
				} else if (this.queuedSlot != this.selectedSlot) {
					// A queued slot that differs from the selection is sent to the round as the
					// new target, with the last direction moved.
					this.gig.selectTarget(this, this.roster, this.selectedSlot, this.lastDirection);
				} else if ((this.gig.phase != 4) && (this.gig.phase != 0)) {
					// Key group 2572 clears the match score and hold span.
					if (this.display.pressed(2572)) {
						this.gig.matchScored = 0;
						this.gig.holdStart = 0;
						this.gig.holdEnd = 0;
					}
					// Keys move the selection left or right, wrapping at 0 and total - 1, and the
					// loop keeps stepping in the same direction past slots already picked,
					// stopping on an unpicked one or on lastChosen. With total 5 at slot 0, left
					// gives 4, or 3 if 4 is picked.
					do {
						if (this.display.pressed(520)) {
							this.selectedSlot -= 1;
							this.lastDirection = -1;
							if (this.selectedSlot < 0)
								this.selectedSlot = (this.gig.total - 1);
						} else if (this.display.pressed(2052)) {
							this.selectedSlot += 1;
							this.lastDirection = 1;
							if (this.selectedSlot >= this.gig.total)
								this.selectedSlot = 0;
						}
					} while ((this.selectedSlot != this.gig.lastChosen)
							&& (this.gig.pickedSlots[this.selectedSlot] != 0));
				}
			} else if (event == 256) {
				// Without a tutorial the dialog slot resets its scroll on setup.
				if ((slot.textId == -2) && (this.tutorialMode == 0)) {
					this.panelOffset = (this.panelTarget = 0);
					slot.flags &= -5;
				}
			} else if (event == 1) {
				// Kind 2 hides in phase 4. Kind 1 shows only outside phase 4 with nothing scored,
				// and when the queued slot is not the last chosen one or the phase is 3.
				if (slot.kind == 2) {
					if (this.gig.phase == 4) {
						slot.flags |= 4;
					} else {
						slot.flags &= -5;
					}
				} else if (slot.kind == 1) {
					if ((this.gig.phase != 4) && (this.gig.matchScored <= 0)
							&& ((this.queuedSlot != this.gig.lastChosen) || (this.gig.phase == 3))) {
						slot.flags &= -5;
					} else
						slot.flags |= 4;
				} else if (slot.textId == 84) {
					// Banner 84 moves between three stops: fully shown at height - bannerHeight, a
					// strip at height - 11, and off screen at height. arrived tests whether top
					// matches the phase's stop; then bottom takes the old top and top the next
					// stop.
					boolean arrived;
					int bannerHeight = this.display.imageHeight(84);
					if (this.gig.phase == 5) {
						arrived = slot.top == this.display.height - bannerHeight;
					} else if (this.gig.phase == 4) {
						arrived = slot.top == this.display.height - 1 - 10;
						slot.flags &= -5;
					} else if (!this.gig.isLocked) {
						if ((this.gig.phase == 3) || (this.gig.matchScored > 0)) {
							arrived = slot.top < this.display.height;
						} else {
							arrived = slot.top == this.display.height;
						}
						slot.flags &= -5;
					} else {
						arrived = slot.top < this.display.height;
					}
					this.atBottom = (slot.top == this.display.height - 1 - 10);
					if (arrived) {
						slot.timer = 0;
						if (this.gig.phase == 5) {
							slot.bottom = slot.top;
							slot.top = ((short) (this.display.height - 1 - 10));
							// Phase 5 ends when its move completes, returning the round to the
							// phase saved before it.
							this.gig.phase = this.gig.savedPhase;
						} else if (this.gig.phase == 4) {
							slot.bottom = slot.top;
							slot.top = ((short) (this.display.height - bannerHeight));
						} else if ((this.gig.isLocked) || (this.gig.phase == 3) || (this.gig.matchScored > 0)) {
							slot.bottom = slot.top;
							slot.top = ((short) this.display.height);
						} else {
							slot.bottom = slot.top;
							slot.top = ((short) (this.display.height - 1 - 10));
						}
					}
					// The side arrows slide in to x 5 at 1 pixel per 25 ms only in phase 4 with
					// more than one usable item and the banner fully up; otherwise they wait at
					// -10.
					if ((this.gig.phase == 4) && (this.gig.usableCount > 1)
							&& (slot.y == this.display.height - bannerHeight)) {
						if (this.gig.bannerX < 5)
							this.gig.bannerX = approach(this.gig.bannerX, 5, 25);
					} else {
						this.gig.bannerX = -10;
					}
				} else if (slot.textId == -2) {
					// In phase 0 key 1040 sends command 1 to the round. value eases to 0 at 1
					// pixel per 3 ms once the slot is in place, or jumps back to the screen width
					// while it moves.
					if (this.tutorialMode == 0) {
						if (this.gig.phase == 0) {
							if ((slot.flags & 4) == 4) {
								this.panelOffset = (this.panelTarget = 0);
								slot.timer = 0;
								slot.flags &= -5;
							}
							if (this.display.pressed(1040))
								this.gig.command(this, this.display, this.roster, 1);
							scrollDialog();
							if (slot.x == slot.left) {
								slot.value = approach(slot.value, 0, 3);
							} else {
								slot.value = this.display.width;
							}
						} else {
							slot.flags |= 4;
						}
					}
				} else if ((slot.textId == 79) && (this.gig.phase != 0))
					slot.flags &= -5;
			} else if (event == 64) {
				// Activation passes the slot's kind to the round as the command.
				this.gig.command(this, this.display, this.roster, slot.kind);
			} else if (event == 1024) {
				// Before drawing, the sequencer goes under slot 79 and the status under slot 78,
				// 10 pixels higher.
				if (slot.textId == 79) {
					this.gig.sequencer.draw(this.display, slot.x, 0);
				} else if (slot.textId == 78) {
					this.gig.drawStatus(this, this.display, this.roster, slot.x, slot.y - 10);
				}
			} else if (event == 2) {
				if (slot.textId == 84) {
					if (this.gig.phase == 4) {
						int bannerHeight = this.display.imageHeight(84);
						int centerX = this.display.width / 2;
						int midY = slot.y + bannerHeight / 2;
						// A cursor index below 6 uses frame 0 of image 86; text 249 plus the index
						// names the item; frames 4 and 5 of image 85 are the arrows at bannerX and
						// mirrored from the right edge.
						int iconFrame = this.gig.cursorIndex < 6 ? 0 : 1;
						this.display.setFont(121);
						this.display.drawFrame(86, iconFrame, 2, centerX - 50, midY + 1, 34);
						this.display.drawText(249 + this.gig.cursorIndex, centerX, midY + 3, 0xFFFFFF, 18);
						this.display.drawFrame(85, 1, 6, centerX, slot.y, 17);
						this.display.drawFrame(85, 4, 6, this.gig.bannerX, midY + 3, 10);
						this.display.drawFrame(85, 5, 6, this.display.width - this.gig.bannerX, midY + 3, 34);
					} else {
						this.display.drawFrame(85, 0, 6, this.display.width / 2, slot.y, 17);
					}
				} else if (slot.textId == 78) {
					// Image 78 is drawn mirrored with its far edge at slot.x + width - 1, so it
					// covers the same box as an unmirrored draw at slot.x.
					this.display.drawImageMirrored(78, slot.x + this.display.imageWidth(78) - 1,
							slot.y, 9);
					this.gig.drawChannels(this, this.display, this.roster, slot.x, slot.y - 6);
				} else if (slot.textId == 79) {
					this.display.drawImage(80, slot.x, slot.y + 16, 12);
					// Variant 128 draws images 81 and 82 at the slot; other variants shift 81 left
					// by 60 and use 83.
					if (this.gig.variant == 128) {
						this.display.drawImage(81, slot.x, 0, 9);
						this.display.drawImage(82, slot.x, 0, 9);
					} else {
						this.display.drawImage(81, slot.x - 60, 0, 9);
						this.display.drawImage(83, slot.x, 0, 9);
					}
					this.gig.drawInfo(this.display, slot.x, slot.y);
				} else if (slot.textId == -2) {
					if (this.tutorialMode == 0)
						playEffect(slot.x, slot.y, slot.left);
				}
			}
			break;
		case 11:
			if (handleSpecial(mode, slotIndex, event))
				break;
			if (event == 4) {
				// Entering the mixer frees font 119 and the cache before start.
				this.display.freeFont(119);
				this.display.resources.releaseCache();
				this.mixer.start(this, this.display);
			} else if (event == 16) {
				this.mixer.stop(this.display);
			} else if (event == 8) {
				this.mixer.update(this, this.display, this.roster, this.cursor.frameTime);
			} else if (event == 2) {
				if (slot.textId == -1)
					this.mixer.render(this, this.display, this.roster, 32, 50);
			} else if (event == 1) {
				if (slot.kind == 3) {
					// Kind 3 shows once the mixer reaches mode 7, setting flag 16 when it first
					// appears.
					if (this.mixer.mode == 7) {
						if ((slot.flags & 4) == 4) {
							slot.flags &= -5;
							slot.timer = 0;
							slot.flags |= 16;
						}
					} else
						slot.flags |= 4;
				} else if (slot.kind == 1) {
					// Kind 1 shows once all four parts are active (mask 15 sets bits 0-3), and its
					// frame alternates every second.
					if (this.mixer.activeMask == 15) {
						slot.flags &= -5;
						slot.frame = ((byte) (this.elapsedTicks / 1000 & 1));
					} else {
						slot.flags |= 4;
					}
				}
			} else if (event == 64) {
				// Any activation stops the song. Kind 2 plays sound 932 and, with a venue set,
				// moves the mixer to mode 7; with none it takes action 8.
				stopSong();
				if (slot.kind == 1)
					break;
				if (slot.kind == 2) {
					this.display.playSound(932);
					if (this.settings[10] == -1) {
						slot.action = 8;
					} else {
						this.mixer.mode = 7;
					}
				}
			}
			break;
		case 12:
			if (event == 4) {
				// Entering loads image 20 and plays the song under view.
				this.display.loadImage(20);
				playSong(this.songIndex);
			} else if (event == 16) {
				stopSong();
				this.display.releaseImage(20);
			} else if (event == 256) {
				// Setup puts the name scroll at -1000 so a long name waits a second before moving.
				this.nameScrollTime = -1000;
				if (slot.textId == 218) {
					// Slot 218 shows frame 1 when the song is listed, and hides when the playlist
					// is full and the song is not in it.
					if (playlistIndexOf(this.songIndex) != -1) {
						slot.frame = 1;
					} else if (this.roster.playlistLength == this.roster.playlistCapacity)
						slot.flags |= 6;
				} else if (slot.textId == 216) {
					// Slot 216 keeps the playlist length and copies the song's four lane scores
					// for drawing.
					slot.value = this.roster.playlistLength;
					for (int i = 0; i < 4; i++)
						this.partScores[i] = this.roster.songs[this.songIndex].laneAccuracies[i];
				} else if (slot.textId == 458) {
					// Slot 458 keeps the song's playlist position, puts its name in text 913 and
					// maps each part to its note group.
					slot.value = playlistIndexOf(this.songIndex);
					this.display.setValue(913, this.roster.nameOf(this.songIndex));
					for (int i = 0; i < 4; i++)
						this.partGroups[i] = noteGroup(this.roster.songs[this.songIndex].symbols[i]);
				} else if ((slot.textId == 222) && (!this.display.hasFileApi))
					slot.flags |= 6;
			} else if (event == 8) {
				this.nameScrollTime += this.cursor.frameTime;
			} else if (event == 128) {
				if (slot.textId == 216) {
					this.display.formatText(911, slot.textId, slot.value, this.roster.playlistCapacity);
				} else if (slot.textId == 458) {
					this.display.copyTextId(911, 913);
				}
			} else if (event == 1) {
				// With no song, kinds 3 and 7 hide and slot 5 is disabled, while slot 223 shows
				// only then.
				if ((slot.kind == 3) || (slot.kind == 7)) {
					if (this.songIndex == -1) {
						slot.flags |= 6;
						break;
					}
				} else if (slot.textId == 223) {
					if (this.songIndex == -1) {
						slot.flags &= -5;
					} else {
						slot.flags |= 4;
					}
				} else if ((slot.textId == 5) && (this.songIndex == -1))
					slot.flags |= 4;
			} else if (event == 1024) {
				if (slot.textId == 458) {
					// The row band spans the line plus its padding. Column lines are spaced by a
					// sixth of image 21's width plus 1: width 176 and a 60 pixel image give lines
					// at 156, 145, 134 and 123, leaving a clip 92 wide from x 31.
					int rowTop = slot.y - slot.padding / 2;
					int rowBottom = rowTop + this.display.lineHeight + slot.padding;
					this.display.fillRect(0, rowTop, this.display.width, rowBottom - rowTop + 1, 47165, 1778262);

					int lineX = 0;
					int columnWidth = this.display.imageWidth(21) / 6 + 1;
					this.display.drawLine(30, rowTop, 30, rowBottom, 1778262);
					for (int col = 1; col <= 4; col++) {
						lineX = this.display.width - 9 - columnWidth * col;
						this.display.drawLine(lineX, rowTop, lineX, rowBottom, 1778262);
					}
					int clipWidth = lineX - 31;
					int nameWidth;
					// Names wider than the clip scroll 1 pixel per 25 ms after a 1000 ms pause
					// (nameScrollTime starts at -1000). The counter restarts after twice the width.
					if ((this.nameScrollTime >= 0) && ((nameWidth = this.display.measureWidth(913, slot.font)) >= clipWidth)) {
						int scroll;
						// A name 120 wide at 4000 ms scrolls 160, which passes the width and
						// becomes 160 - 240 = -80, so it enters again from the right; at 6025 ms
						// scroll 241 passes 240 and the counter restarts.
						if ((scroll = this.nameScrollTime / 25) > nameWidth * 2)
							this.nameScrollTime = 0;
						if (scroll > nameWidth)
							scroll -= nameWidth * 2;
						slot.x -= scroll;
					}
					// The clip confines the name between the first line and the columns; the draw
					// event clears it.
					this.display.setClip(31, 0, clipWidth, 0);
				}
			} else if (event == 2) {
				if (slot.textId == 216) {
					// A score below 45 gives frame 0, below 85 frame 1, else 2. Reading score 3 -
					// i puts part 3 in the rightmost column and part 0 in the leftmost.
					int columnWidth = this.display.imageWidth(20) / 3 + 1;
					this.display.drawText(217, this.display.width / 4, slot.y, 16776960, 17);
					for (int i = 0; i < 4; i++) {
						int score = this.partScores[(3 - i)];
						int frame = score < 45 ? 0 : score < 85 ? 1 : 2;
						this.display.drawFrame(20, frame, 3, this.display.width - 9 - columnWidth * i, slot.y
								+ this.display.lineHeight, 36);
					}
				} else if (slot.textId == 458) {
					this.display.setClip(0, 0, 0, 0);
					// Frame 1 of image 22 marks a listed song; the group icons use the same
					// reversed column order.
					int listedFrame = slot.value == -1 ? 0 : 1;
					this.display.drawFrame(22, listedFrame, 2, 13, slot.y + this.display.lineHeight / 2, 10);
					int columnWidth = this.display.imageWidth(21) / 6 + 1;
					for (int k = 0; k < 4; k++) {
						int group = this.partGroups[(3 - k)];
						this.display.drawFrame(21, group, 6, this.display.width - 9 - columnWidth * k, slot.y
								+ this.display.lineHeight / 2, 34);
					}
				}
			} else if (event == 64)
				if (slot.kind == 2) {
					this.display.playSound(932);
				} else if (slot.textId == 218) {
					int playlistPos;
					// Slot 218 toggles the song in the playlist: appended at the end, or removed
					// from its position.
					if ((playlistPos = playlistIndexOf(this.songIndex)) == -1) {
						this.roster.playlist[(this.roster.playlistLength++)] = ((byte) this.songIndex);
					} else {
						this.roster.removeFromPlaylist(playlistPos);
					}
				} else if (slot.textId == 272) {
					// Slot 272 prepares the mixer to edit this song: its playlist position, each
					// part's reel index and symbol, and its tempo.
					this.queuedSlot = playlistIndexOf(this.songIndex);
					for (int i = 0; i < 4; i++) {
						this.reelIndexes[i] = this.roster.indexOfSymbol(this.songIndex, i);
						this.chosenIndexes[i] = this.reelIndexes[i];
						this.chosenSymbols[i] = this.roster.songs[this.songIndex].symbols[i];
					}
					this.tempoIndex = this.roster.songs[this.songIndex].tempoIndex;
				} else if (slot.textId == 220)
					removeAt(this.songIndex);
				else if (slot.textId == 221) {
					// Slot 221 starts a rename: the name goes into inputSource, which
					// beginTextInput copies.
					this.queuedSlot = playlistIndexOf(this.songIndex);
					this.display.copyText(this.inputSource, 0, this.roster.nameOf(this.songIndex), 0);
				} else if (slot.textId == 222) {
					// Slot 222 loads the song's parts and tempo for export and sets
					// ringtonePending for mode 28.
					for (int i = 0; i < 4; i++)
						this.playSymbols[i] = this.roster.songs[this.songIndex].symbols[i];
					this.tempoIndex = this.roster.songs[this.songIndex].tempoIndex;
					this.ringtonePending = true;
				}
			break;
		case 13:
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16) {
				this.cursor.modal = false;
			} else if ((event == 64) && (slot.kind == 1)) {
				// Confirming wipes progress and restarts the tutorial at mode 1 step 0.
				resetProgress();
				setTutorialStep(1, 0);
			}
			break;
		case 14:
			if (handleSpecial(mode, slotIndex, event))
				break;
			onPlayEvent(mode, slotIndex, event);
			break;
		case 15:
			if (event == 4) {
				this.cursor.modal = true;
				playMusic(true);
			} else if (event == 16) {
				this.cursor.modal = false;
				stopSong();
			} else if (event == 256) {
				if ((slot.textId == 23) || (slot.textId == 276) || (slot.textId == 279)) {
					// Result icons use the average accuracy with the same 45 and 85 thresholds.
					slot.frame = ((byte) (this.rhythmGame.averageAccuracy < 45 ? 0 : this.rhythmGame.averageAccuracy < 85 ? 1 : 2));

					slot.flags |= 16;
				}
			} else if (event == 4096) {
				// Texts 282 to 285 show lane scores 0 to 3. Each is formatted, the widest
				// measured, and all are given the same left x so the column is centred: widest 100
				// on width 176 gives x 38.
				int maxWidth = 0;
				for (int j = 0; j < this.cursor.slotCount; j++) {
					ItemSlot scoreSlot = this.cursor.slots[j];
					if ((scoreSlot.textId >= 282) && (scoreSlot.textId <= 285)) {
						// The rating text is 289 plus accuracy / 17, so 0-16 gives 289 and 100
						// gives 294.
						int ratingText = 289 + this.rhythmGame.laneAccuracies[(scoreSlot.textId - 282)] / 17;
						this.display.formatText(911, scoreSlot.textId,
								this.rhythmGame.laneAccuracies[(scoreSlot.textId - 282)], ratingText);
						int textWidth;
						if ((textWidth = this.display.measureWidth(911, scoreSlot.font)) > maxWidth)
							maxWidth = textWidth;
					}
				}
				int lineX = this.display.width / 2 - maxWidth / 2;

				for (int j = 0; j < this.cursor.slotCount; j++) {
					ItemSlot scoreSlot = this.cursor.slots[j];
					if ((scoreSlot.textId >= 282) && (scoreSlot.textId <= 285))
						scoreSlot.value = lineX;
				}
			} else if (event == 128) {
				int accuracy = this.rhythmGame.laneAccuracies[(slot.textId - 282)];
				int ratingText = 289 + accuracy / 17;
				this.display.formatText(911, slot.textId, accuracy, ratingText);
			} else if (event == 1024) {
				if ((slot.textId >= 282) && (slot.textId <= 285)) {
					// The x worked out after layout is applied before each draw.
					slot.x = ((short) slot.value);
				}
			} else if (event == 64) {
				if (slot.kind == 1) {
					// Saving a new song starts from an empty name; an existing song starts from
					// its name.
					if (this.songIndex == -1) {
						this.inputSource[0] = 0;
					} else {
						this.display.copyText(this.inputSource, 0, this.roster.nameOf(this.songIndex), 0);
					}
				}
			}
			break;
		case 16:
			if (handleSpecial(mode, slotIndex, event))
				break;
			if (event == 4) {
				this.cursor.modal = true;
				this.display.loadImage(20);
			} else if (event == 16) {
				this.cursor.modal = false;
				this.display.releaseImage(20);
			} else if (event == 256) {
				if (slot.kind == 3) {
					if (slot.textId == 275) {
						// Slot 275 creates a song and hides at 40 songs.
						if (this.roster.songCount == 40) {
							slot.flags |= 6;
						}
					} else {
						// Other kind 3 slots arrive with text 458 plus a song index: 461 becomes
						// song 3 with text 458, and an index at or past songCount hides the slot.
						slot.textId -= 458;
						if (slot.textId < this.roster.songCount) {
							slot.value = slot.textId;
							slot.textId = 458;
						} else {
							slot.flags |= 6;
						}

					}
					this.cursor.listBottom = (this.display.height - 20);
				}
			} else if (event == 4096) {
				// The selection saved when a song was opened is restored once and then forgotten.
				if (this.savedListIndex > -1) {
					this.cursor.selectItem(this.savedListPage, this.savedListIndex);
					this.savedListIndex = -1;
				}
				this.nameScrollTime = -1000;
			} else if (event == 8) {
				this.nameScrollTime += this.cursor.frameTime;
				// Keys 8323 restart the name delay so a newly highlighted name waits before
				// scrolling.
				if (this.display.pressed(8323)) {
					this.nameScrollTime = -1000;
					break;
				}
			} else if (event == 1) {
				// Venue 0's flags 4 and 16 queue dialogs on the song list: 4 runs text 708 and is
				// swapped for 8, 16 runs 720 and is swapped for 32.
				int dialogFlags = this.venues[0].flags & 0x14;
				if (slot.textId == -2) {
					if ((this.cursor.phase == 4) && (dialogFlags != 0)) {
						if ((slot.flags & 4) == 4) {
							slot.timer = 0;
							startDialog(dialogFlags == 4 ? 708 : 720, -1);
							if (this.dialogText == 720) {
								this.venues[10].flags &= 4;
								this.venues[10].flags |= 8;
							}
							slot.flags &= -5;
						} else if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								if (dialogFlags == 4) {
									this.venues[0].flags ^= 4;
									this.venues[0].flags ^= 8;
								} else {
									this.venues[0].flags ^= 16;
									this.venues[0].flags ^= 32;
								}
								slot.flags |= 4;
								this.musicPlayer.hide(this.display);
								this.roster.saveProgress(this.display, this.venues);
							}
						} else
							scrollDialog();
					}
				} else if ((slot.kind == 1) || (slot.kind == 2)) {
					// Kinds 1 and 2 hide while a venue 0 dialog is pending at phase 4.
					if ((this.cursor.phase == 4) && (dialogFlags != 0)) {
						slot.flags |= 4;
					} else {
						slot.flags &= -5;
					}
				}
			} else if (event == 128) {
				if (slot.textId == 216) {
					this.display.formatText(911, slot.textId, this.roster.playlistLength, this.roster.playlistCapacity);
				} else if (slot.textId == 458) {
					this.display.setValue(911, this.roster.nameOf(slot.value));
				}
			} else if (event == 1024) {
				if (slot.kind == 3) {
					int rowTop = slot.y - slot.padding / 2;
					int rowBottom = rowTop + this.display.lineHeight + slot.padding;
					if ((slotIndex == this.cursor.selectedIndex) || (slot.textId == 458)) {
						// The selected row is filled with one colour; other song rows alternate by
						// even and odd song index.
						int fillColor = slotIndex == this.cursor.selectedIndex ? 47165 : (slot.value & 1) == 0 ? 21657 : 6715842;

						this.display.fillRect(0, rowTop, this.display.width, rowBottom - rowTop + 1, fillColor, 1778262);
					}

					if (slot.textId == 458) {
						int lineX = 0;
						int columnWidth = this.display.imageWidth(21) / 6 + 1;
						this.display.drawLine(30, rowTop, 30, rowBottom, 1778262);
						for (int col = 1; col <= 4; col++) {
							lineX = this.display.width - 9 - columnWidth * col;
							this.display.drawLine(lineX, rowTop, lineX, rowBottom, 1778262);
						}
						int clipWidth = lineX - 31;
						int nameWidth;
						// Only the selected row's name scrolls, with the same timing as in mode
						// 12.
						if ((slotIndex == this.cursor.selectedIndex) && (this.nameScrollTime >= 0)
								&& ((nameWidth = this.display.measureText(this.roster.nameOf(slot.value), 0,
										slot.font)) >= clipWidth)) {
							int scroll;
							if ((scroll = this.nameScrollTime / 25) > nameWidth * 2)
								this.nameScrollTime = 0;
							if (scroll > nameWidth)
								scroll -= nameWidth * 2;
							slot.x -= scroll;
						}
						this.display.setClip(31, 0, clipWidth, 0);
					}
				}

			} else if (event == 2) {
				if (slot.textId == 216) {
					int song = this.cursor.slots[this.cursor.selectedIndex].value;
					int columnWidth = this.display.imageWidth(20) / 3 + 1;
					this.display.drawText(217, this.display.width / 4, slot.y, 16776960, 17);
					// The scores are left out while the slot right after this one is selected.
					if (this.cursor.selectedIndex != slotIndex + 1) {
						for (int i = 0; i < 4; i++) {
							byte score = this.roster.songs[song].laneAccuracies[(3 - i)];
							int frame = score < 45 ? 0 : score < 85 ? 1 : 2;
							this.display.drawFrame(20, frame, 3, this.display.width - 9 - columnWidth * i, slot.y
									+ this.display.lineHeight, 36);
						}
					}
				} else if (slot.textId == 458) {
					this.display.setClip(0, 0, 0, 0);
					// The playlist mark and the part group icons are drawn for the row's song,
					// parts in reversed column order.
					int i1 = playlistIndexOf(slot.value) == -1 ? 0 : 1;

					this.display.drawFrame(22, i1, 2, 13, slot.y + this.display.lineHeight / 2, 10);
					i1 = slot.value;
					int columnWidth = this.display.imageWidth(21) / 6 + 1;
					for (int i = 0; i < 4; i++) {
						int group = noteGroup(this.roster.songs[i1].symbols[(3 - i)]);
						this.display.drawFrame(21, group, 6, this.display.width - 9 - columnWidth * i, slot.y
								+ this.display.lineHeight / 2, 34);
					}
				} else if (slot.textId == -2)
					playEffect(slot.x, slot.y, slot.left);
			} else if (event == 64) {
				if (slot.kind == 3) {
					if (slot.textId == 275) {
						// A new song resets the edit state to an empty song.
						resetEditedSong();
					} else if (slot.textId == 458) {
						// Opening a song remembers its list position for the 4096 restore.
						this.songIndex = slot.value;
						this.savedListIndex = this.cursor.selectedIndex;
						this.savedListPage = this.cursor.pageIndex;
					}
				} else if (slot.kind == 2) {
					// Kind 2 saves both songs and progress.
					this.roster.saveSongs(this.display);
					this.roster.saveProgress(this.display, this.venues);
				}

			}
			break;
		case 17:
			if (event == 4) {
				// Entering the shop frees fonts and the cache before reset.
				releaseResources();
				this.shop.reset(this, this.display, this.roster);
			} else if (event == 16) {
				this.shop.stop(this.display);
				this.roster.saveProgress(this.display, this.venues);
			} else if (event == 1) {
				// Kind 1 shows when something can be bought; kind 2 and slot 52 show only while
				// venue 1 has no pending dialog (flag 4).
				if (slot.kind == 1) {
					if (this.shop.canBuy(this.roster)) {
						slot.flags &= -5;
					} else {
						slot.flags |= 4;
					}
				} else if (slot.kind == 2) {
					if ((this.venues[1].flags & 4) == 0) {
						slot.flags &= -5;
					} else {
						slot.flags |= 4;
					}
				} else if (slot.textId == 52) {
					if ((this.venues[1].flags & 4) == 0) {
						if ((slot.flags & 4) == 4) {
							slot.timer = 0;
							slot.flags &= -5;
						}
					} else {
						slot.flags |= 4;
					}
				} else if (slot.textId == -2) {
					// Venue 1's opening dialog runs text 378 with image 38; finishing swaps flag 4
					// for 8, hides the figure, frees the image and saves.
					if ((this.cursor.phase == 4) && ((this.venues[1].flags & 4) == 4)) {
						if ((slot.flags & 4) == 4) {
							slot.timer = 0;
							startDialog(378, -1);
							this.display.loadImage(38);
							slot.flags &= -5;
						} else if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								this.venues[1].flags ^= 4;
								this.venues[1].flags ^= 8;
								slot.flags |= 4;
								this.musicPlayer.hide(this.display);
								this.display.releaseImage(38);
								this.roster.saveProgress(this.display, this.venues);
							}
						} else {
							scrollDialog();
						}
					}
				}
			} else if (event == 8) {
				// The shop updates only without the dialog, with key repeat for keys 10895.
				if ((this.venues[1].flags & 4) == 0) {
					int keys = this.display.repeatKeys(10895, this.cursor.frameTime);
					this.shop.update(this, this.display, this.roster, this.cursor.frameTime, keys);
				}
			} else if (event == 2) {
				if (slot.textId == 51) {
					if ((this.venues[1].flags & 4) == 0)
						this.shop.draw(this, this.display, this.roster, slot.x, slot.y);
				} else if (slot.textId == 53) {
					// The coins panel places text 163 65 pixels in from its right edge and the
					// coin count 14 pixels in.
					int panelWidth = this.display.imageWidth(53);
					this.display.setFont(120);
					this.display.drawText(163, slot.x + panelWidth - 65, slot.y + 15, 0xFFFFFF, 18);

					this.display.formatText(911, 349, this.roster.coins);
					int textX = slot.x + panelWidth - 14;
					int textY = slot.y + 36;
					this.display.drawText(911, textX, textY, 0xFFFFFF, 34);
				} else if (slot.textId == -2)
					playEffect(slot.x, slot.y, slot.left);
			} else if (event == 64) {
				if (slot.kind == 1) {
					if ((this.venues[1].flags & 4) == 0) {
						this.shop.activate(this, this.roster);
					}
				} else if (slot.kind == 2)
					this.display.playSound(932);
			}
			break;
		case 18:
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16) {
				this.cursor.modal = false;
				this.display.writeState(this.settings, 13);
			} else if (event == 256) {
				if (slot.textId == 144)
					break;
			} else if (event == 64) {
				if (slot.textId == 203) {
					// Sound and vibration take effect at once; switching vibration buzzes for 500
					// ms.
					this.display.soundEnabled = (this.settings[5] == 1);
				} else if (slot.textId == 205) {
					this.display.vibrationEnabled = (this.settings[6] == 1);
					this.display.vibrate(500);
					this.cursor.modal = false;
				}
			}
			break;
		case 19:
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16)
				this.cursor.modal = false;
			break;
		case 20:
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16) {
				this.cursor.modal = false;
			} else if (event == 256) {
				// settings[14] values 0-5 pick texts 392, 398, 403, 412, 420 or 427 for the kind
				// 10 slot.
				if (slot.kind == 10) {
					if (this.settings[14] == 0)
						slot.textId = 392;
					if (this.settings[14] == 1)
						slot.textId = 398;
					if (this.settings[14] == 2)
						slot.textId = 403;
					if (this.settings[14] == 3)
						slot.textId = 412;
					if (this.settings[14] == 4)
						slot.textId = 420;
					if (this.settings[14] == 5)
						slot.textId = 427;
				}
			} else if (event == 1) {
				if (slot.textId == 5) {
					slot.flags &= -5;
					int blinkPhase;
					// blinkCounter & 3 cycles the arrow: 0 hides it, 1 shows frame 2, 2 frame 1
					// and 3 frame 0.
					if ((blinkPhase = this.cursor.blinkCounter & 3) == 0) {
						slot.flags |= 4;
					} else if (blinkPhase == 2) {
						slot.frame = 1;
					} else if (blinkPhase == 1) {
						slot.frame = 2;
					} else {
						slot.frame = 0;
					}
				}
			}
			break;
		case 21:
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16) {
				this.cursor.modal = false;
			} else if (event == 1) {
				if (slot.textId == 5) {
					slot.flags &= -5;
					int blinkPhase;
					if ((blinkPhase = this.cursor.blinkCounter & 3) == 0) {
						slot.flags |= 4;
					} else if (blinkPhase == 2) {
						slot.frame = 1;
					} else if (blinkPhase == 1) {
						slot.frame = 2;
					} else {
						slot.frame = 0;
					}

				}

			} else if (event == 128) {
				// The text is formatted with the display's version text.
				this.display.formatWithName(911, slot.textId, this.display.versionText);
			}
			break;
		case 22:
			if (event == 4) {
				this.cursor.modal = true;
				this.settings[14] = 0;
			} else if (event == 16) {
				this.cursor.modal = false;
			} else if (event == 8) {
				// Left and right cycle settings[14] through 0-2 with wrap, so 0 moved left becomes
				// 2.
				int choice = this.settings[14];
				if (this.display.pressed(520)) {
					choice -= 1;
					if (choice < 0)
						choice = 2;
				} else if (this.display.pressed(2052)) {
					choice += 1;
					if (choice >= 3)
						choice = 0;
				}
				this.settings[14] = choice;
			} else if (event == 256) {
				if (slot.textId == 832)
					slot.style = 1;
			} else if (event == 1) {
				int choice = this.settings[14];
				if (slot.textId == 829) {
					// Slots 829 and 832 follow the choice, setting flag 16 when the frame changes.
					if (slot.frame != choice) {
						slot.frame = ((byte) choice);
						slot.flags |= 16;
					}
				} else if (slot.textId == 832) {
					if (slot.frame != choice) {
						slot.frame = ((byte) choice);
						slot.flags |= 16;
					}
				}
			} else if (event == 64) {
				if (slot.textId == 828) {
					// Slot 828 goes on to mode 28 only when an offer exists.
					this.offerPending = this.display.resources.hasOffer();
					if (this.offerPending) {
						slot.action = 28;
					}
				}

			}
			break;
		case 23:
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16)
				this.cursor.modal = false;
			break;
		case 24:
			if (event == 4) {
				this.cursor.modal = true;
			} else if (event == 16) {
				this.cursor.modal = false;
			} else if (event == 256) {
				// A slot with flag 1 is the input field; its left, top, right and bottom become
				// the entry area in font 119.
				if ((slot.flags & 0x1) == 1) {
					int width = slot.right - slot.left;
					int height = slot.bottom - slot.top;
					beginTextInput(slot.left, slot.top, width, height, 119);
				}
			} else if (event == 1) {
				if (slot.kind == 1) {
					// Kind 1 confirms only with a non-empty name, then takes action 16.
					if (this.display.textLength(this.inputBuffer, 0) > 0) {
						slot.flags &= -5;
						slot.action = 16;
					} else {
						slot.flags |= 4;
						slot.action = 0;
					}
				} else if (slot.textId == 448) {
					handleTextInput(this.cursor.frameTime);
					slot.frame = ((byte) this.inputMode);
				}
			} else if (event == 2) {
				if ((slot.flags & 0x1) == 1) {
					drawTextInput();
				}
			} else if ((event == 64) && (slot.kind == 1) &&
					(this.display.textLength(this.inputBuffer, 0) > 0)) {
				// A new song takes the next index. Queued slot -2 appends a playlist position if
				// there is room, and any position found stores the song there.
				if (this.songIndex == -1)
					this.songIndex = (this.roster.songCount++);
				if (this.queuedSlot == -2) {
					if (this.roster.playlistLength < this.roster.playlistCapacity) {
						this.queuedSlot = (this.roster.playlistLength++);
					}
				}
				if (this.queuedSlot > -1) {
					this.roster.playlist[this.queuedSlot] = ((byte) this.songIndex);
				}
				this.roster.setSongName(this.display, this.songIndex, this.inputBuffer);
				// Coming from mode 12 this was a rename, so only the song store is saved;
				// otherwise storeSong writes the edited parts and scores.
				if (this.cursor.previousModes[24] == 12) {
					this.roster.saveSongs(this.display);
				} else {
					storeSong(this.songIndex);
				}
				stopSong();
			}
			break;
		case 25:
			if (handleSpecial(mode, slotIndex, event))
				break;
			onSlotEvent(mode, slotIndex, event);
			break;
		case 26:
			onItemEvent(mode, slotIndex, event);
			break;
		case 27:
			onSummaryEvent(mode, slotIndex, event);
			break;
		case 28:
			if (event == 4) {
				this.cursor.modal = true;
				this.display.loadImage(20);
			} else if (event == 16) {
				this.ringtonePending = false;
				this.offerPending = false;
				this.cursor.modal = false;
			} else if (event == 256) {
				if (slot.textId == 149) {
					if ((this.ringtonePending) || (this.offerPending))
						slot.frame = 1;
				}
			} else if (event == 64) {
				if (slot.kind == 1) {
					// Export takes a rating of 1-3 from the song's rating with the 45 and 85
					// thresholds, and the export file is closed either way.
					if (this.ringtonePending) {
						this.ringtonePending = false;
						int score;
						int rating = (score = this.roster.songs[this.songIndex].rating) < 45 ? 0 : score < 85 ? 1 : 2;

						if (this.display.resources.exportRingtone(this.roster.nameOf(this.songIndex), this.playSymbols,
								rating + 1)) {
							stopSong();
						}
						this.display.resources.exportFile.close();
					} else if (this.offerPending) {
						this.offerPending = false;
						if (this.display.resources.openOffer()) {
							stopSong();
						}
						this.display.resources.exportFile.close();
					} else {
						// With nothing pending, action -2 and settings[15] set to 1 end the app on
						// the next update.
						slot.action = -2;
						this.settings[15] = 1;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true, which lets mode 2 pass on at once.
	 */
	public final boolean canSkip() {
		return true;
	}

	/**
	 * Starts a dialog from text startText up to, but not including, endText. -1 uses the page
	 * count of the first text. The first page is measured to know whether it overflows 4 lines.
	 */
	public final void startDialog(int startText, int endText) {
		// dialogEnd takes the current text first, so the pair reads as no dialog until setup ends.
		this.dialogEnd = this.dialogText;
		int end = endText;
		if (endText == -1)
			end = startText + this.display.pageCount(startText);
		this.panelOffset = 0;
		this.panelTarget = 0;
		this.slideState = 0;
		// Text wraps at 104 pixels and shows four lines of font 121.
		this.lineWidth = 104;
		this.maxOffset = (this.display.fontHeight(121) * 4);
		// The first page is formatted into text 913 first so the measured height includes any name
		// or goal put into it.
		int textId = formatDialogText(startText, 913);
		this.measured = this.display.wrappedHeight(textId, 121, this.lineWidth);
		this.overflowing = (this.measured > this.maxOffset);
		loadPortrait(startText);
		this.dialogText = startText;
		this.dialogEnd = end;
		this.cursor.dialogActive = true;
	}

	public final boolean nextDialogPage() {
		// An overflowing page scrolls to its bottom instead of advancing: measured 90 with
		// maxOffset 48 gives a target of -42. overflowing changes only when scrollDialog
		// recomputes it against the new target.
		if (this.overflowing) {
			this.panelTarget = (this.maxOffset - this.measured);
			return false;
		}
		// Sound stops at each page turn unless a song is ready, or in mode 14.
		if (!this.ready) {
			if (this.cursor.mode != 14)
				this.display.stopSound();
		}
		int nextText = this.dialogText + 1;
		// dialogText moves to the end first, so when the range is done the pair is equal and
		// playEffect stops drawing.
		this.dialogText = this.dialogEnd;
		// Returns true only when the range is done, after freeing the portrait image and clearing
		// prevTier.
		if (nextText >= this.dialogEnd) {
			this.slideState = -1;
			this.cursor.dialogActive = false;
			if (this.prevTier != -1)
				this.display.releaseImage(29 + this.prevTier - 1);
			this.prevTier = -1;
			return true;
		}
		this.panelOffset = 0;
		this.panelTarget = 0;
		this.slideState = 0;
		int textId = formatDialogText(nextText, 913);
		this.measured = this.display.wrappedHeight(textId, 121, this.lineWidth);
		this.overflowing = (this.measured > this.maxOffset);
		loadPortrait(nextText);
		this.dialogText = nextText;
		return false;
	}

	/**
	 * Returns false, so the tutorial's early exit in handleSpecial does not fire.
	 */
	public final boolean isFinished() {
		return false;
	}

	/**
	 * Results after a round, mode 25. Entering pays out the round and awards notes, levels and
	 * venue progress, then saves; per-frame events reveal the rows one by one and scroll them.
	 */
	public final void onSlotEvent(int mode, int slotIndex, int event) {
		ItemSlot slot = this.cursor.slots[slotIndex];
		if (event == 4) {
			this.cursor.modal = true;
			this.display.loadImage(24);
			this.musicPlayer.show(this.display, this.settings[7], this.settings[8], this.settings[9]);
			// Rows 0-6 start at 0 and rows 7-9 at -1, hidden.
			for (int row = 0; row < 10; row++) {
				this.rowCounts[row] = row <= 6 ? 0 : -1;
			}
			for (int row = 0; row < 10; row++) {
				// Row 3 adds up the round's moves 4 to 6. Each move of type 1-3 tries unlockRandom
				// with 10, type 6 with 5 and type 9 with -1, and each success appends the note to
				// rowNotesList, counted in row 4.
				if (row >= 4 && row <= 6) {
					this.rowCounts[3] += this.gig.moveCounts[row];
				}
				switch (row) {
				case 1:
				case 2:
				case 3:
					for (int n = 0; n < this.gig.moveCounts[row]; n++) {
						if (this.roster.unlockRandom(this, 10)) {
							this.rowNotesList[this.rowCounts[4]++] = this.roster.lastUnlocked;
						}
					}
					break;
				case 6:
					for (int n = 0; n < this.gig.moveCounts[row]; n++) {
						if (this.roster.unlockRandom(this, 5)) {
							this.rowNotesList[this.rowCounts[4]++] = this.roster.lastUnlocked;
						}
					}
					break;
				case 9:
					for (int n = 0; n < this.gig.moveCounts[row]; n++) {
						if (this.roster.unlockRandom(this, -1)) {
							this.rowNotesList[this.rowCounts[4]++] = this.roster.lastUnlocked;
						}
					}
					break;
				default:
					break;
				}
			}
			// The round's bank goes into coins and lifetime earnings; rows 5 and 6 show the bank
			// and the new coin total.
			this.roster.coins += this.gig.bank;
			this.roster.totalEarned += this.gig.bank;
			this.rowCounts[0] = this.gig.goal;
			this.rowCounts[1] = this.roster.level;
			this.rowCounts[5] = this.gig.bank;
			this.rowCounts[6] = this.roster.coins;
			int current = this.settings[10];
			// A win means the peak reached the goal. Venues 4, 5, 6 and 10 unlock note groups:
			// mask 40 is groups 3 and 5, 4 group 2, 16 group 4, all to level 1, and 63 is every
			// group to level 3.
			if (this.gig.peak >= this.gig.goal) {
				if (current == 4) {
					unlockNotes(40, 1);
				}
				if (current == 5) {
					unlockNotes(4, 1);
				}
				if (current == 6) {
					unlockNotes(16, 1);
				}
				if (current == 10) {
					unlockNotes(63, 3);
				}
				// The level rises by the venue's reward, capped at 9, and the reward is spent so a
				// replay adds nothing.
				this.roster.level = (byte) Canvas2.min(this.roster.level + this.venues[current].levelReward, 9);
				this.venues[current].levelReward = 0;
				if ((this.venues[current].flags & 3) == 0) {
					// Venue 2 is marked done and the next venue becomes current.
					if (current == 2) {
						this.venues[current].flags |= 2;
						this.settings[10]++;
					} else if (current != 9 && current != 10) {
						if ((this.venues[current].flags & 0x20) == 0) {
							// Venues 7 and 8: at level 7 the closing dialog is queued, otherwise
							// settings[10] ^= 0xf switches to the partner venue, 7 to 8 or 8 to 7.
							// Both paths set flag 1.
							if (current != 7 && current != 8) {
								if (current != 5 && current != 6) {
									this.venues[current].flags |= 0x10;
									this.venues[current].flags |= 2;
								} else {
									// Venues 5 and 6: below level 5 the venue is marked done; from
									// level 5 venues 3 to 6 lose flag 2 and gain flag 1. The
									// closing dialog is queued either way.
									if (this.roster.level < 5) {
										this.venues[current].flags |= 2;
									} else {
										for (int n = 3; n <= 6; n++) {
											this.venues[n].flags &= ~2;
											this.venues[n].flags |= 1;
										}
									}
									this.venues[current].flags |= 0x10;
								}
							} else {
								if (this.roster.level == 7) {
									this.venues[current].flags |= 0x10;
								} else {
									this.settings[10] ^= 0xf;
								}
								this.venues[current].flags |= 1;
							}
						}
						// Items 3-8 take their next round of values from nextRoundVenues 0-5.
						int skill = current - 3;
						this.venues[current].goal = this.nextRoundVenues[skill].goal;
						this.venues[current].requiredLevel = this.nextRoundVenues[skill].requiredLevel;
						this.venues[current].levelReward = this.nextRoundVenues[skill].levelReward;
						for (int n = 0; n < 6; n++) {
							this.venues[current].requirements[n] = this.nextRoundVenues[skill].requirements[n];
						}
						this.venues[current].range[0] = this.nextRoundVenues[skill].range[0];
						this.venues[current].range[1] = this.nextRoundVenues[skill].range[1];
						this.venues[current].target = this.nextRoundVenues[skill].target;
						// Row 2 shows text 314 plus the venue's style index plus 1.
						this.rowCounts[2] = this.venues[current].styleIndex + 1;
					} else {
						this.venues[current].flags |= 2;
						this.venues[current].flags |= 0x10;
					}
				}
			}
			// Each venue 3-8 with flag 1 or 2 adds the bit of its style to the roster's trickMask.
			for (int n = 3; n <= 8; n++) {
				if ((this.venues[n].flags & 3) != 0) {
					this.roster.trickMask |= 1 << this.venues[n].styleIndex;
				}
			}
			this.roster.saveProgress(this.display, this.venues);
			this.scrollDir = 0;
			// The first row starts just off the right edge.
			this.cursorAnim.x = this.display.width + 10;
			this.cursorAnim.y = 40;
			// Row 1 changes from the old level to the levels gained.
			this.rowCounts[1] = this.roster.level - this.rowCounts[1];
			this.resultIndex = -1;
			this.panelTop = 30;
			this.panelBottom = this.display.height - 18;
			return;
		}
		if (event == 16) {
			this.cursor.modal = false;
			this.musicPlayer.hide(this.display);
			this.display.releaseImage(24);
			return;
		}
		if (event == 256) {
			// Winning venue 10 gives kind 1 action 27, the number of the summary mode.
			if (slot.kind == 1 && this.settings[10] == 10 && this.gig.peak >= this.gig.goal) {
				slot.action = 27;
				return;
			}
		} else if (event == 8) {
			if (this.cursor.phase == 4) {
				if (this.resultIndex < 0) {
					// The win or loss sound plays on the first phase 4 frame.
					if (this.gig.peak >= this.gig.goal) {
						this.display.playSound(940);
					} else {
						this.display.playSound(939);
					}
					this.resultIndex = 0;
				}
				// The active row slides left at 1 pixel per 3 ms to stopX. On arrival resultIndex
				// moves to the next row with a positive value, which starts off screen; running
				// past row 9 leaves resultIndex at 10 and the block ends.
				int stopX = this.display.imageWidth(28) + 20;
				reveal: {
					if (this.cursorAnim.x <= stopX) {
						do {
							if (this.resultIndex >= 10) {
								break reveal;
							}
							this.resultIndex++;
						} while (this.resultIndex >= 10 || this.rowCounts[this.resultIndex] <= 0);
						this.cursorAnim.x = this.display.width + 10;
					} else {
						this.cursorAnim.x = approach(this.cursorAnim.x, stopX, 3);
					}
				}
				if (this.tutorialMode == 0) {
					// Only without a tutorial, keys 1 or 128 move rows down when content is above,
					// and keys 2 or 8192 move them up when it runs below.
					int keys = this.display.repeatKeys(8323, this.cursor.frameTime);
					if ((this.scrollDir & 1) == 1 && (keys == 1 || keys == 128)) {
						this.cursorAnim.y += this.display.lineHeight;
					}
					if ((this.scrollDir & 2) == 2 && (keys == 2 || keys == 8192)) {
						this.cursorAnim.y -= this.display.lineHeight;
					}
					return;
				}
			}
		} else if (event == 1) {
			if (slot.kind == 10) {
				if (this.cursor.phase == 4) {
					slot.flags &= -5;
					return;
				}
			} else {
				if (slot.textId == 18) {
					// Slot 18's value climbs to 1000 over one second of frames and drives the
					// level bar.
					slot.value = Canvas2.min(slot.value + this.cursor.frameTime, 1000);
					return;
				}
				if (slot.textId == 5) {
					// Arrow slot: hidden with nothing to scroll, frame 1 when only below, 2 when
					// only above, 0 when both.
					if (this.scrollDir == 0) {
						slot.flags |= 4;
						return;
					}
					if ((slot.flags & 4) == 4) {
						slot.flags &= -5;
						slot.timer = 0;
					}
					if (this.scrollDir == 2) {
						slot.frame = 1;
						return;
					}
					if (this.scrollDir == 1) {
						slot.frame = 2;
						return;
					}
					slot.frame = 0;
					return;
				}
			}
		} else if (event == 2 && slot.textId == 18) {
			this.musicPlayer.draw(this.display, 8, 107, 8);
			if (this.cursor.phase == 4 || this.cursor.phase == 8) {
				drawResults(this.cursorAnim.x, this.cursorAnim.y, this.display.imageWidth(28) + 20);
			}
			if (this.roster.level > 0 && slot.x == slot.left) {
				// The bar's clip top moves from 68 toward (9 - level) * 7 + 5 as value climbs:
				// level 4 gives 40, and at value 500 clipY is 54.
				int levelY = (9 - this.roster.level) * 7 + 5;
				int clipY = (levelY - 68) * slot.value / 1000 + 68;
				this.display.setClip(0, slot.y + clipY, 0, 0);
				this.display.drawImage(19, slot.x + 13, slot.y + 6, 9);
			}
			// dirty is set so the cursor redraws every frame while this view animates.
			this.cursor.dirty = true;
		}
	}

	/**
	 * Events of the rhythm game, mode 14; the tutorial has already seen them in onMenuEvent.
	 */
	public final void onPlayEvent(int mode, int slotIndex, int event) {
		ItemSlot slot = this.cursor.slots[slotIndex];
		if (event == 4) {
			releaseResources();
			this.cursor.modal = true;
			// Entering frees fonts and the cache and clears any pending gauge value.
			this.timerValue = 0;
			return;
		}
		if (event == 16) {
			this.cursor.modal = false;
			stopSong();
			this.rhythmGame.finish(this.display);
			return;
		}
		if (event == 8) {
			// A false update ends play and opens the scores, mode 15.
			if (!this.rhythmGame.update(this, this.display, this.cursor.frameTime)) {
				this.cursor.select(15);
				return;
			}
		} else if (event == 512) {
			if (slot.textId == 100) {
				this.rhythmGame.begin(this, this.display);
				return;
			}
		} else {
			if (event == 1024) {
				return;
			}
			if (event == 2) {
				if (slot.textId == 100) {
					// Slot 100's image is one quarter; images 101-103 complete a 2 by 2 block to
					// its right and below before the lane is drawn over it.
					int width = this.display.imageWidth(100);
					int height = this.display.imageHeight(100);
					this.display.drawImage(101, slot.x + width, slot.y, 9);
					this.display.drawImage(102, slot.x, slot.y + height, 9);
					this.display.drawImage(103, slot.x + width, slot.y + height, 9);
					this.rhythmGame.drawLane(this, this.display, slot.x, slot.y);
					return;
				}
				if (slot.textId == 108) {
					this.rhythmGame.drawHud(this, this.display, slot.x, slot.y);
					return;
				}
				if (slot.textId == -1) {
					this.rhythmGame.drawHeader(this, this.display, this.roster, 0, this.display.height - 28);
					return;
				}
			} else if (event == 1) {
				// Slot 307 shows only in the fade-in phase; in any other it is hidden with its
				// animation reset.
				if (slot.textId == 307) {
					switch (this.rhythmGame.phase) {
					case TrackPlayer.P_FADE_IN:
						return;
					default:
						slot.animState = 0;
						slot.flags |= 4;
						return;
					}
				}
				if (slot.textId == 289) {
					switch (this.rhythmGame.phase) {
					case TrackPlayer.P_FADE_IN:
						// In fade-in slot 289's frame is 18 plus the player's track slot (307 +
						// slot - 289); a change restarts its animation.
						if (slot.frame != 307 + this.rhythmGame.slot - slot.textId) {
							slot.frame = (byte) (307 + this.rhythmGame.slot - slot.textId);
							slot.timer = 0;
							slot.flags &= -5;
							slot.flags |= 0x10;
							return;
						}
						break;
					case TrackPlayer.P_ACTIVE:
						// A pending value shows as frame value - 289, adjusts the gauge, and stays
						// for 500 ms before hiding.
						if (this.timerValue != 0) {
							slot.frame = (byte) (this.timerValue - slot.textId);
							this.rhythmGame.adjustGauge(this, this.timerValue);
							slot.animState = 0;
							slot.timer = 500;
							slot.flags &= -5;
							slot.flags |= 0x10;
							this.timerValue = 0;
							return;
						}
						if (slot.timer != 0 && slot.animState == 0) {
							slot.timer -= this.cursor.frameTime;
							if (slot.timer <= 0) {
								slot.timer = 0;
								slot.flags |= 4;
								return;
							}
						}
						break;
					case TrackPlayer.P_ALIGN:
						if (slot.frame >= TrackPlayer.RESULT_SPAWN - slot.textId) {
							// The final frame comes from the gauge: gauge*100/GAUGE_LIMIT is a
							// percentage, and dividing by 17 gives 0-5.
							slot.frame = (byte) (this.rhythmGame.gauge * 100 / TrackPlayer.GAUGE_LIMIT / 17);
							slot.animState = 4;
							slot.timer = 0;
							slot.flags &= -5;
							slot.flags |= 0x10;
							return;
						}
						break;
					default:
						slot.frame = 0;
						slot.flags |= 4;
						return;
					}
				} else if (slot.kind == 1) {
					// Kind 1 shows in fade-in once lanesPlayed has all four bits.
					if (this.rhythmGame.phase == TrackPlayer.P_FADE_IN && this.rhythmGame.lanesPlayed == 15) {
						slot.flags &= -5;
						return;
					}
					slot.flags |= 4;
				}
			}
		}
	}

	/**
	 * Figure editor, mode 7: shows the figure, edits settings 7 to 9 and restores them on cancel.
	 */
	public final void onTargetEvent(int mode, int slotIndex, int event) {
		ItemSlot slot = this.cursor.slots[slotIndex];
		if (event == 4) {
			// A missing style becomes 0, and the starting look is kept for cancel.
			if (this.settings[7] == -1) {
				this.settings[7] = 0;
			}
			this.lastMenuValues[0] = this.settings[7];
			this.lastMenuValues[1] = this.settings[8];
			this.lastMenuValues[2] = this.settings[9];
			this.musicPlayer.show(this.display, this.settings[7], this.settings[8], this.settings[9]);
			return;
		}
		if (event == 16) {
			this.musicPlayer.hide(this.display);
			this.display.writeState(this.settings, 13);
			return;
		}
		if (event == 8) {
			// Key 65536 calls random with 4 for the style and 3 for each variant, then updates the
			// figure.
			if (this.display.pressed(65536)) {
				this.settings[7] = this.display.random(4);
				this.settings[8] = this.display.random(3);
				this.settings[9] = this.display.random(3);
				this.musicPlayer.update(this.display, this.settings[7], this.settings[8], this.settings[9]);
				return;
			}
		} else if (event == 256) {
			if (slot.textId == 910) {
				this.display.setValue(910, this.roster.djName);
				return;
			}
		} else if (event == 1) {
			if (slot.textId == 13) {
				this.cursor.scrollPos = 0;
				return;
			}
		} else if (event == 1024) {
			if (slot.textId == 13) {
				this.display.setClip(0, 0, 0, 0);
				// Slot 13 is pinned 103 pixels from the right edge, with images 116 and 117 drawn
				// before clipping to the slot.
				slot.left = (short) (this.display.width - 103);
				slot.x = slot.left;
				this.display.drawImage(116, this.display.width - 8, slot.y + 3, 33);
				this.display.drawImage(117, slot.x + 12, slot.y + 17, 9);
				this.display.setClip(slot.x, slot.y, slot.width, slot.height);
				return;
			}
		} else if (event == 2) {
			if (slot.textId == 114) {
				this.musicPlayer.draw(this.display, slot.x + 3, slot.y + 86, 8);
				return;
			}
			if (slot.textId == 336) {
				if (this.cursor.phase == 4) {
					int style = this.settings[7];
					int textX = this.display.width - 53;
					int textY = slot.y + this.display.lineHeight - 3;
					this.display.setFont(121);
					// The style label is text 337 + style / 2 with the number style % 2 + 1, so
					// style 3 gives text 338 with 2.
					this.display.formatText(911, 337 + style / 2, style % 2 + 1);
					this.display.drawText(911, textX, textY, 0xFFFFFF, 17);
					return;
				}
			} else if (slot.textId == 339) {
				if (this.cursor.phase == 4) {
					int boxX = this.display.width - 53 - 7;
					int boxY = slot.y + this.display.lineHeight - 3;
					// Each swatch is a 15 by 15 box in the loaded figure's colour.
					this.display.fillRect(boxX, boxY, 15, 15, this.musicPlayer.getColorA(), 8421504);
					return;
				}
			} else if (slot.textId == 340 && this.cursor.phase == 4) {
				int boxX = this.display.width - 53 - 7;
				int boxY = slot.y + this.display.lineHeight - 3;
				this.display.fillRect(boxX, boxY, 15, 15, this.musicPlayer.getColorB(), 8421504);
				return;
			}
		} else if (event == 64) {
			// Kind 2 on other slots cancels by restoring the kept look.
			if (slot.textId != 336 && slot.textId != 339 && slot.textId != 340) {
				if (slot.kind == 2) {
					this.settings[7] = this.lastMenuValues[0];
					this.settings[8] = this.lastMenuValues[1];
					this.settings[9] = this.lastMenuValues[2];
				}
			} else if (this.display.pressed(2572)) {
				// On rows 336, 339 and 340 left and right step settings 7, 8 or 9 with wrap at
				// limits 4, 3 and 3, so style 3 plus 1 gives 0; the figure is then updated.
				int step = this.display.pressed(2052) ? 1 : -1;
				int index = slot.textId == 336 ? 7 : slot.textId == 339 ? 8 : 9;
				int limit = slot.textId == 336 ? 4 : slot.textId == 339 ? 3 : 3;
				this.settings[index] += step;
				if (this.settings[index] >= limit) {
					this.settings[index] = 0;
				}
				if (this.settings[index] < 0) {
					this.settings[index] = limit - 1;
				}
				this.musicPlayer.update(this.display, this.settings[7], this.settings[8], this.settings[9]);
				return;
			}
		}
	}

	/**
	 * Results view for mode 26: the same reveal as onSlotEvent, showing goal, bank and coins plus
	 * bank, without changing any progress.
	 */
	public final void onItemEvent(int mode, int slotIndex, int event) {
		ItemSlot slot = this.cursor.slots[slotIndex];
		if (event == 4) {
			this.cursor.modal = true;
			this.display.loadImage(24);
			this.musicPlayer.show(this.display, this.settings[7], this.settings[8], this.settings[9]);
			for (int row = 0; row < 10; row++) {
				this.rowCounts[row] = row <= 6 ? 0 : -1;
			}
			this.rowCounts[0] = this.gig.goal;
			this.rowCounts[5] = this.gig.bank;
			// Row 6 shows coins plus bank without adding the bank to coins.
			this.rowCounts[6] = this.roster.coins + this.rowCounts[5];
			this.scrollDir = 0;
			this.cursorAnim.x = this.display.width + 10;
			this.cursorAnim.y = 40;
			this.resultIndex = 0;
			this.panelTop = 30;
			this.panelBottom = this.display.height - 18;
			return;
		}
		if (event == 16) {
			this.cursor.modal = false;
			this.musicPlayer.hide(this.display);
			this.display.releaseImage(24);
			return;
		}
		if (event == 8) {
			reveal: {
				if (this.cursor.phase == 4) {
					int stopX = this.display.imageWidth(28) + 20;
					if (this.cursorAnim.x <= stopX) {
						do {
							if (this.resultIndex >= 10) {
								break reveal;
							}
							this.resultIndex++;
						} while (this.resultIndex >= 10 || this.rowCounts[this.resultIndex] <= 0);
						this.cursorAnim.x = this.display.width + 10;
					} else {
						this.cursorAnim.x = approach(this.cursorAnim.x, stopX, 3);
					}
				}
			}
			// Unlike onSlotEvent the scroll keys work during a tutorial too.
			int keys = this.display.repeatKeys(8323, this.cursor.frameTime);
			if ((this.scrollDir & 1) == 1 && (keys == 1 || keys == 128)) {
				this.cursorAnim.y += this.display.lineHeight;
			}
			if ((this.scrollDir & 2) == 2 && (keys == 2 || keys == 8192)) {
				this.cursorAnim.y -= this.display.lineHeight;
			}
			return;
		}
		if (event == 1) {
			if (slot.kind == 10 && this.cursor.phase == 4) {
				slot.flags &= -5;
				return;
			}
		} else if (event == 2 && slot.textId == 18) {
			this.musicPlayer.draw(this.display, 8, 107, 8);
			if (this.cursor.phase == 4 || this.cursor.phase == 8) {
				drawResults(this.cursorAnim.x, this.cursorAnim.y, this.display.imageWidth(28) + 20);
			}
			if (this.roster.level > 0) {
				// The level bar is clipped at its final height with no climb.
				this.display.setClip(0, slot.y + 5 + (9 - this.roster.level) * 7, 0, 0);
				this.display.drawImage(19, slot.x + 13, slot.y + 6, 9);
			}
			this.cursor.dirty = true;
		}
	}

	/**
	 * Summary, mode 27: shows lifetime earnings, the best song and the top notes, and plays the
	 * best song.
	 */
	public final void onSummaryEvent(int mode, int slotIndex, int event) {
		ItemSlot slot = this.cursor.slots[slotIndex];
		if (event == 4) {
			this.cursor.modal = true;
			this.display.loadImage(24);
			this.display.loadImage(20);
			this.musicPlayer.show(this.display, this.settings[7], this.settings[8], this.settings[9]);
			for (int row = 0; row < 10; row++) {
				this.rowCounts[row] = row <= 6 ? 0 : -1;
			}
			// Rows 7-9 get the earnings, the best song's index and the number of top notes, which
			// findTopSymbols writes into rowNotesList.
			this.rowCounts[7] = this.roster.totalEarned;
			this.rowCounts[8] = this.roster.findBestSong();
			this.rowCounts[9] = this.roster.findTopSymbols(this.rowNotesList);
			this.scrollDir = 0;
			// Rows here rest at x 15 and slide in from the left; resultIndex 6 makes row 7 the
			// first revealed.
			this.cursorAnim.x = 15;
			this.cursorAnim.y = 70;
			this.panelTop = 65;
			this.panelBottom = this.display.height - 18;
			this.resultIndex = 6;
			playSong(this.rowCounts[8]);
			return;
		}
		if (event == 16) {
			this.cursor.modal = false;
			// Leaving stops the song and clears the effects before freeing images.
			stopSong();
			this.display.effects.clearAll();
			this.display.releaseImage(24);
			this.display.releaseImage(20);
			this.musicPlayer.hide(this.display);
			return;
		}
		if (event == 8) {
			reveal: {
				// A row arrives at x 15; the next one starts only once no effect is active, then
				// begins at minus half the screen width.
				if (this.cursorAnim.x >= 15) {
					do {
						if (this.resultIndex >= 10 || this.display.effects.countActive() != 0) {
							break reveal;
						}
						this.resultIndex++;
					} while (this.resultIndex >= 10);
					this.cursorAnim.x = -this.display.width / 2;
				} else {
					this.cursorAnim.x = approach(this.cursorAnim.x, 15, 3);
				}
			}
			this.display.effects.advance(this.cursor.frameTime);
			int keys = this.display.repeatKeys(8323, this.cursor.frameTime);
			if ((this.scrollDir & 1) == 1 && (keys == 1 || keys == 128)) {
				// Scrolling steps by one line of font 121.
				this.cursorAnim.y += this.display.fontHeight(121);
			}
			if ((this.scrollDir & 2) == 2 && (keys == 2 || keys == 8192)) {
				this.cursorAnim.y -= this.display.fontHeight(121);
			}
			return;
		}
		if (event == 1) {
			if (slot.textId == 5) {
				if (this.scrollDir == 0) {
					slot.flags |= 4;
					return;
				}
				if ((slot.flags & 4) == 4) {
					slot.flags &= -5;
					slot.timer = 0;
				}
				if (this.scrollDir == 2) {
					slot.frame = 1;
					return;
				}
				if (this.scrollDir == 1) {
					slot.frame = 2;
					return;
				}
				slot.frame = 0;
				return;
			}
		} else if (event == 2 && slot.textId == 153) {
			this.display.effects.draw(this.display);
			this.musicPlayer.draw(this.display, this.display.width - 8, this.display.height - 19, 32);
			if (this.cursor.phase == 4 || this.cursor.phase == 8) {
				drawResults(this.cursorAnim.x, this.cursorAnim.y, 15);
			}
		}
	}

	/**
	 * Returns the playlist position of the song, or -1 when it is not listed.
	 */
	public final int playlistIndexOf(int song) {
		// Linear scan over the listed positions only.
		for (int i = 0; i < this.roster.playlistLength; i++) {
			if (this.roster.playlist[i] == song) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Resets the song being edited. songIndex -1 means a new song, and queuedSlot -2 means it gets
	 * a new playlist position when saved.
	 */
	public final void resetEditedSong() {
		this.songIndex = -1;
		this.queuedSlot = -2;
		for (int i = 0; i < 4; i++) {
			this.reelIndexes[i] = 0;
			this.chosenIndexes[i] = -1;
			this.chosenSymbols[i] = -1;
		}
		// Tempo returns to index 2, 115 bpm.
		this.tempoIndex = 2;
	}

	/**
	 * Selects the opening dialog of the item (3-10) and starts it. Other values restart the
	 * current text.
	 */
	public final void showUnlockStart(int item) {
		switch (item) {
		case 3:
			this.dialogText = 621;
			break;
		case 4:
			this.dialogText = 626;
			break;
		case 5:
			this.dialogText = 632;
			break;
		case 6:
			this.dialogText = 639;
			break;
		case 7:
			this.dialogText = 644;
			break;
		case 8:
			this.dialogText = 648;
			break;
		case 9:
			this.dialogText = 653;
			break;
		case 10:
			this.dialogText = 663;
			break;
		default:
			break;
		}
		startDialog(this.dialogText, -1);
	}

	/**
	 * Picks a venue's closing dialog and starts it. Venues 5 and 6 differ by level 5, matching
	 * onSlotEvent's level test for them; other values restart the current text.
	 */
	public final void showUnlockEnd(int item) {
		switch (item) {
		case 3:
			this.dialogText = 664;
			break;
		case 4:
			this.dialogText = 668;
			break;
		case 5:
		case 6:
			if (this.roster.level < 5) {
				this.dialogText = 671;
				break;
			}
			this.dialogText = 674;
			break;
		case 7:
		case 8:
			this.dialogText = 678;
			break;
		case 9:
			this.dialogText = 697;
			break;
		case 10:
			this.dialogText = 700;
			break;
		default:
			break;
		}
		startDialog(this.dialogText, -1);
	}

	public final boolean isExcluded(int id) {
		// Checks entries 1 to excludedIds[0]; a count of 0 matches nothing.
		for (int i = 1; i <= this.excludedIds[0]; i++) {
			if (id == this.excludedIds[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds all shared tables and state, then loads saved songs and progress, resetting either
	 * when missing. start calls it after the subsystems exist.
	 */
	public final void resetSlotsAndMenus() {
		int[] sineValues = { 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
				23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
				44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
				58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
				65220, 65358, 65457, 65516, 65535, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571,
				63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581,
				52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409,
				35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359,
				12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204,
				-12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893,
				-32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464,
				-48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243,
				-59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043,
				-65220, -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276,
				-63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022,
				-56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011,
				-42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557,
				-25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423,
				-4821, -3215, -1608 };
		int[] cosineValues = { 65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228,
				61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660,
				49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302,
				30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616,
				8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359,
				-15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692,
				-35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624,
				-50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913, -60547,
				-61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358,
				-65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571,
				-63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368,
				-54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575,
				-40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586,
				-22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215,
				-1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
				23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
				44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52638, 53581, 54491, 55368, 56212, 57022, 57797,
				58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
				65220, 65358, 65457, 65516 };
		// Both tables have 256 entries and are copied one for one.
		for (int i = 0; i < 256; i++) {
			this.sinTable[i] = sineValues[i];
			this.cosTable[i] = cosineValues[i];
		}
		this.songTicks = 0;
		this.ready = false;
		this.tempoFactors[0] = 70;
		this.tempoFactors[1] = 95;
		this.tempoFactors[2] = 115;
		this.tempoFactors[3] = 140;
		this.tempoIndex = 2;
		// These helpers come from display.resources, so the display must be open.
		this.cursorAnim = this.display.resources.newSourceRect();
		this.inputArea = this.display.resources.newDrawState();
		int[] groupSizes = { 5, 6, 4, 3, 4, 3 };
		for (int i = 0; i < 6; i++) {
			// Each bound adds the group's size to the previous one.
			this.groupBounds[i] = groupSizes[i] + (i > 0 ? this.groupBounds[i - 1] : 0);
		}
		if (this.display.openResource(1066)) {
			// The resource holds four row levels per note, note by note, so noteRows[row][note] is
			// filled in that order.
			for (int note = 0; note < 25; note++) {
				for (int row = 0; row < 4; row++) {
					this.noteRows[row][note] = this.display.data[this.display.dataPos++];
				}
			}
		}
		loadFonts();
		this.display.effects.initialize(this.display);
		this.gig.setup(this.display);
		this.mixer.reset(this.display);
		this.rhythmGame.init(this.display);
		this.roster.allocateSongs(this.display);
		this.elapsedTicks = 0;
		this.lastTicks = 0;
		this.excludedIds[0] = 0;
		this.savedListIndex = -1;
		this.slideState = -1;
		this.ringtonePending = false;
		this.offerPending = false;
		this.queued = false;
		this.prevTier = -1;
		this.enabledKeys = 0;
		// Part i answers to key mask 64, 256, 16384 or 4096.
		int[] keyMasks = { 64, 256, 16384, 4096 };
		for (int i = 0; i < 4; i++) {
			this.partKeys[i] = keyMasks[i];
		}
		// There are 24 values per item: goal, required level, reward, id, six requirements, range
		// low and high, target, style index, x, y and four neighbours.
		int[] slotData = { 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 75, 214, 7, 1, -1, 4, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0,
				0, 63, 0, 144, 288, 0, -1, 2, 3, 8, 0, 1, 7, 15, 15, 0, 0, 0, 0, 0, 0, 63, 0, 36, 347, -1, -1, -1, 1,
				12, 1, 1, 11, 20, 10, 0, 0, 0, 0, 0, 0, 63, 0, 215, 333, 4, -1, 1, 10, 25, 2, 1, 17, 10, 20, 0, 0, 0, 0,
				0, 0, 63, 1, 235, 225, 6, 3, 0, -1, 15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 5, 0, 63, 5, 155, 10, -1, 6, 9, 8,
				15, 3, 1, 12, 5, 5, 0, 20, 0, 5, 5, 0, 63, 3, 247, 116, 5, 4, 7, 8, 30, 5, 1, 19, 5, 5, 20, 5, 5, 5, 7,
				3, 63, 2, 70, 114, 9, 0, -1, 6, 18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 7, 3, 63, 4, 325, 21, -1, 6, 5, -1, 22,
				7, 1, 4, 10, 10, 10, 10, 10, 10, 15, 10, 63, 0, 33, 18, -1, 7, -1, 5, 26, 8, 1, 6, 10, 10, 10, 10, 10,
				10, 20, 20, 63, 0, 321, 361, -1, -1, 3, -1 };
		int[] skillData = { 16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 0, 21, 12, 2, 0, 5, 20, 5, 5, 5, 5, 0, 0, 2, 16, 3, 0, 5, 10, 5,
				10, 5, 10, 5, 0, 42, 12, 3, 0, 5, 5, 5, 20, 5, 5, 5, 0, 8, 15, 5, 0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 15, 5,
				0, 5, 5, 5, 5, 22, 5, 5, 5, 16 };
		int pos = 0;
		// Each venue's 24 values are split: goal, level, reward, requirements, range and target go
		// into defaultVenues, while id, style index, position and neighbours go straight into
		// venues.
		for (int i = 0; i < 11; i++) {
			this.defaultVenues[i] = new SoundSlot();
			this.venues[i] = new SoundSlot();
			this.defaultVenues[i].position = this.display.resources.newSourceRect();
			this.venues[i].position = this.display.resources.newSourceRect();
			this.defaultVenues[i].goal = (byte) slotData[pos++];
			this.defaultVenues[i].requiredLevel = (byte) slotData[pos++];
			this.defaultVenues[i].levelReward = (byte) slotData[pos++];
			this.venues[i].id = (byte) slotData[pos++];
			for (int j = 0; j < 6; j++) {
				this.defaultVenues[i].requirements[j] = (byte) slotData[pos++];
			}
			this.defaultVenues[i].range[0] = (byte) slotData[pos++];
			this.defaultVenues[i].range[1] = (byte) slotData[pos++];
			this.defaultVenues[i].target = (byte) slotData[pos++];
			this.venues[i].styleIndex = (byte) slotData[pos++];
			this.venues[i].position.x = slotData[pos++];
			this.venues[i].position.y = slotData[pos++];
			for (int j = 0; j < 4; j++) {
				this.venues[i].neighbours[j] = (byte) slotData[pos++];
			}
		}
		// venues copy their tunable values from defaultVenues, which keep the defaults.
		resetItemSlots();
		int skillPos = 0;
		// Twelve values per entry: goal, level, reward, six requirements, range low and high, and
		// target.
		for (int i = 0; i < 6; i++) {
			this.nextRoundVenues[i] = new SoundSlot();
			this.nextRoundVenues[i].position = this.display.resources.newSourceRect();
			this.nextRoundVenues[i].goal = (byte) skillData[skillPos++];
			this.nextRoundVenues[i].requiredLevel = (byte) skillData[skillPos++];
			this.nextRoundVenues[i].levelReward = (byte) skillData[skillPos++];
			for (int j = 0; j < 6; j++) {
				this.nextRoundVenues[i].requirements[j] = (byte) skillData[skillPos++];
			}
			this.nextRoundVenues[i].range[0] = (byte) skillData[skillPos++];
			this.nextRoundVenues[i].range[1] = (byte) skillData[skillPos++];
			this.nextRoundVenues[i].target = (byte) skillData[skillPos++];
		}
		this.musicPlayer.init();
		// With no saved songs the starting songs are made; with no saved progress resetProgress
		// rebuilds progress and songs.
		if (this.roster.loadSongs(this.display, 904) == -1) {
			assignStartNotes();
		}
		if (!this.roster.loadProgress(this.display, this.venues)) {
			resetProgress();
		}
	}

	/**
	 * Returns the note in the group with the lowest level below 4 in the row, skipping skip, and
	 * adds it to the roster. Ties keep the first; if none is below 4 note 0 is used. Group 1 scans
	 * notes 5 to 10.
	 */
	public final int pickLowestNote(int group, int row, int skip) {
		int lowest = 4;
		int found = 0;
		for (int note = group > 0 ? this.groupBounds[group - 1] : 0; note < this.groupBounds[group]; note++) {
			if (this.noteRows[row][note] < lowest && note != skip) {
				lowest = this.noteRows[row][note];
				found = note;
			}
		}
		this.roster.addSymbol(this, row, found);
		return found;
	}

	/**
	 * Loads song set 905 and gives songs 0 and 1 their parts; song 1's parts 1 and 3 skip song 0's
	 * picks so the two differ.
	 */
	public final void assignStartNotes() {
		this.roster.loadSongs(this.display, 905);
		this.roster.songs[0].symbols[0] = (byte) pickLowestNote(0, 0, -1);
		this.roster.songs[0].symbols[1] = (byte) pickLowestNote(0, 1, -1);
		this.roster.songs[0].symbols[2] = (byte) pickLowestNote(0, 2, -1);
		this.roster.songs[0].symbols[3] = (byte) pickLowestNote(0, 3, -1);
		this.roster.songs[1].symbols[0] = (byte) pickLowestNote(1, 0, -1);
		this.roster.songs[1].symbols[1] = (byte) pickLowestNote(0, 1, this.roster.songs[0].symbols[1]);
		this.roster.songs[1].symbols[2] = (byte) pickLowestNote(1, 2, -1);
		this.roster.songs[1].symbols[3] = (byte) pickLowestNote(0, 3, this.roster.songs[0].symbols[3]);
		this.roster.clearMarks();
	}

	/**
	 * Order: roster reset, venues to defaults, groups 0 and 1 unlocked to level 1 (mask 3),
	 * starting songs, every song listed in order, then both stores saved.
	 */
	public final void resetProgress() {
		this.roster.reset();
		resetItemSlots();
		unlockNotes(3, 1);
		assignStartNotes();
		this.roster.clearMarks();
		for (int i = 0; i < this.roster.songCount; i++) {
			this.roster.playlist[i] = (byte) i;
		}
		this.roster.playlistLength = (byte) this.roster.songCount;
		this.roster.saveProgress(this.display, this.venues);
		this.roster.saveSongs(this.display);
	}

	/**
	 * Bit g of groupMask unlocks group g: every note at maxLevel or lower is added in each of the
	 * four rows. Mask 40 covers groups 3 and 5, notes 15-17 and 22-24.
	 */
	public final void unlockNotes(int groupMask, int maxLevel) {
		this.roster.unlockedGroups |= groupMask;
		for (int group = 0; group < 6; group++) {
			if ((1 << group & groupMask) != 0) {
				for (int row = 0; row < 4; row++) {
					for (int note = group > 0 ? this.groupBounds[group - 1] : 0; note < this.groupBounds[group]; note++) {
						if (this.noteRows[row][note] <= maxLevel) {
							this.roster.addSymbol(this, row, note);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the defaults and resets every venue's flags so no progress is kept.
	 */
	public final void resetItemSlots() {
		for (int i = 0; i < 11; i++) {
			this.venues[i].goal = this.defaultVenues[i].goal;
			this.venues[i].requiredLevel = this.defaultVenues[i].requiredLevel;
			this.venues[i].levelReward = this.defaultVenues[i].levelReward;
			for (int j = 0; j < 6; j++) {
				this.venues[i].requirements[j] = this.defaultVenues[i].requirements[j];
			}
			this.venues[i].range[0] = this.defaultVenues[i].range[0];
			this.venues[i].range[1] = this.defaultVenues[i].range[1];
			this.venues[i].target = this.defaultVenues[i].target;
			// Items 4 and 7 start with flag 0x80. It multiplies their shown goal by 100 in
			// formatDialogText.
			this.venues[i].flags = (byte) (i != 4 && i != 7 ? 0 : 128);
		}
	}

	/**
	 * Writes the edited parts, scores, tempo and rating into the song and saves both stores.
	 */
	public final void storeSong(int song) {
		for (int i = 0; i < 4; i++) {
			this.roster.songs[song].symbols[i] = (byte) this.playSymbols[i];
			this.roster.songs[song].laneAccuracies[i] = (byte) this.rhythmGame.laneAccuracies[i];
		}
		this.roster.songs[song].tempoIndex = (byte) this.tempoIndex;
		this.roster.songs[song].rating = this.rhythmGame.averageAccuracy;
		this.roster.songs[song].score = this.rhythmGame.weightedScore;
		this.roster.saveSongs(this.display);
		this.roster.saveProgress(this.display, this.venues);
	}

	/**
	 * Removes the song and shifts later songs down by one. Playlist entries above it are
	 * renumbered so they still point at the same songs.
	 */
	public final void removeAt(int song) {
		int position;
		if ((position = playlistIndexOf(this.songIndex)) != -1) {
			this.roster.removeFromPlaylist(position);
		}
		// Playlist entries above the removed song drop by one so they still point at the same
		// songs after the shift.
		for (int i = 0; i < this.roster.playlistLength; i++) {
			if (this.roster.playlist[i] > song) {
				this.roster.playlist[i]--;
			}
		}
		for (int i = song + 1; i < this.roster.songCount; i++) {
			this.roster.songs[i - 1].nameSize = this.roster.songs[i].nameSize;
			this.roster.songs[i - 1].tempoIndex = this.roster.songs[i].tempoIndex;
			this.roster.songs[i - 1].rating = this.roster.songs[i].rating;
			this.roster.songs[i - 1].score = this.roster.songs[i].score;
			this.roster.songs[i - 1].offset = this.roster.songs[i].offset;
			for (int j = 0; j < 4; j++) {
				this.roster.songs[i - 1].symbols[j] = this.roster.songs[i].symbols[j];
				this.roster.songs[i - 1].laneAccuracies[j] = this.roster.songs[i].laneAccuracies[j];
			}
			for (int j = 0; j < 13; j++) {
				this.roster.songs[i - 1].name[j] = this.roster.songs[i].name[j];
			}
		}
		this.roster.songCount--;
	}

	/**
	 * Stops playback and clears both the ready flag and the song clock.
	 */
	public final void stopSong() {
		this.display.stopSound();
		this.ready = false;
		this.songTicks = 0;
	}

	/**
	 * Plays the song as a loop: its four parts and its tempo.
	 */
	public final void playSong(int song) {
		for (int i = 0; i < 4; i++) {
			this.playSymbols[i] = this.roster.songs[song].symbols[i];
		}
		this.tempoIndex = this.roster.songs[song].tempoIndex;
		playMusic(true);
	}

	/**
	 * Builds a type 1 MIDI file in display.midiBuffer from the chosen parts and hands it to the
	 * player. songLength and the player part's timeline are rebuilt while the parts are copied.
	 */
	public final void playMusic(boolean loop) {
		int length = 0;
		int trackCount = 0;
		byte[] buffer = this.display.midiBuffer;
		this.ready = false;
		this.songLength = 0;
		this.looping = loop;
		// MIDI file header "MThd"
		buffer[0] = 77;
		buffer[1] = 84;
		buffer[2] = 104;
		buffer[3] = 100;
		// Header length 6, format 1, a track count patched once the parts are in, and 100 ticks
		// per beat, the rate copyTrackEvents rescales every part to.
		writeInt(buffer, 4, 6, 4);
		writeInt(buffer, 8, 1, 2);
		writeInt(buffer, 10, 0, 2);
		writeInt(buffer, 12, 100, 2);
		length += 14;
		// Microseconds per beat: 115 bpm gives 521739.
		int tempo = 60000000 / this.tempoFactors[this.tempoIndex];
		this.firstTrack = true;
		// The count starts at 1 for the leading chunk that the first appended part supplies.
		trackCount++;
		for (int i = 0; i < 4; i++) {
			int added;
			// Each song picks one of 25 variants per part. Part i reads resource 941 + i*25 +
			// variant, so part 2 with variant 7 reads 998. A value of -1 leaves the part silent.
			if (this.playSymbols[i] != -1 && (added = appendTrack(941 + i * 25 + this.playSymbols[i], buffer, length, i, tempo, loop)) > 0) {
				length += added;
				trackCount++;
			}
		}
		// The real count is patched in; if no part was added the count stays 1 and the song is
		// stopped instead.
		writeInt(buffer, 10, trackCount, 2);
		if (trackCount > 1) {
			if (this.display.soundEnabled) {
				this.songLoaded = this.display.playMidi(buffer, length, this.looping, 1);
			} else {
				// With sound off, nothing is sent to the player. Only the ready flag is set, so
				// the timeout logic in advance still runs.
				this.ready = true;
			}
		} else {
			stopSong();
		}
		this.songTicks = 0;
	}

	/**
	 * Big-endian read of count bytes: bytes 1 and 2 with count 2 give 258.
	 */
	public final int readInt(byte[] bytes, int offset, int count) {
		int read = 0;
		int value = 0;
		while (count-- > 0) {
			value |= (bytes[offset + read++] & 0xff) << 8 * count;
		}
		return value;
	}

	/**
	 * Big-endian write of the low count bytes, returning count: 100 with count 2 writes 0 and 100.
	 */
	public final int writeInt(byte[] bytes, int offset, int value, int count) {
		int written = 0;
		while (count-- > 0) {
			bytes[offset + written++] = (byte) (value >> 8 * count & 0xff);
		}
		return written;
	}

	/**
	 * Writes value as a MIDI variable-length quantity, seven bits per byte, most significant
	 * first, with the top bit set on every byte but the last. 200 packs to 0x4881 and is written
	 * as 0x81 0x48; returns the byte count.
	 */
	public final int writeVarInt(byte[] bytes, int offset, int value) {
		int written = 0;
		int packed = value & 0x7f;
		while ((value >>= 7) != 0) {
			packed = (packed << 8) | (value & 0x7f | 0x80);
		}
		while (true) {
			bytes[offset + written++] = (byte) (packed & 0xff);
			if ((packed & 0x80) == 0) {
				return written;
			}
			packed >>= 8;
		}
	}

	/**
	 * Reads a variable-length quantity into result[0] and returns the bytes used: 0x81 0x48 gives
	 * 200 and 2.
	 */
	public final int readVarInt(byte[] bytes, int offset, int[] result) {
		int read = 0;
		read++;
		if (((result[0] = bytes[offset] & 0xff) & 0x80) != 0) {
			result[0] &= 0x7f;
			byte b;
			do {
				result[0] = (result[0] << 7) + ((b = (byte) (bytes[offset + read++] & 0xff)) & 0x7f);
			} while ((b & 0x80) != 0);
		}
		return read;
	}

	/**
	 * Appends one part from resourceId at offset and returns the bytes added, 0 when the resource
	 * is missing or rejected. The resource holds three chunks: the first is copied only for the
	 * first part, the second is read for settings, and the third is copied as the part's track.
	 */
	public final int appendTrack(int resourceId, byte[] buffer, int offset, int track, int tempo, boolean loop) {
		int added = 0;
		int start = offset;
		if (this.display.openResource(resourceId)) {
			int pos = this.display.dataPos;
			// At offset 10 a standard MIDI header holds the track count, which must be 3 here; the
			// division at 12 drives the rescaling.
			int format = readInt(this.display.data, pos + 10, 2);
			int division = readInt(this.display.data, pos + 12, 2);
			if (format != 3) {
				return 0;
			}
			pos += 14;
			// The first chunk ends at its length plus its 8 byte header.
			int firstEnd = readInt(this.display.data, pos + 4, 4) + pos + 8;
			if (this.firstTrack) {
				while (pos < firstEnd) {
					buffer[offset++] = this.display.data[pos++];
				}
				this.firstTrack = false;
			} else {
				pos = firstEnd;
			}
			// Exclusions and the note window start fresh for each part before the second chunk can
			// set them.
			this.excludedIds[0] = 0;
			this.noteWindow = 20;
			int trackStart = scanTrack(pos, division, track, tempo, true);
			// Only the player's part builds the rhythm timeline.
			if (track == this.rhythmGame.slot) {
				buildNoteTimeline(trackStart, division, tempo);
			}
			int end = copyTrackEvents(trackStart, division, buffer, offset, track, tempo, loop);
			// The chunk length is patched to the bytes written minus the 8 byte header.
			writeInt(buffer, offset + 4, end - offset - 8, 4);
			added = end - start;
		}
		return added;
	}

	/**
	 * Reads decimal digits at offset into a number, stopping at the first non-digit: "12," gives
	 * 12 and no digits give 0.
	 */
	public final int parseNumber(byte[] bytes, int offset) {
		int value = 0;
		for (; bytes[offset] >= 48 && bytes[offset] <= 57; offset++) {
			value = value * 10 + (bytes[offset] - 48);
		}
		return value;
	}

	/**
	 * Walks one track chunk, reading a text meta event (type 1) for the exclusion list and note
	 * window when readMeta is set, and returns the chunk's end, which is where the next chunk
	 * starts.
	 */
	public final int scanTrack(int start, int division, int track, int tempo, boolean readMeta) {
		int status = 0;
		int pos = start;
		int end = readInt(this.display.data, pos + 4, 4) + pos + 8;
		pos += 8;
		int[] value = new int[1];
		while (pos < end) {
			pos += readVarInt(this.display.data, pos, value);
			int event;
			// A 255 byte starts a meta event: a type, a variable length, then the data.
			if ((event = readInt(this.display.data, pos++, 1)) == 255) {
				int metaType = readInt(this.display.data, pos++, 1);
				int metaStart = pos + readVarInt(this.display.data, pos, value);
				if (metaType == 1 && readMeta) {
					// After marker 908 come a count and comma-separated ids, and after marker 909
					// the window in ms. Digits 3,36,38,36 store 36 and 38 and leave a count of 2.
					int textPos = this.display.indexOf(this.display.data, metaStart, 908) + this.display.textLength(908);
					int count = parseNumber(this.display.data, textPos);
					this.excludedIds[0] = 0;
					for (int i = 0; i < count; i++) {
						for (; this.display.data[textPos] != 44; textPos++) {
						}
						int id = parseNumber(this.display.data, ++textPos);
						// An id already in the list is not stored again, nor counted.
						if (!isExcluded(id)) {
							this.excludedIds[++this.excludedIds[0]] = id;
						}
					}
					int windowPos = this.display.indexOf(this.display.data, metaStart, 909) + this.display.textLength(909);
					this.noteWindow = parseNumber(this.display.data, windowPos);
				}
				pos = metaStart + value[0];
				continue;
			}
			// Other system events skip their length-prefixed data and clear running status.
			if (event >= 240) {
				pos = pos + readVarInt(this.display.data, pos, value) + value[0];
				status = 0;
				continue;
			}
			// A status byte sets running status and its first data byte is skipped; otherwise the
			// byte just read was that data byte.
			if (event >= 128) {
				status = event;
				pos++;
			}
			// Statuses 0xC0-0xDF carry one data byte and are done; status 0 means there is no
			// status to run on.
			if (status >= 192 && status < 224 || status == 0) {
				continue;
			}
			value[0] = readInt(this.display.data, pos++, 1);
		}
		return end;
	}

	/**
	 * Builds the rhythm game's timeline from the player's track: tap notes of kind 0, and holds of
	 * 600 ms or more made into a head (1), ticks every 200 ms (2) and an end (3). It stops at 200
	 * notes.
	 */
	public final void buildNoteTimeline(int start, int division, int tempo) {
		int status = 0;
		int ticks = 0;
		int heldNote = -1;
		int holdStart = 0;
		int lastTime = -10000;
		this.rhythmGame.noteCount = 0;
		this.rhythmGame.noteStart = 0;
		int pos = start;
		int end = readInt(this.display.data, pos + 4, 4) + pos + 8;
		pos += 8;
		int[] value = new int[1];
		while (pos < end) {
			pos += readVarInt(this.display.data, pos, value);
			ticks += value[0];
			// scaled is in hundredths of a beat and time in ms, split by whole beats so the
			// product with tempo stays small. Division 96, tick 192, 521739 microseconds per beat:
			// scaled 200, time 1043.
			int scaled = ticks * 100 / division;
			int time = (scaled / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100) / 1000;
			int event;
			if ((event = readInt(this.display.data, pos++, 1)) == 255) {
				pos++;
				pos = pos + readVarInt(this.display.data, pos, value) + value[0];
				continue;
			}
			if (event >= 240) {
				pos = pos + readVarInt(this.display.data, pos, value) + value[0];
				status = 0;
				continue;
			}
			int note = event;
			if (event >= 128) {
				status = event;
				note = readInt(this.display.data, pos++, 1);
			}
			if (status >= 192 && status < 224 || status == 0) {
				continue;
			}
			value[0] = readInt(this.display.data, pos++, 1);
			// A note-on with velocity above 0 for a note not excluded. A held note ends here
			// first, as a note-off would end it.
			if ((status & 0xf0) == 144 && value[0] > 0 && !isExcluded(note)) {
				if (heldNote != -1) {
					heldNote = -1;
					int count = this.rhythmGame.noteCount;
					// A hold from 1000 to 1700 ms keeps its head at 1000, gets ticks at 1200 and
					// 1400, and the last tick becomes the end.
					if (time - holdStart >= 600) {
						this.rhythmGame.noteKinds[count - 1] = 1;
						for (holdStart = this.rhythmGame.noteTimes[count - 1] + 200; holdStart < time - 200 && this.rhythmGame.noteCount < 200; holdStart += 200) {
							this.rhythmGame.noteTimes[count] = holdStart;
							this.rhythmGame.noteKinds[count++] = 2;
							this.rhythmGame.noteCount++;
						}
						this.rhythmGame.noteKinds[count - 1] = 3;
						lastTime = time - 200;
						if (this.rhythmGame.noteCount >= 200) {
							return;
						}
					}
				}
				int before = this.rhythmGame.noteCount;
				int after = before;
				// A note is added only at least noteWindow and over 50 ms after the last; one in
				// between starts a hold without adding a note.
				if (time - lastTime >= this.noteWindow) {
					if (time - lastTime > 50) {
						this.rhythmGame.noteTimes[after] = time;
						this.rhythmGame.noteKinds[after++] = 0;
						lastTime = time;
					}
					if (heldNote == -1) {
						heldNote = note;
						holdStart = lastTime;
					}
				}
				if (before != after) {
					this.rhythmGame.noteCount++;
					if (this.rhythmGame.noteCount >= 200) {
						return;
					}
				}
				continue;
			}
			// A note-off, or a note-on with velocity 0, ends the hold only for the held note.
			if (((status & 0xf0) == 144 && value[0] == 0 || (status & 0xf0) == 128) && !isExcluded(note) && note == heldNote) {
				heldNote = -1;
				int count = this.rhythmGame.noteCount;
				if (time - holdStart >= 600) {
					this.rhythmGame.noteKinds[count - 1] = 1;
					for (holdStart = this.rhythmGame.noteTimes[count - 1] + 200; holdStart < time - 200 && this.rhythmGame.noteCount < 200; holdStart += 200) {
						this.rhythmGame.noteTimes[count] = holdStart;
						this.rhythmGame.noteKinds[count++] = 2;
						this.rhythmGame.noteCount++;
					}
					this.rhythmGame.noteKinds[count - 1] = 3;
					lastTime = holdStart - 200;
					if (this.rhythmGame.noteCount >= 200) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Copies one track chunk into buffer at offset and returns the end offset. Deltas are rescaled
	 * to 100 ticks per beat, tempo events are replaced, and note velocities are forced.
	 * songLength is raised to the last event's time in ms.
	 */
	public final int copyTrackEvents(int start, int division, byte[] buffer, int offset, int track, int tempo, boolean loop) {
		int pos = start;
		int end = readInt(this.display.data, pos + 4, 4) + pos + 8;
		int out = offset;
		// The 8 byte chunk header is copied as is; appendTrack patches its length afterwards.
		for (int i = 0; i < 8; i++) {
			buffer[out++] = this.display.data[pos++];
		}
		int status = 0;
		int ticks = 0;
		int lastScaled = 0;
		int[] value = new int[1];
		while (pos < end) {
			pos += readVarInt(this.display.data, pos, value);
			ticks += value[0];
			// Each delta is a difference of absolute rescaled times, so truncation does not build
			// up: with division 96, ticks 48 and 96 give 50 and 100.
			int scaled = ticks * 100 / division;
			int time;
			// songLength keeps the latest event time over all parts.
			if ((time = (scaled / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100) / 1000) > this.songLength) {
				this.songLength = time;
			}
			out += writeVarInt(buffer, out, scaled - lastScaled);
			lastScaled = scaled;
			int event = readInt(this.display.data, pos, 1);
			buffer[out++] = this.display.data[pos++];
			if (event == 255) {
				int metaType = readInt(this.display.data, pos, 1);
				buffer[out++] = this.display.data[pos++];
				int remaining = readVarInt(this.display.data, pos, value) + value[0];
				// A tempo event (type 81) keeps its place but its data becomes 3 bytes of the
				// chosen tempo.
				if (metaType == 81) {
					// replace the tempo event with the selected tempo
					while (remaining-- > 0) {
						pos++;
					}
					int newTempo = 60000000 / this.tempoFactors[this.tempoIndex];
					buffer[out++] = 3;
					out += writeInt(buffer, out, newTempo, 3);
				} else {
					while (remaining-- > 0) {
						buffer[out++] = this.display.data[pos++];
					}
				}
				status = 0;
				continue;
			}
			if (event >= 240) {
				int remaining = readVarInt(this.display.data, pos, value) + value[0];
				while (remaining-- > 0) {
					buffer[out++] = this.display.data[pos++];
				}
				status = 0;
				continue;
			}
			if (event >= 128) {
				status = event;
				buffer[out++] = this.display.data[pos++];
			}
			if (status >= 192 && status < 224 || status == 0) {
				continue;
			}
			value[0] = readInt(this.display.data, pos++, 1);
			// Note-on velocities become 63 for other parts when not looping, and 127 otherwise.
			if ((status & 0xf0) == 144 && value[0] > 0) {
				if (!loop && track != this.rhythmGame.slot) {
					value[0] = 63;
				} else {
					value[0] = 127;
				}
			}
			out += writeInt(buffer, out, value[0], 1);
		}
		// end of track meta event
		buffer[out++] = 0;
		buffer[out++] = -1;
		buffer[out++] = 47;
		buffer[out++] = 0;
		return out;
	}

	/**
	 * Moves current toward target by the number of speed-ms boundaries crossed this frame, so slow
	 * speeds still move and no fraction is lost. Speed 3, lastTicks 100, elapsedTicks 116: 38 - 33
	 * = 5. The result stops at target.
	 */
	public final int approach(int current, int target, int speed) {
		int divisor = Canvas2.max(speed, 1);
		int step = this.elapsedTicks / divisor - this.lastTicks / divisor;
		if (current < target) {
			current = Canvas2.min(current + step, target);
		} else if (current > target) {
			current = Canvas2.max(current - step, target);
		}
		return current;
	}

	/**
	 * Returns the first group whose bound is above the note: note 12 gives 2 with bounds 5, 11,
	 * 15; 25 or more gives 5 and negative notes give 0.
	 */
	public final int noteGroup(int note) {
		for (int i = 0; i < 6; i++) {
			if (note < this.groupBounds[i]) {
				return i;
			}
		}
		return 5;
	}

	/**
	 * Multi-tap mapping from key masks to ASCII: 0x20 gives '0', 0x40 '1', masks 0x80 to 0x4000
	 * the letters of keys 2 to 9, and 0x10000 a space. Other keys give 0.
	 */
	public final int keyToChar(int key) {
		int digit = 0;
		int first = 0;
		int last = 0;
		if ((key & 0x20) == 32) {
			return 48;
		}
		if ((key & 0x40) == 64) {
			return 49;
		}
		if ((key & 0x80) == 128) {
			first = 97;
			last = 99;
			digit = 50;
		} else if ((key & 0x100) == 256) {
			first = 100;
			last = 102;
			digit = 51;
		} else if ((key & 0x200) == 512) {
			first = 103;
			last = 105;
			digit = 52;
		} else if ((key & 0x400) == 1024) {
			first = 106;
			last = 108;
			digit = 53;
		} else if ((key & 0x800) == 2048) {
			first = 109;
			last = 111;
			digit = 54;
		} else if ((key & 0x1000) == 4096) {
			first = 112;
			last = 115;
			digit = 55;
		} else if ((key & 0x2000) == 8192) {
			first = 116;
			last = 118;
			digit = 56;
		} else if ((key & 0x4000) == 16384) {
			first = 119;
			last = 122;
			digit = 57;
		} else if ((key & 0x10000) == 65536) {
			return 32;
		}
		int result = 0;
		if (digit != 0) {
			if (this.inputMode == 3) {
				return digit;
			}
			// The previous character is lower-cased for the compare; digits and space are kept.
			int previous = this.lastChar <= 57 ? this.lastChar : this.lastChar | 0x20;
			boolean sameKey = key == this.lastKey;
			// Pressing the same key cycles its letters then its digit: key 0x80 gives a, b, c, 2,
			// then a again. A different key starts at its first letter.
			if (sameKey && previous == last) {
				result = digit;
			} else if (sameKey && previous != digit) {
				result = previous + 1;
			} else {
				result = first;
			}
			// Mode 2 capitalises every letter and mode 0 only at the start or after a space;
			// digits stay as they are.
			if (result != digit && (this.inputMode == 2 || this.inputMode == 0 && (this.inputCaret == 0 || this.inputBuffer[this.inputCaret - 1] == 32))) {
				result -= 32;
			}
		}
		return result;
	}

	/**
	 * Tutorial hook for the menu events. It returns true when the tutorial fully handled the
	 * event, so onMenuEvent skips its own handling. With tutorialMode 0 it never intercepts.
	 */
	public final boolean handleSpecial(int mode, int slotIndex, int event) {
		if (this.tutorialMode == 0) {
			return false;
		}
		// isFinished returns false, so this early exit does not fire.
		if (mode == 8 && event == 8 && this.display.pressed(-1) && isFinished()) {
			return true;
		}
		ItemSlot slot = this.cursor.slots[slotIndex];
		switch (this.tutorialMode) {
		case 1:
			// Tutorial mode 1 runs only in the venue map, mode 8: steps 0-3 introduce and take the
			// player's name, step 4 waits for mode 7 to close, steps 5-6 run more dialogs, and
			// step 7 guides the first venue choice.
			if (mode != 8) {
				return false;
			}
			if (this.tutorialStep == 0) {
				// Step 0 clears the name, gives the starting parts, and sets venue 2's level need
				// to 1.
				if (event == 4) {
					this.inputSource[0] = 0;
					assignStartNotes();
					this.venues[2].requiredLevel = 1;
					return false;
				}
				if (event == 256) {
					// Kinds 1 and 2 are hidden and slot 173 shown.
					if (slot.kind != 1 && slot.kind != 2) {
						if (slot.textId == 173) {
							slot.flags &= -5;
						} else if (slot.kind == 3) {
							int index = slot.value;
							if (this.roster.level < this.venues[index].requiredLevel) {
								slot.textId = 160;
							} else if ((this.venues[index].flags & 2) == 2) {
								slot.textId = 159;
							}
						}
					} else {
						slot.flags |= 4;
					}
				} else if (event == 8) {
					// The first per-frame event moves on to step 1.
					this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
					this.tutorialStep++;
				} else if (event == 1024 && slot.textId == 173) {
					// A black band is drawn behind slot 173, four half-line heights plus margins
					// tall.
					int half = this.display.fontHeight(slot.font) / 2;
					this.display.fillRect(0, slot.y - half - 5, this.display.width, half * 4 + 11, 0, 0);
				}
				return true;
			}
			if (this.tutorialStep == 1) {
				if (event == 1) {
					if (slot.textId == 173) {
						slot.flags |= 4;
					} else if (slot.textId == -2) {
						if ((slot.flags & 4) == 4) {
							// Dialog 467-468 runs, then 469 with a name field placed below the
							// box's centre in font 120.
							startDialog(467, 469);
							slot.flags &= -5;
						} else if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								startDialog(469, 470);
								beginTextInput(59, this.display.height / 2 - 50 + 25 + this.display.fontHeight(120) * 2, 100, 20, 120);
								this.tutorialStep++;
							}
						} else {
							scrollDialog();
						}
					}
				} else if (event == 8) {
					this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
				} else if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				return true;
			}
			if (this.tutorialStep == 2) {
				if (event == 1) {
					if (slot.textId == -2) {
						handleTextInput(this.cursor.frameTime);
						if (this.display.pressed(1040)) {
							// The name is accepted only when non-empty and its dialog is done; it
							// is copied to djName and saved before dialog 470-472.
							if (this.display.textLength(this.inputBuffer, 0) > 0 && nextDialogPage()) {
								this.display.copyText(this.roster.djName, 0, this.inputBuffer, 0);
								this.roster.saveProgress(this.display, this.venues);
								this.tutorialStep++;
								startDialog(470, 473);
							}
						} else {
							scrollDialog();
						}
					}
				} else if (event == 8) {
					this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
				} else if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
					// The entry mode label, field box and text are drawn over the dialog.
					this.display.drawText(448 + this.inputMode, this.inputArea.x + this.inputArea.width, this.inputArea.y, 16776960, 36);
					this.display.fillRect(this.inputArea.x, this.inputArea.y, this.inputArea.width, this.inputArea.height, 0, 16777215);
					drawTextInput();
				}
				return true;
			}
			if (this.tutorialStep == 3) {
				if (event == 1) {
					if (slot.textId == -2) {
						if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								this.tutorialStep++;
								// After the dialog the figure editor, mode 7, opens.
								this.cursor.select(7);
							}
						} else {
							scrollDialog();
						}
					}
				} else if (event == 8) {
					this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
				} else if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				return true;
			}
			if (this.tutorialStep == 4) {
				// Leaving the map for mode 7 moves to step 5 and saves the step.
				if (event == 16) {
					this.tutorialStep++;
					setTutorialStep(this.tutorialMode, this.tutorialStep);
					return false;
				}
				break;
			}
			if (this.tutorialStep == 5) {
				if (event == 4) {
					return false;
				}
				if (event == 256) {
					if (slot.kind != 1 && slot.kind != 2) {
						if (slot.kind == 3) {
							int index = slot.value;
							if (this.roster.level < this.venues[index].requiredLevel) {
								slot.textId = 160;
							} else if ((this.venues[index].flags & 2) == 2) {
								slot.textId = 159;
							}
						}
					} else {
						slot.flags |= 4;
					}
				} else if (event == 8) {
					this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
				} else if (event == 1) {
					if (slot.textId == -2) {
						if ((slot.flags & 4) == 4) {
							// Dialog 473-475 runs, then 476 onward.
							startDialog(473, 476);
							slot.flags &= -5;
						} else if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								startDialog(476, -1);
								this.tutorialStep++;
							}
						} else {
							scrollDialog();
						}
					}
				} else if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				return true;
			}
			if (this.tutorialStep == 6) {
				if (event == 16) {
					return false;
				}
				if (event == 8) {
					this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
				} else if (event == 1) {
					if (slot.textId == -2) {
						if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								slot.flags |= 4;
								this.tutorialStep++;
								// Finishing moves to step 7 and saves it.
								setTutorialStep(this.tutorialMode, this.tutorialStep);
							}
						} else {
							scrollDialog();
						}
					}
				} else if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				return true;
			}
			if (this.tutorialStep == 7) {
				if (event == 16) {
					// Leaving the map for the mixer hands over to tutorial mode 2.
					if (this.cursor.nextMode == 11) {
						setTutorialStep(2, 0);
					}
					break;
				}
				if (event == 1) {
					if (slot.kind == 2) {
						slot.flags &= -5;
					}
					break;
				}
				if (event == 64 && slot.kind == 1) {
					// Activating stores the position; venue 0 takes action 11 and venue 1 action
					// 17.
					this.settings[12] = this.cursor.selectedIndex;
					this.settings[11] = this.cursor.pageIndex;
					if (this.settings[10] == 0) {
						slot.action = 11;
					} else if (this.settings[10] == 1) {
						slot.action = 17;
					}
					return true;
				}
			}
			break;
		case 2:
			// Tutorial mode 2 runs in the mixer, mode 11; entering the venue map sends the player
			// back to mode 1 step 7.
			if (mode != 11) {
				if (mode == 8) {
					setTutorialStep(1, 7);
				}
				return false;
			}
			if (event == 4) {
				// Entering resets the edited song at step 0 or 1, and step 3 drops back to 2 with
				// the picks cleared.
				if (this.tutorialStep == 0) {
					resetEditedSong();
				}
				switch (this.tutorialStep) {
				case 1:
					this.tutorialStep = 0;
					resetEditedSong();
					break;
				case 3:
					this.tutorialStep = 2;
					for (int i = 0; i < 4; i++) {
						this.rememberedPicks[i] = -1;
					}
					break;
				default:
					break;
				}
				break;
			}
			if (event == 16) {
				// Leaving for mode 14 hands over to tutorial mode 3.
				if (this.cursor.nextMode == 14) {
					setTutorialStep(3, 0);
				}
				break;
			}
			if (event == 8) {
				// Input is flushed each frame except at step 2.
				if (this.tutorialStep != 2) {
					this.display.flush();
				}
				break;
			}
			if (event == 1) {
				if (slot.kind != 1 && slot.kind != 2) {
					if (slot.textId == -2) {
						if ((slot.flags & 4) == 4) {
							if (this.tutorialStep == 0) {
								startDialog(477, 479);
								slot.flags &= -5;
								break;
							}
							// At step 2 with all four parts active, the loop sets same to 1 at the
							// first part equal to its remembered pick, so a dialog starts only
							// when every part differs; the picks are then remembered.
							if (this.tutorialStep == 2 && this.mixer.activeMask == 15) {
								int same = 0;
								int i = 0;
								for (; i < 4 && same == 0; same = this.playSymbols[i] == this.rememberedPicks[i] ? 1 : 0, i++) {
								}
								if (same == 0) {
									for (int j = 0; j < 4; j++) {
										this.rememberedPicks[j] = this.playSymbols[j];
									}
									slot.flags &= -5;
									// Unless the last range ended at 486, the dialog starts at
									// 491.
									if (this.dialogEnd != 486) {
										this.dialogText = 491;
									}
									startDialog(this.dialogText, -1);
									slot.timer = 0;
									this.tutorialStep++;
								}
							}
							break;
						}
						if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								// After 477-478 the mixer updates, dialog 479 runs and the step
								// moves to 1; after 479 comes 480-485; an end at 486 moves to step
								// 2 with picks cleared; any other end steps back to await new
								// picks.
								if (this.dialogEnd == 479) {
									this.mixer.update(this, this.display, this.roster, this.cursor.frameTime);
									startDialog(479, 480);
									this.tutorialStep++;
									break;
								}
								if (this.dialogEnd == 480) {
									startDialog(480, 486);
									break;
								}
								if (this.dialogText == 486) {
									for (int i = 0; i < 4; i++) {
										this.rememberedPicks[i] = -1;
									}
									slot.flags |= 4;
									this.display.flush();
									this.tutorialStep++;
									break;
								}
								slot.flags |= 4;
								this.display.flush();
								this.tutorialStep--;
							}
							break;
						}
						scrollDialog();
					}
					break;
				}
				// Other slots stay hidden except at step 2, where kind 2 shows.
				if (this.tutorialStep != 2) {
					slot.flags |= 4;
					return true;
				}
				if (slot.kind == 2) {
					slot.flags &= -5;
				}
				break;
			}
			if (event == 2 && slot.textId == -2) {
				playEffect(slot.x, slot.y, slot.left);
			}
			break;
		case 3:
			// Tutorial mode 3 covers the rhythm game (14) and song list (16); entering the map at
			// step 3 hands over to mode 4 and resets venue 2's level need, otherwise it returns to
			// mode 1 step 7.
			if (mode != 14 && mode != 16) {
				if (mode == 8) {
					if (this.tutorialStep == 3) {
						setTutorialStep(4, 0);
						this.venues[2].requiredLevel = 0;
					} else {
						setTutorialStep(1, 7);
					}
				}
				return false;
			}
			if (event == 4) {
				switch (this.tutorialStep) {
				case 1:
					this.tutorialStep = 0;
					break;
				case 2:
					// Steps 2 and 3 save progress and settings on entering.
					this.roster.saveProgress(this.display, this.venues);
					this.display.writeState(this.settings, 13);
					break;
				case 3:
					this.roster.saveProgress(this.display, this.venues);
					this.display.writeState(this.settings, 13);
					break;
				default:
					break;
				}
				break;
			}
			if (event == 16) {
				if (this.tutorialStep == 3) {
					setTutorialStep(4, 0);
				}
				break;
			}
			if (event == 8) {
				// Step 0 swallows per-frame events, so the game does not update during the dialog.
				if (this.tutorialStep == 0) {
					return true;
				}
				// Pushes the turn timer 2000 ms negative once, which holds back startSongClock
				// while the countdown runs.
				if (this.tutorialStep == 1 && this.rhythmGame.lanesPlayed != 0 && this.songTicks > -2000) {
					this.songTicks = -2000;
					this.cursor.dialogActive = true;
					return true;
				}
				break;
			}
			if (event == 1) {
				if (slot.kind != 1 && slot.kind != 2) {
					if (slot.textId == -2) {
						if ((slot.flags & 4) == 4) {
							if (this.tutorialStep == 0) {
								startDialog(492, 495);
								slot.flags &= -5;
								break;
							}
							if (this.tutorialStep == 1) {
								if (this.cursor.dialogActive) {
									slot.flags &= -5;
									// Dialog 495-503 starts only while dialogActive is on, which
									// the -2000 hold above sets.
									startDialog(495, 504);
									slot.timer = 0;
								}
								break;
							}
							if (this.tutorialStep == 2 && mode == 16) {
								slot.flags &= -5;
								startDialog(506, -1);
							}
							break;
						}
						if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								slot.flags |= 4;
								if (this.tutorialStep == 1) {
									// Finishing the step 1 dialog starts play: window 2000, phase
									// 1, and a one-shot song.
									this.rhythmGame.windowLimit = 2000;
									this.rhythmGame.phase = 1;
									playMusic(false);
								}
								this.tutorialStep++;
								if (this.tutorialStep == 3) {
									setTutorialStep(this.tutorialMode, this.tutorialStep);
								}
							}
							break;
						}
						scrollDialog();
					}
					break;
				}
				if (this.cursor.dialogActive) {
					slot.flags |= 4;
				} else {
					if (this.tutorialStep >= 2) {
						slot.flags &= -5;
					}
					// In mode 16 kind 1 stays hidden at list positions 8 and 9, and activating
					// kind 3 there is blocked below.
					if (mode == 16 && slot.kind == 1 && (this.cursor.selectedIndex == 8 || this.cursor.selectedIndex == 9)) {
						slot.flags |= 4;
					}
				}
				return true;
			}
			if (event == 2) {
				if (slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				break;
			}
			if (event == 64 && mode == 16 && slot.kind == 3 && (this.cursor.selectedIndex == 8 || this.cursor.selectedIndex == 9)) {
				slot.action = 0;
				return true;
			}
			break;
		case 4:
			// Tutorial mode 4 covers the map, the round and its results (8, 10, 25); entering the
			// song list returns to mode 3 step 3.
			if (mode != 8 && mode != 10 && mode != 25) {
				if (mode == 16) {
					setTutorialStep(3, 3);
				}
				return false;
			}
			if (event == 4) {
				if (mode == 8) {
					// Re-entering the map at step 9 ends the tutorial; otherwise it restarts at
					// step 0 with venue 2 reachable.
					if (this.tutorialStep == 9) {
						setTutorialStep(0, 0);
						return false;
					}
					this.tutorialStep = 0;
					this.venues[2].requiredLevel = 0;
					break;
				}
				if (mode == 10) {
					// Re-entering a round restores the step's state: step 3 goes back to 2, step 5
					// resumes its dialog at 521 unless past 525, step 6 puts back the remembered
					// parts, and steps 5-7 set phase 2.
					switch (this.tutorialStep) {
					case 3:
						this.tutorialStep = 2;
						break;
					case 5:
						if (this.dialogText < 525) {
							this.dialogText = 521;
							this.cursor.dialogActive = true;
						}
						this.gig.phase = 2;
						break;
					case 6:
						for (int i = 0; i < 4; i++) {
							this.playSymbols[i] = this.rememberedPicks[i];
						}
						this.gig.phase = 2;
						break;
					case 7:
						this.gig.phase = 2;
						break;
					default:
						break;
					}
				}
				break;
			}
			if (event == 16) {
				break;
			}
			if (this.tutorialStep == 0) {
				// Step 0: activating kind 1 on venue 2 is taken by the tutorial and moves to step
				// 1.
				if (event == 64 && slot.kind == 1 && this.settings[10] == 2) {
					this.tutorialStep++;
					return true;
				}
				break;
			}
			if (this.tutorialStep == 1) {
				if (event == 1) {
					if (slot.kind == 1 || slot.kind == 2) {
						slot.flags |= 4;
						return true;
					}
					if (slot.textId == -2) {
						if ((slot.flags & 4) == 4) {
							// Dialog 508-509 runs, then the round opens.
							startDialog(508, 510);
							slot.flags &= -5;
						} else if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								slot.flags |= 4;
								this.tutorialStep++;
								this.cursor.select(10);
								return true;
							}
						} else {
							scrollDialog();
						}
					}
				} else if (event == 2) {
					if (slot.textId == -2) {
						playEffect(slot.x, slot.y, slot.left);
					}
				} else if (event == 8) {
					this.settings[10] = this.cursor.slots[this.cursor.selectedIndex].value;
				}
				return true;
			}
			if (this.tutorialStep == 2) {
				if (event == 1) {
					if (slot.kind != 1 && slot.kind != 2) {
						if (slot.textId == -2) {
							if ((slot.flags & 4) == 4) {
								// Step 2 pauses the round (phase 0, ticker and hint cleared) for
								// dialog 510-516 and resumes it with phase 1 after.
								startDialog(510, 517);
								this.gig.phase = 0;
								this.gig.tickerTextId = 0;
								this.gig.hintTimer = 0;
								slot.flags &= -5;
								break;
							}
							if (this.display.pressed(1040)) {
								if (nextDialogPage()) {
									slot.flags |= 4;
									this.tutorialStep++;
									this.gig.phase = 1;
									this.cursor.dialogActive = true;
								}
								break;
							}
							scrollDialog();
						}
						break;
					}
					slot.flags |= 4;
					return true;
				}
				if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				break;
			}
			if (this.tutorialStep == 3) {
				if (event == 1) {
					if (slot.kind != 1 && slot.kind != 2) {
						if (slot.textId == -2) {
							if ((slot.flags & 4) == 4) {
								// Steps 3 and 4 wait for the round's panel to be in place before
								// their dialogs.
								if (this.gig.panelInPlace) {
									slot.timer = 0;
									startDialog(517, 520);
									this.gig.phase = 0;
									this.gig.tickerTextId = 0;
									this.gig.hintTimer = 0;
									slot.flags &= -5;
								}
								break;
							}
							if (this.display.pressed(1040)) {
								if (nextDialogPage()) {
									slot.flags |= 4;
									this.tutorialStep++;
									this.gig.phase = 1;
									this.display.flush();
									return true;
								}
								break;
							}
							scrollDialog();
						}
						break;
					}
					slot.flags |= 4;
					return true;
				}
				if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				break;
			}
			if (this.tutorialStep == 4) {
				if (event == 1) {
					if (slot.kind != 1 && slot.kind != 2) {
						if (slot.textId == -2) {
							if ((slot.flags & 4) == 4) {
								if (this.cursor.dialogActive && this.gig.panelInPlace) {
									slot.timer = 0;
									startDialog(520, 521);
									this.gig.phase = 0;
									this.gig.tickerTextId = 0;
									this.gig.hintTimer = 0;
									slot.flags &= -5;
								}
								break;
							}
							if (this.display.pressed(1040)) {
								if (nextDialogPage()) {
									slot.flags |= 4;
									this.gig.phase = 1;
									this.display.flush();
									return true;
								}
								break;
							}
							scrollDialog();
						}
						break;
					}
					if (this.cursor.dialogActive) {
						slot.flags |= 4;
						break;
					}
					slot.flags &= -5;
					break;
				}
				if (event == 2) {
					if (slot.textId == -2) {
						playEffect(slot.x, slot.y, slot.left);
					}
					break;
				}
				if (event == 64 && slot.kind == 1) {
					this.cursor.dialogActive = true;
					// Step 4 advances only when all four parts of the queued song are in group 0.
					this.songIndex = this.roster.playlist[this.queuedSlot];
					this.roster.copySongSymbols(this.songIndex, this.playSymbols);
					for (int i = 0; i < 4; i++) {
						// Step 4 only advances when all four parts of the picked song come from
						// group 0.
						if (noteGroup(this.playSymbols[i]) != 0) {
							return true;
						}
					}
					for (int i = 0; i < 4; i++) {
						this.rememberedPicks[i] = this.playSymbols[i];
					}
					this.tutorialStep++;
				}
				break;
			}
			if (this.tutorialStep == 5) {
				if (event == 1) {
					if (slot.kind != 1 && slot.kind != 2) {
						if (slot.textId == -2) {
							if ((slot.flags & 4) == 4) {
								if (this.cursor.dialogActive && this.gig.panelInPlace) {
									// When something was scored before dialog 521, the event is
									// left to the round.
									if (this.dialogText <= 521 && this.gig.matchScored > 0) {
										return false;
									}
									if (this.dialogText <= 521) {
										startDialog(521, 525);
									} else {
										startDialog(525, 526);
									}
									this.panelOffset = 0;
									this.panelTarget = 0;
									slot.timer = 0;
									this.gig.phase = 0;
									this.gig.tickerTextId = 0;
									this.gig.hintTimer = 0;
									slot.flags &= -5;
								}
								break;
							}
							if (this.display.pressed(1040)) {
								if (nextDialogPage()) {
									// The next range starts at once where this one ended, with 526
									// turned back to 525.
									if (this.dialogEnd == 526) {
										this.dialogEnd = 525;
									}
									startDialog(this.dialogEnd, -1);
									this.cursor.dialogActive = false;
									slot.flags |= 4;
									this.gig.phase = 2;
									this.display.flush();
									return true;
								}
								break;
							}
							scrollDialog();
						}
						break;
					}
					if (this.cursor.dialogActive) {
						slot.flags |= 4;
						break;
					}
					slot.flags &= -5;
					break;
				}
				if (event == 2) {
					if (slot.textId == -2) {
						playEffect(slot.x, slot.y, slot.left);
					}
					break;
				}
				if (event == 64 && slot.kind == 1 && this.gig.pickedSlots[this.queuedSlot] == 0) {
					// Step 5 advances only when the song has exactly two group 0 parts and two
					// group 1 parts.
					int group0Left = 2;
					int group1Left = 2;
					this.cursor.dialogActive = true;
					this.songIndex = this.roster.playlist[this.queuedSlot];
					this.roster.copySongSymbols(this.songIndex, this.playSymbols);
					for (int i = 0; i < 4; i++) {
						int group;
						if ((group = noteGroup(this.playSymbols[i])) == 0) {
							group0Left--;
						}
						if (group == 1) {
							group1Left--;
						}
					}
					if (group0Left == 0 && group1Left == 0) {
						this.tutorialStep++;
					}
					return true;
				}
				break;
			}
			if (this.tutorialStep == 6) {
				if (event == 1) {
					if (slot.textId == -2) {
						if ((slot.flags & 4) == 4) {
							if (this.gig.panelInPlace) {
								// Step 6 runs dialog 526-528 with subState 1; finishing sends
								// command 1 to the round.
								startDialog(526, 529);
								slot.timer = 0;
								this.gig.phase = 0;
								this.gig.subState = 1;
								this.gig.tickerTextId = 0;
								this.gig.hintTimer = 0;
								slot.flags &= -5;
							}
							break;
						}
						if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								this.tutorialStep++;
								slot.flags |= 4;
								this.gig.phase = 2;
								this.gig.command(this, this.display, this.roster, 1);
							}
							break;
						}
						scrollDialog();
					}
					break;
				}
				if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				break;
			}
			if (this.tutorialStep == 7) {
				if (event == 1) {
					if (slot.textId == -2) {
						if ((slot.flags & 4) == 4) {
							// Step 7 waits for phase 2 with nothing scored, runs 530-533 with
							// subState 2, and saves step 8 when done.
							if (this.gig.phase == 2 && this.gig.matchScored == 0 && this.gig.panelInPlace) {
								startDialog(530, 534);
								slot.timer = 0;
								this.gig.phase = 0;
								this.gig.subState = 2;
								this.gig.tickerTextId = 0;
								this.gig.hintTimer = 0;
								slot.flags &= -5;
							}
							break;
						}
						if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								this.tutorialStep++;
								setTutorialStep(this.tutorialMode, this.tutorialStep);
								slot.flags |= 4;
								this.gig.phase = 2;
							}
							break;
						}
						scrollDialog();
					}
					break;
				}
				if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
				break;
			}
			// After the result rows are all revealed (resultIndex 10), the final dialog runs and
			// the tutorial ends with tutorialMode 0.
			if (this.tutorialStep >= 8 && mode == 25) {
				if (event == 1) {
					if (slot.textId == -2) {
						this.cursor.dialogActive = true;
						if ((slot.flags & 4) == 4) {
							if (this.resultIndex == 10) {
								startDialog(534, -1);
								slot.flags &= -5;
								this.tutorialStep = 9;
								setTutorialStep(this.tutorialMode, this.tutorialStep);
							}
							break;
						}
						if (this.display.pressed(1040)) {
							if (nextDialogPage()) {
								slot.flags |= 4;
								setTutorialStep(0, 0);
							}
							break;
						}
						scrollDialog();
					}
					break;
				}
				if (event == 2 && slot.textId == -2) {
					playEffect(slot.x, slot.y, slot.left);
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Key group 129 scrolls the text back toward offset 0 by one line; key group 8194 scrolls
	 * further while text is hidden below.
	 */
	public final void scrollDialog() {
		if (this.display.held(129)) {
			if (this.panelTarget < 0) {
				this.panelTarget += this.display.fontHeight(121);
			}
		} else if (this.display.held(8194) && this.overflowing) {
			this.panelTarget -= this.display.fontHeight(121);
		}
		// overflowing stays true while text below the panel is hidden. nextDialogPage then scrolls
		// instead of advancing.
		this.overflowing = this.panelTarget + this.measured > this.maxOffset;
		if (this.slideState == 1) {
			this.slideState = -1;
		}
	}

	/**
	 * Returns targetId after filling it with the player's name or the current venue's goal for the
	 * listed texts, or textId unchanged. Only one applies, since targetId is in neither list.
	 */
	public final int formatDialogText(int textId, int targetId) {
		if (textId == 470 || textId == 540 || textId == 541 || textId == 627 || textId == 546 || textId == 551 || textId == 635 || textId == 554
				|| textId == 558 || textId == 560 || textId == 563 || textId == 675 || textId == 677 || textId == 648 || textId == 579 || textId == 584
				|| textId == 661 || textId == 588 || textId == 704 || textId == 598) {
			this.display.formatWithName(targetId, textId, this.roster.djName);
			textId = targetId;
		}
		if (textId == 538 || textId == 599 || textId == 603 || textId == 547 || textId == 611 || textId == 561 || textId == 555 || textId == 607
				|| textId == 572 || textId == 615 || textId == 580 || textId == 618 || textId == 585 || textId == 594) {
			int item = this.settings[10];
			// Flag 0x80 shows the goal times 100: a goal of 12 shows as 1200.
			if ((this.venues[item].flags & 0x80) == 128) {
				this.display.formatText(targetId, textId, this.venues[item].goal * 100);
			} else {
				this.display.formatText(targetId, textId, this.venues[item].goal);
			}
			textId = targetId;
		}
		return textId;
	}

	/**
	 * Shows the figure for texts that need it, and loads the portrait image of the text's speaker
	 * tier, freeing the previous one.
	 */
	public final void loadPortrait(int textId) {
		this.display.busyDepth++;
		if ((textId == 378 || textId == 708 || textId == 473 || textId == 508 || textId == 510 || textId == 539 || textId == 546 || textId == 566
				|| textId == 576 || textId == 591 || textId == 621 || textId == 626 || textId == 632 || textId == 639 || textId == 653 || textId == 663
				|| textId == 671 || textId == 674 || textId == 678 || textId == 697 || textId == 700) && !this.musicPlayer.loaded) {
			this.musicPlayer.show(this.display, this.settings[7], this.settings[8], this.settings[9]);
		}
		int tier;
		// The tier is the text's first data byte minus 11; 0 is the player, drawn as the figure,
		// and tier 2 loads image 30.
		if ((tier = this.display.resources.data[this.display.resources.offsets[textId]] - 11) != 0) {
			if (tier != this.prevTier) {
				if (this.prevTier != -1) {
					this.display.releaseImage(29 + this.prevTier - 1);
				}
				this.prevTier = tier;
			}
			this.display.loadImage(29 + tier - 1);
		}
		this.display.busyDepth--;
	}

	public final void playEffect(int x, int y, int left) {
		// When the dialog is finished (dialogText equals dialogEnd), nothing is drawn.
		if (this.dialogText == this.dialogEnd) {
			return;
		}
		int boxX = 0;
		// The box is at y 20 in modes 10 and 17, else a 100 pixel box centred vertically.
		int top = this.cursor.mode != 10 && this.cursor.mode != 17 ? this.display.height / 2 - 50 : 20;
		this.display.fillRect(0, top, this.display.width, 100, 2171970, 16777215);
		int speaker = this.display.resources.data[this.display.resources.offsets[this.dialogText]] - 11;
		this.targetTier = this.display.resources.data[this.display.resources.offsets[this.dialogText + 1]] - 11;
		// Speaker 0 is named by the player's name; others by text 174 plus the speaker.
		int nameId = 174 + speaker;
		this.display.setFont(120);
		if (speaker == 0) {
			this.display.setValue(910, this.roster.djName);
			nameId = 910;
		}
		this.display.setClip(0, 0, 160, 0);
		this.display.drawText(nameId, 6, top + 9, 16776960, 10);
		this.display.setClip(0, 0, 0, 0);
		// A new speaker restarts the slide: the player from the left, others from the right.
		if (speaker != this.lastTier) {
			if (speaker == 0) {
				this.slideX = -this.display.width;
				this.slideSpeed = this.display.width * 2;
			} else {
				this.slideX = this.display.width;
				this.slideSpeed = -this.display.width;
			}
			this.lastTier = speaker;
		}
		int textId = formatDialogText(this.dialogText, 910);
		if (this.slideState == 0) {
			this.slideState = 1;
		}
		top += 20;
		this.display.setFont(120);
		if (speaker == 0) {
			boxX += 5;
			this.display.drawText(185, 15, top + 71, 16776960, 10);
		} else {
			boxX += 47;
			this.display.drawText(185, 72, top + 71, 16776960, 10);
		}
		if (speaker == 0) {
			// The player figure eases toward width - 28 and other portraits toward x 3, at 1 pixel
			// per ms.
			this.slideSpeed = approach(this.slideSpeed, this.display.width - 28, 1);
			this.musicPlayer.draw(this.display, this.slideSpeed, top + 76, 16);
		} else {
			this.slideSpeed = approach(this.slideSpeed, 3, 1);
			this.display.drawImage(29 + speaker - 1, this.slideSpeed, top + 76, 12);
		}
		this.slideX = approach(this.slideX, boxX, 1);
		this.panelOffset = approach(this.panelOffset, this.panelTarget, 6);
		// The 124 by 65 box holds the text clipped to lineWidth and maxOffset and shifted by
		// panelOffset; frames of image 17 mark hidden text above and below.
		this.display.fillRect(this.slideX, top, 124, 65, 0, 16777215);
		this.display.setFont(121);
		this.display.setClip(this.slideX + (speaker == 0 ? 6 : 8), top + 3, this.lineWidth, this.maxOffset);
		this.display.drawWrapped(textId, this.slideX + (speaker == 0 ? 6 : 8), top + 3 + this.panelOffset, 16777215, 255, 9, this.lineWidth);
		this.display.setClip(0, 0, 0, 0);
		if (this.panelOffset < 0) {
			this.display.drawFrame(17, 0, 2, this.slideX + 121, top + 5, 33);
		}
		if (this.overflowing) {
			this.display.drawFrame(17, 1, 2, this.slideX + 121, top + 5 + this.maxOffset, 36);
		}
	}

	/**
	 * Sets the tutorial mode and step and saves them at once in settings 3 and 4.
	 */
	public final void setTutorialStep(int mode, int step) {
		this.tutorialMode = mode;
		this.tutorialStep = step;
		this.settings[3] = this.tutorialMode;
		this.settings[4] = this.tutorialStep;
		this.display.writeState(this.settings, 13);
	}

	/**
	 * Draws result rows 0 through resultIndex from startY down, clipped between panelTop and
	 * panelBottom, and stores in scrollDir which ways the list can scroll.
	 */
	public final void drawResults(int activeX, int startY, int restX) {
		int y = startY;
		this.display.setClip(0, this.panelTop, 0, this.panelBottom - this.panelTop);
		byte scroll = 0;
		if (startY < this.panelTop) {
			scroll = 1;
		}
		// Rows at -1 and empty rows 0 to 6 are skipped, while rows 7 to 9 show even at 0.
		for (int row = 0; row <= this.resultIndex && row != 10; row++) {
			if (this.rowCounts[row] >= 0 && (this.rowCounts[row] != 0 || row > 6)) {
				int x = row == this.resultIndex ? activeX : restX;
				this.display.drawImage(24, x, y, 18);
				// Earlier rows carry a mark: row 0 shows image 26 when the peak missed the goal,
				// every other row image 25.
				if (row < this.resultIndex) {
					if (row == 0 && this.gig.peak < this.rowCounts[row]) {
						this.display.drawImage(26, x, y, 18);
					} else {
						this.display.drawImage(25, x + 2, y - 4, 18);
					}
				}
				x += 10;
				int maxWidth = x < this.display.imageWidth(28) ? this.display.width / 2 - x : this.display.width - restX - 10 - 10;
				switch (row) {
				case 0: {
					// Row 0 uses text 186, 187 for flag 0x80, or 186 + venue - 1 for flag 0x40:
					// venue 5 gives 190.
					int textId = 186;
					if ((this.venues[this.gig.venue].flags & 0x80) == 128) {
						textId++;
					} else if ((this.venues[this.gig.venue].flags & 0x40) == 64) {
						textId = 186 + (this.gig.venue - 2 + 1);
					}
					this.display.setFont(121);
					this.display.formatText(910, textId, this.rowCounts[row]);
					y = this.display.drawWrapped(910, x, y, 16777215, 255, 10, maxWidth);
					break;
				}
				case 1:
					this.display.setFont(120);
					this.display.formatText(910, 313, this.rowCounts[row]);
					y = this.display.drawWrapped(910, x, y, 65280, 255, 10, maxWidth);
					break;
				case 2: {
					this.display.setFont(120);
					int nextY = this.display.drawWrapped(314, x, y, 65280, 255, 10, maxWidth);
					this.display.setFont(121);
					y = this.display.drawWrapped(314 + this.rowCounts[row], x, nextY, 16777215, 255, 10, maxWidth);
					break;
				}
				case 3:
					this.display.setFont(120);
					y = this.display.drawWrapped(321, x, y, 65280, 255, 10, maxWidth);
					this.display.setFont(121);
					for (int i = 4; i <= 6; i++) {
						if (this.gig.moveCounts[i] > 0) {
							y = this.display.drawWrapped(321 + i - 4 + 1, x, y, 16777215, 255, 10, maxWidth);
						}
					}
					break;
				case 4:
					this.display.setFont(120);
					y = this.display.drawWrapped(325, x, y, 65280, 255, 10, maxWidth);
					this.display.setFont(121);
					for (int i = 0; i < this.rowCounts[row]; i++) {
						// A packed value of 57 gives row 2, note 7, name text 755 and group label
						// 329.
						int noteRow = this.rowNotesList[i] / 25;
						int note = this.rowNotesList[i] % 25;
						int noteIndex = note * 4 + noteRow;
						int group = noteGroup(note);
						this.display.formatText(910, 825, 725 + noteIndex);
						this.display.formatText(911, 334, 910, 328 + group);
						y = this.display.drawWrapped(911, x, y, 16777215, 255, 10, maxWidth);
					}
					break;
				case 5:
					this.display.setFont(121);
					this.display.formatText(910, 326, this.rowCounts[row]);
					y = this.display.drawWrapped(910, x, y, 16777215, 255, 10, maxWidth);
					break;
				case 6:
					this.display.setFont(121);
					this.display.formatText(910, 327, this.rowCounts[row]);
					y = this.display.drawWrapped(910, x, y, 16777215, 255, 10, maxWidth);
					break;
				case 7:
					this.display.setFont(120);
					this.display.formatText(910, 155, this.rowCounts[row]);
					y = this.display.drawText(910, x, y, 16776960, 10);
					break;
				case 8: {
					this.display.setFont(120);
					int nextY = this.display.drawText(156, x, y, 16776960, 10);
					int rating;
					// The best song's rating picks a frame with the 45 and 85 thresholds.
					int frame = (rating = this.roster.songs[this.rowCounts[row]].rating) < 45 ? 0 : rating < 85 ? 1 : 2;
					this.display.drawFrame(20, frame, 3, x, nextY, 10);
					int nameX = x + (this.display.imageWidth(20) / 3 + 5);
					this.display.setFont(121);
					this.display.formatWithName(910, 825, this.roster.nameOf(this.rowCounts[row]));
					y = this.display.drawText(910, nameX, nextY, 16777215, 10);
					break;
				}
				case 9: {
					this.display.setFont(120);
					int nextY = this.display.drawText(157, x, y, 16776960, 10);
					this.display.setFont(121);
					for (int i = 0; i < this.rowCounts[row]; i++) {
						int noteRow = this.rowNotesList[i] / 25;
						int note = this.rowNotesList[i] % 25;
						int noteIndex = note * 4 + noteRow;
						int group = noteGroup(note);
						this.display.drawFrame(21, group, 6, x, nextY, 10);
						this.display.formatText(910, 825, 725 + noteIndex);
						this.display.drawText(910, x + this.display.imageWidth(21) / 6 + 5, nextY, 16777215, 10);
						nextY += this.display.imageHeight(21) + 2;
					}
					// y backs off the last step because a line height is added after the switch.
					y = nextY - (this.display.imageHeight(21) + 2);
					break;
				}
				default:
					break;
				}
				// Bit 2 is set when any row ends past panelBottom.
				if (y > this.panelBottom) {
					scroll |= 2;
				}
				y += this.display.lineHeight;
			}
		}
		this.scrollDir = scroll;
		this.cursor.dirty = true;
	}

	/**
	 * Prepares the entry field: the buffer is filled from inputSource with its widths, the caret
	 * starts before the first character with nothing pending, and mode is 0.
	 */
	public final void beginTextInput(int x, int y, int width, int height, int font) {
		for (int i = 0; i < 13; i++) {
			this.inputBuffer[i] = 0;
		}
		for (int i = 0; i < this.display.textLength(this.inputSource, 0); i++) {
			byte ch = this.inputSource[i];
			this.inputBuffer[i] = ch;
			this.charWidths[i] = this.display.charWidth(ch, font) + (i > 0 ? 1 : 0);
		}
		this.inputFont = font;
		this.inputCaret = 0;
		this.inputStart = 0;
		this.inputEnd = 0;
		this.inputMode = 0;
		this.lastKey = 0;
		this.lastChar = 0;
		this.nameScrollTime = 0;
		this.inputArea.x = x;
		this.inputArea.y = y;
		this.inputArea.width = width;
		this.inputArea.height = height;
	}

	/**
	 * Handles one frame of keypad entry: multi-tap letters, mode changes, caret moves, deletion
	 * and space, then commits a pending letter after 2000 ms without a key.
	 */
	public final void handleTextInput(int frameTime) {
		this.display.keyRepeat = -1;
		if (this.display.pressed(-1)) {
			// A different key while a letter is pending commits that letter and moves the caret
			// on.
			boolean moved = this.lastKey != this.display.lastKey && this.inputStart != this.inputEnd;
			if (moved) {
				this.inputCaret++;
				this.lastKey = 0;
				this.inputStart = this.inputEnd;
			}
			if (this.display.lastKey >= 32 && this.display.lastKey <= 16384 || this.display.lastKey == 65536) {
				byte ch;
				if ((ch = (byte) keyToChar(this.display.lastKey)) == 0) {
					return;
				}
				// At most 12 characters. Inserting inside the text shifts later ones right,
				// dropping what passes index 11.
				if (this.inputCaret < 12) {
					if (this.inputCaret < this.display.textLength(this.inputBuffer, 0) && this.inputStart == this.inputEnd) {
						for (int i = 11; i > this.inputCaret; i--) {
							this.inputBuffer[i] = this.inputBuffer[i - 1];
							this.charWidths[i] = this.charWidths[i - 1];
						}
					}
					// Letter keys outside mode 3 leave the character pending at the caret for
					// multi-tap; other keys commit at once.
					if (this.inputMode != 3 && this.display.lastKey >= 128 && this.display.lastKey <= 16384) {
						this.inputBuffer[this.inputCaret] = ch;
						int width = this.display.charWidth(ch, this.inputFont) + (this.inputCaret > 0 ? 1 : 0);
						this.charWidths[this.inputCaret] = width;
						this.inputEnd = this.inputStart + width;
					} else {
						this.inputBuffer[this.inputCaret] = ch;
						int width = this.display.charWidth(ch, this.inputFont) + (this.inputCaret > 0 ? 1 : 0);
						this.charWidths[this.inputCaret++] = width;
						this.inputEnd = this.inputStart + width;
						this.inputStart = this.inputEnd;
						this.lastKey = 0;
					}
				}
				this.lastChar = ch;
			} else if (this.display.lastKey == 32768) {
				this.inputMode++;
				this.inputMode %= 4;
			} else if (this.display.lastKey == 2) {
				if (this.inputCaret > 0) {
					this.inputEnd -= this.charWidths[--this.inputCaret];
					this.inputStart = this.inputEnd;
					this.lastKey = 0;
				}
			} else if (this.display.lastKey != 4 && this.display.lastKey != 1) {
				// Keys 16777216 and 8 delete before the caret: it moves left and the rest shifts
				// down.
				if (this.display.lastKey == 16777216 || this.display.lastKey == 8) {
					if (this.inputCaret > 0) {
						this.inputEnd -= this.charWidths[--this.inputCaret];
						this.inputStart = this.inputEnd;
						this.lastKey = 0;
					}
					for (int i = this.inputCaret; i < 12; i++) {
						this.inputBuffer[i] = this.inputBuffer[i + 1];
						this.charWidths[i] = this.charWidths[i + 1];
					}
				}
			} else if (this.inputCaret < this.display.textLength(this.inputBuffer, 0)) {
				// Keys 4 and 1 move right inside the text, or at the end add one space unless one
				// is already there or a letter was just committed.
				this.inputEnd += this.charWidths[this.inputCaret++];
				this.inputStart = this.inputEnd;
				this.lastKey = 0;
			} else if (this.inputCaret < 12 && !moved && (this.inputCaret == 0 || this.inputBuffer[this.inputCaret - 1] != 32)) {
				this.inputBuffer[this.inputCaret] = 32;
				int width = this.display.charWidth((byte) 32, this.inputFont);
				this.charWidths[this.inputCaret++] = width;
				this.inputEnd = this.inputStart + width;
				this.inputStart = this.inputEnd;
				this.lastKey = 0;
			}
			this.nameScrollTime = 0;
			this.lastKey = this.display.lastKey;
			// Letter keys are cleared from the display so the next press reads as new.
			if (this.display.lastKey >= 128 && this.display.lastKey <= 16384) {
				this.display.lastKey = 0;
			}
		}
		this.nameScrollTime += frameTime;
		// commit the pending character after a pause
		if (this.nameScrollTime >= 2000 && this.inputStart != this.inputEnd) {
			this.inputCaret++;
			this.lastKey = 0;
			this.inputStart = this.inputEnd;
		}
	}

	/**
	 * Draws the buffer in the field, shifting left by half the width until the caret's end fits,
	 * and blinks a caret with a 500 ms half period: vertical with nothing pending, slanted across
	 * a pending character.
	 */
	public final void drawTextInput() {
		this.display.setFont(this.inputFont);
		int x = this.inputArea.x + 3;
		int top = this.inputArea.y + 1;
		this.display.setClip(x, top, this.inputArea.width - 6, this.inputArea.height - 2);
		for (; x + this.inputEnd >= this.inputArea.x + 3 + this.inputArea.width - 6; x -= this.inputArea.width / 2) {
		}
		int y = top + (this.inputArea.height - 2 - this.display.lineHeight) / 2;
		this.display.setValue(910, this.inputBuffer);
		this.display.drawText(910, x, y, 16776960, 9);
		if ((this.nameScrollTime / 500 & 1) == 0) {
			this.display.drawLine(x + this.inputStart, y, x + this.inputEnd, y + this.display.lineHeight, 16777215);
		}
		this.cursor.dirty = true;
	}

	/**
	 * Loads fonts 120 to 122 and preloads 16 images.
	 */
	public final void loadFonts() {
		this.display.setFont(120);
		this.display.setFont(121);
		this.display.setFont(122);
		int[] images = { 14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 23, 24 };
		for (int i = 0; i < images.length; i++) {
			this.display.preloadImage(images[i]);
		}
	}

	/**
	 * Frees fonts 119 and 122 and the cache; fonts 120 and 121 stay loaded.
	 */
	public final void releaseResources() {
		this.display.freeFont(119);
		this.display.freeFont(122);
		this.display.resources.releaseCache();
	}
}
