/*
 * Runs every screen of the game from one static state store and a per-frame loop. gameLoop sends
 * init (0) once after each switch, then either drives the modal message or yes/no box, or calls
 * the current screen's update (1) and render (2) and draws the gameplay text box on top. Screens
 * are the cases of handleScreenEvent, selected by screenId; they ask for a new screen through
 * Collision.requestScreen, and the switch happens at the end of gameLoop when screenChangePending
 * is set, sending leave (3) to the old screen before screenId changes. Moves between menus and
 * chapters go through screen 4, which runs one numbered load step per frame and then opens
 * loadTarget. runTrack interprets cutscene tracks from trackData, firing commands on key frames
 * and moving the camera, entities or props between them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends MathUtil implements SizeConstants, LimitConstants 
{
	/**
	 * Set when gameplay opens the in-game menu and cleared again by gameplay init; while it is
	 * set, gameplay update skips Entity.updateAll and the render does not draw the info banner.
	 */
	public static boolean paused;
	/**
	 * Decided by the loading screen's init from loadRequest: true for request 0, false for 1, 3
	 * and 4, and for request 2 true only when the target is screen 6 or 7 or setupMode is on. The
	 * help screen uses it to return to options (8) rather than the in-game menu (10).
	 */
	public static boolean fromTitle;
	/**
	 * Gameplay ending sequence. 1 starts the closing curtains and moves to 2; 2 starts a black
	 * fade when none runs and counts on; 3 to 9 only count frames; 10 requests the load screen
	 * with request 4 back into gameplay; 11 waits for the fade to end and then returns to 0.
	 */
	public static int endState;
	private static boolean hidden;
	/**
	 * Full-redraw request. onResume sets it, screen renderers consume it, and it is cleared at the
	 * end of every gameLoop call even when the frame throws. In gameplay it also opens the in-game
	 * menu, so returning from a hidden state pauses play.
	 */
	public static boolean repaintFlag;
	/**
	 * -1 means none. Any other value is handed to Collision.setStageIndex by the loading screen's
	 * init, which then clears it. The ending screen sets it to the last chapter.
	 */
	public static int pendingChapter = -1;
	public static Image[] images;
	public static ImageBank[] imageBanks;
	public static ImageBank[] fonts;
	public static ImageBank[] hudSprites;
	public static String currentText;
	/**
	 * Set to 10 when the loading screen hands over to its target. Gameplay counts it down once per
	 * update and ignores the menu key until it reaches 0, so the key press that ended loading does
	 * not open the menu at once.
	 */
	public static int inputDelay = 0;//pause delay after returning to gameplay
	public static boolean playMenuMusic = false;
	public static int menuCounter;
	public static boolean scriptPending;
	public static int textBoxState;
	public static int textBoxCount;
	public static boolean skipText = false;
	public static boolean skipFrame = false;
	public static int commandSeed = 0;
	/**
	 * Selects the per-frame work in gameplay update: 0 plays ambient sound, drains boost and
	 * animates tiles; 2 animates tiles and water, caps frameDelta and suppresses the damage flash;
	 * 7 and 8 run a timed state; 15 runs the respawn fade. Type 2 is also the only state where the
	 * skip key or skipCount sets skipCutscene.
	 */
	public static int screenType;//current screen type
	/**
	 * State passed to SceneLogic.setGameState when a state 7/8 ends or the state-15 respawn fade
	 * has finished.
	 */
	public static int nextScreenType;
	private static Renderer introRenderer = null;
	public static int mapWidth;
	public static int mapHeight;
	static int[] moveTypes = new int[4];
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static int stageIndex = -1;
	/**
	 * Three x,y pairs in whole pixels, one pair per party slot. An x of -1 marks a slot with no
	 * stored position. On replay each value is converted with MathUtil.toFixed on its magnitude
	 * and the sign is applied afterwards.
	 */
	public static short[] savedPositions = new short[6];
	public static Entity exitEntity;
	public static Unit player;
	public static Unit opponent;
	/**
	 * Entity index of each of the three party members, or -1 for an empty slot; indexes
	 * Entity.entities.
	 */
	public static int[] partyIds = new int[3];
	/**
	 * Index into partyIds, not an entity index. The member it names is made passive while
	 * Unit.carrying is set.
	 */
	public static int activeMember = -1;//active party member
	/**
	 * Milliseconds summed from frameDelta. Each time the sum reaches 66, the remainder is kept and
	 * tiles advance one animation step, which gives about 15 steps a second whatever the frame
	 * rate.
	 */
	private static int frameAccumulator;
	public static int battleState = 0;
	/**
	 * Gameplay updates spent in state 7 or 8. The state ends when battleState is 0 or this passes
	 * 450, and battleState is then reset to 0.
	 */
	public static int battleTimer = 0;
	public static int animPhase = 0;
	static boolean needsRedraw = false;
	static boolean menuLocked;
	static int menuPage;
	public static short targetFilter;
	/**
	 * Modes used by the gameplay renderer: 0 is cleared on the next render; 1 is a solid black
	 * screen and becomes 5 when replaying; 5 opens curtains; 6 closes them. Modes 5 and 6 return
	 * to -1 when fadeStep reaches 0.
	 */
	public static int fadeMode = -1;//screen fade stages
	public static int fadeStep = 0;//fade counter
	public static int fadeSteps = 0;//max fade counter
	static int[] spawnList = null;
	/**
	 * Respawn handshake for state 15. It is set once the fade has played, or at once when
	 * continuing. The next update then switches to nextScreenType and clears it.
	 */
	static boolean fadeDone;
	/**
	 * Frames that state 15 holds the black screen of mode 1 before starting the opening curtains;
	 * the switch happens once it has counted past 8.
	 */
	private static int fadeDelay;
	/**
	 * Player position and facing applied when state 15 begins; the player's directional animation
	 * 0 is restarted with them.
	 */
	static int respawnX;
	static int respawnY;
	static int respawnDirection;
	static Renderer effectRenderer;
	/**
	 * Screen shown before the last switch, or -1 before the first one. Several screens choose
	 * their set-up or their back target from it, such as the chapter list when opened from the
	 * in-game menu (10).
	 */
	public static int previousScreen;
	public static int screenId;//identifier of the current screen showing
	/**
	 * Target of the pending switch. The loading screen's leave event reads it to decide whether to
	 * drop background bank 5.
	 */
	public static int nextScreenId;
	/**
	 * When set at the end of gameLoop, the current screen gets leave (3), previousScreen records
	 * it, nextScreenId becomes current and its init is scheduled.
	 */
	public static boolean screenChangePending;
	/**
	 * Makes the next gameLoop call send init (0) before anything else. The constructor and every
	 * screen switch set it.
	 */
	public static boolean screenInitPending;
	public static int frameCount;//total frames executed
	/**
	 * Sum of frameDelta since construction; it is never reset here, so the intro's 3050 and 4450
	 * thresholds count from the game's first frame.
	 */
	public static int frameTime;//total time spent
	/**
	 * Copy of loadRequest taken by the loading screen's init. It selects the per-step work: 0
	 * Collision.runCommand, 1 runScreenInit, 2 and 3 the teardown steps, 4 runScreenTick.
	 */
	public static int loadMode;
	public static int loadStep;
	public static int loadSteps;
	/**
	 * Chosen by the caller before requesting screen 4. Both the loading screen's leave event and
	 * gameplay init set it to 5, a value that sets no step count, so callers must set it each
	 * time.
	 */
	public static int loadRequest;
	/**
	 * Screen to open once loading has finished; reset to -1 after the request is made.
	 */
	public static int loadTarget;
	/**
	 * 0 or 3 lets the loading screen move on by itself once finished; any other value waits for
	 * key 11 or 5. 3 also hides the prompt on the first finished frame, and the loading screen's
	 * leave event resets it to 3.
	 */
	public static int loadEntry;
	/**
	 * Set on the loading screen's init and cleared once the target has been requested, so the
	 * hand-off is made only once.
	 */
	public static boolean loadWaiting;
	public static boolean loadFinished;
	/**
	 * Written by SceneLogic.computeCameraOffset; track command 14 copies it into the camera and
	 * uses it as the interpolation target.
	 */
	public static int viewX;
	public static int viewY;
	/**
	 * When set, the about screen leaves on key 5 instead of key 6, and load request 2 counts as a
	 * return to the title. Cleared when key configuration completes.
	 */
	public static boolean setupMode = false;
	static short[] tileData;
	static short[] tileFlags;
	static byte[] mapData;
	static boolean mapLoaded = false;
	/**
	 * Asks the teardown loader (modes 2 and 3) to call Collision.saveGame at step 1. The main
	 * menu's init clears it.
	 */
	public static boolean saveRequested = false;
	/**
	 * showMessage copies these into boxSoftLeft/boxSoftRight, and closing the box passes those
	 * back to Collision.setSoftKeys, so the screen's soft keys come back.
	 */
	public static int iconLeft = -1;
	public static int iconRight = -1;
	public static boolean vibration = false;
	/**
	 * While set, gameLoop runs the box's input and drawing instead of the screen's update; only
	 * the screen's render still runs underneath.
	 */
	public static boolean boxVisible = false;
	/**
	 * Set when a box is closed, by select or by key 6 under touch. The screen's next update reads
	 * menuSelection and boxTextId, then clears it.
	 */
	public static boolean selectPressed = false;
	public static boolean touchEnabled;
	private static boolean skipRender = false;
	public static String pendingText;
	public static int menuState;//0-text box, 1-choice box
	public static int boxTextId;//text ID of the open box
	/**
	 * Yes/no choice: 0 or 1 toggled by keys 0 and 1, or 2 when the box is cancelled with key 6
	 * under touch. Screens act on an answer only when it is 1.
	 */
	public static int menuSelection;
	public static int textHeight;
	public static int defaultSelection;//initial cursor item id
	/**
	 * Suppresses the blinking prompt on the first rendered frame after loading finishes; that
	 * frame clears it.
	 */
	public static boolean hidePrompt = true;
	static int boxTimer;
	public static int boxSoftLeft;
	public static int boxSoftRight;
	static int boxHeight;
	/**
	 * Text ids of the current menu. Bit 31 flags an entry, and the low 28 bits hold the id, which
	 * is why readers mask with 0xfffffff.
	 */
	public static int[] menuItems = new int[12];
	public static int cursorIndex;
	/**
	 * First visible menu entry. Rows are taken modulo menuCount, so the list wraps.
	 */
	public static int scrollTop;
	public static int menuCount;
	public static int visibleRows;
	/**
	 * The intro sets it to 0 and then to 66 past 3050 ms. Options and the in-game menu set it to 1
	 * before opening the sound screens, and the sound prompt acts only in mode 1.
	 */
	private static int screenMode;
	static int pointerX;
	static int pointerY;
	static boolean pointerVisible;
	public static int menuTop;
	/**
	 * Makes the main menu rebuild its cached backdrop in menuImage. Set on every screen init and
	 * whenever repaintFlag arrives.
	 */
	private static boolean menuDirty;
	public static int menuHeight;
	/**
	 * Main-menu entries by text id. The main menu's init removes 43 or 138 depending on whether a
	 * stage has been started, removes 43 after the ending, and removes 29 unless
	 * InputKeys.isUnlocked.
	 */
	public static final int[] pauseMenuItems = new int[]
	{
		43,
		138,
		28,
		27,
		33,
		29,
		37
	};
	/**
	 * Text id of each chapter's name, indexed by stageIndex.
	 */
	public static final int[] chapterNames = new int[]
	{
		129,
		131,
		130,
		132
	};
	/**
	 * Four chapters. unlockedChapters equal to chapterCount + 1 marks a completed game, which is
	 * the value the ending screen stores.
	 */
	public static final int chapterCount = chapterNames.length;
	private static int[] gameMenuItems = new int[]
	{
		44,
		27,
		122,
		10,
		34,
		26,
		37
	};
	private static int[] soundPromptItems = new int[]
	{
		16,
		17
	};
	private static int[] optionsItems;
	private static int[] soundItems;
	/**
	 * Slot numbers in Unit's slot arrays for the four shop rows. Rows 0 and 1 are weapons that can
	 * be bought and upgraded; rows 2 and 3 sell ammunition.
	 */
	private static byte[] shopItems;
	private static short[] basePrices;
	private static short[] priceSteps;
	/**
	 * Price shown for each shop row. Rows 0 and 1 are recomputed as base + (level + 1) * step once
	 * owned, for example level 2 on row 0 gives 1000 + 3 * 100 = 1300. Rows 2 and 3 keep 100 and
	 * 200.
	 */
	private static short[] prices;
	static final int[] viewBounds;
	static long lastTime;
	static byte[] saveBytes;
	/**
	 * Set by main-menu item 138 and cleared by a new game (28 or question 24). While it is set,
	 * track command 102 is skipped.
	 */
	static boolean teamSelect;
	static boolean cutsceneActive;
	static ByteStream saveStream;
	static byte settingsByte;
	static byte progressByte;
	static byte partyByte;
	static int groupCount;
	static short[] groupIds;
	static byte[] groupSizes;
	static int lineCount;
	static short[] lineStarts;
	/**
	 * One byte stream holding all tracks. Each key frame is a little-endian 16-bit frame time, a
	 * command-count byte and that many commands, each a code byte followed by its arguments.
	 */
	static byte[] trackData;
	static boolean[] spriteActive;
	/**
	 * Frames elapsed on each track; commands fire only on the frame equal to the key frame's time.
	 */
	static int[] trackTime;
	/**
	 * What a track moves between key frames: 1 the camera, 2 its trackEntities entry, 3 its
	 * trackProps entry.
	 */
	static byte[] trackTarget;
	/**
	 * Bit 0 enables the per-frame interpolation between key frames.
	 */
	static byte[] trackFlags;
	static int[] trackStart;
	/**
	 * Offset of each track's next key frame in trackData, or -1 once the track has ended.
	 */
	static int[] trackPos;
	static int[] trackEnd;
	/**
	 * Per-frame movement toward the next key frame's position, in the same fixed-point units as
	 * the targets. It is zeroed at each key frame and recomputed only when the next key frame
	 * starts with a move command.
	 */
	static int[] trackStepX;
	static int[] trackStepY;
	static Entity[] trackEntities;
	static Entity[] trackProps;
	/**
	 * runTracks runs the tracks from groupStart up to groupStart + groupLength - 1.
	 */
	static int groupLength;
	static int groupStart;
	static boolean scriptSkip;
	static short[] visitedIds;
	/**
	 * Set by gameLoop when a skip is taken in state 2 of gameplay; the text box is closed at the
	 * same moment.
	 */
	static boolean skipCutscene;
	static final short[] sectionStarts;
	/**
	 * Frames in which gameLoop takes the skip path without a key press. Menu item 138 sets it to
	 * 2; quitting through question 47 in chapter 0 at pending slot 20 sets it to 1 when not
	 * replaying.
	 */
	static byte skipCount;
	/**
	 * True when the chosen chapter is not the latest unlocked one. At the end of loading it
	 * restores the saved boost, gold, party positions, equipment and upgrades instead of clearing
	 * run flags.
	 */
	public static boolean replaying;
	static boolean rebuildMenu;
	static boolean saveDirty;
	static int goldShown;
	static boolean healPrompt;
	static boolean shopPrompt;
	static boolean tutorialPrompt;
	static short totalExp;
	static short gold;
	static short gems;
	static short itemsEarned;
	/**
	 * Levels of the boost. Track operation 109/1 sets it, capped at 10. In state 0 one level is
	 * lost each time boostValue drops below 0.
	 */
	static int boostLevel;
	static boolean boostChanged;
	public static final int[] typeOffsets;
	/**
	 * Indexed by levelIndex. Gameplay init sets actionCount to 2 - typeCosts[levelIndex] when
	 * typeSizes[levelIndex] is positive, else to 2; for example levelIndex 2 gives 2 - 2 = 0
	 * actions and levelIndex 0 gives 2.
	 */
	public static final int[] typeCosts;
	public static final int[] typeSizes;
	public static int battleX;
	public static int battleY;
	public static int battleDir;
	public static byte boostLost;
	public static int levelIndex;
	public static byte actionCount;
	public static byte leftCount;
	public static byte rightCount;
	/**
	 * Reset to 0 when the leader is active and set to 2 otherwise, both on chapter start and on
	 * replay restore.
	 */
	public static byte recoverState;
	public static short[] battleStats;
	public static short[] battleTotals;
	public static int boostTimer;
	/**
	 * Drains by 3 for every second of state 0 and refills to 60 when a level is lost. From 60 it
	 * reaches 0 after 20 drains and drops below 0 on the 21st, so one level lasts about 21
	 * seconds.
	 */
	public static int boostValue;
	public static byte[] battleData;
	public static boolean battleWon;
	static final int[] typeLimits;
	static int[] typeCounts;
	static int battleResult;
	static int battleTurn;
	static int autoSaveLevel;
	static int autoSaveX;
	static int autoSaveY;
	static int autoSaveDir;
	static int autoSaveFlags;
	static int cameraTargetX;
	static int cameraTargetY;
	/**
	 * Camera position in MathUtil.toFixed units, set by track commands 11, 12 and 14 and moved by
	 * track interpolation.
	 */
	static int cameraX;
	static int cameraY;
	static int cameraStepX;
	static int cameraStepY;
	static final int limitLeft;
	static final int limitTop;
	static final int limitRight;
	static final int limitBottom;
	static int shakeX;
	static int shakeY;
	static int linkedLevel;
	static int linkedEntry;
	static int linkX;
	static int linkY;
	/**
	 * True for 4 of every 8 frames; it picks the frame of the blinking "more" arrow in text boxes.
	 */
	static boolean blinkOn;
	static int lastKey;
	static int heldKey;
	static int keyRepeat;
	static byte overlayMode;
	public static final String[] musicFiles;
	public static final int[] musicPositions;
	public static int[] ambientSounds;
	public static final byte[] musicLoops;
	/**
	 * Resuming from a checkpoint, which exists only when Unit.pendingSlot is not negative. Loading
	 * then applies the saved state, and gameplay init restores the pending unit instead of fading
	 * in.
	 */
	public static boolean continuing;
	public static int savedBoost;
	public static short savedGold;
	public static short savedPlayerX;
	public static short savedPlayerY;
	/**
	 * 3 stands for no carried member and is restored as -1.
	 */
	public static byte savedMember;
	public static byte unlockedChapters;
	public static int savedEquipped;
	public static byte savedSlotMask;
	public static short[] savedAmmo;
	/**
	 * Upgrade levels of shop rows 0 and 1 packed three bits each, bits 0-2 and 3-5.
	 */
	public static byte savedUpgrades;
	public static boolean leaderActive;
	public static boolean savedSkipIntro;
	/**
	 * showTextBox sets both this and titleFont to fonts[1], and recomputes lineHeight only when
	 * either of them was different.
	 */
	static ImageBank textFont;
	static ImageBank titleFont;
	/**
	 * -1 is idle; 1 draws a full-width banner at the top of the play view; any other value draws a
	 * framed panel placed by textBoxX/Y and textBoxAnchor.
	 */
	static int textBoxStyle;
	static String textBody;
	static String textTitle;
	/**
	 * showTextBox maps -1 to the screen centre (64 or 80) and -2 to 128 for x and 125 for y; any
	 * other value is used as given.
	 */
	static int textBoxX;
	static int textBoxY;
	static int textBoxWidth;
	static int textBoxInner;
	static int textBoxHeight;
	/**
	 * Uses the MIDP Graphics anchor bits: 8 RIGHT and 1 HCENTER shift the box left, 32 BOTTOM and
	 * 2 VCENTER shift it up.
	 */
	static int textBoxAnchor;
	/**
	 * Wrapped layout of the body text; element 0 holds the line count.
	 */
	static short[] bodyLines;
	static short[] titleLines;
	static int lineHeight;
	static int textOffsetX;
	static int textOffsetY;
	/**
	 * Graphics anchor for the body text. showTextBox sets 20 (TOP|LEFT); with the HCENTER bit set,
	 * the text is centred at x 64.
	 */
	static int textAlign;
	/**
	 * 100 waits for any key; other positive values wait for key 6 + value, and 5 also shows the
	 * blinking arrow. 0 or negative values close the box through textTimeout, and gameplay keeps
	 * running while it is negative.
	 */
	static int textWaitKey;
	/**
	 * Frames left before the box closes by itself. At 0 it closes; a negative value never reaches
	 * 0, so that box stays open.
	 */
	static int textTimeout;
	static boolean altKeys;
	/**
	 * Opening animation: 0 grows the panel's height, 1 its width, -1 means done. Text is drawn
	 * only once it is -1.
	 */
	static int textAnim;
	static int animHeight;
	static int animHeightStep;
	static int animWidth;
	static int animWidthStep;
	/**
	 * Drawn above the body when it is not empty and the box has no title.
	 */
	static String speakerName;
	/**
	 * First body line shown. Each wait-key press adds 3, matching the three lines drawn, and the
	 * box closes once it reaches bodyLines[0].
	 */
	static int textScroll;
	/**
	 * MIME type for each createPlayer type code: 0 WAV, 1 MIDI, 2 AMR.
	 */
	private static String[] mimeTypes;
	static final byte[] soundHeader;
	static byte[] soundData;
	/**
	 * -1 is sound off. In gameplay state 0, mode 1 plays the alert or step track and mode 0 cycles
	 * ambient tracks; the title answer sets 0.
	 */
	static byte soundMode;
	/**
	 * Mode restored when sound is switched back on from the sound prompt.
	 */
	static byte soundPreset;
	static byte[] musicData;
	static byte musicFormat;
	static byte[][] trackBuffers;
	static byte[] trackLengths;
	static byte[][] stageBytes;
	static byte[] musicTypes;
	static Player musicPlayer;
	/**
	 * Track id now playing, or -1. Track 18 is left running across the loading screen and in-game
	 * menu inits; anything else is stopped.
	 */
	static int currentMusic;
	static int[] channelIds;
	static int[] channelLoops;
	static int lastStepTime;
	static int ambientIndex;
	static int lastAlertTime;
	static int finalChapter;
	static boolean gameOver;
	/**
	 * Offscreen buffer 1, created once during the intro render and reused by the main menu as its
	 * cached backdrop.
	 */
	public static Image menuImage;
	public static Graphics menuGraphics;
	private static boolean introMusicPending;
	private static boolean introLoadPending;
	private static boolean soundChanged;
	public static boolean demoMode;
	/**
	 * Shared text slot: gameplay's top banner, the found-item text, the about text and the ending
	 * text each use it in turn.
	 */
	static String infoText;
	static short[] infoLines;
	static int infoLineHeight;
	/**
	 * y of the first credit line. It starts at 140, the bottom of the scroll area, moves by
	 * creditsSpeed each frame, and restarts at 140 once every line has scrolled past.
	 */
	static int creditsY;
	/**
	 * Negative speed in px per frame, from -1 up to -10, changed by keys 1 and 0 on the about
	 * screen.
	 */
	static int creditsSpeed;
	/**
	 * Upgrade levels 0 to 5 of shop rows 0 and 1, at indices 1 and 2.
	 */
	static byte[] upgrades;
	/**
	 * Clamped back to 0 whenever it moves, so moving past either end wraps the cursor between rows
	 * 0 and 3.
	 */
	private int shopScroll;
	static int foundItem;
	/**
	 * updateFoundItem restores foundItem from it when continuing.
	 */
	static int lastBoughtItem;
	static int menuMode;
	/**
	 * Heights passed to ImageBank.setFontHeight for fonts 0 and 1 when the startup screen
	 * initialises.
	 */
	static final int[] fontHeights;
	// Camera entity of the current map (created per map, moved by SceneLogic and script 113).
	static Entity camera;
	// Collision bitmap, one bit per tile, set = blocked (SceneLogic.rebuildCollisionMap).
	static byte[] cellMap;
	// Effect kind of script 142 (0 none, 1 at the unit for stepCounter frames, 2/3 at Positions).
	static int actionType;
	static int stepCounter;
	// HUD partial redraw requests: ammo count, whole frame, gold counter, weapon icon, soft-key band.
	static boolean countRefresh;
	static boolean hudRefresh;
	static boolean barRefresh;
	static boolean iconRefresh;
	static boolean hudDirty;
	static int lastItem;
	static int boxContentH;
	static int bannerMode;
	static int pivotX;
	static int pivotY;
	// Radar: tracked entity slot (-1 none), its centre, player minus target in px.
	static int targetSlot = -1;
	static int midX;
	static int midY;
	static int deltaX;
	static int deltaY;
	static boolean tilted;
	static int inputFlags;
	static int gapTimer;
	static int paletteId = 0;
	static int[] levelTable;
	static int levelTimer;
	static short[] pathPoints;
	static int pathWriteIndex;
	static int pathLength;
	static int pathCountA;
	static short[] pathHits;
	// Size of the play view in px (the HUD bands take the rest of the 128x160 screen).
	static int viewWidth = 128;
	static int viewHeight = 123;
	static short viewOffset;
	static boolean bossMode;
	static boolean frozen;
	static boolean followCamera;
	static boolean followCameraFlag;
	static boolean hasBonus;
	static boolean soundOn;
	static int[] stageIds;
	static byte[] stageBlob2;
	static Object linkMap;
	static int checkpoint;
	static int savedCheckpoint;
	static boolean saveLocked;
	static int highlightIndex = -1;
	static int highlightX;
	static int highlightY;
	static boolean trackingEnabled;
	static short[] trackedIds;
	static int trackedIndex;
	static int trackedTotal;
	static Object activeDialog;
	static byte[] areaFlags = new byte[4];
	static int areaIndex;
	static int escapes;
	static boolean flagSet;
	static Unit pendingTarget;
	static int pendingIndex;
	static int markerX;
	static int markerY;
	static int hudFlags;
	static int lastSlot;

	/**
	 * Runs once when the class loads; the constructor resets only the screen-switch fields, so
	 * these values survive screen changes.
	 */
	static
	{
		optionsItems = new int[]
		{
			38,
			10,
			34,
			35
		};
		soundItems = new int[]
		{
			11,
			12,
			17
		};
		shopItems = new byte[]
		{
			1,
			2,
			3,
			4
		};
		basePrices = new short[]
		{
			1000,
			2000
		};
		priceSteps = new short[]
		{
			100,
			200
		};
		// Rows 0 and 1 start at the base prices and are recomputed on every shop init.
		prices = new short[]
		{
			1000,
			2000,
			100,
			200
		};
		viewBounds = new int[4];
		lastTime = 0L;
		visitedIds = new short[128];
		sectionStarts = new short[]
		{
			  0,    5,   24,   29,   34,   39,   44,   54,   79,
			 84
		};
		skipCount = 0;
		replaying = false;
		healPrompt = false;
		shopPrompt = true;
		tutorialPrompt = true;
		totalExp = 0;
		gold = 0;
		gems = 0;
		itemsEarned = 0;
		boostLevel = 0;
		boostChanged = false;
		typeOffsets = new int[]
		{
			0,
			2,
			6
		};
		typeCosts = new int[]
		{
			1,
			1,
			2
		};
		typeSizes = new int[]
		{
			0,
			18,
			24
		};
		battleX = 0;
		battleY = 0;
		battleDir = 0;
		boostLost = 0;
		levelIndex = 0;
		actionCount = 0;
		leftCount = 0;
		rightCount = 0;
		recoverState = 0;
		boostTimer = 0;
		battleData = null;
		typeLimits = new int[]
		{
			3,
			3,
			15
		};
		typeCounts = new int[3];
		battleResult = 0;
		battleTurn = -1;
		autoSaveLevel = 0;
		autoSaveX = 0;
		autoSaveY = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		cameraX = 0;
		cameraY = 0;
		cameraStepX = 0;
		cameraStepY = 0;
		limitLeft = LimitConstants.LIMIT_LEFT;
		limitTop = LimitConstants.LIMIT_TOP;
		limitRight = LimitConstants.LIMIT_RIGHT;
		limitBottom = LimitConstants.LIMIT_BOTTOM;
		linkedLevel = -1;
		linkedEntry = -1;
		linkX = 0;
		linkY = 0;
		blinkOn = false;
		lastKey = -1;
		heldKey = -1;
		keyRepeat = 0;
		overlayMode = 1;
		musicFiles = new String[]
		{
			"/11",
			"/13",
			"/12",
			"/13"
		};
		musicPositions = new int[]
		{
			0,
			0,
			0,
			0
		};
		ambientSounds = new int[]
		{
			10,
			11,
			12,
			13
		};
		musicLoops = new byte[]
		{
			1,
			2,
			1,
			1
		};
		continuing = false;
		savedBoost = 0;
		savedGold = 0;
		savedPlayerX = -1;
		savedPlayerY = -1;
		savedMember = 3;
		unlockedChapters = 0;
		savedEquipped = -1;
		savedSlotMask = 0;
		savedAmmo = new short[3];
		savedUpgrades = 0;
		leaderActive = false;
		textBoxStyle = -1;//-1 - idle
		bodyLines = new short[300];
		titleLines = new short[300];
		speakerName = "";
		textScroll = 0;
		mimeTypes = new String[]
		{
			"audio/x-wav",
			"audio/midi",
			"audio/amr"
		};
		soundHeader = new byte[]
		{
			82,
			77,
			35
		};
		soundMode = -1;
		soundPreset = -1;
		channelIds = new int[2];
		channelLoops = new int[2];
		lastStepTime = 0;
		ambientIndex = 0;
		lastAlertTime = 0;
		gameOver = false;
		introMusicPending = false;
		introLoadPending = false;
		soundChanged = false;
		demoMode = false;
		upgrades = new byte[3];
		foundItem = -1;//the last item obtained
		lastBoughtItem = -1;
		menuMode = 1;
		fontHeights = new int[]
		{
			40,
			80
		};
	}
	
	// event: 0 - init, 1 - update, 2 - render, 3 - leave
	private void handleScreenEvent(int event) 
	{
		// A screen ignores the events it has no code for. Each case finishes with the event it was
		// called for; none of them falls through into another screen.
		switch (screenId) 
		{
		// Startup screen: init sizes both fonts and allocates the image, bank and font tables that
		// later screens fill; its first update requests the intro.
		case 1:
			{
				if (event == 0) 
				{
					ImageBank.setFontCount(2);
					for (int i = 0; i < 2; i++) 
					{
						ImageBank.setFontHeight(i, fontHeights[i]);
					}
					images = new Image[3];
					imageBanks = new ImageBank[6];
					fonts = new ImageBank[2];
					paused = false;
				}
				if (event == 1) 
				{
					Collision.requestScreen(2);
				}
				return;
			}
		// Intro sequence.
		case 2:
			{	
				if (event == 0) 
				{
					// Every bank load in this class is placed between openResource and
					// closeResource on resource /4; the index passed to loadBankDefault is also
					// the imageBanks slot it fills.
					MathUtil.openResource("/4");
					imageBanks[0] = Collision.loadBankDefault(0);
					MathUtil.closeResource();
					(introRenderer = new Renderer(imageBanks[0], 0, 0)).setAnimation(0, -1);
					// 64,80 is the centre of the 128x160 screen.
					introRenderer.setPosition(64, 80);
					screenMode = 0;
					introLoadPending = true;
					introMusicPending = true;
				}
				// Because frameTime counts from the first frame and is never reset, the intro
				// lasts about 4.45 s in all.
				if (event == 1 && frameTime > 4450) 
				{
					Collision.requestScreen(3);
				}
				if (event == 2) 
				{
					// Phase one, up to 3050 ms, clears to black and animates the logo. The music
					// and Collision.startIntro start on its first rendered frame only.
					if (frameTime < 3050) 
					{
						MathUtil.setColor(0);
						MathUtil.fillRect(0, 0, 128, 160);
						introRenderer.update(MathUtil.frameDelta);
						introRenderer.draw();
						if (introMusicPending) 
						{
							introMusicPending = false;
							// Playback errors are ignored, so the intro carries on silently.
							try
							{
								MathUtil.playMusic("/2", 1, 0);
							}
							catch (Exception error) {}
							Collision.startIntro();
						}
					} 
					else if (frameTime >= 3050) 
					{
						// -16777216 is 0xFF000000, black with a full alpha byte.
						MathUtil.setColor(-16777216);
						MathUtil.fillRect(0, 0, 128, 160);
						if (screenMode != 66) 
						{
							screenMode = 66;
						}
						introRenderer.update(MathUtil.frameDelta);
						introRenderer.draw();
						// Runs once, on the first frame of phase two. It loads images, the 18-byte
						// music header from /17 with its format from SceneLogic.findIndex, the
						// stage tables, no-music state for both channels, and bank 3, whose arrow
						// and cursor frames later screens draw. An exception leaves whatever
						// remains unloaded and is not reported.
						if (introLoadPending) 
						{
							introLoadPending = false;
							try
							{
								Collision.ensureImages();
								musicData = null;
								musicFormat = -1;
								MathUtil.openResource("/17");
								musicFormat = SceneLogic.findIndex(musicData = MathUtil.readBytes(18));
								Collision.loadStageTables();
								MathUtil.closeResource();
								musicPlayer = null;
								currentMusic = -1;
								for (int i = 0; i < 2; i++)
								{
									channelIds[i] = -1;
									channelLoops[i] = 1;
								}
								MathUtil.openResource("/4");
								imageBanks[3] = Collision.loadBankDefault(3);
								MathUtil.closeResource();
							}
							catch (Exception error) {}
						}
					}
					// The buffer is 128x123, the size of the play view. It is created only while
					// menuImage is still null, so later intro frames reuse it.
					if (menuImage == null) 
					{
						Renderer.allocateBuffers(128, 123, 8, 8);
						Renderer.createBuffer(1);
						menuImage = Renderer.getBufferImage(1);
						menuGraphics = Renderer.getBufferGraphics(1);
					}
				}
				// The logo renderer and bank 0 are needed only by the intro.
				if (event == 3) 
				{
					introRenderer = null;
					imageBanks[0] = null;
				}
				return;
			}
		case 3:
			{
				if (event == 0) 
				{
					Collision.setSoftKeys(-1, -1, false);
					lineHeight = fonts[0].getFontHeight() + fonts[0].getLineSpacing();
					// Arriving from the intro (2) or screen 14 clears the screen and asks question
					// 9. The answer comes back through selectPressed in update.
					if (previousScreen == 2 || previousScreen == 14) 
					{
						MathUtil.graphics.setColor(0);
						MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 160);
						Collision.showQuestion(9, 1, false);
					}
				}
				if (event == 1) 
				{
					if (selectPressed) 
					{
						selectPressed = false;
						skipRender = true;
						if (boxTextId == 9) 
						{
							// Answer 1 turns sound on with mode 0 and plays track 0; any other
							// answer leaves sound off (-1). The preset is set to 0 in both cases,
							// so enabling sound later restores mode 0.
							boolean accepted = menuSelection == 1;
							soundMode = accepted ? (byte) 0 : (byte) -1;
							soundPreset = 0;
							if (accepted) 
							{
								SceneLogic.playTrack(0, 1);
							}
						}
					}
					else if (Collision.isActionPressed(4))
					{
						loadTarget = 6;
						loadEntry = 0;
						loadRequest = 0;
						Collision.requestScreen(4);
						playMenuMusic = true;
					}
					// Keys are reset after every update, so one press is acted on only once.
					MathUtil.resetKeys();
				}
				if (event == 2) 
				{
					if (needsRedraw || repaintFlag) 
					{
						if (screenId == 3) 
						{
							MathUtil.graphics.setColor(0);
							MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 160);
						}
						needsRedraw = false;
						repaintFlag = false;
					}
					if (!boxVisible) 
					{
						drawBackground(MathUtil.graphics);
						// Bit 9 of the millisecond clock flips every 512 ms, which blinks prompt
						// text 20 at the screen centre.
						if ((System.currentTimeMillis() & 0x200L) != 0L) 
						{
							Collision.drawTextLine(0, 1, Collision.getText(20), 64, 80, 3);
						}
					}
				}
				return;
			}
		// Loading screen
		case 4:
			{
				if (event == 0) 
				{
					// Set on every load, whatever the request.
					saveDirty = true;
					if (pendingChapter != -1) 
					{
						Collision.setStageIndex(pendingChapter);
						pendingChapter = -1;
					}
					Collision.setSoftKeys(-1, -1, false);
					// Step counts per request: 0 runs 27 steps, 1 and 3 run 31, 2 and 4 run 6.
					// Request 5 matches no case and keeps the previous count.
					int request = loadRequest;
					loadFinished = false;
					loadWaiting = true;
					loadStep = 0;
					loadMode = request;
					switch (request) 
					{
						case 0:
							loadSteps = 27;
							fromTitle = true;
							break;
						case 1:
						case 3:
							imageBanks[5] = null;
							loadSteps = 31;
							fromTitle = false;
							break;
						case 2:
							loadSteps = 6;
							fromTitle = loadTarget == 7 || loadTarget == 6 || setupMode;
							break;
						case 4:
							loadSteps = 6;
							fromTitle = false;
							break;
						default:
							break;
					}
					// Entry 3 also hides the prompt on the first frame after loading finishes.
					if (loadEntry == 3) 
					{
						hidePrompt = true;
					}
					// Track 18 may keep playing through the load; any other track is stopped.
					if (currentMusic != 18) 
					{
						stopAudio();
					}
					SceneLogic.prepareLoad();
					MathUtil.openResource("/4");
					// Bank 1 holds the progress bar: module 0 is an empty cell and module 1 a
					// filled cell.
					imageBanks[1] = Collision.loadBankDefault(1);
					MathUtil.closeResource();
					// Entry 0, the way in from the title, also needs the menu background in bank
					// 5.
					if (loadEntry == 0 && imageBanks[5] == null) 
					{
						MathUtil.openResource("/4");
						imageBanks[5] = Collision.loadBankDefault(5);
						MathUtil.closeResource();
					}
					MathUtil.setClip(0, 0, 128, 160);
				}
				// The next load defaults to entry 3 and request 5 unless its caller sets them.
				// Going into gameplay (15) drops background bank 5; any other target stops
				// playback that is still running.
				if (event == 3) 
				{
					loadEntry = 3;
					loadRequest = 5;
					if (nextScreenId == 15) 
					{
						imageBanks[5] = null;
					}
					else if (MathUtil.isPlaying()) 
					{
						MathUtil.stopPlayback();
					}
					imageBanks[1] = null;
				}
				// One step runs per frame, so the progress bar is redrawn between steps.
				if (event == 1) 
				{
					if (loadMode == 0) 
					{
						Collision.runCommand(loadStep);
					}
					else if (loadMode == 1) 
					{
						Collision.runScreenInit(loadStep);
					}
					else if (loadMode != 2 && loadMode != 3) 
					{
						if (loadMode == 4) 
						{
							Collision.runScreenTick(loadStep);
						}
					}
					else 
					{
						// Screens 6, 7, 17 and 23 count as menus and need the menu images, tables
						// and music back.
						boolean toMenu = loadTarget == 6 || loadTarget == 7 || loadTarget == 17;
						if (loadTarget == 23) 
						{
							toMenu = true;
						}
						switch (loadStep) 
						{
							case 0:
								Collision.resetAll();
								break;
							case 1:
								if (saveRequested) 
								{
									saveRequested = false;
									Collision.saveGame();
								}
								break;
							case 2:
								releaseEntities();
								break;
							case 3:
								Collision.releaseSprites();
								if (toMenu) 
								{
									Collision.ensureImages();
									Collision.loadStageTables();
								}
								break;
							case 4:
								if (toMenu) 
								{
									playMenuMusic = true;
									paused = false;
								}
								break;
							default:
								break;
						}
					}
					// loadFinished guards the increment, so loadStep stops at loadSteps and the
					// completion work below runs once per load.
					if (!loadFinished && ++loadStep >= loadSteps) 
					{
						loadFinished = true;
						// After a chapter load (modes 1, 3 and 4) the party slots come back, then
						// exactly one of three paths runs: checkpoint resume, replay restore, or
						// clearing the run flags for a fresh run.
						if (loadMode == 1 || loadMode == 3 || loadMode == 4) 
						{
							ActorLogic.restoreSlots();
							if (continuing) 
							{
								Collision.applySavedState();
								SceneLogic.resumeChapter();
							}
							else if (replaying) 
							{
								boostLevel = savedBoost;
								gold = savedGold;
								// savedMember 3 is the stored form of "no carried member".
								activeMember = savedMember == 3 ? -1 : (int) savedMember;
								// With more than one chapter unlocked, the leader starts active in
								// a replay.
								if (unlockedChapters > 1) 
								{
									leaderActive = true;
								}
								for (int i = 0; i < 3; i++) 
								{
									// slot is the index of member i's x; member 2, for example,
									// reads savedPositions[4] and [5].
									int slot = i << 1;
									if (savedPositions[slot] != -1 && partyIds[i] != -1) 
									{
										int id = partyIds[i];
										// The magnitude is converted first and the sign applied
										// afterwards, so -10 becomes minus the fixed-point value
										// of 10.
										Entity.entities[id].setPosition(
												(savedPositions[slot] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(savedPositions[slot])),
												(savedPositions[slot + 1] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(savedPositions[slot + 1])));
										Entity.entities[id].passive = false;
										ActorLogic.fillBoundingBox(Entity.entities[id].facing, Entity.entities[id].bounds, Entity.entities[id].x, Entity.entities[id].y, true);
									}
								}
								// With the leader active, the member nearest the target is merged
								// in, but only when Unit.nearestTarget names an entity.
								if (leaderActive) 
								{
									recoverState = 0;
									if (Unit.nearestTarget > -1) 
									{
										ActorLogic.mergeNextMember((Unit) Entity.entities[Unit.nearestTarget]);
									}
								}
								// Recomputes the carried member: the first party member that is
								// not passive becomes activeMember and is made passive. If every
								// member is passive, activeMember stays -1.
								if (activeMember != -1 || Unit.carrying) 
								{
									Unit.carrying = false;
									activeMember = -1;
									for (int i = 0; i < 3; i++) 
									{
										if (partyIds[i] != -1 && !Entity.entities[partyIds[i]].passive) 
										{
											Unit.carrying = true;
											activeMember = i;
											Entity.entities[partyIds[activeMember]].passive = true;
											break;
										}
									}
								}
								ActorLogic.selectActiveSlot(savedEquipped);
								// If the saved layout points at an item with no charges left
								// (equipped[2] <= 0), layout 0 is used instead.
								if (Unit.equipped != null && Unit.equipped[2] <= 0) 
								{
									ActorLogic.selectActiveSlot(0);
								}
								// unpack the stored upgrade levels, three bits each
								for (int i = 0; i < 2; i++) 
								{
									// For example, savedUpgrades 19 (binary 010 011) gives
									// upgrades[1] = 3 and upgrades[2] = 2.
									upgrades[i + 1] = (byte) (savedUpgrades >> i * 3 & 7);
								}
							}
							else 
							{
								// A fresh run clears the run flags instead of restoring any state.
								Collision.clearRunFlags();
							}
						}
						// A garbage-collection request after the completion work of each load.
						System.gc();
					}
					if (loadFinished) 
					{
						// Entry 0 or 3 hands over at once; otherwise the finished screen waits for
						// key 11 or 5. loadTarget is then set back to -1, and gameplay ignores the
						// menu key for 10 updates.
						if (loadWaiting && loadFinished && (loadEntry == 0 || loadEntry == 3 || MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5))) 
						{
							inputDelay = 10;
							Collision.requestScreen(loadTarget);
							loadWaiting = false;
							loadTarget = -1;
							MathUtil.resetKeys();
						}
						else 
						{
							MathUtil.resetKeys();
						}
					}
				}
				// Mode 3 draws nothing, so the frame shown before the load stays on screen.
				if (event == 2 && loadMode != 3) 
				{
					MathUtil.setColor(0);
					MathUtil.fillRect(0, 0, 128, 160);
					if (imageBanks[1] != null) 
					{
						// 24 empty cells, 5 px apart from x 5 to x 120, along y 153.
						for (int i = 0; i < 24; i++) 
						{
							imageBanks[1].drawModule(MathUtil.graphics, 0, 5 + i * 5, 153, 0, 0, 0);
						}
					}
					// A chapter load (mode 1) shows the chapter's name in a panel at the centre.
					if (stageIndex > -1 && loadMode == 1) 
					{
						Collision.drawPanel(MathUtil.graphics, 6, 51, 115, 40, 5, 2);
						Collision.drawTextLine(0, 0, Collision.getText(chapterNames[stageIndex]), 64, 71, 3);
					}
					if (loadFinished) 
					{
						if (hidePrompt) 
						{
							hidePrompt = false;
						}
						else if (MathUtil.frameCounter % 15 > 7) 
						{
							Collision.drawTextLine(0, 1, Collision.getText(20), 64, 110, 17);
						}
					}
					else 
					{
						Collision.drawTextLine(1, 1, Collision.getText(18), 10, 137, 6);
					}
					if (imageBanks[1] != null) 
					{
						// Cells filled in proportion to progress; for example step 9 of 27 fills
						// 24 * 9 / 27 = 8 cells.
						int filled = 24 * loadStep / loadSteps;
						for (int i = 0; i < filled; i++) 
						{
							imageBanks[1].drawModule(MathUtil.graphics, 1, 5 + i * 5, 153, 0, 0, 0);
						}
					}
				}
				return;
			}
		// Main menu
		case 6:
			{
				if (event == 0) 
				{
					saveRequested = false;
					Collision.setSoftKeys(0, -1, false);
					Collision.setMenuItems(0, pauseMenuItems, 5);
					menuCounter = 0;
					// Without a started stage, item 43 is removed; otherwise item 138 is, so only
					// one of the two shows.
					Collision.removeMenuItem(stageIndex < 0 ? 43 : 138, true);
					// After the ending, unlockedChapters is chapterCount + 1 and item 43 is
					// removed as well.
					if (unlockedChapters == (byte) (chapterCount + 1)) 
					{
						Collision.removeMenuItem(43, true);
					}
					if (!InputKeys.isUnlocked()) 
					{
						Collision.removeMenuItem(29, true);
					}
					if (playMenuMusic) 
					{
						SceneLogic.playTrack(0, 1);
						playMenuMusic = false;
					}
					MathUtil.resetKeys();
				}
				if (event == 1) 
				{
					if (selectPressed) 
					{
						selectPressed = false;
						skipRender = true;
						// Answer 1 to question 21 quits; answer 1 to 24 wipes the save and starts
						// a new game. Any other answer to 21 re-requests this screen, which runs
						// its init again and rebuilds the list.
						if (menuSelection == 1) 
						{
							switch (boxTextId) 
							{
								case 21:
									MathUtil.quit();
									break;
								case 24:
									Collision.resetSave(false);
									teamSelect = false;
									Collision.resetToStart();
									break;
								default:
									break;
							}
						}
						else if (boxTextId == 21) 
						{
							Collision.requestScreen(6);
						}
					}
					else 
					{
						Collision.moveMenuCursor();
						if (Collision.isActionPressed(4) || Collision.isActionPressed(5)) 
						{
							SceneLogic.playTitleTrack();
							// Bit 31 is masked off so flagged entries still match their text id.
							switch (menuItems[cursorIndex] & 0xfffffff) 
							{
								case 27:
									Collision.requestScreen(7);
									break;
								case 28:
									// With no started stage, a new game begins at once; otherwise
									// question 24 is asked first, because answering 1 calls
									// Collision.resetSave.
									if (stageIndex == -1) 
									{
										teamSelect = false;
										Collision.resetToStart();
										break;
									}
									Collision.showQuestion(24, 0, true);
									break;
								case 29:
								case 30:
								case 31:
								case 141:
									Collision.requestScreen(23);
									break;
								case 33:
									Collision.requestScreen(8);
									break;
								case 37:
									Collision.showQuestion(21, 0, true);
									break;
								case 43:
									// Continues the latest unlocked chapter. It is a resume only
									// when Unit.pendingSlot holds a checkpoint; otherwise pick
									// state is reset and the chapter starts fresh.
									replaying = false;
									stageIndex = unlockedChapters - 1;
									if (Unit.pendingSlot < 0) 
									{
										continuing = false;
										Collision.resetPickState();
									}
									else 
									{
										continuing = true;
									}
									Collision.setStageIndex(stageIndex);
									Collision.enterStart();
									break;
								case 138:
									// Restart path for item 138: sets teamSelect and lets the next
									// two frames of state 2 take the skip path.
									teamSelect = true;
									skipCount = 2;
									Collision.resetToStart();
									break;
								default:
									break;
							}
						}
					}
					MathUtil.resetKeys();
				}
				if (event == 2) 
				{
					if (repaintFlag) 
					{
						menuDirty = true;
						repaintFlag = false;
					}
					// The backdrop (bank 5 background plus the panel) is drawn into menuImage only
					// when dirty; the frames in between reuse it.
					if (menuDirty) 
					{
						menuDirty = false;
						drawBackground(MathUtil.graphics);
						// prepare the cached menu backdrop
						Graphics graphics = menuGraphics;
						// For example, 5 visible rows give 12 * 6 + 36 = 108 px.
						menuHeight = 12 * (Math.min(menuCount, visibleRows) + 1) + 36;
						MathUtil.clip(graphics, 0, 0, 128, 160);
						// The background frame is drawn at offset + 80 inside the buffer. Blitting
						// the buffer at top = (160 - menuHeight) / 2 puts that frame at screen y
						// 80, where drawBackground draws it.
						int offset = -(160 - menuHeight >> 1);
						if (imageBanks[5] != null) 
						{
							imageBanks[5].drawFrame(graphics, 0, 64, offset + 80, 0);
						}
						else 
						{
							MathUtil.setColor(0);
							MathUtil.fillRect(0, 0, 128, 160);
						}
						Collision.drawPanel(graphics, 20, 0, 88, menuHeight, 5, 2);
					}
					if (!boxVisible) 
					{
						Graphics graphics = MathUtil.graphics;
						int visible = Math.min(menuCount, visibleRows);
						// y of the title baseline area. For example, 5 rows give 80 - 24 = 56: the
						// title is drawn at 35, the rows at 68, 80, 92, 104 and 116, and menuTop
						// is 55.
						int y = 80 - ((visible - 1) * 12 >> 1);
						int height = menuHeight;
						int top = 160 - menuHeight >> 1;
						// The blit never goes past the 160-px screen height.
						if (height > 160) 
						{
							height = 160;
						}
						if (height >= 0) 
						{
							MathUtil.graphics.drawRegion(menuImage, 0, 0, 128, height, 0, 0, top, 20);
						}
						fonts[1].setPalette(0);
						fonts[1].drawString(graphics, Collision.getText(25), 64, y - 18 - 3, 17);
						y += 12;
						menuTop = y - 13;
						for (int row = 0; row < visible; row++) 
						{
							int item;
							// Rows wrap around the list through the modulo.
							if ((item = (scrollTop + row) % menuCount) >= 0) 
							{
								String label = Collision.getText(menuItems[item] & 0xfffffff);
								fonts[0].measureText(label.toUpperCase());
								if ((menuItems[item] & 0x80000000) == Integer.MIN_VALUE) 
								{
									fonts[0].setPalette(1);
								}
								else if (row + scrollTop != cursorIndex) 
								{
									Collision.drawLabel(item, y, label);
								}
								else 
								{
									fonts[0].setPalette(1);
									Collision.drawCenteredText(graphics, label.toUpperCase(), y - 3);
								}
							}
							y += 12;
						}
						// Scroll arrows, bank 3 frames 7 and 8, are drawn only when the list has
						// more entries than rows.
						if (menuCount > visibleRows) 
						{
							imageBanks[3].drawFrame(MathUtil.graphics, 7, 61, menuTop - 12 + 5, 0);
							imageBanks[3].drawFrame(MathUtil.graphics, 8, 61, y - 1, 0);
						}
						if (pointerVisible) 
						{
							InputKeys.drawImage(MathUtil.graphics, images[0], pointerX, pointerY - 3, 6);
							return;
						}
					}
					else 
					{
						// With a box open, the screen is cleared with the current colour and the
						// background redrawn for the box to sit on.
						MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 160);
						drawBackground(MathUtil.graphics);
					}
				}
				return;
			}
		// Chapter selection
		case 7:
			{
				if (event == 0) 
				{
					Collision.setSoftKeys(0, 2, false);
					menuPage = 0;
					menuCount = chapterCount;
					Collision.setMenuItems(6, chapterNames, 5);
					// Shifts locked chapters out of the list. For example, with 2 unlocked of 4
					// chapters, two passes each remove the entry at index 2, leaving menuCount 2.
					// The cursor is reset or the list scrolled so it stays inside the shorter
					// list.
					for (int chapter = unlockedChapters; chapter < chapterCount; chapter++) 
					{
						byte firstLocked = unlockedChapters;
						boolean removed = false;
						for (int i = 0; i < menuCount; i++) 
						{
							if (i == firstLocked) 
							{
								menuItems[i] |= 0x80000000;
								removed = true;
							}
							if (removed) 
							{
								menuItems[i] = menuItems[i + 1];
							}
						}
						if (removed) 
						{
							menuCount--;
							if (cursorIndex >= menuCount) 
							{
								cursorIndex = 0;
							}
							if (cursorIndex > visibleRows - 1) 
							{
								scrollTop = cursorIndex - (visibleRows - 1);
							}
						}
					}
					// Opened from the in-game menu (10), the list also leaves out the chapter now
					// being played.
					if (previousScreen == 10) 
					{
						Collision.removeMenuItem(chapterNames[stageIndex], true);
					}
				}
				if (event == 1) 
				{
					Collision.moveMenuCursor();
					if (!Collision.isActionPressed(4) && !Collision.isActionPressed(5)) 
					{
						if (Collision.isActionPressed(6)) 
						{
							Collision.requestScreen(previousScreen);
						}
					}
					else 
					{
						SceneLogic.stopEffects();
						SceneLogic.playTitleTrack();
						continuing = true;
						// As Continue: with no checkpoint saved (pendingSlot -1) the chapter starts afresh.
						if (Unit.pendingSlot < 0) continuing = false;
						if (stageIndex == -1) 
						{
							continuing = false;
						}
						// From the in-game menu, the list lacks stageIndex, so positions at or
						// past it map one chapter higher; for example stageIndex 1 and cursor 1
						// select chapter 2.
						if (previousScreen != 10) 
						{
							Collision.setStageIndex(cursorIndex);
						}
						else 
						{
							if (replaying) 
							{
								Collision.revertChapter();
							}
							if (cursorIndex < stageIndex) 
							{
								Collision.setStageIndex(cursorIndex);
							}
							else 
							{
								Collision.setStageIndex(cursorIndex + 1);
							}
						}
						pendingChapter = -1;
						replaying = false;
						// Any chapter other than the latest unlocked one is played as a replay,
						// with pick state reset.
						if (stageIndex != unlockedChapters - 1) 
						{
							replaying = true;
							Collision.resetPickState();
						}
						// From the title, request 1 just loads the chapter. From in-game, request
						// 3 tears down, saving first because saveRequested is set, and then loads
						// into gameplay (15).
						if (previousScreen != 10) 
						{
							loadEntry = 1;
							loadTarget = 15;
							loadRequest = 1;
							Collision.requestScreen(4);
						}
						else 
						{
							saveRequested = true;
							loadEntry = 1;
							loadTarget = 15;
							loadRequest = 3;
							Collision.requestScreen(4);
						}
					}
					MathUtil.resetKeys();
				}
				if (event == 2 && (needsRedraw || repaintFlag)) 
				{
					drawBackground(MathUtil.graphics);
					Collision.drawMenu(MathUtil.graphics, 27);
					needsRedraw = false;
					repaintFlag = false;
				}
				return;
			}
		// Options
		case 8:
			{
				if (event == 0) 
				{
					Collision.setMenuItems(1, optionsItems, 5);
					Collision.setSoftKeys(0, 2, false);
					// With no started stage there is nothing to reset, so item 38 is removed.
					if (stageIndex == -1) 
					{
						Collision.removeMenuItem(38, true);
					}
				}
				if (event == 1) 
				{
					if (selectPressed) 
					{
						selectPressed = false;
						skipRender = true;
						// Answer 1 to question 39 resets the save, removes the reset item and
						// shows message 40; closing message 40 returns to the title screen (3).
						if (boxTextId == 39 && menuSelection == 1) 
						{
							Collision.resetSave(true);
							Collision.removeMenuItem(38, true);
							cursorIndex = 0;
							showMessage(40);
						} 
						else if (boxTextId == 40) 
						{
							Collision.requestScreen(3);
						}
					}
					else 
					{
						Collision.moveMenuCursor();
						if (!Collision.isActionPressed(4) && !Collision.isActionPressed(5)) 
						{
							if (Collision.isActionPressed(6)) 
							{
								Collision.requestScreen(6);
							}
						}
						else 
						{
							SceneLogic.playTitleTrack();
							switch (menuItems[cursorIndex] & 0xfffffff) 
							{
								case 10:
									screenMode = 1;
									Collision.requestScreen(9);
									break;
								case 34:
									Collision.requestScreen(13);
									break;
								case 35:
									Collision.requestScreen(17);
									break;
								case 38:
									Collision.showQuestion(39, 0, true);
									break;
								default:
									break;
							}
						}
					}
					MathUtil.resetKeys();
				}
				if (event == 2 && (needsRedraw || repaintFlag)) 
				{
					drawBackground(MathUtil.graphics);
					if (!boxVisible) 
					{
						Collision.drawMenu(MathUtil.graphics, 33);
					}
					needsRedraw = false;
					repaintFlag = false;
				}
				return;
			}
		// Sound settings
		case 9:
			{
				if (event == 0) 
				{
					Collision.setMenuItems(2, soundItems, 5);
					Collision.setSoftKeys(0, 2, false);
					// Puts the cursor on the current mode: 0 on row 0, 1 on row 1, and off (-1) on
					// row 2.
					switch (soundMode) 
					{
						case 0:
							cursorIndex = 0;
							break;
						case 1:
							cursorIndex = 1;
							break;
						default:
							cursorIndex = 2;
							break;
					}
				}
				if (event == 1) 
				{
					Collision.moveMenuCursor();
					if (!Collision.isActionPressed(4) && !Collision.isActionPressed(5))
					{
						if (Collision.isActionPressed(6)) 
						{
							Collision.requestScreen(8);
						}
					} 
					else 
					{
						// Items 11, 12 and 17 select sound modes 0, 1 and -1.
						switch (menuItems[cursorIndex] & 0xfffffff) 
						{
							case 11:
								SceneLogic.setMusicMode((byte) 0, true);
								break;
							case 12:
								SceneLogic.setMusicMode((byte) 1, true);
								break;
							case 17:
								SceneLogic.setMusicMode((byte) -1, true);
								break;
							default:
								break;
						}
						Collision.requestScreen(8);
					}
					MathUtil.resetKeys();
				}
				if (event == 2 && (needsRedraw || repaintFlag)) 
				{
					drawBackground(MathUtil.graphics);
					Collision.drawMenu(MathUtil.graphics, 10);
					needsRedraw = false;
					repaintFlag = false;
				}
				return;
			}
		// In-game menu
		case 10:
			{
				if (event == 0) 
				{
					Collision.setMenuItems(4, gameMenuItems, 8);
					// With a single unlocked chapter there is nothing else to choose, so the
					// chapter entry (27) is removed.
					if (unlockedChapters == 1) 
					{
						Collision.removeMenuItem(27, true);
					}
					Collision.setSoftKeys(0, 2, false);
					// The found-item entry (122) appears only once an item has been found.
					if (foundItem == -1) 
					{
						Collision.removeMenuItem(122, true);
					}
					// Both branches stop any music other than track 18; soundChanged is only
					// cleared on the way.
					if (soundChanged) 
					{
						soundChanged = false;
						if (currentMusic != 18) 
						{
							stopAudio();
						}
					} 
					else if (currentMusic != 18) 
					{
						stopAudio();	
					}
					infoText = null;
				}
				if (event == 1) 
				{
					if (selectPressed) 
					{
						selectPressed = false;
						skipRender = true;
						if (menuSelection == 1) 
						{
							switch (boxTextId) 
							{
								// Answer 1 to quit question 21 reverts a replayed chapter, saves
								// and quits.
								case 21:
									if (replaying) 
									{
										Collision.revertChapter();
									}
									Collision.saveGame();
									MathUtil.quit();
									return;
								// Answer 1 to question 46 saves and returns to the main menu
								// through teardown request 2; a replayed chapter is reverted after
								// the request.
								case 46:
									saveRequested = true;
									loadEntry = 3;
									loadRequest = 2;
									loadTarget = 6;
									SceneLogic.stopEffects();
									Collision.requestScreen(4);
									if (replaying) 
									{
										Collision.revertChapter();
										return;
									}
									return;
								default:
									return;
							}
						}
					}
					else 
					{
						Collision.moveMenuCursor();
						if (!Collision.isActionPressed(4) && !Collision.isActionPressed(5)) 
						{
							if (Collision.isActionPressed(6)) 
							{
								// Back resumes gameplay directly, without a load.
								rebuildMenu = true;
								saveDirty = true;
								Collision.requestScreen(15);
							}
						}
						else 
						{
							SceneLogic.playTitleTrack();
							switch (menuItems[cursorIndex] & 0xfffffff) 
							{
								case 10:
									screenMode = 1;
									Collision.requestScreen(12);
									break;
								case 26:
									Collision.showQuestion(46, 0, true);
									break;
								case 27:
									Collision.requestScreen(7);
									break;
								case 34:
									Collision.requestScreen(13);
									break;
								case 37:
									Collision.showQuestion(21, 0, true);
									break;
								case 44:
									// Resuming clears element 5 of the equipped state before
									// gameplay (15) restarts.
									if (player != null && Unit.equipped != null) 
									{
										Unit.equipped[5] = 0;
									}
									rebuildMenu = true;
									saveDirty = true;
									Collision.requestScreen(15);
									break;
								case 122:
									Collision.requestScreen(16);
									break;
								default:
									break;
							}
						}
					}
				}
				if (event == 2 && (needsRedraw || repaintFlag)) 
				{
					drawBackground(MathUtil.graphics);
					if (!boxVisible) 
					{
						Collision.drawMenu(MathUtil.graphics, -1);
					}
					needsRedraw = false;
					repaintFlag = false;
				}
				return;
			}
		case 11:
			{
				if (event == 0) 
				{
					Collision.setMenuItems(1, optionsItems, 8);
					Collision.removeMenuItem(38, true);
					Collision.setSoftKeys(0, 2, false);
				}
				if (event == 1) 
				{
					Collision.moveMenuCursor();
					int key;
					// Reads raw key codes: 18, 5 and 11 select, 19 returns to the in-game menu
					// (10). Only item 10 reacts.
					if ((key = MathUtil.getKeyCode()) != 18 && key != 5 && key != 11) 
					{
						if (key == 19) 
						{
							Collision.requestScreen(10);
						}
					}
					else if ((menuItems[cursorIndex] & 0xfffffff) == 10) 
					{
						screenMode = 1;
						Collision.requestScreen(12);
					}
				}
				if (event == 2 && (needsRedraw || repaintFlag)) 
				{
					drawBackground(MathUtil.graphics);
					if (!boxVisible) 
					{
						Collision.drawMenu(MathUtil.graphics, 33);
					}
					needsRedraw = false;
					repaintFlag = false;
				}
				return;
			}
		// Sound on/off prompt
		case 12:
			{
				if (event == 0) 
				{
					Collision.setMenuItems(3, soundPromptItems, 8);
					Collision.setSoftKeys(0, 2, false);
					// screenMode 1 marks arriving from the sound item. The cursor shows 0 when
					// sound is on and 1 when it is off.
					if (screenMode == 1) 
					{
						cursorIndex = soundMode != -1 ? 0 : 1;
					}
				}
				if (event == 1) 
				{
					Collision.moveMenuCursor();
					if (!Collision.isActionPressed(4) && !Collision.isActionPressed(5)) 
					{
						if (Collision.isActionPressed(6)) 
						{
							Collision.requestScreen(10);
						}
					}
					else 
					{
						// Item 16 turns sound on; the other item turns it off.
						boolean enable = (menuItems[cursorIndex] & 0xfffffff) == 16;
						switch (screenMode) 
						{
							case 1:
								// Turning on restores soundPreset and plays track 18; turning off
								// stops audio. soundChanged tells the in-game menu's init that
								// audio was touched.
								soundMode = enable ? soundPreset : (byte) -1;
								if (!enable) 
								{
									stopAudio();
								}
								else 
								{
									SceneLogic.playTrack(18, 1);
								}
								soundChanged = true;
								break;
							default:
								break;
						}
						Collision.requestScreen(10);
					}
					MathUtil.resetKeys();
				}
				if (event == 2 && (needsRedraw || repaintFlag)) 
				{
					drawBackground(MathUtil.graphics);
					switch (screenMode) 
					{
						case 1:
							Collision.drawMenu(MathUtil.graphics, 10);
							break;
						default:
							break;
					}
					needsRedraw = false;
					repaintFlag = false;
				}
				return;
			}
		// Help pages
		case 13:
			{
				if (event == 0) 
				{
					Collision.setSoftKeys(-1, 2, false);
					cursorIndex = 0;
					// The wrapped layout lands in ImageBank.lastLines, which render reads. It is
					// recomputed only on init and when the page changes.
					fonts[0].wrapText(Collision.getText(51), 108, 0);
				}
				if (event == 1) 
				{
					if (Collision.isActionPressed(6)) 
					{
						Collision.requestScreen(fromTitle ? 8 : 10);
					}
					else 
					{
						boolean changed = false;
						// Twelve pages wrap around in both directions.
						if (Collision.isActionPressed(2)) 
						{
							if (--cursorIndex < 0) 
							{
								cursorIndex = 11;
							}
							changed = true;
						}
						if (Collision.isActionPressed(3)) 
						{
							if (++cursorIndex > 11) 
							{
								cursorIndex = 0;
							}
							changed = true;
						}
						if (changed) 
						{
							fonts[0].wrapText(Collision.getText(51 + (cursorIndex << 1)), 108, 0);
						}
					}
				}
				if (event == 2) 
				{
					MathUtil.clip(MathUtil.graphics, 0, 0, 128, 160);
					// Page n uses title text 50 + 2n and body text 51 + 2n; for example index 2
					// uses 54 and 55.
					String title = Collision.getText(50 + (cursorIndex << 1));
					String body = Collision.getText(51 + (cursorIndex << 1));
					MathUtil.graphics.setColor(0);
					MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 160);
					Collision.drawPanel(MathUtil.graphics, 0, 0, 128, 148, 5, 2);
					int rowHeight = fonts[0].getFontHeight() + fonts[0].getLineSpacing();
					// Centres the body in the 148-px panel below a 29-px header band.
					int top = (148 - rowHeight * ImageBank.lastLines[0] - 29) / 2;
					fonts[0].setPalette(0);
					fonts[0].drawString(MathUtil.graphics, title, 64, 29, 3);
					fonts[0].setPalette(1);
					fonts[0].drawLines(MathUtil.graphics, body, ImageBank.lastLines, 64, top + 29, 0, ImageBank.lastLines[0], 17);
					Graphics graphics = MathUtil.graphics;
					fonts[0].setPalette(0);
					fonts[0].drawString(graphics, Collision.getText(34), 64, 16, 3);
					imageBanks[3].drawFrame(MathUtil.graphics, 5, 39, 153, 0);
					imageBanks[3].drawFrame(MathUtil.graphics, 4, 84, 153, 0);
					fonts[1].setPalette(1);
					fonts[1].drawString(graphics, new StringBuffer().append(cursorIndex + 1).append("/").append(12).toString(), 64, 153, 3);
				}
				return;
			}
		// Gameplay
		case 15:
			{
				if (event == 0) 
				{
					rebuildMenu = true;
					MathUtil.clip(MathUtil.graphics, 0, 0, 128, 160);
					MathUtil.graphics.setColor(0);
					MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 160);
					loadRequest = 5;
					// Coming back from the in-game menu (10) or the shop (22) only restores the
					// running state; any other origin starts the chapter.
					if (previousScreen != 10 && previousScreen != 22) 
					{
						Unit.walking = false;
						// A fresh start fades in from black over 12 steps. A resume instead
						// restores the checkpoint unit, mapping stat[1] 14 to 1 first, and sends
						// it event 10.
						if (!continuing) 
						{
							fadeMode = 1;
							fadeStep = 12;
							fadeSteps = 12;
						}
						else 
						{
							if (Unit.pendingSlot > -1) 
							{
								if (Unit.previousUnit > -1) 
								{
									((Unit) Entity.findEntity(Unit.previousUnit)).highlighted = false;
								}
								Unit active;
								if ((active = (Unit) Entity.findEntity(Unit.pendingSlot)).stats[1] == 14) 
								{
									active.stats[1] = 1;
								}
								ActorLogic.handleEvent(10, active);
							}
							Unit.stepCount = 0;
						}
						endState = 0;
						SceneLogic.initChapter();
						if (typeSizes[levelIndex] > 0) 
						{
							actionCount = (byte) (2 - typeCosts[levelIndex]);
						}
						else 
						{
							actionCount = 2;
						}
						leftCount = 0;
						rightCount = 0;
						if (leaderActive) 
						{
							recoverState = 0;
						}
						else 
						{
							recoverState = 2;
						}
					}
					else 
					{
						SceneLogic.setGameState(screenType);
					}
					paused = false;
				}
				if (event == 1) 
				{
					if (selectPressed) 
					{
						selectPressed = false;
						if (menuSelection == 1) 
						{
							// Answer 1 to question 47 starts the ending sequence. Answer 1 to any
							// other box does nothing here, while any other answer leaves for the
							// main menu through teardown request 2.
							switch (boxTextId) 
							{
								case 47:
									endState = 1;
									if (!replaying && stageIndex == 0 && Unit.pendingSlot == 20) 
									{
										skipCount = 1;
									}
									return;
								default:
									return;
							}
						}
						loadEntry = 3;
						loadRequest = 2;
						loadTarget = 6;
						Collision.requestScreen(4);
						return;
					}
					if (inputDelay > 0) 
					{
						inputDelay--;
					}
					boolean menuKey;
					// The menu key, once inputDelay has run out, or a repaintFlag from resuming
					// the app opens the in-game menu, unless an ending sequence is running. The
					// title track plays only for a real key press.
					if ((menuKey = Collision.isActionPressed(5)) && inputDelay <= 0 && endState == 0 || repaintFlag && !paused && endState == 0) 
					{
						paused = true;
						SceneLogic.stopMusic();
						MathUtil.resetKeys();
						if (menuKey) 
						{
							SceneLogic.playTitleTrack();
						}
						Collision.requestScreen(10);
						repaintFlag = false;
					}
					else 
					{
						// The world advances only while no message is shown, or while the shown
						// message does not wait for a key.
						if (!SceneLogic.isMessageShown() || textWaitKey < 0) 
						{
							boolean animateTiles = false;
							if ((frameAccumulator += MathUtil.frameDelta) >= 66) 
							{
								frameAccumulator %= 66;
								animateTiles = true;
							}
							switch (screenType) 
							{
								case 0:
									// Mode 1 plays alert track 5 on ground type 99 at most once
									// per 100 frames, and step track 4 elsewhere. Mode 0 plays
									// tracks 10 to 13 in turn.
									if (soundMode != -1) 
									{
										if (soundMode == 1) 
										{
											if (Unit.groundType == 99) 
											{
												if (frameCount - lastAlertTime > 100) 
												{
													lastAlertTime = frameCount;
													SceneLogic.playTrack(5, 1);
												}
											}
											else if (frameCount - lastStepTime > 200) 
											{
												SceneLogic.playTrack(4, 1);
											}
										}
										else if (frameCount - lastStepTime > 200) 
										{
											SceneLogic.playTrack(ambientIndex++ % ambientSounds.length + 10, 1);
										}
									}
									if (boostLevel > 0) 
									{
										// The drain timer accumulates frameDelta and takes 3 from
										// boostValue each time it passes 1000 ms.
										if ((boostTimer += MathUtil.frameDelta) > 1000) 
										{
											boostTimer = 0;
											boostValue -= 3;
										}
										if (boostValue < 0) 
										{
											boostLevel--;
											boostChanged = true;
											boostValue = 60;
											boostLost = 1;
										}
									}
									if (animateTiles) 
									{
										SceneLogic.animateTiles();
									}
									break;
								case 2:
									if (animateTiles) 
									{
										SceneLogic.animateTiles();
										SceneLogic.animateWater();
									}
									break;
								case 7:
								case 8:
									battleTimer++;
									// battleState 0 or more than 450 updates ends the state.
									if (battleState == 0 || battleTimer > 450) 
									{
										battleState = 0;
										SceneLogic.setGameState(nextScreenType);
									}
									if (animateTiles) 
									{
										SceneLogic.animateTiles();
									}
									break;
								case 15:
									// The first update of state 15 places the player at the
									// respawn point, resets battleTurn, and starts a black fade
									// unless continuing. Later updates hold the black screen for 8
									// frames, open the curtains, and switch state once fadeDone is
									// set.
									if (fadeMode == -1) 
									{
										if (fadeDone) 
										{
											SceneLogic.setGameState(nextScreenType);
											fadeDone = false;
											break;
										}
										if (!continuing) 
										{
											fadeMode = 1;
											fadeStep = 12;
											fadeSteps = 12;
										}
										else 
										{
											fadeDone = true;
										}
										fadeDelay = 0;
										player.setPosition(respawnX, respawnY);
										player.facing = respawnDirection;
										player.playDirectional(0, -1);
										battleTurn = 0;
										break;
									}
									if (fadeMode == 1 && fadeDelay++ >= 8) 
									{
										fadeMode = 5;
										fadeStep = 12;
										fadeSteps = 12;
										fadeDone = true;
									}
									else if (fadeMode == 5) 
									{
										fadeDone = true;
									}
									break;
								default:
									break;
							}
							// In state 2 frameDelta is capped at 100, so one slow frame cannot
							// advance the scene by more than that.
							if (screenType == 2 && MathUtil.frameDelta > 100) 
							{
								MathUtil.frameDelta = 100;
							}
							// Cleared before SceneLogic.update, so it reflects only this frame.
							Unit.blockedThisFrame = false;
							SceneLogic.update();
							if (!paused) 
							{
								Entity.updateAll();
							}
							// State 2 cancels any damage flash; elsewhere the flash counts down
							// one frame per update.
							if (screenType == 2) 
							{
								DamageFlash.frames = 0;
							}
							if (DamageFlash.frames > 0) 
							{
								DamageFlash.frames--;
							}
						}
						// Game over goes to the ending screen (21) through load request 0, with
						// the prompt hidden.
						if (gameOver) 
						{
							gameOver = false;
							loadTarget = 21;
							loadEntry = 0;
							loadRequest = 0;
							hidePrompt = true;
							Collision.requestScreen(4);
						}
						else if (endState > 0) 
						{
							if (endState == 1) 
							{
								fadeMode = 6;
								fadeStep = 12;
								fadeSteps = 12;
								endState = 2;
							}
							else if (endState == 2) 
							{
								if (fadeMode == -1 && !continuing) 
								{
									fadeMode = 1;
									fadeStep = 12;
									fadeSteps = 12;
								}
								endState++;
							}
							else if (endState == 10) 
							{
								if (continuing) 
								{
									fadeMode = 5;
								}
								else 
								{
									fadeMode = 1;
								}
								fadeStep = 12;
								fadeSteps = 12;
								loadEntry = 3;
								loadRequest = 4;
								loadTarget = 15;
								Collision.requestScreen(4);
								endState++;
							}
							else if (endState == 11) 
							{
								if (fadeMode == -1) 
								{
									endState = 0;
									rebuildMenu = true;
									saveDirty = true;
								}
							}
							else 
							{
								endState++;
							}
						}
					}
				}
				if (event == 2) 
				{
					// One render can be skipped on request; the flag clears itself.
					if (skipFrame) 
					{
						skipFrame = false;
						return;
					}
					// Entities are clipped to the play view, y 17 to 139, between the HUD bands.
					MathUtil.setClip(0, 17, 128, 123);
					Entity.drawAll();
					Graphics graphics = MathUtil.graphics;
					// While a damage flash lasts, a 5-px red frame is drawn around the play view.
					if (DamageFlash.frames > 0) 
					{
						graphics.setColor(255, 0, 0);
						MathUtil.fillRect(graphics, 0, 17, 5, 143);
						MathUtil.fillRect(graphics, 123, 17, 5, 143);
						MathUtil.fillRect(graphics, 0, 17, 128, 5);
						MathUtil.fillRect(graphics, 0, 135, 128, 5);
					}
					// The HUD is drawn only while no fade is running.
					if (player != null && fadeMode == -1 && screenId == 15) 
					{
						Collision.drawScreenUi();
					}
					Collision.drawTargetArrow();
					overlayMode = 1;
					switch (fadeMode) 
					{
						case 0:
							fadeMode = -1;
							break;
						case 1:
							{
								// The clip is widened to fill the whole screen and then restored,
								// so later drawing keeps the play-view clip.
								graphics.setColor(0);
								int clipX = MathUtil.getClipX(graphics);
								int clipY = MathUtil.getClipY(graphics);
								int clipWidth = MathUtil.getClipWidth(graphics);
								int clipHeight = MathUtil.getClipHeight(graphics);
								MathUtil.setClip(0, 0, 128, 160);
								MathUtil.fillRect(graphics, 0, 0, 128, 160);
								MathUtil.setClip(clipX, clipY, clipWidth, clipHeight);
								if (replaying) 
								{
									fadeMode = 5;
								}
								break;
							}
						case 5:
						case 6:
							{
								int clipX = MathUtil.getClipX(graphics);
								int clipY = MathUtil.getClipY(graphics);
								int clipWidth = MathUtil.getClipWidth(graphics);
								int clipHeight = MathUtil.getClipHeight(graphics);
								MathUtil.setClip(0, 0, 128, 160);
								// curtains closing from both sides (6) or opening (5)
								int progress = fadeMode == 6 ? fadeSteps - fadeStep : fadeStep;
								fadeStep--;
								// Each curtain's width: with 12 steps each step is 96 / 12 = 8 px.
								// Closing (6) draws 0 px at fadeStep 12 and 88 px on each side at
								// fadeStep 1, which covers the 128-px screen.
								int width = 96 / fadeSteps * progress;
								graphics.setColor(0);
								MathUtil.fillRect(graphics, 0, 0, width, 160);
								MathUtil.fillRect(graphics, 128 - width, 0, width, 160);
								MathUtil.setClip(clipX, clipY, clipWidth, clipHeight);
								if (fadeStep == 0) 
								{
									fadeMode = -1;
								}
								break;
							}
						default:
							break;
					}
					// Info banner across the top of the view, shown until Unit.messageTimer runs
					// out; paused frames neither draw it nor count it down.
					if (infoText != null && !paused) 
					{
						MathUtil.graphics.setColor(16761683);
						MathUtil.fillRect(MathUtil.graphics, 0, 20, 128, 1);
						MathUtil.fillRect(MathUtil.graphics, 0, 43, 128, 1);
						MathUtil.graphics.setColor(13917987);
						MathUtil.fillRect(MathUtil.graphics, 0, 21, 128, 23);
						fonts[0].setPalette(1);
						fonts[1].drawString(MathUtil.graphics, infoText, 64, 31, 3);
						if ((Unit.messageTimer -= MathUtil.frameDelta) <= 0) 
						{
							infoText = null;
							Unit.messageTimer = 0;
						}
					}
					MathUtil.clip(MathUtil.graphics, 0, 0, 128, 160);
				}
				return;
			}
		// Found item
		case 16:
			{
				if (event == 0) 
				{
					Collision.setSoftKeys(-1, 2, false);
					infoLineHeight = fonts[0].getFontHeight() + fonts[0].getLineSpacing();
					infoText = Collision.getText(foundItem);
				}
				if (event == 1 && Collision.isActionPressed(6)) 
				{
					Collision.requestScreen(10);
				}
				if (event == 2) 
				{
					Graphics graphics = MathUtil.graphics;
					if (foundItem != -1) 
					{
						graphics.setColor(0);
						MathUtil.fillRect(graphics, 0, 0, 128, 160);
						MathUtil.clip(graphics, 0, 0, 128, 160);
						fonts[1].wrapText(infoText, 68, 0);
						// Panel height for the wrapped item text: 12 px per line plus one line,
						// plus 36 for the header.
						int height = 12 * (ImageBank.lastLines[0] + 1) + 36;
						Collision.drawPanel(graphics, 20, 160 - height >> 1, 88, height, 5, 2);
						int top = 80 - ((ImageBank.lastLines[0] - 1) * 12 >> 1);
						fonts[1].setPalette(1);
						fonts[1].drawString(graphics, Collision.getText(122), 64, top - 18, 17);
						int textY = top + (ImageBank.lastLines[0] + 1 >> 1) * 12;
						fonts[1].setPalette(0);
						fonts[1].drawWrapped(graphics, infoText, ImageBank.lastLines, 64, textY, 0, -1, 3, -1);
					}
				}
				return;
			}
		// About
		case 17:
			{
				if (event == 0) 
				{
					String version = MathUtil.midlet.getAppProperty("MIDlet-Version");
					String text = Collision.getText(80);
					if (version == null) 
					{
						version = "0.0.1";
					}
					int marker = text.indexOf("{V}");
					StringBuffer buffer = new StringBuffer(5000);
					// The {V} marker is replaced with the app's version property; a marker at
					// index 0, or no marker, leaves the text unchanged.
					if (marker > 0) 
					{
						buffer.append(text.substring(0, marker)).append(version)
								.append(text.substring(marker + 3, text.length())).append('\n');
					} 
					else 
					{
						buffer.append(text);
					}
					infoText = buffer.toString();
					infoLines = fonts[0].wrapText(infoText, 126, 0);
					creditsY = 140;
					creditsSpeed = -1;
					infoLineHeight = fonts[0].getFontHeight() + fonts[0].getLineSpacing();
					// In setup mode the right soft key is 4 and key 5 leaves; otherwise key 6
					// leaves.
					if (setupMode) 
					{
						Collision.setSoftKeys(-1, 4, false);
					} 
					else 
					{
						Collision.setSoftKeys(-1, 2, false);
					}
				}
				if (event == 3) 
				{
					infoText = null;
					infoLines = null;
				}
				if (event == 1) 
				{
					if (Collision.isActionPressed(5) && setupMode) 
					{
						SceneLogic.handleMenuAction();
					}
					if (Collision.isActionPressed(6) && !setupMode) 
					{
						SceneLogic.handleMenuAction();
					} 
					else if (Collision.isActionPressed(1)) 
					{
						// Key 1 speeds the scroll up to -10 px per frame; key 0 slows it back to
						// -1.
						if (MathUtil.abs(creditsSpeed) < 10) 
						{
							creditsSpeed--;
						}
					} 
					else if (Collision.isActionPressed(0) && creditsSpeed < -1) 
					{
						creditsSpeed++;
					}
				}
				if (event == 2) 
				{
					Graphics graphics = MathUtil.graphics;
					graphics.setColor(0);
					MathUtil.fillRect(graphics, 0, 0, 128, 160);
					fonts[0].setPalette(1);
					fonts[0].drawString(graphics, Collision.getText(35), 64, 15, 17);
					if (infoText != null) 
					{
						// Lines above y 25 are skipped: firstLine is how many have scrolled past,
						// and lastLine is the last one that fits above y 140.
						int firstVisible = MathUtil.max(25, creditsY);
						int firstLine = (firstVisible - creditsY) / infoLineHeight;
						int lastLine = (140 - creditsY) / infoLineHeight;
						int y = firstVisible > 25 ? creditsY + infoLineHeight : firstVisible + (infoLineHeight - (25 - creditsY) % infoLineHeight);
						MathUtil.clip(graphics, 0, 35, 128, 110);
						graphics.setColor(15508556);
						MathUtil.fillRect(graphics, 0, 0, 128, 160);
						creditsY += creditsSpeed;
						// Once more lines have scrolled past than exist, the text starts again at
						// the bottom.
						if (firstLine > infoLines[0]) 
						{
							creditsY = 140;
						}
						fonts[0].drawWrapped(graphics, infoText, infoLines, 64, y, firstLine, lastLine - firstLine, 17, -1);
						MathUtil.clip(graphics, 0, 0, 128, 160);
					}
					// The up arrow appears once the scroll is faster than the base speed, the down
					// arrow until it reaches -10.
					if (creditsSpeed < -1) 
					{
						imageBanks[3].drawFrame(MathUtil.graphics, 7, 128 - imageBanks[3].getModuleWidth(7) >> 1, 25 - (imageBanks[3].getModuleHeight(7) << 1) + 11, 0);
					}
					if (creditsSpeed > -10) 
					{
						imageBanks[3].drawFrame(MathUtil.graphics, 8, 128 - imageBanks[3].getModuleWidth(8) >> 1, 154, 0);
					}
				}
				return;
			}
		case 21:
			endingScreen(event);
			return;
		case 22:
			shopScreen(event);
			break;
		case 23:
			keyConfigScreen(event);
			return;
		default:
			break;
		}
	}
	
	/**
	 * Resets every palette module of the bank.
	 */
	static void resetBank(ImageBank bank) 
	{
		resetBank(bank, -1);
	}

	static void resetBank(ImageBank bank, int module) 
	{
		// Resets one module (or all palette modules when module is negative) to the given values,
		// then rebuilds the bank and sets its filter to -1.
		if (module >= 0) 
		{
			bank.resetModule(module, 0, -1, -1);
		} 
		else 
		{
			for (int i = 0; i < bank.paletteCount; i++) 
			{
				bank.resetModule(i, 0, -1, -1);
			}
		}
		bank.rebuild();
		bank.setFilter(-1);
	}
	
	static void releaseEntities() 
	{
		Entity.clearEntities();
	}
	
	/**
	 * Frame 0 of background bank 5 at the screen centre, or a black fill when that bank is not
	 * loaded.
	 */
	static void drawBackground(Graphics graphics) 
	{
		if (imageBanks[5] != null) 
		{
			imageBanks[5].drawFrame(graphics, 0, 64, 80, 0);
			return;
		}
		MathUtil.setColor(0);
		MathUtil.fillRect(0, 0, 128, 160);
	}

	/**
	 * Opens a text-only modal box (menuState 0) sized to the text, fitted to 98 px. The screen's
	 * soft keys are saved for restoring on close and replaced with the box's own, and gameLoop
	 * draws the box from the next frame on.
	 */
	private static void showMessage(int textId) 
	{
		String text = Collision.getText(textId);
		menuState = 0;
		boxTextId = textId;
		pendingText = text;
		currentText = fonts[0].fitText(pendingText, 98);
		fonts[0].measureText(currentText);
		textHeight = ImageBank.getTextHeight();
		boxVisible = true;
		boxSoftLeft = iconLeft;
		boxSoftRight = iconRight;
		Collision.setSoftKeys(1, -1, false);
		// 18 px of padding plus the text's height.
		boxHeight = 18 + textHeight;
		needsRedraw = true;
	}

	/**
	 * A new two-element vector {x, y} at 0,0.
	 */
	public static final int[] newVector() 
	{
		return new int[2];
	}

	public static final int[] makeVector(int x, int y) 
	{
		int[] out = new int[2];
		out[0] = x;
		out[1] = y;
		return out;
	}

	/**
	 * Returns end minus start as a new vector; neither argument is changed.
	 */
	public static final int[] subtractVectors(int[] end, int[] start) 
	{
		int[] out;
		(out = new int[2])[0] = end[0] - start[0];
		out[1] = end[1] - start[1];
		return out;
	}

	/**
	 * Wraps the coordinates in vectors for directionOf.
	 */
	public static int directionBetween(int endX, int endY, int startX, int startY) 
	{
		return directionOf(new int[]{endX, endY}, new int[]{startX, startY});
	}
	
	/**
	 * Normalises end minus start and dots it with four of Unit.directionVectors. The first dot
	 * above 181, checked in the order 2, 4, 6, 0, picks the direction, and 2 is also returned when
	 * none passes.
	 */
	public static int directionOf(int[] end, int[] start) 
	{
		int[] direction;
		Collision.normalizeVector(direction = subtractVectors(end, start));
		int dot2 = Collision.dotProduct(Unit.directionVectors[2], direction);
		int dot4 = Collision.dotProduct(Unit.directionVectors[4], direction);
		int dot6 = Collision.dotProduct(Unit.directionVectors[6], direction);
		int dot0 = Collision.dotProduct(Unit.directionVectors[0], direction);
		if (dot2 <= 181) 
		{
			if (dot4 > 181) 
			{
				return 4;
			}
			if (dot6 > 181) 
			{
				return 6;
			}
			if (dot0 > 181) 
			{
				return 0;
			}
		}
		return 2;
	}


	
	/**
	 * Module rectangle as left, top, right, bottom. Flip bit 1 mirrors it horizontally and bit 2
	 * vertically; for example left -4 and width 10 give -4..6, mirrored to -6..4.
	 */
	public static void frameBounds(ImageBank bank, int[] bounds, int module, int offsetX, int offsetY, int flipFlags)
	{
		bounds[0] = bank.getModuleX(module);
		bounds[1] = bank.getModuleY(module);
		bounds[2] = bank.getModuleWidth(module);
		bounds[3] = bank.getModuleHeight(module);
		bounds[2] += bounds[0];
		bounds[3] += bounds[1];
		if ((flipFlags & 1) != 0)
		{
			int left = bounds[0];
			bounds[0] = -bounds[2];
			bounds[2] = -left;
		}
		if ((flipFlags & 2) != 0)
		{
			int top = bounds[1];
			bounds[1] = -bounds[3];
			bounds[3] = -top;
		}
	}
	
	public static void animationFrameBounds(ImageBank bank, int[] bounds, int animation, int frameIndex, int offsetX, int offsetY, int flipFlags)
	{
		// Frames of an animation are consecutive after animationStart.
		int frame = bank.animationStart[animation] + frameIndex;
		int frameFlags = bank.frameFlags[frame] & 0xf;
		int moduleLow = bank.frameModules[frame] & 0xff;
		int frameX = bank.getFrameX(frame);
		int frameY = bank.getFrameY(frame);
		// The module number has 10 bits: the low byte from frameModules plus flag bits 6-7 as bits
		// 8-9. For example, module byte 5 with flags 0x40 gives 5 + 256 = 261.
		int module = moduleLow | (bank.frameFlags[frame] & 0xc0) << 2;
		int anchorX;
		// The frame offset's sign follows the frame's own flip bits, so the offset mirrors with
		// the frame.
		if ((frameFlags & 1) != 0)
		{
			anchorX = frameX;
		}
		else 
		{
			anchorX = -frameX;
		}
		int anchorY;
		if ((frameFlags & 2) != 0)
		{
			anchorY = frameY;
		}
		else
		{
			anchorY = -frameY;
		}
		bounds[0] = bank.getModuleX(module);
		bounds[1] = bank.getModuleY(module);
		bounds[2] = bank.getModuleWidth(module);
		bounds[3] = bank.getModuleHeight(module);
		if (bounds[2] != 0 && bounds[3] != 0)
		{
			bounds[0] -= anchorX;
			bounds[1] -= anchorY;
			bounds[2] += bounds[0];
			bounds[3] += bounds[1];
			int flip;
			// The caller's flips are combined with the frame's own by XOR, so flipping a frame
			// that is already flipped restores it.
			if (((flip = flipFlags ^ frameFlags) & 1) != 0)
			{
				int left = bounds[0];
				bounds[0] = -bounds[2];
				bounds[2] = -left;
			}
			if ((flip & 2) != 0)
			{
				int top = bounds[1];
				bounds[1] = -bounds[3];
				bounds[3] = -top;
			}
			bounds[0] += offsetX;
			bounds[1] += offsetY;
			bounds[2] += offsetX;
			bounds[3] += offsetY;
			return;
		}
		// empty module: bounds that never overlap anything
		bounds[0] = Integer.MAX_VALUE;
		bounds[1] = Integer.MAX_VALUE;
		bounds[2] = Integer.MIN_VALUE;
		bounds[3] = Integer.MIN_VALUE;
	}
	
	// advances one cutscene track; returns true once the track has ended
	static boolean runTrack(int index) 
	{
		// Ended tracks report done at once and do no work.
		if (trackPos[index] == -1)
		{
			return true;
		}
		trackTime[index]++;
		// Values are little-endian: bytes 0x34, 0x12 read as 0x1234, then cast to short, so they
		// keep their sign.
		short keyTime = (short) ((trackData[trackPos[index] + 1] & 0xff) << 8 | trackData[trackPos[index]] & 0xff);
		// Commands fire only on the exact frame equal to the key time; every other frame only
		// interpolates.
		if (trackTime[index] == keyTime) 
		{
			int pos = trackPos[index] + 2;
			int commandCount = trackData[pos++] & 0xff;
			for (int command = 0; command < commandCount; command++) 
			{
				switch (trackData[pos++] & 0xff) 
				{
					// Command 11 sets the camera to an absolute point; the magnitude goes through
					// toFixed and the sign is applied afterwards.
					case 11:
						{
							short x = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short y = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							cameraX = (x < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x));
							cameraY = (y < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y));
							break;
						}
					case 12:
						{
							// Command 12 centres the camera on a point; for example x 200 gives
							// 200 - 64 = 136 as the camera's left edge.
							short x = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short y = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							int centeredX = x - viewWidth / 2;
							int centeredY = y - viewHeight / 2;
							cameraX = (centeredX < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(centeredX));
							cameraY = (centeredY < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(centeredY));
							break;
						}
					// These commands are not acted on here, but their argument bytes are skipped
					// so the stream stays aligned.
					case 13:
						pos += 5;
						break;
					case 61:
						pos += 6;
						break;
					case 64:
					case 74:
						pos += 4;
						break;
					case 14:
						// Command 14 jumps the camera to the offset the scene computes from the
						// player's facing.
						SceneLogic.computeCameraOffset(player.facing);
						cameraX = GameScreen.viewX;
						cameraY = GameScreen.viewY;
						break;
					case 21:
						{
							short x = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short y = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							// Commands 21 and 22 leave alone an entity for which
							// SceneLogic.isTargetSprite is true.
							if (trackEntities[index] != null && !SceneLogic.isTargetSprite(trackEntities[index])) 
							{
								trackEntities[index].setPosition((x < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x)),
										(y < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y)));
							}
							break;
						}
					case 22:
						{
							int visibility = (trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff;
							pos += 2;
							if (trackEntities[index] != null && !SceneLogic.isTargetSprite(trackEntities[index])) 
							{
								trackEntities[index].setAnimation(visibility, -1);
							}
							break;
						}
					case 23:
						{
							int flags = (trackData[pos + 3] & 0xff) << 24 | (trackData[pos + 2] & 0xff) << 16
									| (trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff;
							pos += 4;
							if (trackEntities[index] != null) 
							{
								// Flag bit 0x800000 also makes the entity passive; command 24
								// makes it active again.
								if ((flags & 0x800000) != 0)
								{
									trackEntities[index].passive = true;
								}
								trackEntities[index].setFlag(flags);
							}
							break;
						}
					case 24:
						{
							int flags = (trackData[pos + 3] & 0xff) << 24 | (trackData[pos + 2] & 0xff) << 16
									| (trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff;
							pos += 4;
							if (trackEntities[index] != null) 
							{
								if ((flags & 0x800000) != 0)
								{
									trackEntities[index].passive = false;
								}
								trackEntities[index].clearFlag(flags);
							}
							break;
						}
					case 31:
						pos += 2;
						pos += 2;
						break;
					case 32:
						pos += 2;
						break;
					case 34:
						{
							// Commands 34 to 36 pass two to four values, padding the rest with -1.
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							SceneLogic.sendToEntity(first, second, -1, -1);
							break;
						}
					case 35:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short third = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							SceneLogic.sendToEntity(first, second, third, -1);
							break;
						}
					case 36:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short third = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short fourth = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							SceneLogic.sendToEntity(first, second, third, fourth);
							break;
						}
					case 37:
						{
							// Commands 37 to 39 pass their values to Collision.applyCommand,
							// padding the rest with -1.
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(first, -1, -1, -1);
							break;
						}
					case 38:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(first, second, -1, -1);
							break;
						}
					case 39:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short third = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(first, second, third, -1);
							break;
						}
					case 41:
						{
							short x = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short y = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							trackProps[index].setPosition((x < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y)));
							break;
						}
					case 42:
						{
							int visibility = trackData[pos++] & 0xff;
							trackProps[index].setAnimation(visibility, -1);
							break;
						}
					case 43:
						{
							int flags = (trackData[pos + 3] & 0xff) << 24 | (trackData[pos + 2] & 0xff) << 16
									| (trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff;
							pos += 4;
							// For props, flag bit 0x800000 only sets passive and skips setFlag;
							// command 44 does the same in reverse.
							if ((flags & 0x800000) != 0)
							{
								trackProps[index].passive = true;
								break;
							}
							trackProps[index].setFlag(flags);
							break;
						}
					case 44:
						{
							int flags = (trackData[pos + 3] & 0xff) << 24 | (trackData[pos + 2] & 0xff) << 16
									| (trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff;
							pos += 4;
							if ((flags & 0x800000) != 0)
							{
								trackProps[index].passive = false;
								break;
							}
							trackProps[index].clearFlag(flags);
							break;
						}
					case 50:
						{
							// Commands 50 to 80 map to fixed Collision.applyCommand codes (for
							// example 50 to 100 and 62 to 113), passing their arguments after the
							// code.
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(100, first, second, -1);
							break;
						}
					case 62:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(113, first, -1, -1);
							break;
						}
					case 63:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short third = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short fourth = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(first, second, third, fourth);
							break;
						}
					case 65:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(117, first, -1, -1);
							break;
						}
					case 68:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(122, first, second, -1);
							break;
						}
					case 73:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(130, first, second, -1);
							break;
						}
					case 75:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(132, first, second, -1);
							break;
						}
					case 76:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(133, first, second, -1);
							break;
						}
					case 77:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(134, first, second, -1);
							break;
						}
					case 79:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(136, first, second, -1);
							break;
						}
					case 80:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(138, first, second, -1);
							break;
						}
					case 87:
						pos++;
						break;
					case 89:
						{
							short textId = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							// The message sound plays only with sound on, outside a repaint frame
							// and outside the in-game menu; mode 1 uses track 6 and the others
							// track 7.
							if (soundMode != -1 && !repaintFlag && screenId != 10) 
							{
								if (soundMode == 1) 
								{
									SceneLogic.playTrack(6, 1);
								} 
								else 
								{
									SceneLogic.playTrack(7, 1);
								}
							}
							// Centred at x 64, bottom-anchored (33 is HCENTER|BOTTOM) at y 127,
							// waiting on key 5. The speaker name is read after the box is set up,
							// and the layout is computed again so the name is included.
							showTextBoxById(-1, textId, -1, 127, -1, 0, 33);
							SceneLogic.setTransition(-1);
							SceneLogic.setTextWait(5, 0, true);
							short speakerId = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							speakerName = Collision.getText(speakerId);
							SceneLogic.layoutMessage();
							break;
						}
					case 90:
						Collision.applyCommand(175, -1, -1, -1);
						break;
					case 100:
						{
							short animation = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							// Command 100 plays the given animation from the given frame on the
							// track's entity.
							byte frame = trackData[pos++];
							trackEntities[index].playAnim(animation, frame, true);
							break;
						}
					case 101:
						{
							byte depth = trackData[pos++];
							// Layers are stored 10 above the value in the stream.
							trackEntities[index].layer = depth + 10;
							break;
						}
					case 102:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							byte second = trackData[pos++];
							// The team-select start skips command 102.
							if (!teamSelect) 
							{
								Collision.applyCommand(169, first, second, -1);
							}
							break;
						}
					case 104:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(172, first, -1, -1);
							break;
						}
					case 105:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(173, first, second, -1);
							break;
						}
					case 106:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							Collision.applyCommand(174, first, -1, -1);
							break;
						}
					case 107:
						{
							short first = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							short second = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							linkedLevel = first;
							linkedEntry = second;
							if (linkedLevel >= 0) 
							{
							}
							break;
						}
					// party follow on/off
					case 108:
						{
							byte follow = trackData[pos++];
							// When the lead member is passive and nothing is carried, every member
							// is made active again. Otherwise the byte turns carrying on (above 0)
							// or off.
							if (Entity.entities[partyIds[0]].passive && !Unit.carrying) 
							{
								for (int i = 0; i < 3; i++) 
								{
									if (partyIds[i] != -1) 
									{
										Entity.entities[partyIds[i]].passive = false;
									}
								}
							}
							else 
							{
								boolean wasFollowing = Unit.carrying;
								Unit.carrying = follow > 0;
								if (wasFollowing) 
								{
									int member;
									if (!Unit.carrying && activeMember != -1 && (member = partyIds[activeMember]) != -1) 
									{
										Unit.carrying = false;
										Entity.entities[member].passive = false;
										activeMember = -1;
										Entity.entities[member].facing = player.facing;
										int animation;
										// Directions 0 to 4 use animation 89 + facing; 5 to 7
										// reuse the mirrored animations through attribute bit 1,
										// so facing 6 plays 89 + 2 = 91 mirrored.
										if (player.facing < 5) 
										{
											animation = 89 + player.facing;
											Entity.entities[member].attributes &= ~1;
										}
										else 
										{
											animation = 89 + (8 - player.facing);
											Entity.entities[member].attributes |= 1;
										}
										Entity.entities[member].playAnim(animation, -1, true);
										Entity.entities[member].layer = 10;
										Entity.entities[member].setPosition(player.x, player.y);
										int[] bounds = new int[4];
										ActorLogic.fillBoundingBox(player.facing, bounds, player.x, player.y, true);
										// If the hero cannot stand at the spot the member was
										// released on, it is moved 10 px (2560 in 8.8 fixed point)
										// right and down of where it stands.
										if (!ActorLogic.tryStepToward(player, bounds, player.facing)) 
										{
											player.setPosition(player.x + 2560, player.y + 2560);
										}
										// Takes the same directional offset back off the player's
										// animation id before replaying it.
										if (player.facing < 5) 
										{
											player.animId -= player.facing;
										}
										else 
										{
											player.animId -= 8 - player.facing;
										}
										player.playDirectionalAnim(player.animId, player.animSub, true);
										ActorLogic.fillBoundingBox(Entity.entities[member].facing, Entity.entities[member].bounds, Entity.entities[member].x, Entity.entities[member].y, true);
									}
								}
								else if (Unit.carrying) 
								{
									// Starting to carry makes partyIds[0] the carried member and
									// turns the player to its facing.
									Collision.refreshParty();
									Entity.entities[partyIds[0]].passive = true;
									player.facing = Entity.entities[partyIds[0]].facing;
									activeMember = 0;
								}
							}
							player.updateBounds();
							break;
						}
					case 109:
						{
							// Operation byte: 0 heals the player by the value, 1 sets the boost
							// (capped at 10) with a full 60 value, 2 merges the nearest member and
							// activates the leader.
							short operation = (short) (trackData[pos] & 0xff);
							pos++;
							short value = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
							pos += 2;
							switch (operation) 
							{
								case 0:
									player.heal(value);
									break;
								case 1:
									boostLevel = value;
									if (value > 10) 
									{
										boostLevel = 10;
									}
									boostChanged = true;
									boostValue = 60;
									Collision.pickStageSlot();
									break;
								case 2:
									recoverState = 0;
									ActorLogic.mergeNextMember((Unit) Entity.entities[Unit.nearestTarget]);
									leaderActive = true;
									break;
								default:
									break;
							}
							break;
						}
					default:
						break;
				}
			}
			// prepare interpolation towards the next key frame
			trackStepX[index] = 0;
			trackStepY[index] = 0;
			// The key frame just run is recorded in trackStart.
			trackStart[index] = trackPos[index];
			// A track whose next key frame would start at or past trackEnd has ended and will
			// report done from now on.
			if (pos >= trackEnd[index]) 
			{
				trackPos[index] = -1;
			}
			else 
			{
				trackPos[index] = pos;
				int time = trackTime[index];
				short nextTime = (short) ((trackData[pos + 1] & 0xff) << 8 | trackData[pos] & 0xff);
				// Looks ahead at the next key frame: pos + 2 is its count byte, pos + 3 its first
				// command, and that command's x and y are at pos + 4 and pos + 6. A step is set
				// only when this first command moves the track's target, and it is the distance
				// divided by the frames left.
				switch (trackTarget[index]) 
				{
					case 1:
						if (trackData[pos + 3] == 11) 
						{
							short x = (short) ((trackData[pos + 4 + 1] & 0xff) << 8 | trackData[pos + 4] & 0xff);
							short y = (short) ((trackData[pos + 6 + 1] & 0xff) << 8 | trackData[pos + 6] & 0xff);
							trackStepX[index] = MathUtil.divide((x < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x)) - cameraX,
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
							trackStepY[index] = MathUtil.divide((y < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y)) - cameraY,
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
							break;
						}
						if (trackData[pos + 3] == 12) 
						{
							int x = (short) ((trackData[pos + 4 + 1] & 0xff) << 8 | trackData[pos + 4] & 0xff) - viewWidth / 2;
							int y = (short) ((trackData[pos + 6 + 1] & 0xff) << 8 | trackData[pos + 6] & 0xff) - viewHeight / 2;
							trackStepX[index] = MathUtil.divide((x < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x)) - cameraX,
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
							trackStepY[index] = MathUtil.divide((y < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y)) - cameraY,
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
							break;
						}
						if (trackData[pos + 3] == 14) 
						{
							SceneLogic.computeCameraOffset(player.facing);
							int targetX = GameScreen.viewX;
							int targetY = GameScreen.viewY;
							trackStepX[index] = MathUtil.divide(targetX - cameraX, (nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
							trackStepY[index] = MathUtil.divide(targetY - cameraY, (nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
						}
						break;
					case 2:
						if (trackEntities[index] != null && !SceneLogic.isTargetSprite(trackEntities[index]) && trackData[pos + 3] == 21) 
						{
							short x = (short) ((trackData[pos + 4 + 1] & 0xff) << 8 | trackData[pos + 4] & 0xff);
							short y = (short) ((trackData[pos + 6 + 1] & 0xff) << 8 | trackData[pos + 6] & 0xff);
							trackStepX[index] = MathUtil.divide(MathUtil.subtract((x < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x)), trackEntities[index].x),
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
							trackStepY[index] = MathUtil.divide(MathUtil.subtract((y < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y)), trackEntities[index].y),
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
						}
						break;
					case 3:
						if (trackData[pos + 3] == 41) 
						{
							short x = (short) ((trackData[pos + 4 + 1] & 0xff) << 8 | trackData[pos + 4] & 0xff);
							short y = (short) ((trackData[pos + 6 + 1] & 0xff) << 8 | trackData[pos + 6] & 0xff);
							trackStepX[index] = MathUtil.divide(MathUtil.subtract((x < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x)), trackProps[index].x),
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
							trackStepY[index] = MathUtil.divide(MathUtil.subtract((y < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y)), trackProps[index].y),
									(nextTime - time < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(nextTime - time)));
						}
						break;
					default:
						break;
				}
			}
		}
		else if ((trackFlags[index] & 1) != 0)
		{
			switch (trackTarget[index]) 
			{
				case 1:
					cameraX += trackStepX[index];
					cameraY += trackStepY[index];
					break;
				case 2:
					if (trackEntities[index] != null && !SceneLogic.isTargetSprite(trackEntities[index])) 
					{
						trackEntities[index].setX(trackEntities[index].x + trackStepX[index]);
						trackEntities[index].setY(trackEntities[index].y + trackStepY[index]);
					}
					break;
				case 3:
					trackProps[index].setX(trackProps[index].x + trackStepX[index]);
					trackProps[index].setY(trackProps[index].y + trackStepY[index]);
					break;
				default:
					break;
			}
		}
		return false;
	}

	static boolean runTracks() 
	{
		// Uses &= rather than &&, so every track in the group advances even after one reports it
		// is still running.
		boolean done = true;
		for (int i = 0; i < groupLength; i++) 
		{
			done &= runTrack(groupStart + i);
		}
		return done;
	}

	/**
	 * Returns false at the first sample that lands on a tile of type 17, storing that sample in
	 * hitPoint; otherwise returns true with hitPoint left at the start.
	 */
	public static boolean isPathClear(int startX, int startY, int endX, int endY, int range, int[] hitPoint) 
	{
		if (hitPoint != null) 
		{
			hitPoint[0] = startX;
			hitPoint[1] = startY;
		}
		int distanceX = endX - startX;
		int distanceY = endY - startY;
		// About one sample per 8 px along the longer axis, in 12-bit fixed point. For example,
		// (0,0) to (40,20) gives max(5, 2) + 1 = 6 samples about 6.7 px apart; the start point
		// itself is not tested and the end point is.
		int steps = Math.max(Math.abs(distanceX) / 8, Math.abs(distanceY) / 8);
		steps++;
		int stepX = (distanceX << 12) / steps;
		int stepY = (distanceY << 12) / steps;
		int posX = startX << 12;
		int posY = startY << 12;
		for (int i = 0; i < steps; i++) 
		{
			posX += stepX;
			posY += stepY;
			int pointX = posX >> 12;
			int pointY = posY >> 12;
			if (tileTypeMatches(pointX / 8, pointY / 8, 17)) 
			{
				if (hitPoint != null) 
				{
					hitPoint[0] = posX >> 12;
					hitPoint[1] = posY >> 12;
				}
				return false;
			}
		}
		return true;
	}

	static boolean tileGroupMatches(int col, int row, int group) 
	{
		return tileGroupIs(SceneLogic.getTileType(col, row), group);
	}

	/**
	 * Tiles fall into bands of 32, each matching one group value: below 32 matches 31, 32-63
	 * matches 32, 64-95 matches 64, 96-127 matches 96, and the rest match 128. Tile 70, for
	 * example, matches only group 64.
	 */
	static boolean tileGroupIs(int tile, int group) 
	{
		if (tile < 32) 
		{
			if (group == 31) return true;
			return false;
		} 
		if (tile < 64) 
		{
			if (group == 32) return true;
			return false;
		} 
		if (tile < 96) 
		{
			if (group == 64) return true;
			return false;
		} 
		if (tile < 128) 
		{
			if (group == 96) return true;
			return false;
		} 
		if (group == 128) return true;
		return false;
	}

	static boolean tileTypeMatches(int x, int y, int type) 
	{
		return tileTypeIs(SceneLogic.getTileType(x, y), type);
	}

	/**
	 * Only the low five bits of the tile are its type.
	 */
	static boolean tileTypeIs(int tile, int type) 
	{
		if ((tile & 0x1f) == type) return true;
		return false;
	}

	/**
	 * The mask holds one bit per type; for example (1 << 17) | (1 << 3) matches types 17 and 3.
	 */
	static boolean tileTypeInMask(int x, int y, int mask) 
	{
		if ((mask & 1 << (SceneLogic.getTileType(x, y) & 0x1f)) != 0) return true;
		return false;
	}

	/**
	 * Sets up the gameplay text box and lays it out through SceneLogic.layoutMessage. Every box
	 * waits on key 5 with transition 1, and the body starts top-left aligned.
	 */
	public static void showTextBox(String title, String body, int x, int y, int width, int style, int anchor) 
	{
		// -1 centres the box (64, 80), and -2 puts it at x 128 or y 125.
		textBoxX = x == -1 ? 64 : x == -2 ? 128 : x;
		textBoxY = y == -1 ? 80 : y == -2 ? 125 : y;
		textBoxWidth = width;
		textBoxAnchor = anchor;
		textBody = body;
		textBoxStyle = style;
		textTitle = title;
		textOffsetX = 0;
		ImageBank font = fonts[1];
		if (titleFont != font || textFont != font) 
		{
			titleFont = font;
			textFont = font;
			lineHeight = font.getFontHeight() + textFont.getLineSpacing();
		}
		SceneLogic.layoutMessage();
		textAlign = 20;
		SceneLogic.setTextWait(5, -1, true);
		SceneLogic.setTransition(1);
	}

	public static void showTextBoxById(int titleId, int bodyId, int x, int y, int width, int style, int anchor) 
	{
		showTextBox(Collision.getText(titleId), Collision.getText(bodyId), x, y, width, style, anchor);
	}

	/**
	 * Returns null for type -1 (no sound), for missing data, or when setup fails. realize and
	 * prefetch run before returning, so a started player begins without its loading cost.
	 */
	static Player createPlayer(byte[] data, byte type) 
	{
		if (type == -1) 
		{
			return null;
		}
		if (data == null) 
		{
			return null;
		}
		Player mediaPlayer = null;
		try 
		{
			if ((mediaPlayer = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[type])) == null) 
			{
				return null;
			}
			mediaPlayer.realize();
			mediaPlayer.prefetch();
			return mediaPlayer;
		} 
		catch (Exception error) 
		{
			// A player that was created but could not be set up is released.
			if (mediaPlayer != null) 
			{
				mediaPlayer.close();
			}
			return null;
		}
	}

	static void stopAudio() 
	{
		SceneLogic.stopMusic();
	}

	/**
	 * The ending marks the game as complete: it clears positions, sets unlockedChapters to
	 * chapterCount + 1 and the stage to the last chapter, and saves at once.
	 */
	private static void endingScreen(int event) 
	{
		if (event == 0) 
		{
			finalChapter = chapterCount - 1;
			Collision.resetAll();
			Entity.clearEntities();
			Collision.releaseSprites();
			pendingChapter = chapterCount - 1;
			for (int i = 0; i < 6; i++) 
			{
				savedPositions[i] = -1;
			}
			unlockedChapters = (byte) (chapterCount + 1);
			stageIndex = chapterCount - 1;
			Collision.saveGame();
			SceneLogic.stopMusic();
			MathUtil.resetKeys();
			Collision.setSoftKeys(4, -1, false);
			// The demo text is only drawn when InputKeys.isUnlocked.
			if (demoMode) 
			{
				currentText = Collision.getText(117);
				infoLines = fonts[0].wrapText(currentText, 108, 0);
			} 
			else 
			{
				infoText = Collision.getText(105);
				infoLines = fonts[0].wrapText(infoText, 108, 0);
			}
		}
		if (event == 3) 
		{
			SceneLogic.stopMusic();
		}
		// Select or action 4 plays track 18 and goes to pendingChapter.
		if (event == 1 && (Collision.isActionPressed(5) || Collision.isActionPressed(4))) 
		{
			SceneLogic.playTrack(18, 1);
			Collision.gotoStage(pendingChapter);
		}
		if (event == 2) 
		{
			Graphics graphics = MathUtil.graphics;
			MathUtil.setClip(0, 0, 128, 160);
			MathUtil.graphics.setColor(0);
			MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 160);
			fonts[0].setPalette(1);
			if (!demoMode) 
			{
				fonts[0].drawWrapped(graphics, infoText, infoLines, 64, 80, 0, infoLines[0], 3, -1);
			} 
			else if (InputKeys.isUnlocked() && demoMode) 
			{
				fonts[0].drawWrapped(graphics, currentText, infoLines, 64, 80, 0, infoLines[0], 3, -1);
			}
			Collision.drawHud();
		}
	}

	private void shopScreen(int event) 
	{
		if (event == 0) 
		{
			needsRedraw = true;
			SceneLogic.stopMusic();
			Collision.setSoftKeys(0, 2, false);
			cursorIndex = 0;
			shopScroll = 0;
			// Rows 0 and 1 show the next upgrade price once owned, otherwise the base purchase
			// price.
			for (int i = 0; i < 2; i++) 
			{
				if (Unit.slotOwned[shopItems[i]]) 
				{
					prices[i] = (short) (basePrices[i] + (upgrades[i + 1] + 1) * priceSteps[i]);
				} 
				else 
				{
					prices[i] = basePrices[i];
				}
			}
		}
		if (event == 3) 
		{
			Collision.refreshParty();
		}
		if (event == 1) 
		{
			if (selectPressed) 
			{
				selectPressed = false;
				skipRender = true;
				if ((boxTextId == 150 || boxTextId == 143) && menuSelection == 1) 
				{
					// Gold is taken before the item is applied. Buying an unowned weapon gives 100
					// ammo and makes it owned and equipped; an owned one gains a level, up to 5.
					// Ammo rows go through ActorLogic.addAmmo with 20.
					int item = cursorIndex + shopScroll;
					gold -= prices[item];
					if (item < 2) 
					{
						saveDirty = true;
						if (Unit.slotOwned[shopItems[item]]) 
						{
							if (upgrades[item + 1] < 5) 
							{
								upgrades[item + 1]++;
								prices[item] = (short) (basePrices[item] + (upgrades[1 + cursorIndex] + 1) * priceSteps[cursorIndex]);
							}
						}
						else 
						{
							Unit.slotAmmo[shopItems[item]] += 100;
							Unit.slotOwned[shopItems[item]] = true;
							Unit.equipped = Unit.newStateArray(shopItems[item]);
							prices[item] = (short) (basePrices[item] + (upgrades[1 + cursorIndex] + 1) * priceSteps[cursorIndex]);
						}
					}
					else 
					{
						ActorLogic.addAmmo(20, shopItems[item] - 2);
					}
				}
			} 
			else if (Collision.isActionPressed(4) || Collision.isActionPressed(5)) 
			{
				SceneLogic.playTrack(18, 1);
				int item = cursorIndex + shopScroll;
				// Weapons at level 5 show message 149; otherwise they ask question 150 to buy or
				// 143 to upgrade, or show 148 when gold is short. Ammo rows stop above 998 with
				// message 118.
				if (item < 2) 
				{
					if (upgrades[item + 1] >= 5) 
					{
						showMessage(149);
					}
					else if (gold >= prices[item]) 
					{
						int questionId = 150;
						if (Unit.slotOwned[shopItems[item]]) 
						{
							questionId = 143;
						}
						Collision.showQuestion(questionId, 0, true);
					}
					else 
					{
						showMessage(148);
					}
				} 
				else if (Unit.slotAmmo[shopItems[item - 2]] > 998) 
				{
					showMessage(118);
				}
				else if (gold >= prices[item]) 
				{
					Collision.showQuestion(150, 0, true);
				} 
				else 
				{
					showMessage(148);
				}
				needsRedraw = true;
			} 
			else if (Collision.isActionPressed(6)) 
			{
				// Leaving clears element 5 of the equipped state and returns to gameplay, as the
				// in-game menu's resume does.
				if (Unit.equipped != null) 
				{
					Unit.equipped[5] = 0;
				}
				rebuildMenu = true;
				saveDirty = true;
				selectPressed = false;
				Collision.requestScreen(15);
			} 
			else if (Collision.isActionPressed(1)) 
			{
				// Moving past the last row wraps to the first and back, since shopScroll is
				// clamped to 0.
				if (++cursorIndex > 3) 
				{
					shopScroll++;
					cursorIndex = 3;
					if (shopScroll > 0) 
					{
						shopScroll = 0;
						cursorIndex = 0;
					}
				}
				needsRedraw = true;
			} 
			else if (Collision.isActionPressed(0)) 
			{
				if (--cursorIndex < 0) 
				{
					shopScroll--;
					cursorIndex = 0;
					if (shopScroll < 0) 
					{
						shopScroll = 0;
						cursorIndex = 3;
					}
				}
				needsRedraw = true;
			}
		}
		if (event == 2)
		{
			MathUtil.clip(MathUtil.graphics, 0, 0, 128, 160);
			if (needsRedraw || repaintFlag)
			{
				MathUtil.graphics.setColor(0);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 160);
				repaintFlag = false;
				Collision.drawPanel(MathUtil.graphics, 20, 20, 88, 67, 5, 2);
				Collision.drawPanel(MathUtil.graphics, 20, 87, 88, 62, 5, 2);
				fonts[0].setPalette(1);
				fonts[0].drawString(MathUtil.graphics, Collision.getText(142), 64, 5, 17);
				Collision.drawGold(122, 4, 0, false);
				fonts[0].setPalette(1);
				int y = 37;
				for (int i = 0; i < 4; i++)
				{
					fonts[0].drawString(MathUtil.graphics, new StringBuffer().append("$").append(prices[i + shopScroll]).toString(), 93, y, 10);
					Collision.drawItemIcon(MathUtil.graphics, 35, y, shopItems[i + shopScroll]);
					y += 11;
				}
				// Rows are 11 px apart from y 37; the cursor frames 4 and 5 of bank 3 bracket the
				// selected row.
				int cursorY = 37 + cursorIndex * 11;
				imageBanks[3].drawFrame(MathUtil.graphics, 4, 28, cursorY, 0);
				imageBanks[3].drawFrame(MathUtil.graphics, 5, 96, cursorY, 0);
				int selected;
				if ((selected = cursorIndex + shopScroll) < 2)
				{
					MathUtil.graphics.setColor(16777215);
					int firstBase = 3;
					int secondBase = 15;
					int thirdBase = 21;
					if (selected == 1)
					{
						firstBase = 11;
						secondBase = 7;
						thirdBase = 15;
					}
					byte level = upgrades[1 + cursorIndex];
					// Each bar grows from its base to the full 29 px over 5 levels; for example
					// base 3 at level 5 gives 3 + 5 * 26 / 5 = 29.
					int firstBar = firstBase + level * (29 - firstBase) / 5;
					int secondBar = secondBase + level * (29 - secondBase) / 5;
					int thirdBar = thirdBase + level * (29 - thirdBase) / 5;
					MathUtil.fillRect(MathUtil.graphics, 72, 104, 29, 3);
					MathUtil.fillRect(MathUtil.graphics, 72, 120, 29, 3);
					MathUtil.fillRect(MathUtil.graphics, 72, 134, 29, 3);
					fonts[1].drawString(MathUtil.graphics, Collision.getText(144), 28, 105, 6);
					MathUtil.graphics.setColor(8401928);
					MathUtil.fillRect(MathUtil.graphics, 72, 104, firstBar, 3);
					fonts[1].drawString(MathUtil.graphics, Collision.getText(145), 28, 120, 6);
					MathUtil.graphics.setColor(8401928);
					MathUtil.fillRect(MathUtil.graphics, 72, 120, secondBar, 3);
					fonts[1].drawString(MathUtil.graphics, Collision.getText(146), 28, 135, 6);
					MathUtil.graphics.setColor(8401928);
					MathUtil.fillRect(MathUtil.graphics, 72, 134, thirdBar, 3);
				}
				else
				{
					// Ammo rows show the pack, the count 20, an arrow and the icon of the weapon
					// two rows up.
					Collision.drawItemPip(MathUtil.graphics, 35, 118, shopItems[cursorIndex + shopScroll]);
					fonts[0].drawString(MathUtil.graphics, " X 20", 51, 118, 3);
					imageBanks[3].drawFrame(MathUtil.graphics, 4, 69, 118, 0);
					Collision.drawItemIcon(MathUtil.graphics, 80, 118, shopItems[cursorIndex + shopScroll - 2]);
				}
				needsRedraw = false;
			}
		}
	}
	
	private static void keyConfigScreen(int event) 
	{
		if (event == 0) 
		{
			Collision.setSoftKeys(-1, -1, false);
			SceneLogic.stopMusic();
			InputKeys.startKeyConfig(Collision.getText(18), 0);
		}
		if (event == 1) 
		{
			int key = MathUtil.getKeyCode();
			int action = 0;
			// Maps key codes to InputKeys actions; codes 1 and 8, 2 and 14, 3 and 10, 4 and 12,
			// and 5, 11 and 18 share an action.
			switch (key) 
			{
				case 1:
				case 8:
					action = 21;
					break;
				case 2:
				case 14:
					action = 32;
					break;
				case 3:
				case 10:
					action = 23;
					break;
				case 4:
				case 12:
					action = 24;
					break;
				case 5:
				case 11:
				case 18:
					action = 25;
					break;
				case 19:
					action = 26;
					break;
				default:
					break;
			}
			// Once InputKeys.assignKey reports the configuration complete, setup mode ends and the
			// main menu opens.
			if (InputKeys.assignKey(action)) 
			{
				setupMode = false;
				Collision.requestScreen(6);
			}
		}
		if (event == 2) 
		{
			InputKeys.drawKeyConfig(MathUtil.graphics);
		}
		if (event == 3) 
		{
			SceneLogic.playTrack(0, 1);
		}
	}

	/**
	 * Only a resumed run keeps the last bought item as the found item.
	 */
	static void updateFoundItem() 
	{
		if (!continuing) 
		{
			foundItem = -1;
			return;
		}
		foundItem = lastBoughtItem;
	}

	/**
	 * Shows the item's text in the banner style (1) at x 64, centred vertically, with its text
	 * centred (align 17 is HCENTER|TOP).
	 */
	static void showFoundItem(int item) 
	{
		foundItem = item;
		showTextBoxById(-1, foundItem, 64, -1, -1, 1, 3);
		textAlign = 17;
	}

	// No-arg form for the implicit super() of Collision and SceneLogic, which are never instantiated.
	GameScreen() { super(null, null); }

	GameScreen(Object owner, Object display) 
	{
		super(owner, display);
		// Binds the MIDP key codes 50, 52, 54, 56 and 53 (KEY_NUM2, 4, 6, 8, 5) to game keys 8,
		// 10, 12, 14 and 11.
		MathUtil.bindKey(false, 50, 8);
		MathUtil.bindKey(false, 52, 10);
		MathUtil.bindKey(false, 54, 12);
		MathUtil.bindKey(false, 56, 14);
		MathUtil.bindKey(false, 53, 11);
		// No screen has been shown yet; the first gameLoop sends init to the startup screen (1).
		previousScreen = -1;
		nextScreenId = -1;
		screenChangePending = false;
		screenInitPending = true;
		frameCount = 0;
		frameTime = 0;
		screenId = 1;
	}

	public final void launch()
	{
		super.launch();
	}

	protected final void onPause() 
	{
		// The hidden flag makes this run once per hide cycle. Sounds stop and input is suspended
		// until onResume clears the flag.
		if (!hidden) 
		{
			hidden = true;
			SceneLogic.stopMusic();
			InputKeys.setSuspended(true);
			MathUtil.resetKeys();
			super.onPause();
		}
	}

	protected final void onResume() 
	{
		if (hidden) 
		{
			hidden = false;
			// The repaint request also makes gameplay open the in-game menu, so play does not
			// resume unseen.
			repaintFlag = true;
			InputKeys.setSuspended(false);
			MathUtil.resetKeys();
			super.onResume();
		}
	}

	final void gameLoop() 
	{
		try 
		{
			// Init runs first and only once per switch; needsRedraw then makes the new screen draw
			// everything.
			if (screenInitPending) 
			{
				menuDirty = true;
				screenInitPending = false;
				handleScreenEvent(0);
				needsRedraw = true;
			}
			
			//Popup box
			if (boxVisible) 
			{
				if (menuState == 1) 
				{
					// Keys 0 and 1 both toggle the two options; a repaint puts the cursor back on
					// defaultSelection.
					if (!Collision.isActionPressed(0) && !Collision.isActionPressed(1)) 
					{
						if (repaintFlag) 
						{
							menuSelection = defaultSelection;
						}
					} 
					else
					{
						menuSelection = (menuSelection + 1) % 2;
					}
				}
				// Select closes any box, plays track 18 and leaves the answer for the screen's
				// next update.
				if (Collision.isActionPressed(4) || Collision.isActionPressed(5)) 
				{
					SceneLogic.playTrack(18, 1);
					selectPressed = true;
					boxVisible = false;
					needsRedraw = true;
					MathUtil.resetKeys();
				}
				// With touch enabled, key 6 cancels a yes/no box with selection 2, which screens
				// treat as "no".
				if (menuState == 1 && touchEnabled && Collision.isActionPressed(6)) 
				{
					selectPressed = true;
					boxVisible = false;
					needsRedraw = true;
					menuSelection = 2;
				}
				if (selectPressed && !boxVisible) 
				{
					Collision.setSoftKeys(boxSoftLeft, boxSoftRight, false);
				}
				// While the box stays open, the screen underneath is rendered but not updated.
				if (!selectPressed) 
				{
					handleScreenEvent(2);
				}
				if (boxVisible) 
				{
					MathUtil.setClip(0, 0, 128, 160);
					Graphics graphics = MathUtil.graphics;
					if (needsRedraw || repaintFlag) 
					{
						// The title screen is cleared and gameplay keeps its own frame; other
						// screens redraw the background behind the box.
						if (screenId == 3)
						{
							MathUtil.fillRect(graphics, 0, 0, 128, 160);
						}
						else if (screenId != 15) 
						{
							drawBackground(graphics);
						}
						needsRedraw = false;
						repaintFlag = false;
					}
					if (menuState == 0) 
					{
						// A message box is centred on y 80 in a 126-px panel.
						Collision.drawPanel(graphics, 1, 80 - (boxHeight >> 1), 126, boxHeight, 5, 2);
						fonts[0].setPalette(1);
						fonts[0].drawString(graphics, currentText, 64, 80, 3);
					}
					else if (menuState == 1) 
					{
						// The question sits in the top half; the two answers, texts 6 and 7, are
						// 12 px apart below it, with the selected one in palette 1.
						int top = 80 - (boxHeight >> 1);
						Collision.drawPanel(graphics, 1, top, 126, boxHeight, 5, 2);
						int textY = top + (18 + textHeight >> 1);
						fonts[0].setPalette(0);
						fonts[0].drawString(graphics, currentText, 64, textY, 3);
						int optionY = textY + (12 + (textHeight >> 1));
						for (int option = 0; option < 2; option++) 
						{
							if (option == menuSelection) 
							{
								fonts[0].setPalette(1);
								Collision.drawCenteredText(graphics, Collision.getText(option == 0 ? 6 : 7), optionY);
							}
							else 
							{
								fonts[0].setPalette(0);
								fonts[0].drawString(graphics, Collision.getText(option == 0 ? 6 : 7), 64, optionY, 3);
							}
							optionY += 12;
						}
					}
					Collision.drawHud();
				}
			} 
			else 
			{
				// Key 6, or a pending skipCount, closes the text box and flags the skip, but only
				// in gameplay state 2.
				if ((Collision.isActionPressed(6) || skipCount > 0) && screenType == 2 && screenId == 15)
				{
					if (skipCount > 0) skipCount--;
					textBoxStyle = -1;
					skipCutscene = true;
					MathUtil.resetKeys();
				}
				if (textBoxStyle != -1) 
				{
					if (textAnim != -1) 
					{
						switch (textAnim) 
						{
							case 0:
								// The step is clamped so the size lands exactly on the target; for
								// example a target of 40 with step 15 goes 0, 15, 30, 40.
								if (animHeight + animHeightStep >= textBoxHeight && animHeightStep >= 0 || animHeight + animHeightStep < textBoxHeight && animHeightStep < 0) 
								{
									animHeight = textBoxHeight;
								}
								else 
								{
									animHeight += animHeightStep;
								}
								if (animHeight == textBoxHeight) 
								{
									textAnim = -1;
								}
								break;
							case 1:
								if (animWidth + animWidthStep >= textBoxWidth && animWidthStep >= 0 || animWidth + animWidthStep < textBoxWidth && animWidthStep < 0) 
								{
									animWidth = textBoxWidth;
								}
								else 
								{
									animWidth += animWidthStep;
								}
								if (animWidth == textBoxWidth) 
								{
									textAnim = -1;
								}
								break;
							default:
								break;
						}
					}
					else if (textWaitKey > 0) 
					{
						// Only gameplay reacts to the wait key.
						if (screenId == 15) 
						{
							int waitKey = textWaitKey;
							boolean pressed;
							if (waitKey == 100) 
							{
								pressed = MathUtil.getKeyCode() != -1;
							}
							else if (waitKey != -1) 
							{
								// Key index is 6 + waitKey, so waitKey 5 waits for key 11. With
								// altKeys, the key's game-action equivalent also counts.
								int key = waitKey == -1 ? -1 : waitKey == 100 ? 0 : 6 + waitKey;
								pressed = MathUtil.isKeyDown(key) || altKeys && MathUtil.isKeyDown(Collision.gameActionKey(key));
							}
							else 
							{
								pressed = false;
							}
							if (pressed) 
							{
								textScroll += 3;
								MathUtil.resetKeys();
								if (textScroll >= bodyLines[0]) 
								{
									textBoxStyle = -1;
								}
							}
						}
					}
					else 
					{
						if (textTimeout > 0) 
						{
							textTimeout--;
						}
						if (textTimeout == 0) 
						{
							textBoxStyle = -1;
						}
					}
				}
				// Update then render. skipRender, set when a box answer was handled, skips that
				// frame's render once.
				handleScreenEvent(1);
				if (!skipRender) 
				{
					handleScreenEvent(2);
				}
				else 
				{
					skipRender = false;
				}
				Graphics graphics = MathUtil.graphics;
				// Text boxes are drawn only over gameplay.
				if (textBoxStyle != -1 && screenId == 15) 
				{
					short lines = bodyLines[0];
					int boxX = textBoxX;
					int boxY = textBoxY;
					int boxHeightInner = textBoxHeight - 4;
					int boxWidth = textBoxWidth;
					// The banner fills the full width from y 20 to fit all body lines and the
					// arrow, with 1-px gold lines above and below.
					if (textBoxStyle == 1) 
					{
						textBoxInner = lineHeight * lines + 4;
						int arrowSize = imageBanks[4].getModuleWidth(0);
						graphics.setColor(13917987);
						MathUtil.fillRect(0, 20, 128, textBoxInner + 2 + arrowSize);
						graphics.setColor(16761683);
						MathUtil.fillRect(0, 20, 128, 1);
						MathUtil.fillRect(0, textBoxInner + 20 + 1 + arrowSize, 128, 1);
						textFont.setPalette(1);
						textFont.drawWrapped(graphics, textBody, bodyLines, 64, 22, 0, bodyLines[0], 17, -1);
						imageBanks[4].drawAnimationFrame(MathUtil.graphics, 0, blinkOn ? 0 : 1, 64 + (arrowSize << 2) / 3, textBoxInner + 20 - 4 + arrowSize - 1, 0);
					}
					else 
					{
						boolean animating = textAnim != -1;
						switch (textAnim) 
						{
							case 0:
								boxHeightInner = animHeight;
								break;
							case 1:
								boxWidth = animWidth;
								break;
							default:
								break;
						}
						// A right or centre anchor moves the box left; a bottom or centre anchor
						// moves it up. Bottom subtracts the 15-px panel padding plus one.
						if ((textBoxAnchor & 8) != 0) 
						{
							boxX -= boxWidth;
						}
						else if ((textBoxAnchor & 1) != 0) 
						{
							boxX -= boxWidth >> 1;
						}
						if ((textBoxAnchor & 0x20) != 0) 
						{
							boxY -= boxHeightInner + 16;
						}
						else if ((textBoxAnchor & 2) != 0) 
						{
							boxY -= boxHeightInner >> 1;
						}
						if (screenId != 13) 
						{
							Collision.drawPanel(graphics, boxX, boxY, boxWidth, boxHeightInner + 15, 5, 2);
						}
						if (!animating) 
						{
							int top = boxY;
							int textX = boxX + 4;
							if ((textAlign & 1) != 0) 
							{
								textX = 64;
							}
							boxY += 3;
							if (textTitle != null) 
							{
								int centerX = boxX + (boxWidth >> 1);
								titleFont.setPalette(0);
								// With a title, text 125 plus the chapter number goes first, then
								// the wrapped title, then the earned-items counter when any items
								// were earned.
								titleFont.drawString(graphics, new StringBuffer().append(Collision.getText(125)).append(stageIndex + 1).toString(), centerX, boxY, 17);
								boxY += lineHeight;
								titleFont.drawWrapped(graphics, textTitle, titleLines, centerX, boxY, 0, -1, 17, -1);
								boxY += 20;
								if (itemsEarned > 0) 
								{
									Collision.drawGold(64, textBoxY + (textBoxHeight >> 1) - 3 + 6, itemsEarned, false);
								}
							}
							if (textBody != null) 
							{
								if (!"".equals(speakerName) && textTitle == null) 
								{
									titleFont.setPalette(0);
									titleFont.drawString(graphics, speakerName, textX, boxY, 20);
									boxY += lineHeight;
								}
								textFont.setPalette(1);
								// Three lines are shown from textScroll, which is why each
								// wait-key press scrolls by 3.
								textFont.drawWrapped(graphics, textBody, bodyLines, textX, boxY, textScroll, 3, textAlign, -1);
								textFont.setPalette(0);
							}
							if (textWaitKey == 5) 
							{
								imageBanks[4].drawAnimationFrame(MathUtil.graphics, 0, blinkOn ? 0 : 1, boxX + boxWidth, top + boxHeightInner + 7, 0);
							}
						}
					}
				}
				// The HUD is drawn unless a message is shown, except in state 2.
				if (!SceneLogic.isMessageShown() || screenType == 2) 
				{
					Collision.drawHud();
				}
			}
			if (screenChangePending) 
			{
				// Leave runs while screenId still names the old screen, so it cleans up its own
				// state; previousScreen then records it for the new screen.
				handleScreenEvent(3);
				screenChangePending = false;
				screenInitPending = true;
				previousScreen = screenId;
				screenId = nextScreenId;
				nextScreenId = -1;
			}
			frameCount++;
			frameTime += MathUtil.frameDelta;
			// On for frames 0-3 of every 8.
			blinkOn = frameCount % 8 < 4;
		} 
		catch (Exception error) 
		{
			error.printStackTrace();
		}
		repaintFlag = false;
	}
}
