package unnamed;

import current.RPGMIDlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Battle canvas and primary state machine.
 */
public final class BattleCanvas extends Canvas implements GameContext, Runnable {


    /**
     * Set by both battle constructors so static code can reach the running battle; loadText uses
     * its class to open resources, so it must be set before loadText runs.
     */
    public static BattleCanvas instance;
    /**
     * Set only by endBattle; the second loop in gameLoop runs until it becomes true.
     */
    public boolean battleEnded;
    /**
     * Candidate monster team ids; a constructor picks one of them for teamId.
     */
    public int[] teamIds;
    /**
     * Draw weight of each candidate, at the same index as teamIds, read by pickTeamId.
     */
    public int[] teamWeights;
    /**
     * Switch index in Globals.progress.switches for each candidate, or -1 for a candidate that is
     * always eligible.
     */
    public int[] teamSwitches;
    /**
     * Frames since the last non-zero key state; processKeys only acts once it passes 3.
     */
    public int keyDelay;
    /**
     * Battle phase: 0 loading, 1 command input, 2 action playback, 3 victory results, 4 defeat.
     * Written by setPhase, and render, updateState and processKeys all switch on it.
     */
    public byte mode;
    /**
     * Submenu during phase 1: 0 command row, 1 target choice, 2 skill list, 3 item list.
     */
    public byte menuState;
    /**
     * Menu that cancel goes back to from target selection; set each time confirm is pressed.
     */
    public byte returnMenu;
    /**
     * Step of the playback machine in updateAction: 0 find the unit and its target, 1 pay the cost
     * and start the effect, 2 run effect, popups and fades, 3 advance the turn, 4 update battle
     * effects, 5 hold an escape result for 500 ms.
     */
    public byte actionState;
    /**
     * Items listed in the item menu, rebuilt by refreshItemList; itemCounts holds an Integer count
     * at each matching index.
     */
    public Vector itemList;
    public Vector itemCounts;
    /**
     * ItemData for each skill of the ally choosing a command; the menu shows it from the last
     * element to the first.
     */
    public Vector skillList;
    /**
     * True while any Effect2 in battleEffects is still running; state 4 keeps updating them until
     * this clears.
     */
    public boolean battleEffectsRunning;
    /**
     * Asks render to redraw the lower panel; render clears it after one redraw, so anything that
     * changes the panel must set it again.
     */
    public boolean panelDirty;
    /**
     * What the panel shows when redrawn: 0 the party status, 2 the skill list, 3 the item list.
     */
    public byte panelMode;
    /**
     * Number of enabled party members loaded into allies, and the length of allies.
     */
    public int allyCount;
    /**
     * Number of monsters read from the team record, and the length of monsters.
     */
    public int enemyCount;
    /**
     * Monster team of this battle; it keys both the team data and the battle effects.
     */
    public int teamId;
    public Vector battleEffects;
    /**
     * Works out hit, critical and damage for one actor and target, and later applies them.
     */
    public BattleRules actionResolver;
    public Actor[] allies;
    public Actor[] monsters;
    /**
     * Unit whose turn updateAction is playing; set in state 0 from the current turnOrder row.
     */
    public Actor activeUnit;
    /**
     * Shared inventory object from RPGMIDlet; items taken or won in battle go through it.
     */
    public HudRenderer inventory;
    public Sprite commandBar;
    /**
     * Its frame follows commandIndex and it moves 31 px per command.
     */
    public Sprite commandHighlight;
    /**
     * Frame 0 marks a unit, frame 1 marks the ally who is choosing a target.
     */
    public Sprite cursor;
    public Sprite bannerSprite;
    public Sprite mpBar;
    public Sprite hpBar;
    /**
     * Digit sprites whose frame number equals the digit, as paintNumber needs.
     */
    public Sprite smallRedDigits;
    public Sprite smallWhiteDigits;
    public Sprite whiteDigits;
    /**
     * Used for every damage popup while critical is set, whatever the sign.
     */
    public Sprite largeDigits;
    /**
     * Used for negative damage values, which paintDamage takes as recovery.
     */
    public Sprite greenDigits;
    public Sprite missMark;
    public Sprite immuneMark;
    public Sprite battleBarSprite;
    public Sprite panelBackground;
    public Sprite messageBackground;
    public Sprite costBackground;
    public Sprite itemIconSprite;
    public Sprite skillIconSprite;
    public Sprite stateIcons;
    public Sprite arrowSprite;
    public Sprite effectSprite;
    public Sprite effectSubSprite;
    /**
     * Copies of ally sprites drawn by monster effects, one slot per ally.
     */
    public Sprite[] targetSprites;
    /**
     * Frames left in the current effect, loaded from effectParams[0]; state 2 counts it down,
     * starts the popups at 0 and treats a negative value as done.
     */
    public int effectFrames;
    /**
     * Selected command 0 to 4; on confirm it becomes the acting ally's actionKind.
     */
    public int commandIndex;
    /**
     * Ally now choosing a command in phase 1.
     */
    public int actorIndex;
    /**
     * Target choice as an index into allies or monsters, depending on targetType.
     */
    public int targetCursor;
    /**
     * Target mode of the chosen skill or item: 1 and 3 one ally, 2 and 4 every ally, 5 one
     * monster, 6 every monster, 7 the actor itself.
     */
    public int targetType;
    /**
     * 0 when activeUnit is an ally and 1 when it is a monster; picks the effect drawing path and
     * the lockedSide check.
     */
    public int actorSide;
    public String statusText;
    /**
     * While set, a finished round starts phase 2 again without asking for commands.
     */
    public boolean autoBattle;
    /**
     * While set, the escape command only shows noEscapeText.
     */
    public boolean escapeBlocked;
    /**
     * Party escape result from tryEscape, shown at the start of phase 2.
     */
    public boolean escaped;
    public boolean monsterEscaped;
    /**
     * Set by the escape command; phase 2 then shows the escape result before anything else.
     */
    public boolean escaping;
    /**
     * Start of the 500 ms result message; currentTime is refreshed by state 5 and compared with
     * it.
     */
    public long startTime;
    public long currentTime;
    /**
     * Side whose turns are skipped: 2 locks allies after a failed escape, 1 locks monsters, 0
     * locks neither.
     */
    public byte lockedSide;
    public Player bgmPlayer;
    /**
     * ARGB fill of 73 x 16 drawn behind the selected list entry; built in load step 8.
     */
    public int[] highlightPixels;
    public int highlightWidth = 73;
    public int highlightHeight = 16;
    /**
     * ARGB fill laid over the command bar in phase 2; built the first time phase 2 starts.
     */
    public int[] overlayPixels;
    public int overlayWidth = 176;
    public int overlayHeight = 18;
    /**
     * Index into itemList; itemPage is kept equal to itemCursor / itemsPerPage.
     */
    public int itemCursor;
    public int itemCount;
    /**
     * initLayout replaces this with 2 or 4 before any list is built.
     */
    public int itemsPerPage = 6;
    public int itemPage;
    public int itemPageCount;
    public int skillCursor;
    public int skillCount;
    /**
     * initLayout replaces this with 2 or 3 before any list is built.
     */
    public int skillsPerPage = 3;
    public int skillPage;
    public int skillPageCount;
    public ListItem chosenItem;
    public ItemData chosenSkill;
    /**
     * Row of turnOrder being played.
     */
    public int turnIndex;
    public int turnCount;
    /**
     * One row per unit: [0] side (0 ally, 1 monster), [1] index on that side, [2] sort key taken
     * from speed.
     */
    public int[][] turnOrder;
    /**
     * Ticks left before every fadingFlags entry is cleared.
     */
    public int fadeTicks;
    public boolean fading;
    /**
     * Per monster slot: when set, drawEffects fades and draws that monster's pixel copy.
     */
    public boolean[] fadingFlags;
    /**
     * Hit result of the last evaluateTargets, indexed by unit; commitTurnActions uses it to decide
     * which targets are affected.
     */
    public boolean[] hitFlags;
    /**
     * Per damage slot: true draws the number, false draws the miss mark.
     */
    public boolean[] slotHits;
    /**
     * Per damage slot: true draws the immune mark during the overlay stage.
     */
    public boolean[] immuneFlags;
    public boolean critical;
    /**
     * One row per damage slot: [0] value, [1] x, [2] y, [3] digit count, [4] countdown ticks.
     */
    public int[][] damageNumbers;
    /**
     * Decimal digits of each slot's value, least significant at index 1; index 0 is unused.
     */
    public int[][] damageDigits;
    public boolean showingDamage;
    public boolean showingImmune;
    public int damageCount;
    /**
     * ARGB copies of each monster image, used for the tinted flash and the fade when it falls or
     * flees.
     */
    public int[][] monsterPixels;
	/**
	 * Rounds completed; while it is 0, state 4 ends the opening round at once.
	 */
	public int roundCount;
	/**
	 * Result line now shown in phase 3 or 4, as an index into messages.
	 */
	public int messageIndex;
	public Vector messages;
	/**
	 * Counts down from 15; each time it reaches 0 animFrame steps, cycling 0 to 8.
	 */
	public int animOffset;
	public int animFrame;
	/**
	 * Effect id of the chosen skill or item; it names the effect config file.
	 */
	public int effectNo;
	/**
	 * Cleared when loading; while set, state 2 jumps to the next turn and rounds restart without
	 * commands.
	 */
	public boolean controlsInverted;
	public boolean inBattle = true;
	public GameCanvas gameCanvas;
	/**
	 * Graphics of gameCanvas; everything draws here and flushGraphics puts it on screen.
	 */
	public Graphics graphics;
	/**
	 * Next runStage step, 0 to 10; drawStripes also uses it as the stripe height.
	 */
	public int loadStep;
	/**
	 * Both battle constructors set 2, which makes drawStripes draw the loading stripes.
	 */
	public int transitionMode;
	/**
	 * Full-screen 176 x 220 translucent fill blended over the screen during defeat.
	 */
	public int[] shadePixels;
	public int shadeWidth = 176;
	public int shadeHeight = 220;
	/**
	 * Message index at which processKeys plays the level-up tune.
	 */
	public int levelUpIndex;
	/**
	 * Ticks in phase 4; the shade starts after 8 and the battle ends after 40.
	 */
	public int exitTimer;
	/**
	 * Entries per row in the skill and item grids, 1 or 2, from computeListColumns.
	 */
	public int listColumns;
	/**
	 * How many characters of width charSpacing fit in 166 px.
	 */
	public int charsPerLine;
	/**
	 * Width of Labels.sampleText() in the current font, used as the width of one character.
	 */
	public int charSpacing;
	public String bgmPath;
	/**
	 * Effect config: [0] frame count, [1] and [2] main sprite frame size, [3] and [4] sub sprite
	 * frame size, [5] and [6] actor position, [7] facing, [8] colour for the monster pixel copies.
	 */
	public int[] effectParams = new int[9];
	/**
	 * Passed to EffectManager.play along with effectNo.
	 */
	public boolean effectOverTargets;
	public String effectName;
	public String effectSubName;
	/**
	 * First character of statusText drawn while a long description scrolls.
	 */
	public int scrollStart;
	public long lastScrollTime;
	public long now;
	/**
	 * Blank cells left of the scrolling text; it counts down to 0 before scrollStart moves on.
	 */
	public int scrollOffset;
	/**
	 * Cursor value last drawn in a list; a change restarts the scroll.
	 */
	public int lastSelection;
	/**
	 * Starting value of duration, in ms; with frameDelay 64 the splash lasts 2048 / 64 = 32 shown
	 * frames.
	 */
	private static final long INITIAL_DELAY = 2048L;
	/**
	 * Twenty values taken from the decrypted data by loadResources and then passed through
	 * decodeString by paint, one per frame.
	 */
	private static String[] strings;
	/**
	 * Encrypted bytes set in the static block; loadResources replaces it with the plaintext and
	 * then sets it to null.
	 */
	private static byte[] data;

	/**
	 * Next strings entry for paint to transform; stops at 20.
	 */
	private int retryCount = 0;
	/**
	 * Target frame time of the splash loop in ms, and the amount elapsed grows by each shown
	 * frame.
	 */
	private int frameDelay = 0x40;
	private long duration = INITIAL_DELAY;

	/**
	 * Splash time in frameDelay steps; the splash constructor resets it, and the verify checks
	 * subtract it.
	 */
	private static long elapsed;
	private static MIDlet midlet;

	/**
	 * Image built from the decrypted data after its 80-byte header.
	 */
	private Image logo;

	/**
	 * Value the first byte of the encrypted buffer must have; decrypt rejects any other.
	 */
	private byte gamePhase = 2;

	/**
	 * RC4 state: a permutation of 0 to 255 filled by initRc4Key and changed by each rc4Crypt call.
	 */
	private final byte[] keyBuffer = new byte[256];
	/**
	 * SHA-1 chaining values; colCount holds the fourth one.
	 */
	private int h0;
	private int h1;
	private int h2;
	private int h4;
	/**
	 * RC4 indices i and j, kept between rc4Crypt calls so the keystream continues.
	 */
	private int rc4I;
	private int rc4J;
	/**
	 * Bytes waiting in block until a full 64-byte SHA-1 block is ready.
	 */
	private int bufferLength;
	/**
	 * Length in bits already hashed; processBlock adds 512 for each block.
	 */
	private long byteCount;
	private int colCount;
	/**
	 * 64-byte input buffer and the 80-word schedule; finishDigest sets both to null.
	 */
	private byte[] block;
	private int[] indexBuffer;

	/**
	 * Gate for currentTime, openResource and getActiveDisplayable; it starts at 0 and
	 * incrementUnlock raises it when the splash ends.
	 */
	private static int instanceCounter;
	private static int configValue0 = 19526;
	private static long configValue1 = -1917759202;
	private static int configValue2 = 1779230842;
	private static long configValue3 = 19547;
	private static int configValue4 = 466668578;
	private static long configValue5 = -1874924638;
	private static int configValue6 = -1620181059;
	private static long configValue7 = -1212277362;
	private static int configValue8 = -270746416;
	private static long configValue9 = -1340664137;
	/**
	 * verifyCheck10 compares this with the hash of strings[10] minus elapsed.
	 */
	private static int checksum10 = 1067776192;
	private static long configValue11 = 163930757;
	private static int configValue12 = -1917759202;
	/**
	 * verifyCheck13 compares this with the hash of strings[13] minus elapsed.
	 */
	private static long checksum13 = -521117990;
	private static int configValue14 = 635667754;
	private static long configValue15 = -1397048959;
	private static int configValue16 = 1952935516;
	private static long configValue17 = 466668578;
	private static int configValue18 = 1600049433;
	/**
	 * verifyCheck19 compares this with the hash of strings[19] minus elapsed.
	 */
	private static long checksum19 = 466651232;

    static {
        // Room for 20 values, which loadResources reads as 4-byte ints from the start of the
        // plaintext, and for the 1945-byte encrypted blob.
        strings = new String[20];
        data = new byte[1945];
        instanceCounter = 0;
        Object placeholder = null;
        byte[] scratch = new byte[1945];
        // Blob layout expected by decrypt: one marker byte equal to gamePhase, seven more header
        // bytes, then a ciphertext body whose last 20 bytes, once decrypted, are a SHA-1 check
        // value.
        data[0] = (byte) 2;
        data[1] = (byte) -68;
        data[2] = (byte) -42;
        data[3] = (byte) -26;
        data[4] = (byte) 89;
        data[5] = (byte) 121;
        data[6] = (byte) 113;
        data[7] = (byte) 8;
        data[8] = (byte) -15;
        data[9] = (byte) 26;
        data[10] = (byte) 9;
        data[11] = (byte) 115;
        data[12] = (byte) -102;
        data[13] = (byte) 58;
        data[14] = (byte) 32;
        data[15] = (byte) -73;
        data[16] = (byte) 59;
        data[17] = (byte) 78;
        data[18] = (byte) -113;
        data[19] = (byte) -78;
        data[20] = (byte) -70;
        data[21] = (byte) 0;
        data[22] = (byte) 41;
        data[23] = (byte) -21;
        data[24] = (byte) 125;
        data[25] = (byte) -122;
        data[26] = (byte) 126;
        data[27] = (byte) -62;
        data[28] = (byte) -50;
        data[29] = (byte) 6;
        data[30] = (byte) 28;
        data[31] = (byte) 108;
        data[32] = (byte) -4;
        data[33] = (byte) 76;
        data[34] = (byte) 120;
        data[35] = (byte) -126;
        data[36] = (byte) 42;
        data[37] = (byte) 49;
        data[38] = (byte) 45;
        data[39] = (byte) 84;
        data[40] = (byte) 11;
        data[41] = (byte) -99;
        data[42] = (byte) 71;
        data[43] = (byte) -87;
        data[44] = (byte) 20;
        data[45] = (byte) 14;
        data[46] = (byte) 18;
        data[47] = (byte) -1;
        data[48] = (byte) -52;
        data[49] = (byte) 75;
        data[50] = (byte) 72;
        data[51] = (byte) 119;
        data[52] = (byte) 32;
        data[53] = (byte) 90;
        data[54] = (byte) 52;
        data[55] = (byte) -95;
        data[56] = (byte) -55;
        data[57] = (byte) -112;
        data[58] = (byte) 103;
        data[59] = (byte) 47;
        data[60] = (byte) 12;
        data[61] = (byte) 3;
        data[62] = (byte) -21;
        data[63] = (byte) -102;
        data[64] = (byte) -105;
        data[65] = (byte) 121;
        data[66] = (byte) 19;
        data[67] = (byte) -99;
        data[68] = (byte) -53;
        data[69] = (byte) 48;
        data[70] = (byte) 99;
        data[71] = (byte) 85;
        data[72] = (byte) -79;
        data[73] = (byte) 49;
        data[74] = (byte) 42;
        data[75] = (byte) 122;
        data[76] = (byte) -124;
        data[77] = (byte) -78;
        data[78] = (byte) 44;
        data[79] = (byte) -93;
        data[80] = (byte) -16;
        data[81] = (byte) 67;
        data[82] = (byte) 78;
        data[83] = (byte) 125;
        data[84] = (byte) -25;
        data[85] = (byte) -65;
        data[86] = (byte) -95;
        data[87] = (byte) 59;
        data[88] = (byte) -108;
        data[89] = (byte) -43;
        data[90] = (byte) 13;
        data[91] = (byte) -18;
        data[92] = (byte) -4;
        data[93] = (byte) -90;
        data[94] = (byte) -117;
        data[95] = (byte) -71;
        data[96] = (byte) -41;
        data[97] = (byte) -26;
        data[98] = (byte) -21;
        data[99] = (byte) 38;
        data[100] = (byte) 16;
        data[101] = (byte) -23;
        data[102] = (byte) -115;
        data[103] = (byte) 15;
        data[104] = (byte) 122;
        data[105] = (byte) 18;
        data[106] = (byte) -5;
        data[107] = (byte) -44;
        data[108] = (byte) -48;
        data[109] = (byte) 29;
        data[110] = (byte) -91;
        data[111] = (byte) -128;
        data[112] = (byte) 74;
        data[113] = (byte) 89;
        data[114] = (byte) -108;
        data[115] = (byte) 6;
        data[116] = (byte) -25;
        data[117] = (byte) 27;
        data[118] = (byte) 64;
        data[119] = (byte) -96;
        data[120] = (byte) -113;
        data[121] = (byte) -22;
        data[122] = (byte) 105;
        data[123] = (byte) -112;
        data[124] = (byte) -21;
        data[125] = (byte) 112;
        data[126] = (byte) -6;
        data[127] = (byte) 45;
        data[128] = (byte) 118;
        data[129] = (byte) -99;
        data[130] = (byte) -23;
        data[131] = (byte) 50;
        data[132] = (byte) 121;
        data[133] = (byte) -36;
        data[134] = (byte) 104;
        data[135] = (byte) -80;
        data[136] = (byte) 29;
        data[137] = (byte) 124;
        data[138] = (byte) 38;
        data[139] = (byte) -27;
        data[140] = (byte) -13;
        data[141] = (byte) 27;
        data[142] = (byte) -50;
        data[143] = (byte) -2;
        data[144] = (byte) -7;
        data[145] = (byte) -59;
        data[146] = (byte) 123;
        data[147] = (byte) 23;
        data[148] = (byte) -48;
        data[149] = (byte) 121;
        data[150] = (byte) 127;
        data[151] = (byte) -41;
        data[152] = (byte) 3;
        data[153] = (byte) 86;
        data[154] = (byte) -28;
        data[155] = (byte) 71;
        data[156] = (byte) 65;
        data[157] = (byte) 88;
        data[158] = (byte) 73;
        data[159] = (byte) 37;
        data[160] = (byte) -123;
        data[161] = (byte) -40;
        data[162] = (byte) -22;
        data[163] = (byte) -27;
        data[164] = (byte) 43;
        data[165] = (byte) -51;
        data[166] = (byte) 77;
        data[167] = (byte) 3;
        data[168] = (byte) 95;
        data[169] = (byte) 107;
        data[170] = (byte) -100;
        data[171] = (byte) -109;
        data[172] = (byte) 20;
        data[173] = (byte) 4;
        data[174] = (byte) -127;
        data[175] = (byte) 118;
        data[176] = (byte) -127;
        data[177] = (byte) -46;
        data[178] = (byte) -13;
        data[179] = (byte) 80;
        data[180] = (byte) -76;
        data[181] = (byte) 126;
        data[182] = (byte) 67;
        data[183] = (byte) -15;
        data[184] = (byte) 66;
        data[185] = (byte) 26;
        data[186] = (byte) -26;
        data[187] = (byte) 62;
        data[188] = (byte) 41;
        data[189] = (byte) -64;
        data[190] = (byte) 48;
        data[191] = (byte) 57;
        data[192] = (byte) -85;
        data[193] = (byte) -115;
        data[194] = (byte) 123;
        data[195] = (byte) -106;
        data[196] = (byte) -46;
        data[197] = (byte) 96;
        data[198] = (byte) 18;
        data[199] = (byte) -126;
        data[200] = (byte) 118;
        data[201] = (byte) -108;
        data[202] = (byte) -39;
        data[203] = (byte) -12;
        data[204] = (byte) -7;
        data[205] = (byte) -19;
        data[206] = (byte) 75;
        data[207] = (byte) 61;
        data[208] = (byte) 94;
        data[209] = (byte) -62;
        data[210] = (byte) -126;
        data[211] = (byte) -82;
        data[212] = (byte) 76;
        data[213] = (byte) -62;
        data[214] = (byte) 48;
        data[215] = (byte) 33;
        data[216] = (byte) -117;
        data[217] = (byte) 87;
        data[218] = (byte) 76;
        data[219] = (byte) 86;
        data[220] = (byte) -94;
        data[221] = (byte) -74;
        data[222] = (byte) 41;
        data[223] = (byte) -103;
        data[224] = (byte) -26;
        data[225] = (byte) 90;
        data[226] = (byte) 26;
        data[227] = (byte) 88;
        data[228] = (byte) -34;
        data[229] = (byte) 121;
        data[230] = (byte) 31;
        data[231] = (byte) 37;
        data[232] = (byte) -61;
        data[233] = (byte) -128;
        data[234] = (byte) 16;
        data[235] = (byte) -26;
        data[236] = (byte) 56;
        data[237] = (byte) 73;
        data[238] = (byte) 46;
        data[239] = (byte) 125;
        data[240] = (byte) 30;
        data[241] = (byte) 21;
        data[242] = (byte) -91;
        data[243] = (byte) 41;
        data[244] = (byte) 77;
        data[245] = (byte) 38;
        data[246] = (byte) -42;
        data[247] = (byte) 12;
        data[248] = (byte) 45;
        data[249] = (byte) 17;
        data[250] = (byte) 48;
        data[251] = (byte) 55;
        data[252] = (byte) 9;
        data[253] = (byte) -47;
        data[254] = (byte) -127;
        data[255] = (byte) 36;
        data[256] = (byte) -22;
        data[257] = (byte) -109;
        data[258] = (byte) 109;
        data[259] = (byte) -34;
        data[260] = (byte) 20;
        data[261] = (byte) -120;
        data[262] = (byte) -37;
        data[263] = (byte) 49;
        data[264] = (byte) -11;
        data[265] = (byte) 96;
        data[266] = (byte) -50;
        data[267] = (byte) -40;
        data[268] = (byte) -4;
        data[269] = (byte) -72;
        data[270] = (byte) 55;
        data[271] = (byte) 85;
        data[272] = (byte) 77;
        data[273] = (byte) -22;
        data[274] = (byte) 36;
        data[275] = (byte) 78;
        data[276] = (byte) 58;
        data[277] = (byte) -68;
        data[278] = (byte) -126;
        data[279] = (byte) -84;
        data[280] = (byte) -98;
        data[281] = (byte) 52;
        data[282] = (byte) 121;
        data[283] = (byte) 27;
        data[284] = (byte) 41;
        data[285] = (byte) -16;
        data[286] = (byte) 89;
        data[287] = (byte) -106;
        data[288] = (byte) -98;
        data[289] = (byte) 93;
        data[290] = (byte) 26;
        data[291] = (byte) 121;
        data[292] = (byte) 99;
        data[293] = (byte) -70;
        data[294] = (byte) 9;
        data[295] = (byte) 54;
        data[296] = (byte) -110;
        data[297] = (byte) -69;
        data[298] = (byte) 10;
        data[299] = (byte) 89;
        data[300] = (byte) 47;
        data[301] = (byte) 32;
        data[302] = (byte) 49;
        data[303] = (byte) -12;
        data[304] = (byte) -26;
        data[305] = (byte) 19;
        data[306] = (byte) 107;
        data[307] = (byte) -45;
        data[308] = (byte) 91;
        data[309] = (byte) 6;
        data[310] = (byte) 120;
        data[311] = (byte) -128;
        data[312] = (byte) -35;
        data[313] = (byte) -52;
        data[314] = (byte) 2;
        data[315] = (byte) -94;
        data[316] = (byte) 12;
        data[317] = (byte) -27;
        data[318] = (byte) 92;
        data[319] = (byte) 89;
        data[320] = (byte) 33;
        data[321] = (byte) 88;
        data[322] = (byte) -66;
        data[323] = (byte) 71;
        data[324] = (byte) -76;
        data[325] = (byte) 53;
        data[326] = (byte) -31;
        data[327] = (byte) 82;
        data[328] = (byte) -66;
        data[329] = (byte) 117;
        data[330] = (byte) -27;
        data[331] = (byte) 77;
        data[332] = (byte) -23;
        data[333] = (byte) -17;
        data[334] = (byte) 20;
        data[335] = (byte) -92;
        data[336] = (byte) 14;
        data[337] = (byte) 2;
        data[338] = (byte) -12;
        data[339] = (byte) -88;
        data[340] = (byte) 1;
        data[341] = (byte) 48;
        data[342] = (byte) 11;
        data[343] = (byte) -47;
        data[344] = (byte) -60;
        data[345] = (byte) 62;
        data[346] = (byte) -66;
        data[347] = (byte) -88;
        data[348] = (byte) 1;
        data[349] = (byte) 13;
        data[350] = (byte) -34;
        data[351] = (byte) -10;
        data[352] = (byte) 43;
        data[353] = (byte) 34;
        data[354] = (byte) -101;
        data[355] = (byte) -83;
        data[356] = (byte) -45;
        data[357] = (byte) 37;
        data[358] = (byte) 27;
        data[359] = (byte) 55;
        data[360] = (byte) -95;
        data[361] = (byte) 84;
        data[362] = (byte) 78;
        data[363] = (byte) -83;
        data[364] = (byte) -20;
        data[365] = (byte) 3;
        data[366] = (byte) 96;
        data[367] = (byte) -54;
        data[368] = (byte) -103;
        data[369] = (byte) -26;
        data[370] = (byte) 84;
        data[371] = (byte) 31;
        data[372] = (byte) 52;
        data[373] = (byte) 35;
        data[374] = (byte) 75;
        data[375] = (byte) 36;
        data[376] = (byte) 112;
        data[377] = (byte) 109;
        data[378] = (byte) 108;
        data[379] = (byte) -109;
        data[380] = (byte) -102;
        data[381] = (byte) 95;
        data[382] = (byte) 125;
        data[383] = (byte) 26;
        data[384] = (byte) -59;
        data[385] = (byte) 121;
        data[386] = (byte) -79;
        data[387] = (byte) -44;
        data[388] = (byte) -32;
        data[389] = (byte) 127;
        data[390] = (byte) -5;
        data[391] = (byte) -16;
        data[392] = (byte) -114;
        data[393] = (byte) 34;
        data[394] = (byte) -8;
        data[395] = (byte) -64;
        data[396] = (byte) -31;
        data[397] = (byte) -120;
        data[398] = (byte) 46;
        data[399] = (byte) 125;
        data[400] = (byte) 28;
        data[401] = (byte) 121;
        data[402] = (byte) 113;
        data[403] = (byte) 41;
        data[404] = (byte) 57;
        data[405] = (byte) 57;
        data[406] = (byte) -44;
        data[407] = (byte) -3;
        data[408] = (byte) 52;
        data[409] = (byte) 47;
        data[410] = (byte) -22;
        data[411] = (byte) 90;
        data[412] = (byte) 14;
        data[413] = (byte) -77;
        data[414] = (byte) -32;
        data[415] = (byte) -34;
        data[416] = (byte) -87;
        data[417] = (byte) 11;
        data[418] = (byte) -18;
        data[419] = (byte) -19;
        data[420] = (byte) -101;
        data[421] = (byte) -60;
        data[422] = (byte) 114;
        data[423] = (byte) 10;
        data[424] = (byte) 68;
        data[425] = (byte) 120;
        data[426] = (byte) 44;
        data[427] = (byte) -107;
        data[428] = (byte) 100;
        data[429] = (byte) -48;
        data[430] = (byte) -127;
        data[431] = (byte) -115;
        data[432] = (byte) 123;
        data[433] = (byte) -87;
        data[434] = (byte) 38;
        data[435] = (byte) -67;
        data[436] = (byte) -126;
        data[437] = (byte) -29;
        data[438] = (byte) -56;
        data[439] = (byte) 84;
        data[440] = (byte) 64;
        data[441] = (byte) -81;
        data[442] = (byte) 50;
        data[443] = (byte) -37;
        data[444] = (byte) 59;
        data[445] = (byte) -103;
        data[446] = (byte) -89;
        data[447] = (byte) 61;
        data[448] = (byte) -7;
        data[449] = (byte) -37;
        data[450] = (byte) 80;
        data[451] = (byte) 117;
        data[452] = (byte) 111;
        data[453] = (byte) -49;
        data[454] = (byte) 14;
        data[455] = (byte) -76;
        data[456] = (byte) 41;
        data[457] = (byte) -1;
        data[458] = (byte) -38;
        data[459] = (byte) -78;
        data[460] = (byte) -31;
        data[461] = (byte) -16;
        data[462] = (byte) 12;
        data[463] = (byte) -122;
        data[464] = (byte) 98;
        data[465] = (byte) 28;
        data[466] = (byte) 22;
        data[467] = (byte) 49;
        data[468] = (byte) 81;
        data[469] = (byte) -20;
        data[470] = (byte) 78;
        data[471] = (byte) 53;
        data[472] = (byte) -70;
        data[473] = (byte) -45;
        data[474] = (byte) -9;
        data[475] = (byte) 70;
        data[476] = (byte) 78;
        data[477] = (byte) 5;
        data[478] = (byte) 10;
        data[479] = (byte) 6;
        data[480] = (byte) -125;
        data[481] = (byte) 1;
        data[482] = (byte) 122;
        data[483] = (byte) -49;
        data[484] = (byte) 69;
        data[485] = (byte) 20;
        data[486] = (byte) 47;
        data[487] = (byte) 39;
        data[488] = (byte) -23;
        data[489] = (byte) 39;
        data[490] = (byte) 88;
        data[491] = (byte) -119;
        data[492] = (byte) 34;
        data[493] = (byte) 112;
        data[494] = (byte) -72;
        data[495] = (byte) 90;
        data[496] = (byte) -108;
        data[497] = (byte) 18;
        data[498] = (byte) 36;
        data[499] = (byte) 109;
        data[500] = (byte) 47;
        data[501] = (byte) -45;
        data[502] = (byte) 93;
        data[503] = (byte) -102;
        data[504] = (byte) 28;
        data[505] = (byte) -82;
        data[506] = (byte) 21;
        data[507] = (byte) 59;
        data[508] = (byte) -50;
        data[509] = (byte) 120;
        data[510] = (byte) 30;
        data[511] = (byte) -1;
        data[512] = (byte) -118;
        data[513] = (byte) -123;
        data[514] = (byte) -100;
        data[515] = (byte) 108;
        data[516] = (byte) -51;
        data[517] = (byte) 56;
        data[518] = (byte) 11;
        data[519] = (byte) 84;
        data[520] = (byte) 96;
        data[521] = (byte) -98;
        data[522] = (byte) 70;
        data[523] = (byte) -35;
        data[524] = (byte) 9;
        data[525] = (byte) -3;
        data[526] = (byte) -123;
        data[527] = (byte) 97;
        data[528] = (byte) -117;
        data[529] = (byte) -62;
        data[530] = (byte) -88;
        data[531] = (byte) -29;
        data[532] = (byte) 107;
        data[533] = (byte) 126;
        data[534] = (byte) -63;
        data[535] = (byte) 51;
        data[536] = (byte) -25;
        data[537] = (byte) -31;
        data[538] = (byte) -6;
        data[539] = (byte) -101;
        data[540] = (byte) 71;
        data[541] = (byte) 66;
        data[542] = (byte) 63;
        data[543] = (byte) 53;
        data[544] = (byte) -106;
        data[545] = (byte) 123;
        data[546] = (byte) 108;
        data[547] = (byte) -102;
        data[548] = (byte) 85;
        data[549] = (byte) 23;
        data[550] = (byte) 58;
        data[551] = (byte) -40;
        data[552] = (byte) 0;
        data[553] = (byte) 81;
        data[554] = (byte) 33;
        data[555] = (byte) -25;
        data[556] = (byte) -84;
        data[557] = (byte) -36;
        data[558] = (byte) 78;
        data[559] = (byte) -78;
        data[560] = (byte) -30;
        data[561] = (byte) -6;
        data[562] = (byte) 64;
        data[563] = (byte) -35;
        data[564] = (byte) 67;
        data[565] = (byte) -39;
        data[566] = (byte) 72;
        data[567] = (byte) -113;
        data[568] = (byte) 53;
        data[569] = (byte) -42;
        data[570] = (byte) -100;
        data[571] = (byte) 126;
        data[572] = (byte) 83;
        data[573] = (byte) -91;
        data[574] = (byte) -109;
        data[575] = (byte) -1;
        data[576] = (byte) -95;
        data[577] = (byte) 54;
        data[578] = (byte) -79;
        data[579] = (byte) -34;
        data[580] = (byte) 23;
        data[581] = (byte) 28;
        data[582] = (byte) 80;
        data[583] = (byte) 116;
        data[584] = (byte) -42;
        data[585] = (byte) 47;
        data[586] = (byte) 12;
        data[587] = (byte) -32;
        data[588] = (byte) -33;
        data[589] = (byte) 61;
        data[590] = (byte) 94;
        data[591] = (byte) -53;
        data[592] = (byte) -107;
        data[593] = (byte) -90;
        data[594] = (byte) -87;
        data[595] = (byte) 35;
        data[596] = (byte) 15;
        data[597] = (byte) 20;
        data[598] = (byte) 22;
        data[599] = (byte) 120;
        data[600] = (byte) -27;
        data[601] = (byte) 89;
        data[602] = (byte) 1;
        data[603] = (byte) 120;
        data[604] = (byte) 88;
        data[605] = (byte) 125;
        data[606] = (byte) -53;
        data[607] = (byte) -95;
        data[608] = (byte) -14;
        data[609] = (byte) -103;
        data[610] = (byte) 1;
        data[611] = (byte) -72;
        data[612] = (byte) -87;
        data[613] = (byte) -60;
        data[614] = (byte) 118;
        data[615] = (byte) -110;
        data[616] = (byte) 108;
        data[617] = (byte) -111;
        data[618] = (byte) -53;
        data[619] = (byte) -35;
        data[620] = (byte) -31;
        data[621] = (byte) -63;
        data[622] = (byte) 102;
        data[623] = (byte) 34;
        data[624] = (byte) -120;
        data[625] = (byte) 27;
        data[626] = (byte) 80;
        data[627] = (byte) -113;
        data[628] = (byte) 64;
        data[629] = (byte) -9;
        data[630] = (byte) -99;
        data[631] = (byte) -13;
        data[632] = (byte) -48;
        data[633] = (byte) 48;
        data[634] = (byte) 75;
        data[635] = (byte) -21;
        data[636] = (byte) 50;
        data[637] = (byte) -108;
        data[638] = (byte) 94;
        data[639] = (byte) 53;
        data[640] = (byte) 49;
        data[641] = (byte) 87;
        data[642] = (byte) 117;
        data[643] = (byte) -97;
        data[644] = (byte) -109;
        data[645] = (byte) 69;
        data[646] = (byte) 50;
        data[647] = (byte) 13;
        data[648] = (byte) 87;
        data[649] = (byte) 43;
        data[650] = (byte) 58;
        data[651] = (byte) 42;
        data[652] = (byte) 79;
        data[653] = (byte) 3;
        data[654] = (byte) -95;
        data[655] = (byte) 6;
        data[656] = (byte) -95;
        data[657] = (byte) -78;
        data[658] = (byte) -2;
        data[659] = (byte) 70;
        data[660] = (byte) -20;
        data[661] = (byte) 96;
        data[662] = (byte) -69;
        data[663] = (byte) 123;
        data[664] = (byte) 71;
        data[665] = (byte) 51;
        data[666] = (byte) -38;
        data[667] = (byte) 51;
        data[668] = (byte) 125;
        data[669] = (byte) -65;
        data[670] = (byte) -79;
        data[671] = (byte) -94;
        data[672] = (byte) 107;
        data[673] = (byte) 79;
        data[674] = (byte) 23;
        data[675] = (byte) 67;
        data[676] = (byte) -103;
        data[677] = (byte) 107;
        data[678] = (byte) -72;
        data[679] = (byte) 86;
        data[680] = (byte) -59;
        data[681] = (byte) -94;
        data[682] = (byte) 76;
        data[683] = (byte) 6;
        data[684] = (byte) 68;
        data[685] = (byte) 76;
        data[686] = (byte) -115;
        data[687] = (byte) -28;
        data[688] = (byte) 43;
        data[689] = (byte) -59;
        data[690] = (byte) -5;
        data[691] = (byte) -37;
        data[692] = (byte) 41;
        data[693] = (byte) -120;
        data[694] = (byte) -84;
        data[695] = (byte) 23;
        data[696] = (byte) -42;
        data[697] = (byte) -79;
        data[698] = (byte) -10;
        data[699] = (byte) -77;
        data[700] = (byte) 48;
        data[701] = (byte) -17;
        data[702] = (byte) 47;
        data[703] = (byte) -37;
        data[704] = (byte) 85;
        data[705] = (byte) -120;
        data[706] = (byte) -99;
        data[707] = (byte) -18;
        data[708] = (byte) 7;
        data[709] = (byte) 96;
        data[710] = (byte) -94;
        data[711] = (byte) -127;
        data[712] = (byte) -2;
        data[713] = (byte) -126;
        data[714] = (byte) 84;
        data[715] = (byte) -19;
        data[716] = (byte) -122;
        data[717] = (byte) 120;
        data[718] = (byte) -28;
        data[719] = (byte) -75;
        data[720] = (byte) -125;
        data[721] = (byte) 49;
        data[722] = (byte) 28;
        data[723] = (byte) -104;
        data[724] = (byte) -121;
        data[725] = (byte) -75;
        data[726] = (byte) -23;
        data[727] = (byte) 125;
        data[728] = (byte) 13;
        data[729] = (byte) 47;
        data[730] = (byte) 16;
        data[731] = (byte) 64;
        data[732] = (byte) -85;
        data[733] = (byte) 26;
        data[734] = (byte) 71;
        data[735] = (byte) -43;
        data[736] = (byte) -125;
        data[737] = (byte) 98;
        data[738] = (byte) 44;
        data[739] = (byte) 127;
        data[740] = (byte) -9;
        data[741] = (byte) -98;
        data[742] = (byte) 30;
        data[743] = (byte) -11;
        data[744] = (byte) 96;
        data[745] = (byte) -2;
        data[746] = (byte) 99;
        data[747] = (byte) 121;
        data[748] = (byte) 23;
        data[749] = (byte) 105;
        data[750] = (byte) -20;
        data[751] = (byte) -67;
        data[752] = (byte) 18;
        data[753] = (byte) -111;
        data[754] = (byte) -62;
        data[755] = (byte) 99;
        data[756] = (byte) -14;
        data[757] = (byte) -128;
        data[758] = (byte) 104;
        data[759] = (byte) 37;
        data[760] = (byte) 47;
        data[761] = (byte) -94;
        data[762] = (byte) 54;
        data[763] = (byte) -53;
        data[764] = (byte) -80;
        data[765] = (byte) -80;
        data[766] = (byte) 104;
        data[767] = (byte) 32;
        data[768] = (byte) 45;
        data[769] = (byte) -52;
        data[770] = (byte) 26;
        data[771] = (byte) -79;
        data[772] = (byte) 22;
        data[773] = (byte) -53;
        data[774] = (byte) 36;
        data[775] = (byte) -33;
        data[776] = (byte) -69;
        data[777] = (byte) 53;
        data[778] = (byte) -73;
        data[779] = (byte) -89;
        data[780] = (byte) -95;
        data[781] = (byte) 47;
        data[782] = (byte) -123;
        data[783] = (byte) 33;
        data[784] = (byte) -73;
        data[785] = (byte) -127;
        data[786] = (byte) -12;
        data[787] = (byte) 14;
        data[788] = (byte) -37;
        data[789] = (byte) 7;
        data[790] = (byte) -94;
        data[791] = (byte) -118;
        data[792] = (byte) 74;
        data[793] = (byte) -103;
        data[794] = (byte) 13;
        data[795] = (byte) -43;
        data[796] = (byte) -54;
        data[797] = (byte) -37;
        data[798] = (byte) -73;
        data[799] = (byte) -34;
        data[800] = (byte) -46;
        data[801] = (byte) 64;
        data[802] = (byte) 18;
        data[803] = (byte) 45;
        data[804] = (byte) -120;
        data[805] = (byte) 19;
        data[806] = (byte) -122;
        data[807] = (byte) -124;
        data[808] = (byte) -128;
        data[809] = (byte) 79;
        data[810] = (byte) -80;
        data[811] = (byte) 65;
        data[812] = (byte) -59;
        data[813] = (byte) -100;
        data[814] = (byte) -67;
        data[815] = (byte) -99;
        data[816] = (byte) -67;
        data[817] = (byte) 122;
        data[818] = (byte) 60;
        data[819] = (byte) 80;
        data[820] = (byte) -7;
        data[821] = (byte) -85;
        data[822] = (byte) -39;
        data[823] = (byte) -36;
        data[824] = (byte) -101;
        data[825] = (byte) 83;
        data[826] = (byte) -55;
        data[827] = (byte) 102;
        data[828] = (byte) -48;
        data[829] = (byte) -8;
        data[830] = (byte) 110;
        data[831] = (byte) -76;
        data[832] = (byte) -52;
        data[833] = (byte) 99;
        data[834] = (byte) -104;
        data[835] = (byte) -104;
        data[836] = (byte) -20;
        data[837] = (byte) 65;
        data[838] = (byte) -16;
        data[839] = (byte) 8;
        data[840] = (byte) -121;
        data[841] = (byte) 113;
        data[842] = (byte) -21;
        data[843] = (byte) 43;
        data[844] = (byte) -57;
        data[845] = (byte) -32;
        data[846] = (byte) -60;
        data[847] = (byte) 3;
        data[848] = (byte) -53;
        data[849] = (byte) -127;
        data[850] = (byte) 39;
        data[851] = (byte) -65;
        data[852] = (byte) 0;
        data[853] = (byte) -27;
        data[854] = (byte) -78;
        data[855] = (byte) 116;
        data[856] = (byte) 103;
        data[857] = (byte) 25;
        data[858] = (byte) -110;
        data[859] = (byte) -12;
        data[860] = (byte) 80;
        data[861] = (byte) -56;
        data[862] = (byte) -63;
        data[863] = (byte) -20;
        data[864] = (byte) 80;
        data[865] = (byte) -50;
        data[866] = (byte) 49;
        data[867] = (byte) 54;
        data[868] = (byte) 14;
        data[869] = (byte) -69;
        data[870] = (byte) -25;
        data[871] = (byte) 37;
        data[872] = (byte) 43;
        data[873] = (byte) 119;
        data[874] = (byte) 73;
        data[875] = (byte) 80;
        data[876] = (byte) -115;
        data[877] = (byte) -45;
        data[878] = (byte) 48;
        data[879] = (byte) -17;
        data[880] = (byte) -16;
        data[881] = (byte) -81;
        data[882] = (byte) 103;
        data[883] = (byte) -117;
        data[884] = (byte) 67;
        data[885] = (byte) 94;
        data[886] = (byte) -101;
        data[887] = (byte) 94;
        data[888] = (byte) 111;
        data[889] = (byte) 110;
        data[890] = (byte) -82;
        data[891] = (byte) -22;
        data[892] = (byte) -101;
        data[893] = (byte) -54;
        data[894] = (byte) 104;
        data[895] = (byte) 57;
        data[896] = (byte) -24;
        data[897] = (byte) 10;
        data[898] = (byte) -16;
        data[899] = (byte) -29;
        data[900] = (byte) -45;
        data[901] = (byte) -48;
        data[902] = (byte) 55;
        data[903] = (byte) 106;
        data[904] = (byte) 2;
        data[905] = (byte) 0;
        data[906] = (byte) 82;
        data[907] = (byte) -67;
        data[908] = (byte) -114;
        data[909] = (byte) -25;
        data[910] = (byte) 73;
        data[911] = (byte) -2;
        data[912] = (byte) -51;
        data[913] = (byte) 11;
        data[914] = (byte) -106;
        data[915] = (byte) 52;
        data[916] = (byte) -60;
        data[917] = (byte) -85;
        data[918] = (byte) -69;
        data[919] = (byte) 78;
        data[920] = (byte) -47;
        data[921] = (byte) -46;
        data[922] = (byte) 65;
        data[923] = (byte) 100;
        data[924] = (byte) -46;
        data[925] = (byte) -122;
        data[926] = (byte) -120;
        data[927] = (byte) 3;
        data[928] = (byte) 72;
        data[929] = (byte) -68;
        data[930] = (byte) 83;
        data[931] = (byte) -86;
        data[932] = (byte) -125;
        data[933] = (byte) 44;
        data[934] = (byte) -95;
        data[935] = (byte) -102;
        data[936] = (byte) 19;
        data[937] = (byte) -74;
        data[938] = (byte) -27;
        data[939] = (byte) 60;
        data[940] = (byte) -62;
        data[941] = (byte) -55;
        data[942] = (byte) 105;
        data[943] = (byte) 122;
        data[944] = (byte) 39;
        data[945] = (byte) 115;
        data[946] = (byte) -14;
        data[947] = (byte) 70;
        data[948] = (byte) 98;
        data[949] = (byte) 70;
        data[950] = (byte) -72;
        data[951] = (byte) -124;
        data[952] = (byte) -65;
        data[953] = (byte) -12;
        data[954] = (byte) -8;
        data[955] = (byte) 119;
        data[956] = (byte) -74;
        data[957] = (byte) -6;
        data[958] = (byte) -8;
        data[959] = (byte) -33;
        data[960] = (byte) 77;
        data[961] = (byte) 106;
        data[962] = (byte) -119;
        data[963] = (byte) 113;
        data[964] = (byte) -109;
        data[965] = (byte) -74;
        data[966] = (byte) 81;
        data[967] = (byte) -120;
        data[968] = (byte) -96;
        data[969] = (byte) 127;
        data[970] = (byte) 15;
        data[971] = (byte) -98;
        data[972] = (byte) -20;
        data[973] = (byte) -116;
        data[974] = (byte) 99;
        data[975] = (byte) 93;
        data[976] = (byte) -78;
        data[977] = (byte) -58;
        data[978] = (byte) -109;
        data[979] = (byte) -94;
        data[980] = (byte) 121;
        data[981] = (byte) 77;
        data[982] = (byte) 68;
        data[983] = (byte) 93;
        data[984] = (byte) 4;
        data[985] = (byte) 31;
        data[986] = (byte) -102;
        data[987] = (byte) 12;
        data[988] = (byte) -35;
        data[989] = (byte) -66;
        data[990] = (byte) 55;
        data[991] = (byte) -126;
        data[992] = (byte) 124;
        data[993] = (byte) 87;
        data[994] = (byte) 125;
        data[995] = (byte) 75;
        data[996] = (byte) 96;
        data[997] = (byte) -72;
        data[998] = (byte) 26;
        data[999] = (byte) -104;
        data[1000] = (byte) -84;
        data[1001] = (byte) 127;
        data[1002] = (byte) -94;
        data[1003] = (byte) 49;
        data[1004] = (byte) 30;
        data[1005] = (byte) -18;
        data[1006] = (byte) -63;
        data[1007] = (byte) 80;
        data[1008] = (byte) 15;
        data[1009] = (byte) -47;
        data[1010] = (byte) -69;
        data[1011] = (byte) 98;
        data[1012] = (byte) -103;
        data[1013] = (byte) 24;
        data[1014] = (byte) -16;
        data[1015] = (byte) -75;
        data[1016] = (byte) -111;
        data[1017] = (byte) 76;
        data[1018] = (byte) 76;
        data[1019] = (byte) -124;
        data[1020] = (byte) 86;
        data[1021] = (byte) 22;
        data[1022] = (byte) -64;
        data[1023] = (byte) -102;
        data[1024] = (byte) 8;
        data[1025] = (byte) 17;
        data[1026] = (byte) 5;
        data[1027] = (byte) -31;
        data[1028] = (byte) -6;
        data[1029] = (byte) 99;
        data[1030] = (byte) 61;
        data[1031] = (byte) 75;
        data[1032] = (byte) -119;
        data[1033] = (byte) 113;
        data[1034] = (byte) -24;
        data[1035] = (byte) -62;
        data[1036] = (byte) 16;
        data[1037] = (byte) 39;
        data[1038] = (byte) -50;
        data[1039] = (byte) -81;
        data[1040] = (byte) -56;
        data[1041] = (byte) 57;
        data[1042] = (byte) -23;
        data[1043] = (byte) -117;
        data[1044] = (byte) -105;
        data[1045] = (byte) -117;
        data[1046] = (byte) -65;
        data[1047] = (byte) 123;
        data[1048] = (byte) 39;
        data[1049] = (byte) 11;
        data[1050] = (byte) -42;
        data[1051] = (byte) -41;
        data[1052] = (byte) -62;
        data[1053] = (byte) -118;
        data[1054] = (byte) -95;
        data[1055] = (byte) -117;
        data[1056] = (byte) -71;
        data[1057] = (byte) 61;
        data[1058] = (byte) -12;
        data[1059] = (byte) -6;
        data[1060] = (byte) 48;
        data[1061] = (byte) -16;
        data[1062] = (byte) -13;
        data[1063] = (byte) 98;
        data[1064] = (byte) 106;
        data[1065] = (byte) 26;
        data[1066] = (byte) 83;
        data[1067] = (byte) -97;
        data[1068] = (byte) 47;
        data[1069] = (byte) 7;
        data[1070] = (byte) 42;
        data[1071] = (byte) 0;
        data[1072] = (byte) -9;
        data[1073] = (byte) -38;
        data[1074] = (byte) 76;
        data[1075] = (byte) 8;
        data[1076] = (byte) -48;
        data[1077] = (byte) 30;
        data[1078] = (byte) -9;
        data[1079] = (byte) -10;
        data[1080] = (byte) 19;
        data[1081] = (byte) -91;
        data[1082] = (byte) 100;
        data[1083] = (byte) -22;
        data[1084] = (byte) -21;
        data[1085] = (byte) -25;
        data[1086] = (byte) -71;
        data[1087] = (byte) 113;
        data[1088] = (byte) -28;
        data[1089] = (byte) -116;
        data[1090] = (byte) -72;
        data[1091] = (byte) 93;
        data[1092] = (byte) 44;
        data[1093] = (byte) -65;
        data[1094] = (byte) -27;
        data[1095] = (byte) 92;
        data[1096] = (byte) -121;
        data[1097] = (byte) -52;
        data[1098] = (byte) 33;
        data[1099] = (byte) 109;
        data[1100] = (byte) -31;
        data[1101] = (byte) 15;
        data[1102] = (byte) 75;
        data[1103] = (byte) -8;
        data[1104] = (byte) -105;
        data[1105] = (byte) -128;
        data[1106] = (byte) -42;
        data[1107] = (byte) -86;
        data[1108] = (byte) -107;
        data[1109] = (byte) -13;
        data[1110] = (byte) -87;
        data[1111] = (byte) 24;
        data[1112] = (byte) 72;
        data[1113] = (byte) -79;
        data[1114] = (byte) -43;
        data[1115] = (byte) 118;
        data[1116] = (byte) -19;
        data[1117] = (byte) -116;
        data[1118] = (byte) 76;
        data[1119] = (byte) -115;
        data[1120] = (byte) -69;
        data[1121] = (byte) 74;
        data[1122] = (byte) -79;
        data[1123] = (byte) -124;
        data[1124] = (byte) -108;
        data[1125] = (byte) -105;
        data[1126] = (byte) 0;
        data[1127] = (byte) -51;
        data[1128] = (byte) 80;
        data[1129] = (byte) 32;
        data[1130] = (byte) -104;
        data[1131] = (byte) 32;
        data[1132] = (byte) -123;
        data[1133] = (byte) 127;
        data[1134] = (byte) -15;
        data[1135] = (byte) 97;
        data[1136] = (byte) 25;
        data[1137] = (byte) -102;
        data[1138] = (byte) -118;
        data[1139] = (byte) -51;
        data[1140] = (byte) 1;
        data[1141] = (byte) 62;
        data[1142] = (byte) -110;
        data[1143] = (byte) 62;
        data[1144] = (byte) -49;
        data[1145] = (byte) 39;
        data[1146] = (byte) 54;
        data[1147] = (byte) -111;
        data[1148] = (byte) 123;
        data[1149] = (byte) -94;
        data[1150] = (byte) -20;
        data[1151] = (byte) 43;
        data[1152] = (byte) -3;
        data[1153] = (byte) 5;
        data[1154] = (byte) -59;
        data[1155] = (byte) 54;
        data[1156] = (byte) 13;
        data[1157] = (byte) 125;
        data[1158] = (byte) 72;
        data[1159] = (byte) -127;
        data[1160] = (byte) -40;
        data[1161] = (byte) -116;
        data[1162] = (byte) -24;
        data[1163] = (byte) -103;
        data[1164] = (byte) -117;
        data[1165] = (byte) 119;
        data[1166] = (byte) 52;
        data[1167] = (byte) 77;
        data[1168] = (byte) -62;
        data[1169] = (byte) -109;
        data[1170] = (byte) 119;
        data[1171] = (byte) -24;
        data[1172] = (byte) 10;
        data[1173] = (byte) -62;
        data[1174] = (byte) 20;
        data[1175] = (byte) -47;
        data[1176] = (byte) 84;
        data[1177] = (byte) 7;
        data[1178] = (byte) 121;
        data[1179] = (byte) 27;
        data[1180] = (byte) 33;
        data[1181] = (byte) 24;
        data[1182] = (byte) -92;
        data[1183] = (byte) 23;
        data[1184] = (byte) 28;
        data[1185] = (byte) -60;
        data[1186] = (byte) 111;
        data[1187] = (byte) 52;
        data[1188] = (byte) 16;
        data[1189] = (byte) 47;
        data[1190] = (byte) -89;
        data[1191] = (byte) 62;
        data[1192] = (byte) 65;
        data[1193] = (byte) 51;
        data[1194] = (byte) -71;
        data[1195] = (byte) 55;
        data[1196] = (byte) -50;
        data[1197] = (byte) -84;
        data[1198] = (byte) 9;
        data[1199] = (byte) 101;
        data[1200] = (byte) -37;
        data[1201] = (byte) -22;
        data[1202] = (byte) -40;
        data[1203] = (byte) -77;
        data[1204] = (byte) -9;
        data[1205] = (byte) -122;
        data[1206] = (byte) -77;
        data[1207] = (byte) 13;
        data[1208] = (byte) 85;
        data[1209] = (byte) -21;
        data[1210] = (byte) 28;
        data[1211] = (byte) 68;
        data[1212] = (byte) -39;
        data[1213] = (byte) -78;
        data[1214] = (byte) -41;
        data[1215] = (byte) 36;
        data[1216] = (byte) 23;
        data[1217] = (byte) 18;
        data[1218] = (byte) 20;
        data[1219] = (byte) -17;
        data[1220] = (byte) 88;
        data[1221] = (byte) -59;
        data[1222] = (byte) -116;
        data[1223] = (byte) -42;
        data[1224] = (byte) -106;
        data[1225] = (byte) -81;
        data[1226] = (byte) 19;
        data[1227] = (byte) -50;
        data[1228] = (byte) -25;
        data[1229] = (byte) 90;
        data[1230] = (byte) 99;
        data[1231] = (byte) 7;
        data[1232] = (byte) 30;
        data[1233] = (byte) 122;
        data[1234] = (byte) -20;
        data[1235] = (byte) -98;
        data[1236] = (byte) 9;
        data[1237] = (byte) -96;
        data[1238] = (byte) -117;
        data[1239] = (byte) 91;
        data[1240] = (byte) 41;
        data[1241] = (byte) 64;
        data[1242] = (byte) 81;
        data[1243] = (byte) 98;
        data[1244] = (byte) 36;
        data[1245] = (byte) -83;
        data[1246] = (byte) 62;
        data[1247] = (byte) 73;
        data[1248] = (byte) -125;
        data[1249] = (byte) 28;
        data[1250] = (byte) 127;
        data[1251] = (byte) -7;
        data[1252] = (byte) 93;
        data[1253] = (byte) -19;
        data[1254] = (byte) 79;
        data[1255] = (byte) -106;
        data[1256] = (byte) -127;
        data[1257] = (byte) 31;
        data[1258] = (byte) 6;
        data[1259] = (byte) 29;
        data[1260] = (byte) 1;
        data[1261] = (byte) 28;
        data[1262] = (byte) 39;
        data[1263] = (byte) 13;
        data[1264] = (byte) -104;
        data[1265] = (byte) -99;
        data[1266] = (byte) -71;
        data[1267] = (byte) 52;
        data[1268] = (byte) 49;
        data[1269] = (byte) -37;
        data[1270] = (byte) -56;
        data[1271] = (byte) -87;
        data[1272] = (byte) 48;
        data[1273] = (byte) 72;
        data[1274] = (byte) -94;
        data[1275] = (byte) 82;
        data[1276] = (byte) -113;
        data[1277] = (byte) 29;
        data[1278] = (byte) -28;
        data[1279] = (byte) -107;
        data[1280] = (byte) -22;
        data[1281] = (byte) 97;
        data[1282] = (byte) 73;
        data[1283] = (byte) -28;
        data[1284] = (byte) 68;
        data[1285] = (byte) 83;
        data[1286] = (byte) 31;
        data[1287] = (byte) 13;
        data[1288] = (byte) 76;
        data[1289] = (byte) -86;
        data[1290] = (byte) 19;
        data[1291] = (byte) -19;
        data[1292] = (byte) 120;
        data[1293] = (byte) 49;
        data[1294] = (byte) 4;
        data[1295] = (byte) -62;
        data[1296] = (byte) 38;
        data[1297] = (byte) 125;
        data[1298] = (byte) 56;
        data[1299] = (byte) 87;
        data[1300] = (byte) 99;
        data[1301] = (byte) 25;
        data[1302] = (byte) -98;
        data[1303] = (byte) 3;
        data[1304] = (byte) -69;
        data[1305] = (byte) 121;
        data[1306] = (byte) -118;
        data[1307] = (byte) -105;
        data[1308] = (byte) -12;
        data[1309] = (byte) -61;
        data[1310] = (byte) -125;
        data[1311] = (byte) -71;
        data[1312] = (byte) 6;
        data[1313] = (byte) 20;
        data[1314] = (byte) 35;
        data[1315] = (byte) 104;
        data[1316] = (byte) -9;
        data[1317] = (byte) 72;
        data[1318] = (byte) -85;
        data[1319] = (byte) -87;
        data[1320] = (byte) -118;
        data[1321] = (byte) 117;
        data[1322] = (byte) 108;
        data[1323] = (byte) -25;
        data[1324] = (byte) 61;
        data[1325] = (byte) 118;
        data[1326] = (byte) 22;
        data[1327] = (byte) -81;
        data[1328] = (byte) 25;
        data[1329] = (byte) 31;
        data[1330] = (byte) -29;
        data[1331] = (byte) -84;
        data[1332] = (byte) -21;
        data[1333] = (byte) -65;
        data[1334] = (byte) -14;
        data[1335] = (byte) 11;
        data[1336] = (byte) 55;
        data[1337] = (byte) -107;
        data[1338] = (byte) 109;
        data[1339] = (byte) -41;
        data[1340] = (byte) 113;
        data[1341] = (byte) -10;
        data[1342] = (byte) 118;
        data[1343] = (byte) 23;
        data[1344] = (byte) 91;
        data[1345] = (byte) -56;
        data[1346] = (byte) 113;
        data[1347] = (byte) -47;
        data[1348] = (byte) -89;
        data[1349] = (byte) -90;
        data[1350] = (byte) 56;
        data[1351] = (byte) 103;
        data[1352] = (byte) -128;
        data[1353] = (byte) 10;
        data[1354] = (byte) 110;
        data[1355] = (byte) -105;
        data[1356] = (byte) 83;
        data[1357] = (byte) -93;
        data[1358] = (byte) 4;
        data[1359] = (byte) 101;
        data[1360] = (byte) -1;
        data[1361] = (byte) 85;
        data[1362] = (byte) 58;
        data[1363] = (byte) 115;
        data[1364] = (byte) -21;
        data[1365] = (byte) 33;
        data[1366] = (byte) -69;
        data[1367] = (byte) 66;
        data[1368] = (byte) -16;
        data[1369] = (byte) -33;
        data[1370] = (byte) -76;
        data[1371] = (byte) -3;
        data[1372] = (byte) 60;
        data[1373] = (byte) 74;
        data[1374] = (byte) 10;
        data[1375] = (byte) -2;
        data[1376] = (byte) 91;
        data[1377] = (byte) -124;
        data[1378] = (byte) 62;
        data[1379] = (byte) 60;
        data[1380] = (byte) 28;
        data[1381] = (byte) 110;
        data[1382] = (byte) 31;
        data[1383] = (byte) 43;
        data[1384] = (byte) 77;
        data[1385] = (byte) 17;
        data[1386] = (byte) 14;
        data[1387] = (byte) -2;
        data[1388] = (byte) 15;
        data[1389] = (byte) 111;
        data[1390] = (byte) -61;
        data[1391] = (byte) 26;
        data[1392] = (byte) 110;
        data[1393] = (byte) 64;
        data[1394] = (byte) -104;
        data[1395] = (byte) -51;
        data[1396] = (byte) -13;
        data[1397] = (byte) 110;
        data[1398] = (byte) -61;
        data[1399] = (byte) 39;
        data[1400] = (byte) -65;
        data[1401] = (byte) -63;
        data[1402] = (byte) 104;
        data[1403] = (byte) 24;
        data[1404] = (byte) 120;
        data[1405] = (byte) -122;
        data[1406] = (byte) -43;
        data[1407] = (byte) 21;
        data[1408] = (byte) -95;
        data[1409] = (byte) -9;
        data[1410] = (byte) -85;
        data[1411] = (byte) 31;
        data[1412] = (byte) -97;
        data[1413] = (byte) -39;
        data[1414] = (byte) -52;
        data[1415] = (byte) 84;
        data[1416] = (byte) -111;
        data[1417] = (byte) -24;
        data[1418] = (byte) -21;
        data[1419] = (byte) 118;
        data[1420] = (byte) 124;
        data[1421] = (byte) -5;
        data[1422] = (byte) -64;
        data[1423] = (byte) 50;
        data[1424] = (byte) -28;
        data[1425] = (byte) -11;
        data[1426] = (byte) 96;
        data[1427] = (byte) -109;
        data[1428] = (byte) 46;
        data[1429] = (byte) 29;
        data[1430] = (byte) 51;
        data[1431] = (byte) -54;
        data[1432] = (byte) 124;
        data[1433] = (byte) 31;
        data[1434] = (byte) 95;
        data[1435] = (byte) -25;
        data[1436] = (byte) 111;
        data[1437] = (byte) -70;
        data[1438] = (byte) 52;
        data[1439] = (byte) -128;
        data[1440] = (byte) 34;
        data[1441] = (byte) -35;
        data[1442] = (byte) 62;
        data[1443] = (byte) 91;
        data[1444] = (byte) 25;
        data[1445] = (byte) -26;
        data[1446] = (byte) -83;
        data[1447] = (byte) -44;
        data[1448] = (byte) -115;
        data[1449] = (byte) -32;
        data[1450] = (byte) 29;
        data[1451] = (byte) 92;
        data[1452] = (byte) -56;
        data[1453] = (byte) 97;
        data[1454] = (byte) -79;
        data[1455] = (byte) 74;
        data[1456] = (byte) 30;
        data[1457] = (byte) -75;
        data[1458] = (byte) -33;
        data[1459] = (byte) -20;
        data[1460] = (byte) -80;
        data[1461] = (byte) 87;
        data[1462] = (byte) 112;
        data[1463] = (byte) -18;
        data[1464] = (byte) 101;
        data[1465] = (byte) -44;
        data[1466] = (byte) 13;
        data[1467] = (byte) -47;
        data[1468] = (byte) 86;
        data[1469] = (byte) 27;
        data[1470] = (byte) 116;
        data[1471] = (byte) 124;
        data[1472] = (byte) 81;
        data[1473] = (byte) 113;
        data[1474] = (byte) -9;
        data[1475] = (byte) -43;
        data[1476] = (byte) -89;
        data[1477] = (byte) -75;
        data[1478] = (byte) 11;
        data[1479] = (byte) -127;
        data[1480] = (byte) 46;
        data[1481] = (byte) -37;
        data[1482] = (byte) 32;
        data[1483] = (byte) 14;
        data[1484] = (byte) 68;
        data[1485] = (byte) -68;
        data[1486] = (byte) -46;
        data[1487] = (byte) 80;
        data[1488] = (byte) -88;
        data[1489] = (byte) 45;
        data[1490] = (byte) 29;
        data[1491] = (byte) 9;
        data[1492] = (byte) -54;
        data[1493] = (byte) 3;
        data[1494] = (byte) -25;
        data[1495] = (byte) -85;
        data[1496] = (byte) -124;
        data[1497] = (byte) 45;
        data[1498] = (byte) -1;
        data[1499] = (byte) -87;
        data[1500] = (byte) 53;
        data[1501] = (byte) -26;
        data[1502] = (byte) -26;
        data[1503] = (byte) 88;
        data[1504] = (byte) -125;
        data[1505] = (byte) 19;
        data[1506] = (byte) 39;
        data[1507] = (byte) -86;
        data[1508] = (byte) -58;
        data[1509] = (byte) -36;
        data[1510] = (byte) 104;
        data[1511] = (byte) 115;
        data[1512] = (byte) -56;
        data[1513] = (byte) 113;
        data[1514] = (byte) -121;
        data[1515] = (byte) 42;
        data[1516] = (byte) -37;
        data[1517] = (byte) -99;
        data[1518] = (byte) -39;
        data[1519] = (byte) 14;
        data[1520] = (byte) 29;
        data[1521] = (byte) -127;
        data[1522] = (byte) -99;
        data[1523] = (byte) 90;
        data[1524] = (byte) -8;
        data[1525] = (byte) -127;
        data[1526] = (byte) 23;
        data[1527] = (byte) 14;
        data[1528] = (byte) 105;
        data[1529] = (byte) 45;
        data[1530] = (byte) 19;
        data[1531] = (byte) 93;
        data[1532] = (byte) 91;
        data[1533] = (byte) 51;
        data[1534] = (byte) -11;
        data[1535] = (byte) 16;
        data[1536] = (byte) 41;
        data[1537] = (byte) -114;
        data[1538] = (byte) 68;
        data[1539] = (byte) 1;
        data[1540] = (byte) -51;
        data[1541] = (byte) -32;
        data[1542] = (byte) -7;
        data[1543] = (byte) -71;
        data[1544] = (byte) 62;
        data[1545] = (byte) -90;
        data[1546] = (byte) 44;
        data[1547] = (byte) 77;
        data[1548] = (byte) 61;
        data[1549] = (byte) -80;
        data[1550] = (byte) 126;
        data[1551] = (byte) -16;
        data[1552] = (byte) -67;
        data[1553] = (byte) -90;
        data[1554] = (byte) 68;
        data[1555] = (byte) 42;
        data[1556] = (byte) 91;
        data[1557] = (byte) -64;
        data[1558] = (byte) 42;
        data[1559] = (byte) -70;
        data[1560] = (byte) -69;
        data[1561] = (byte) -26;
        data[1562] = (byte) -104;
        data[1563] = (byte) -31;
        data[1564] = (byte) -15;
        data[1565] = (byte) 48;
        data[1566] = (byte) -96;
        data[1567] = (byte) -92;
        data[1568] = (byte) -91;
        data[1569] = (byte) 95;
        data[1570] = (byte) 120;
        data[1571] = (byte) -49;
        data[1572] = (byte) -21;
        data[1573] = (byte) -65;
        data[1574] = (byte) 58;
        data[1575] = (byte) -46;
        data[1576] = (byte) -47;
        data[1577] = (byte) 7;
        data[1578] = (byte) -114;
        data[1579] = (byte) -107;
        data[1580] = (byte) -10;
        data[1581] = (byte) 105;
        data[1582] = (byte) -18;
        data[1583] = (byte) 74;
        data[1584] = (byte) 1;
        data[1585] = (byte) -5;
        data[1586] = (byte) -18;
        data[1587] = (byte) 36;
        data[1588] = (byte) -26;
        data[1589] = (byte) 117;
        data[1590] = (byte) -12;
        data[1591] = (byte) 71;
        data[1592] = (byte) 90;
        data[1593] = (byte) -89;
        data[1594] = (byte) -115;
        data[1595] = (byte) 100;
        data[1596] = (byte) -74;
        data[1597] = (byte) -79;
        data[1598] = (byte) -99;
        data[1599] = (byte) 53;
        data[1600] = (byte) -98;
        data[1601] = (byte) 104;
        data[1602] = (byte) -72;
        data[1603] = (byte) -30;
        data[1604] = (byte) 113;
        data[1605] = (byte) 45;
        data[1606] = (byte) 43;
        data[1607] = (byte) 85;
        data[1608] = (byte) -74;
        data[1609] = (byte) 84;
        data[1610] = (byte) 42;
        data[1611] = (byte) 74;
        data[1612] = (byte) -38;
        data[1613] = (byte) 77;
        data[1614] = (byte) 20;
        data[1615] = (byte) 92;
        data[1616] = (byte) -50;
        data[1617] = (byte) -111;
        data[1618] = (byte) 76;
        data[1619] = (byte) 67;
        data[1620] = (byte) 118;
        data[1621] = (byte) -7;
        data[1622] = (byte) -105;
        data[1623] = (byte) 37;
        data[1624] = (byte) 124;
        data[1625] = (byte) -16;
        data[1626] = (byte) 56;
        data[1627] = (byte) 89;
        data[1628] = (byte) -62;
        data[1629] = (byte) -59;
        data[1630] = (byte) 64;
        data[1631] = (byte) -125;
        data[1632] = (byte) 113;
        data[1633] = (byte) 4;
        data[1634] = (byte) 120;
        data[1635] = (byte) 62;
        data[1636] = (byte) 110;
        data[1637] = (byte) -54;
        data[1638] = (byte) 56;
        data[1639] = (byte) 41;
        data[1640] = (byte) 110;
        data[1641] = (byte) 50;
        data[1642] = (byte) 116;
        data[1643] = (byte) -24;
        data[1644] = (byte) 92;
        data[1645] = (byte) -39;
        data[1646] = (byte) -55;
        data[1647] = (byte) -103;
        data[1648] = (byte) 50;
        data[1649] = (byte) 120;
        data[1650] = (byte) 105;
        data[1651] = (byte) -122;
        data[1652] = (byte) -21;
        data[1653] = (byte) -27;
        data[1654] = (byte) -105;
        data[1655] = (byte) 49;
        data[1656] = (byte) -110;
        data[1657] = (byte) 73;
        data[1658] = (byte) 106;
        data[1659] = (byte) 3;
        data[1660] = (byte) -38;
        data[1661] = (byte) -44;
        data[1662] = (byte) 95;
        data[1663] = (byte) 66;
        data[1664] = (byte) 95;
        data[1665] = (byte) 14;
        data[1666] = (byte) 51;
        data[1667] = (byte) 94;
        data[1668] = (byte) 15;
        data[1669] = (byte) -64;
        data[1670] = (byte) 117;
        data[1671] = (byte) 73;
        data[1672] = (byte) -57;
        data[1673] = (byte) 103;
        data[1674] = (byte) 22;
        data[1675] = (byte) -118;
        data[1676] = (byte) -77;
        data[1677] = (byte) 77;
        data[1678] = (byte) 17;
        data[1679] = (byte) -94;
        data[1680] = (byte) -22;
        data[1681] = (byte) 101;
        data[1682] = (byte) -33;
        data[1683] = (byte) -52;
        data[1684] = (byte) 47;
        data[1685] = (byte) -124;
        data[1686] = (byte) 2;
        data[1687] = (byte) -1;
        data[1688] = (byte) 119;
        data[1689] = (byte) 33;
        data[1690] = (byte) 81;
        data[1691] = (byte) 51;
        data[1692] = (byte) 94;
        data[1693] = (byte) 104;
        data[1694] = (byte) -36;
        data[1695] = (byte) -30;
        data[1696] = (byte) 92;
        data[1697] = (byte) 47;
        data[1698] = (byte) 121;
        data[1699] = (byte) -67;
        data[1700] = (byte) -6;
        data[1701] = (byte) 97;
        data[1702] = (byte) 6;
        data[1703] = (byte) 35;
        data[1704] = (byte) 5;
        data[1705] = (byte) 96;
        data[1706] = (byte) 126;
        data[1707] = (byte) 38;
        data[1708] = (byte) -7;
        data[1709] = (byte) -80;
        data[1710] = (byte) -26;
        data[1711] = (byte) -39;
        data[1712] = (byte) 102;
        data[1713] = (byte) 22;
        data[1714] = (byte) -59;
        data[1715] = (byte) -4;
        data[1716] = (byte) -46;
        data[1717] = (byte) -17;
        data[1718] = (byte) 90;
        data[1719] = (byte) -67;
        data[1720] = (byte) 102;
        data[1721] = (byte) 4;
        data[1722] = (byte) -116;
        data[1723] = (byte) -6;
        data[1724] = (byte) -45;
        data[1725] = (byte) 33;
        data[1726] = (byte) -32;
        data[1727] = (byte) 63;
        data[1728] = (byte) 32;
        data[1729] = (byte) 87;
        data[1730] = (byte) 29;
        data[1731] = (byte) 53;
        data[1732] = (byte) -12;
        data[1733] = (byte) -1;
        data[1734] = (byte) 74;
        data[1735] = (byte) -16;
        data[1736] = (byte) -36;
        data[1737] = (byte) -38;
        data[1738] = (byte) -6;
        data[1739] = (byte) 75;
        data[1740] = (byte) -36;
        data[1741] = (byte) -6;
        data[1742] = (byte) -96;
        data[1743] = (byte) -76;
        data[1744] = (byte) 111;
        data[1745] = (byte) -17;
        data[1746] = (byte) -110;
        data[1747] = (byte) -94;
        data[1748] = (byte) 61;
        data[1749] = (byte) 114;
        data[1750] = (byte) -45;
        data[1751] = (byte) 65;
        data[1752] = (byte) -25;
        data[1753] = (byte) 69;
        data[1754] = (byte) -113;
        data[1755] = (byte) 65;
        data[1756] = (byte) 41;
        data[1757] = (byte) -16;
        data[1758] = (byte) 53;
        data[1759] = (byte) 95;
        data[1760] = (byte) 88;
        data[1761] = (byte) 91;
        data[1762] = (byte) -45;
        data[1763] = (byte) 108;
        data[1764] = (byte) -63;
        data[1765] = (byte) -83;
        data[1766] = (byte) -36;
        data[1767] = (byte) -7;
        data[1768] = (byte) -22;
        data[1769] = (byte) -53;
        data[1770] = (byte) 12;
        data[1771] = (byte) 19;
        data[1772] = (byte) 126;
        data[1773] = (byte) -29;
        data[1774] = (byte) -61;
        data[1775] = (byte) -58;
        data[1776] = (byte) 56;
        data[1777] = (byte) 21;
        data[1778] = (byte) 122;
        data[1779] = (byte) -1;
        data[1780] = (byte) -116;
        data[1781] = (byte) -34;
        data[1782] = (byte) 25;
        data[1783] = (byte) 18;
        data[1784] = (byte) -25;
        data[1785] = (byte) -30;
        data[1786] = (byte) -109;
        data[1787] = (byte) 1;
        data[1788] = (byte) 26;
        data[1789] = (byte) -4;
        data[1790] = (byte) -77;
        data[1791] = (byte) -7;
        data[1792] = (byte) -42;
        data[1793] = (byte) 100;
        data[1794] = (byte) -21;
        data[1795] = (byte) 16;
        data[1796] = (byte) -49;
        data[1797] = (byte) 120;
        data[1798] = (byte) 10;
        data[1799] = (byte) 75;
        data[1800] = (byte) -54;
        data[1801] = (byte) 86;
        data[1802] = (byte) 105;
        data[1803] = (byte) 40;
        data[1804] = (byte) -17;
        data[1805] = (byte) 47;
        data[1806] = (byte) 92;
        data[1807] = (byte) 126;
        data[1808] = (byte) 113;
        data[1809] = (byte) 23;
        data[1810] = (byte) 51;
        data[1811] = (byte) -91;
        data[1812] = (byte) -43;
        data[1813] = (byte) -27;
        data[1814] = (byte) -5;
        data[1815] = (byte) 11;
        data[1816] = (byte) -108;
        data[1817] = (byte) 57;
        data[1818] = (byte) 29;
        data[1819] = (byte) -6;
        data[1820] = (byte) -58;
        data[1821] = (byte) -118;
        data[1822] = (byte) -114;
        data[1823] = (byte) 81;
        data[1824] = (byte) 83;
        data[1825] = (byte) 52;
        data[1826] = (byte) -112;
        data[1827] = (byte) -70;
        data[1828] = (byte) 106;
        data[1829] = (byte) -69;
        data[1830] = (byte) -117;
        data[1831] = (byte) -16;
        data[1832] = (byte) -42;
        data[1833] = (byte) -94;
        data[1834] = (byte) -34;
        data[1835] = (byte) -103;
        data[1836] = (byte) -63;
        data[1837] = (byte) -90;
        data[1838] = (byte) -113;
        data[1839] = (byte) 107;
        data[1840] = (byte) -64;
        data[1841] = (byte) 113;
        data[1842] = (byte) 94;
        data[1843] = (byte) -108;
        data[1844] = (byte) -112;
        data[1845] = (byte) -14;
        data[1846] = (byte) 28;
        data[1847] = (byte) 10;
        data[1848] = (byte) -50;
        data[1849] = (byte) -28;
        data[1850] = (byte) -98;
        data[1851] = (byte) 116;
        data[1852] = (byte) 26;
        data[1853] = (byte) -101;
        data[1854] = (byte) 12;
        data[1855] = (byte) 16;
        data[1856] = (byte) -26;
        data[1857] = (byte) -82;
        data[1858] = (byte) -102;
        data[1859] = (byte) -44;
        data[1860] = (byte) 105;
        data[1861] = (byte) -90;
        data[1862] = (byte) 81;
        data[1863] = (byte) 62;
        data[1864] = (byte) 92;
        data[1865] = (byte) 83;
        data[1866] = (byte) -95;
        data[1867] = (byte) 57;
        data[1868] = (byte) 90;
        data[1869] = (byte) -8;
        data[1870] = (byte) 11;
        data[1871] = (byte) 12;
        data[1872] = (byte) -23;
        data[1873] = (byte) 74;
        data[1874] = (byte) 112;
        data[1875] = (byte) 49;
        data[1876] = (byte) -116;
        data[1877] = (byte) -70;
        data[1878] = (byte) 43;
        data[1879] = (byte) 102;
        data[1880] = (byte) -33;
        data[1881] = (byte) -8;
        data[1882] = (byte) 54;
        data[1883] = (byte) -14;
        data[1884] = (byte) -13;
        data[1885] = (byte) 28;
        data[1886] = (byte) -103;
        data[1887] = (byte) -3;
        data[1888] = (byte) -74;
        data[1889] = (byte) 100;
        data[1890] = (byte) -8;
        data[1891] = (byte) 56;
        data[1892] = (byte) 69;
        data[1893] = (byte) 47;
        data[1894] = (byte) 27;
        data[1895] = (byte) 28;
        data[1896] = (byte) -29;
        data[1897] = (byte) 39;
        data[1898] = (byte) 118;
        data[1899] = (byte) 31;
        data[1900] = (byte) 31;
        data[1901] = (byte) -106;
        data[1902] = (byte) -111;
        data[1903] = (byte) 23;
        data[1904] = (byte) -20;
        data[1905] = (byte) -10;
        data[1906] = (byte) -54;
        data[1907] = (byte) 54;
        data[1908] = (byte) 24;
        data[1909] = (byte) -48;
        data[1910] = (byte) -91;
        data[1911] = (byte) 87;
        data[1912] = (byte) 91;
        data[1913] = (byte) -35;
        data[1914] = (byte) 106;
        data[1915] = (byte) 116;
        data[1916] = (byte) -127;
        data[1917] = (byte) 15;
        data[1918] = (byte) 22;
        data[1919] = (byte) 78;
        data[1920] = (byte) -91;
        data[1921] = (byte) -122;
        data[1922] = (byte) 95;
        data[1923] = (byte) -53;
        data[1924] = (byte) -27;
        data[1925] = (byte) 94;
        data[1926] = (byte) 53;
        data[1927] = (byte) -64;
        data[1928] = (byte) -69;
        data[1929] = (byte) 42;
        data[1930] = (byte) -22;
        data[1931] = (byte) -40;
        data[1932] = (byte) 65;
        data[1933] = (byte) -70;
        data[1934] = (byte) 14;
        data[1935] = (byte) -109;
        data[1936] = (byte) 98;
        data[1937] = (byte) 92;
        data[1938] = (byte) 35;
        data[1939] = (byte) 57;
        data[1940] = (byte) -128;
        data[1941] = (byte) 112;
        data[1942] = (byte) -70;
        data[1943] = (byte) -105;
        data[1944] = (byte) -32;
    }


    /**
     * Reads a unit record from resource /text/<textId>: two UTF names, 17 stat ints, 4 bounds
     * ints, three (skill id, weight) pairs, slotCount drop triples and a counted stats array. The
     * bounds go to actor when one is given. Returns null when the resource cannot be opened, which
     * includes every call before the splash unlocks openResource. A read error is logged and the
     * partly filled record is still returned, so callers get defaults for fields after the
     * failure.
     */
    public static TextResource loadText(int textId, Actor actor)
    {
        // instance must already be set by a battle constructor; its class resolves the resource
        // path.
        Class cls = instance.getClass();
        String path = "/text/" + textId;
        InputStream iStream = openResource(cls, path);
        if (iStream == null)
        {
            return null;
        }
        DataInputStream dis = new DataInputStream(iStream);
        // id is set before any read, so a record that fails partway still carries its id.
        TextResource record = new TextResource();
        record.id = textId;
        try
        {
            record.id = textId;
            // The reads below must follow the resource layout byte for byte; one field out of
            // place shifts every later value.
            record.name = dis.readUTF();
            record.imageName = dis.readUTF();
            record.hp = dis.readInt();
            record.maxHp = dis.readInt();
            record.mp = dis.readInt();
            record.maxMp = dis.readInt();
            record.level = dis.readInt();
            record.maxLevel = dis.readInt();
            record.exp = dis.readInt();
            record.nextExp = dis.readInt();
            record.gold = dis.readInt();
            record.escapeChance = dis.readInt();
            record.speed = dis.readInt();
            record.attack = dis.readInt();
            record.defense = dis.readInt();
            record.accuracy = dis.readInt();
            record.evasion = dis.readInt();
            record.critical = dis.readInt();
            record.immuneState = dis.readInt();
            // Counts kept pairs only, so it decides which id becomes attackId.
            int skillCount = 0;

            // The four bounds are always read, even with no actor, so the stream stays in step.
            int[] bounds = new int[4];
            bounds[0] = dis.readInt();
            bounds[1] = dis.readInt();
            bounds[2] = dis.readInt();
            bounds[3] = dis.readInt();
            if(actor != null)
            {
                actor.bounds = bounds;
            }

            // 三组 (id, value)，id 为 -1 表示空
            for (int i = 0; i < 3; i++)
            {
                int skillId = dis.readInt();
                int weight = dis.readInt();
                if (skillId == -1)
                {
                    continue;
                }
                // A pair whose id is -1 is still read in full, so the stream stays aligned.
                // attackId is the first id that is not skipped.
                record.getSkills().addElement(String.valueOf(skillId));
                record.weights().addElement(new Integer(weight));
                if (skillCount == 0)
                {
                    record.attackId = skillId;
                }
                skillCount++;
            }

            // Arrays are sized by TextResource.slotCount, and each slot reads id, rate and flag in
            // that order; dropItemsAndRewards treats a flag n above 0 as switch n - 1.
            if (record.dropIds == null)
            {
                record.dropIds = new int[TextResource.slotCount];
            }
            if (record.dropRates == null)
            {
                record.dropRates = new int[TextResource.slotCount];
            }
            if (record.dropFlags == null)
            {
                record.dropFlags = new int[TextResource.slotCount];
            }
            for (int i = 0; i < TextResource.slotCount; i++)
            {
                record.dropIds[i] = dis.readInt();
                record.dropRates[i] = dis.readInt();
                record.dropFlags[i] = dis.readInt();
            }

            // The count is a signed byte, so 0 or a negative count leaves stats as the
            // constructor left it.
            byte statCount = dis.readByte();
            if (statCount > 0)
            {
                record.stats = new int[statCount];
                for (int i = 0; i < record.stats.length; i++)
                {
                    record.stats[i] = dis.readInt();
                }
            }
        }
        catch (IOException e)
        {
            System.err.println("dis read int err!!");
            e.printStackTrace();
        }
        // The stream is closed whether or not the reads failed.
        try
        {
            dis.close();
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Ally screen positions as x, y pairs for a party of 1, 2 or 3; any other size gives null. For
     * 2 allies, ally 1 stands at (131, 78) before the screen offset is added.
     */
    private static int[] getLayout(int style)
    {
        switch (style)
        {
            case 1:
                return new int[]{122, 55};
            case 2:
                return new int[]{118, 33, 131, 78};
            case 3:
                return new int[]{115, 34, 121, 60, 120, 85};
            default:
                return null;
        }
    }

    // init rc4 key
    private void initRc4Key(byte[] key)
    {
        // Standard RC4 key schedule: keyBuffer starts as the identity permutation, then each i
        // swaps with j = j + S[i] + key[i mod key length], taken modulo 256.
        for (int i = 0; i < 256; i++)
        {
            keyBuffer[i] = (byte)i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++)
        {
            // Bytes are signed in Java, but only the sum modulo 256 matters, so masking with 255
            // gives the same j as unsigned bytes.
            j = (j + (int)keyBuffer[i] + (int)key[i % key.length]) & 255;
            byte t = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = t;
        }
        // Resets the stream indices so rc4Crypt starts at the first keystream byte.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hash used by the verify checks: starts at 147 and, from the last byte to the first,
     * multiplies by 147 and XORs the byte, letting int overflow wrap. An empty string gives 147; a
     * one-byte string with byte 1 gives (147 * 147) ^ 1 = 21609 ^ 1 = 21608.
     */
    private static final int hashString(String str)
    {
        // getBytes uses the platform default encoding, and the bytes are signed when XORed in.
        byte[] cnt = str.getBytes();
        int hash = 147;
        try
        {
            int size = cnt.length;
            while (size > 0)
            {
                size--;
                hash = (hash * 147) ^ cnt[size];
            }
        }
        catch (Exception unused)
        {
        }
        return hash;
    }

    /**
     * Wall-clock ms once the splash has raised instanceCounter, else 0, so timers started before
     * the unlock read 0.
     */
    public static long currentTime()
    {
        if (instanceCounter >= 1)
        {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until instanceCounter is at least 1. With a class, the path is resolved by
     * Class.getResourceAsStream; without one, a leading slash is added and String's class loads
     * it, so the path is always absolute.
     */
    public static InputStream openResource(Class cls, String path)
    {
        if (instanceCounter < 1)
        {
            return null;
        }
        if (cls != null)
        {
            return cls.getResourceAsStream(path);
        }
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }
        return "".getClass().getResourceAsStream(path);
    }

    // 简单解密函数
    private String decodeString(String s)
    {
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);
        // Each char becomes (c - 1) XOR its index, and the length is kept; for example 'b' at
        // index 0 becomes 'a', and 'c' at index 1 stays 'c' since 98 XOR 1 is 99.
        int shift = 0;
        for (int i = 0; i < c.length; i++)
        {
            c[i] = (char)(c[i] - 1 ^ (char)(shift++));
        }
        return new String(c);
    }

    /**
     * XORs len bytes of src from offset with the RC4 keystream into dst from pos. It starts from
     * the stored i and j and saves them again, so consecutive calls continue one stream.
     */
    private void rc4Crypt(byte[] src, int offset, byte[] dst, int pos, int len)
    {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++)
        {
            i = (i + 1) & 255;
            j = (j + (int)keyBuffer[i]) & 255;
            byte t = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = t;
            // The keystream index adds two signed bytes, and the mask with 255 brings the sum back
            // into 0 to 255.
            dst[pos + k] = (byte)(src[offset + k] ^ keyBuffer[(keyBuffer[i] + keyBuffer[j]) & 255]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the SHA-1 initial values into h0, h1, h2, colCount and h4, clears the counters, and
     * allocates fresh block and schedule arrays. finishDigest sets those arrays to null, so each
     * digest must begin here.
     */
    private final void resetDigest()
    {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        colCount = 271733878;
        h4 = 0;
        byteCount = 0;
        bufferLength = 0;
        h4 = -1009589776;
        block = new byte[64];
        indexBuffer = new int[80];
    }

    // 将 int 数据写入 byte[]
    private static void writeInt(byte[] dst, int offset, int value)
    {
        // Big-endian order: 0x01020304 at offset 0 writes 1, 2, 3 and 4.
        dst[offset] = (byte)(value >>> 24);
        dst[offset + 1] = (byte)(value >>> 16);
        dst[offset + 2] = (byte)(value >>> 8);
        dst[offset + 3] = (byte)value;
    }

    // 信息摘要
    private void processBlock(byte[] src, int offset)
    {
        // One SHA-1 compression over the 64 bytes at offset: 16 big-endian words are expanded to
        // 80, four rounds of 20 steps mix them into the five working values, and the result is
        // added into the chaining values.
        int[] w = indexBuffer;
        int i = 0;
        while (i < 16)
        {
            // The first byte is not masked, but shifting it left by 24 pushes its sign extension
            // out of the int.
            w[i] = (src[offset] << 24) | ((src[offset + 1] & 255) << 16) | ((src[offset + 2] & 255) << 8) | (src[offset + 3] & 255);
            i++;
            offset += 4;
        }
        for (i = 16; i < 80; i++)
        {
            // Words 16 to 79 are words i-3, i-8, i-14 and i-16 XORed together and rotated left by
            // one bit.
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (x << 1) | (x >>> 31);
        }
        int va = h0;
        int vb = h1;
        int vc = h2;
        int vd = colCount;
        int ve = h4;
        int j = 0;
        while (j < 20)
        {
            // Steps 0 to 19 use the choose function: bits of vc where vb is 1, bits of vd where it
            // is 0.
            int tmp = ((va << 5) | (va >>> 27)) + ((vb & vc) | (~vb & vd)) + ve + w[j] + 1518500249;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        while (j < 40)
        {
            // Steps 20 to 39 and 60 to 79 use plain XOR parity, each with its own constant.
            int tmp = ((va << 5) | (va >>> 27)) + (vb ^ vc ^ vd) + ve + w[j] + 1859775393;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        while (j < 60)
        {
            // Steps 40 to 59 use the majority function of vb, vc and vd.
            int tmp = ((va << 5) | (va >>> 27)) + ((vb & vc) | (vb & vd) | (vc & vd)) + ve + w[j] - 1894007588;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        while (j < 80)
        {
            int tmp = ((va << 5) | (va >>> 27)) + (vb ^ vc ^ vd) + ve + w[j] - 899497514;
            ve = vd;
            vd = vc;
            vc = (vb << 30) | (vb >>> 2);
            vb = va;
            va = tmp;
            j++;
        }
        // Adding into the chaining values lets the next block continue from this one.
        h0 = h0 + va;
        h1 = h1 + vb;
        h2 = h2 + vc;
        colCount = colCount + vd;
        h4 = h4 + ve;
        // Counts 512 bits per block so that finishDigest can add the buffered tail for the length
        // field.
        byteCount += 512;
    }

    // 获取摘要 叠放进输出数组
    private final void finishDigest(byte[] out, int offset)
    {
        // Pads as SHA-1 does: a 0x80 byte, zeros up to byte 56, then the 64-bit bit length. With
        // 60 bytes buffered, the 0x80 lands at 60, 61 to 63 are zeroed and hashed, and a second
        // block holds only zeros and the length. After one call block is null, so a later call
        // only writes the stored hash again.
        byte[] buf = block;
        if (buf != null)
        {
            int size = bufferLength;
            // size << 3 turns the buffered byte count into bits before the marker byte is added.
            long bits = byteCount + (size << 3);
            buf[size++] = (byte)-128;
            if (size > 56)
            {
                while (size < 64)
                {
                    buf[size++] = 0;
                }
                processBlock(buf, 0);
                size = 0;
            }
            while (size < 56)
            {
                buf[size++] = 0;
            }
            // High word first, as the SHA-1 length field is big-endian.
            writeInt(buf, 56, (int)(bits >> 32));
            writeInt(buf, 60, (int)bits);
            processBlock(buf, 0);
            block = null;
            indexBuffer = null;
        }
        // Five chaining values, 20 bytes in all, are written big-endian at offset.
        writeInt(out, offset, h0);
        writeInt(out, offset + 4, h1);
        writeInt(out, offset + 8, h2);
        writeInt(out, offset + 12, colCount);
        writeInt(out, offset + 16, h4);
    }

    // 返回摘要
    private final byte[] digest()
    {
        // Returns a new 20-byte hash of everything passed to update since resetDigest.
        byte[] buf = new byte[20];
        finishDigest(buf, 0);
        return buf;
    }

    private final void update(byte[] data, int offset, int size)
    {
        int differ;
        // Fills a partial block first and hashes it once full; whole 64-byte blocks then hash
        // straight from data and the rest is buffered. With 10 bytes buffered and 130 new ones: 54
        // complete the block, one block of 64 is hashed from data, and 12 stay buffered.
        if (bufferLength > 0 && size >= (differ = 64 - bufferLength))
        {
            System.arraycopy(data, offset, block, bufferLength, differ);
            processBlock(block, 0);
            bufferLength = 0;
            offset += differ;
            size -= differ;
        }
        while (size >= 64)
        {
            processBlock(data, offset);
            offset += 64;
            size -= 64;
        }
        // The remainder is always below 64 bytes, so it fits in block after the current
        // bufferLength.
        System.arraycopy(data, offset, block, bufferLength, size);
        bufferLength += size;
    }

    public static Displayable getActiveDisplayable()
    {
        // Returns what midlet's Display shows, or null when nothing is shown or the splash has not
        // unlocked.
        if (Display.getDisplay(midlet).getCurrent() == null)
        {
            return null;
        }
        if (instanceCounter < 1)
        {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    private void incrementUnlock()
    {
        // Called once at the end of run; from then on currentTime, openResource and
        // getActiveDisplayable return real results.
        instanceCounter++;
    }

    private static int readInt(byte[] b, int off)
    {
        // Big-endian int from unsigned bytes; addition gives the same result as OR because the
        // shifted bytes do not overlap.
        return ((b[off] & 255) << 24) + ((b[off + 1] & 255) << 16) + ((b[off + 2] & 255) << 8) + (b[off + 3] & 255);
    }

    private byte[] decrypt(byte[] key, byte[] buffer)
    {
        // 36 is the smallest size: 8 header bytes, 8 body header bytes and a 20-byte check value,
        // which leaves an empty payload.
        int totalSize = buffer.length;
        // total_size >= 36 && 标记
        if (totalSize < 36 || buffer[0] != gamePhase)
        { // mark
            throw new IllegalArgumentException();
        }

        // sha-1
        resetDigest();
        // Key material is header bytes 1 to 7 followed by the caller's key; the SHA-1 of both
        // becomes the RC4 key.
        update(buffer, 1, 7);
        update(key, 0, key.length);

        // 以摘要作为 rc4 密钥
        initRc4Key(digest());

        // Everything after the 8 header bytes is decrypted; the 1945-byte blob gives a 1937-byte
        // body.
        byte[] body = new byte[totalSize - 8];
        rc4Crypt(buffer, 8, body, 0, totalSize - 8);
        resetDigest();
        // A second digest covers the 8 header bytes and the decrypted body without its last 20
        // bytes, which must equal those 20 bytes.
        update(buffer, 0, 8);
        // 摘要校验
        update(body, 0, totalSize - 28);
        byte[] dt = digest();
        for (int i = 0; i < 20; i++)
        {
            if (dt[i] != body[totalSize - 28 + i])
            { // digest 校验
                throw new IllegalArgumentException();
            }
        }
        // The body starts with the output length and a flag word; only a flag of -1 lets the
        // payload through.
        int expLen = readInt(body, 0);
        int decrypted = readInt(body, 4);
        byte[] real = new byte[expLen];
        if (decrypted == -1)
        {
            // The payload is the body after its 8-byte header, minus the 20-byte check value:
            // totalSize - 36 bytes.
            System.arraycopy(body, 8, real, 0, totalSize - 36);
            return real;
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData()
    {
        // Builds a 16-byte key from two strings passed through decodeString, 8 bytes from each,
        // and decrypts data; any exception gives null.
        try
        {
            byte[] key = new byte[16]; // rc4_key
            System.arraycopy(decodeString("ghbga2fg").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("193c787?").getBytes(), 0, key, 8, 8);
            byte[] buf = decrypt(key, data);
            return buf;
        }
        catch (Exception unused)
        {
            return null;
        }
    }

    // 解密 data，提取 strings 并构建 logo
    private void loadResources()
    {
        try
        {
            // If loadData gave null, the indexing below throws and the catch destroys the MIDlet.
            data = loadData();
            int i = 0;
            // The first 20 big-endian ints become decimal strings, so the image starts at byte 20
            // * 4 = 80.
            for (int j = 0; j < strings.length; j++)
            {
                // 提取 -> "" + int32_value
                strings[j] = "" + ((((data[i] & 255) << 24) | ((data[i + 1] & 255) << 16) | ((data[i + 2] & 255) << 8)) | (data[i + 3] & 255));
                // 指针偏移(32bit)
                i += 4;
            }
            // 跳过头部信息
            logo = Image.createImage(data, 80, data.length - 80);
            // The plaintext is released once the image is built.
            data = null;
            // 若无法构建 image 则提前退出
            if (logo == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception unused)
        {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * 绘制带黑色描边的白色文字
     */
    private static final void DrawEffect(Graphics g, String s, int x, int y)
    {
        // The four black copies are offset by one pixel up, left, right and down, and the white
        // copy is drawn last on top of them.
        g.setColor(0x000000);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hands over to the game: midlet must be an RPGMIDlet, and prepareGame runs before startGame.
     */
    public void initGame() throws Exception
    {
        ((RPGMIDlet) midlet).prepareGame();
        ((RPGMIDlet) midlet).startGame();
    }

    /**
     * Splash constructor: only midlet is used from its parameters. It resets the splash timer,
     * decrypts the logo and strings, and shows this canvas; start2 must then be called to run the
     * timer thread.
     */
    public BattleCanvas(MIDlet midlet, int offlineOrnot, int fpp, int keyboardType, int ppc, int deviceType)
    {
        elapsed = 0L;
        BattleCanvas.midlet = midlet;
        loadResources();
        Display.getDisplay(BattleCanvas.midlet).setCurrent(this);
    }

    private void tick()
    {
        // 每帧逻辑，此处为空
    }

    public void run()
    {
        // Counts shown frames: each one repaints, sleeps to fill frameDelay, and adds frameDelay
        // to elapsed whether or not it slept. With the defaults, 2048 / 64 = 32 shown frames end
        // the splash. While the canvas is hidden the loop spins without counting.
        while (elapsed < duration)
        {
            if (this.isShown())
            {
                long timer = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                // Time spent on tick and the repaint; only what is left of frameDelay is slept.
                int delta = (int)(System.currentTimeMillis() - timer);
                if (delta < frameDelay)
                {
                    try
                    {
                        Thread.sleep(frameDelay - delta);
                    }
                    catch (Exception unused)
                    {
                    }

                    elapsed += frameDelay;
                }
                else
                {
                    elapsed += frameDelay;
                }
            }
        }
        // Unlocks before initGame, so the game's own resource loading through openResource works;
        // an exception from initGame is dropped.
        incrementUnlock();
        try
        {
            initGame();
        }
        catch (Exception unused2)
        {
        }
    }

    public void start2()
    {
        // Runs run on a new thread; the constructor must already have set midlet and the logo.
        new Thread(this).start();
    }

    public void paint(Graphics graphics)
    {
        // Before the unlock, each paint transforms one strings entry, up to 20, then clears the
        // screen to black and centres the logo. After the unlock it draws nothing.
        if (instanceCounter < 1)
        {
            if (retryCount < 20)
            {  // 每次绘制解码一个字符串
                // Entry n is transformed on the (n + 1)th paint, so it changes only once.
                strings[retryCount] = decodeString(strings[retryCount]);
                retryCount++;
            }
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (logo != null)
            {
                // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the canvas.
                graphics.drawImage(logo, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * 校验值不符时返回 true
     */
    public static boolean verifyCheck13()
    {
        // The result depends on elapsed and on whether paint has already transformed strings[13],
        // as well as on checksum13.
        return checksum13 != ((long)hashString(strings[13]) - elapsed);
    }

    public static boolean verifyCheck10()
    {
        // Same test as verifyCheck13, on strings[10] and checksum10.
        return checksum10 != ((long) hashString(strings[10]) - elapsed);
    }
    
    public static boolean verifyCheck19()
    {
        // Same test as verifyCheck13, on strings[19] and checksum19.
        return checksum19 != ((long) hashString(strings[19]) - elapsed);
    }


				//★戦闘画面処理

	public BattleCanvas(GameCanvas gameCanvas, Graphics graphics, int[] teamIds) {       // コンストラクタ①
		// Battle constructor with an unweighted team list: the draw is uniform over teamIds. The
		// top 16 bits of nextInt are never negative, so the remainder is a valid index; 3
		// candidates with top bits 7 give index 1.
		this.gameCanvas = gameCanvas;
		this.graphics = graphics;
		// Clips drawing to the 176 x 200 battle area; gameLoop resets the clip to the full screen
		// when the battle ends.
		this.graphics.setClip(Screen.originX, Screen.originY, 176, 200);
		this.teamIds = teamIds;
		// Registered before loading starts, because loadText reads instance when monsters are
		// built.
		BattleCanvas.instance = this;
		// Mode 2 makes drawStripes draw the loading stripes.
		this.transitionMode = 2;
		this.teamId = teamIds[(GameContext.random.nextInt() >>> 16) % teamIds.length];
		this.initLayout();
	}

	public BattleCanvas(GameCanvas gameCanvas, Graphics graphics, int[] teamIds, int[] teamWeights, int[] teamSwitches) {       // コンストラクタ②
		// Weighted variant: pickTeamId reads teamWeights and teamSwitches, which must be as long
		// as teamIds.
		this.gameCanvas = gameCanvas;
		this.graphics = graphics;
		this.graphics.setClip(Screen.originX, Screen.originY, 176, 200);
		this.teamIds = teamIds;
		this.teamWeights = teamWeights;                       // 出現の重み
		this.teamSwitches = teamSwitches;
		BattleCanvas.instance = this;
		this.transitionMode = 2;
		this.teamId = this.pickTeamId();
		this.initLayout();
	}

	private void initLayout() {
		// Uses the width of a sample text as the width of one character, then picks the list
		// columns and page sizes: one column gives 2 items and 2 skills per page, two columns give
		// 4 items and 3 skills.
		this.charSpacing = this.graphics.getFont().stringWidth(Labels.sampleText());
		this.listColumns = this.computeListColumns();
		this.itemsPerPage = this.listColumns == 1 ? 2 : 4;
		this.skillsPerPage = this.listColumns == 1 ? 2 : 3;
	}

	//1行に並ぶ文字数を求め、表示形式を決める
	private int computeListColumns() {
		// Counts up until charsPerLine * charSpacing passes 166, then steps back one, leaving the
		// largest count that fits. With charSpacing 12, 13 * 12 = 156 fits and 14 * 12 = 168 does
		// not, so charsPerLine is 13.
		for(this.charsPerLine = 0; this.charsPerLine * this.charSpacing <= 166; ++this.charsPerLine) { }

		--this.charsPerLine;
		// Two columns only when 4 characters fit in 73 px, the highlight width: an 18 px character
		// gives 72 and two columns, a 19 px one gives 76 and one column.
		return this.charSpacing * 4 <= 73 ? 2 : 1;
	}
	
	//条件を満たす候補から重みに従って抽選する
	private int pickTeamId() {
		// With a single candidate, no weights or switches are read.
		if(this.teamIds.length == 1)
			return this.teamIds[0];
		
		int totalWeight = 0;
		
		// Only entries whose condition is -1 or whose switch is on add weight. teamWeights and
		// teamSwitches are indexed in step with teamIds.
		for(int i = 0; i < this.teamWeights.length; i++)
			if(this.teamSwitches[i] == -1 || Globals.progress.switches[this.teamSwitches[i]])
				totalWeight += this.teamWeights[i];
		
		// When no candidate is eligible or all weights are 0, the first candidate is used.
		if(totalWeight == 0)
			return this.teamIds[0];
		
		// r runs 0 to totalWeight - 1, and each eligible entry owns [sumWeight, nextSumWeight).
		// Eligible weights 3 and 5 give a total of 8: r 0 to 2 picks the first, 3 to 7 the second.
		int r = ((GameContext.random.nextInt() >>> 16) % totalWeight);
		
		int sumWeight = 0, nextSumWeight = 0;
		
		for(int i = 0; i < this.teamWeights.length; i++)
			if(this.teamSwitches[i] == -1 || Globals.progress.switches[this.teamSwitches[i]]) {
				nextSumWeight += this.teamWeights[i];
				if(sumWeight <= r && r < nextSumWeight)
					return this.teamIds[i];
				else
					sumWeight = nextSumWeight;
			}
		return this.teamIds[0];
	}

	//戦闘画面の読み込みを段階ごとに行う
	private void runStage() {
		// One step per gameLoop pass, so the stripes and flushGraphics run between steps. The
		// order matters: step 3 sizes the arrays from the counts set by steps 0 and 2, and its
		// setPhase(0) fills turnOrder from both sides.
		switch(this.loadStep) {
			case 0:
				this.loadMonsterTeam();
				this.loadStep++;
				break;

			case 1:
				// Battle effects are loaded after the team, because they are keyed by the same
				// teamId.
				this.loadBattleEffects();
				this.loadStep++;
				break;

			case 2:
				this.loadPartyUnits();
				this.loadStep++;
				break;

			case 3:
				// Per-slot arrays take the larger side's count, so one slot per unit fits
				// whichever side is targeted.
				this.turnCount = this.allyCount + this.enemyCount;
				this.turnOrder = new int[this.turnCount][3];
				this.fadingFlags = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.hitFlags = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.slotHits = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.immuneFlags = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.damageNumbers = new int[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount][5];
				this.damageDigits = new int[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount][8];
				// Only the outer array is made here; startEffect and the fall handling fill each
				// monster's pixels later.
				this.monsterPixels = new int[this.enemyCount][];
				this.roundCount = 0;
				this.animOffset = 15;
				this.animFrame = 0;
				// Phase 0 fills turnOrder by speed and sorts it; mode stays 0, so loading goes on.
				this.setPhase((byte)0);
				this.loadStep++;
				break;

			case 4:
				// loadSprite returns a sprite that is already loaded unchanged, so each image
				// loads only once.
				this.commandBar = this.loadSprite(this.commandBar, "system/", "battle_menu.png", 0, 0);
				this.commandHighlight = this.loadSprite(this.commandHighlight, "system/", "battle_menu_select.png", 23, 12);
				this.cursor = this.loadSprite(this.cursor, "system/", "battle_cursor.png", 15, 14);
				this.hpBar = this.loadSprite(this.hpBar, "system/", "bar_red.png", 1, 3);
				this.mpBar = this.loadSprite(this.mpBar, "system/", "bar_blue.png", 1, 3);
				this.loadStep++;
				break;

			case 5:
				this.smallRedDigits = this.loadSprite(this.smallRedDigits, "system/", "number_s_red.png", 7, 7);
				this.smallWhiteDigits = this.loadSprite(this.smallWhiteDigits, "system/", "number_s_white.png", 7, 7);
				this.greenDigits = this.loadSprite(this.greenDigits, "system/", "number_m_green.png", 7, 10);
				this.whiteDigits = this.loadSprite(this.whiteDigits, "system/", "number_m_white.png", 7, 10);
				this.largeDigits = this.loadSprite(this.largeDigits, "system/", "number_l_white.png", 9, 13);
				this.loadStep++;
				break;

			case 6:
				this.missMark = this.loadSprite(this.missMark, "system/", "battle_miss.png", 0, 0);
				this.immuneMark = this.loadSprite(this.immuneMark, "system/", "battle_immune.png", 0, 0);
				this.battleBarSprite = this.loadSprite(this.battleBarSprite, "system/", "battle_bar.png", 0, 0);
				this.panelBackground = this.loadSprite(this.panelBackground, "system/", "battle_state_bg.png", 0, 0);
				this.loadStep++;
				break;

			case 7:
				this.messageBackground = this.loadSprite(this.messageBackground, "system/", "battle_msg_bg.png", 0, 0);
				this.costBackground = this.loadSprite(this.costBackground, "system/", "battle_mp_bg.png", 0, 0);
				this.stateIcons = this.loadSprite(this.stateIcons, "system/", "battle_state_icon.png", 15, 20);
				this.loadStep++;
				break;

			case 8:
				this.itemIconSprite = this.loadSprite(this.itemIconSprite, "system/", "item_icon.png", 13, 13);
				this.skillIconSprite = this.loadSprite(this.skillIconSprite, "system/", "skill_icon.png", 13, 13);
				this.arrowSprite = this.loadSprite(this.arrowSprite, "system/", "info_updown.png", 15, 12);
				// One ARGB value fills the whole array, and drawRGB with alpha blends it behind
				// the entry.
				this.highlightPixels = this.filledArray(this.highlightWidth, this.highlightHeight, -2007556337);
				this.loadStep++;
				break;

			case 9:
				this.itemList = new Vector();
				this.itemCounts = new Vector();
				this.skillList = new Vector();
				this.actionResolver = new BattleRules();
				// The inventory is the game's own, so items used or won here stay changed after
				// the battle.
				this.inventory = RPGMIDlet.instance.inventory;
				this.loadStep++;
				break;

			// The last step does not advance loadStep. Instead, it hands control to phase 2.
			case 10:
				// Loops the team's music forever (-1) and enters phase 2, which leaves mode 0 and
				// ends the loading loop in gameLoop.
				this.playMusic("/sound/", this.bgmPath, -1);
				this.setPhase((byte)2);
		}
	}

	private void setPhase(byte nextPhase) {
		// mode is stored first; a nested setPhase inside a case then overrides it with its own
		// value.
		this.mode = nextPhase;
		switch(nextPhase) {
			case 0:
				// Clears any side lock, then lists units in speed order (2) and sorts them by that
				// key (0).
				this.lockedSide = 0;
				this.arrangeUnits((byte)2);
				this.arrangeUnits((byte)0);
				this.panelDirty = true;
				this.panelMode = 0;
				break;

			case 1:
				this.commandIndex = 0;
				this.menuState = 0;

				// Stunned units lose their turn for this round.
				for(int i = 0; i < this.allyCount; ++i)
					this.allies[i].canAct = !Effect.hasState(this.allies[i].states, Effect.STUN);

				for(int i = 0; i < this.enemyCount; ++i)
					this.monsters[i].canAct = !Effect.hasState(this.monsters[i].states, Effect.STUN);

				this.actorIndex = 0;

				//最初に行動を選べる味方を探す
				while(!isActive(this.allies[this.actorIndex]) || isDisabled(this.allies[this.actorIndex])) {
					// When no ally can choose, the round starts at once in phase 2; updateLabel
					// below then reads the last ally.
					if(this.actorIndex == this.allyCount - 1) {
						this.setPhase((byte)2);
						break;
					}

					++this.actorIndex;
				}

				this.updateLabel();
				this.panelDirty = true;
				this.panelMode = 0;
				break;

			case 2:
				System.out.println("\u25cf\u56de\u5408\u958b\u59cb");

				for(int i = 0; i < this.allyCount; ++i) {
					this.allies[i].canAct = !Effect.hasState(this.allies[i].states, Effect.STUN);
					// handleKey took the chosen item from the bag at confirm and state 1 takes it
					// again on use, so it is put back here first; disabled allies do not get
					// theirs back.
					if(this.allies[i].state != 2 && this.allies[i].actionKind == 2) {
						this.inventory.addItem(this.allies[i].actionId, 1);
					}
				}

				for(int i = 0; i < this.enemyCount; ++i)
					this.monsters[i].canAct = !Effect.hasState(this.monsters[i].states, Effect.STUN);

				this.turnIndex = 0;

				// Each monster picks its action before the order is built.
				int enemyIndex = 0;
				try {
					for(; enemyIndex < this.enemyCount; ++enemyIndex)
						this.chooseAction(this.monsters, enemyIndex, this.allies);

					// roll is 1 to 100. Under 50 (49 values) the order lists allies first,
					// otherwise monsters first, with speeds jittered either way; under 10 the rows
					// are then shuffled instead of sorted.
					int roll = (GameContext.random.nextInt() >>> 16) % 100 + 1;
					byte order;
					if(roll < 50) {
						order = 2;
					} else {
						order = 3;
					}

					this.arrangeUnits(order);
					this.arrangeUnits((byte)(roll < 10 ? 1 : 0));
					// Allocated once and reused by later rounds.
					if(this.overlayPixels == null) {
						this.overlayPixels = this.filledArray(this.overlayWidth, this.overlayHeight, 1426063360);
					}
				} catch (Exception e) {
					System.err.println("init fight action err!");
					e.printStackTrace();
				}

				// State 4 runs first, so battle effects step before the first turn.
				this.actionState = 4;
				//逃走の結果表示
				if(this.escaping) {
					// The escape result shows in state 5 for 500 ms; on failure allies are locked
					// out of this round.
					this.startTime = currentTime();
					this.actionState = 5;
					if(this.escaped) {
						this.statusText = Labels.escapeSuccess();
					} else {
						this.statusText = Labels.escapeFailure();
						this.lockedSide = 2;
					}
				}
				break;

			case 3:
				this.dropItemsAndRewards();

				// Sprites of allies still standing are reloaded from their template paths and
				// placed back at their home positions for the victory screen.
				for(int i = 0; i < this.allyCount; ++i) {
					if(!isDisabled(this.allies[i])) {
						// Cleared first, because loadSprite would return the old sprite unchanged.
						this.allies[i].sprite = null;
						this.allies[i].sprite = this.loadSprite(this.allies[i].sprite, "", this.allies[i].template.spritePath, this.allies[i].frameW, this.allies[i].frameH);
						this.allies[i].sprite.setPosition(this.allies[i].x, this.allies[i].y);
					}
				}

				// The victory tune plays once (loop count 1) and replaces the battle music.
				this.playMusic("/sound/system/", "battle_victory.mid", 1);
				this.inBattle = true;
				break;

			case 4:
				// The defeat line is appended to any messages already present; exitTimer drives
				// the shade and the exit.
				if(this.messages == null) {
					this.messages = new Vector();
				}

				this.messages.addElement(Labels.defeatMessage());
				this.messageIndex = 0;
				this.exitTimer = 0;
				if(this.shadePixels == null) {
					this.shadePixels = this.filledArray(this.shadeWidth, this.shadeHeight, 1426063360);
				}

				this.inBattle = false;
		}

	}

	private void updateAction() {
		switch(this.actionState) {
			case 0:
				// Row [0] picks the side and row [1] the index on that side.
				if(this.turnOrder[this.turnIndex][0] == 0) {
					this.activeUnit = this.allies[this.turnOrder[this.turnIndex][1]];
					this.actorSide = 0;
				} else if(this.turnOrder[this.turnIndex][0] == 1) {
					this.activeUnit = this.monsters[this.turnOrder[this.turnIndex][1]];
					this.actorSide = 1;
				}

				// A unit stunned earlier in the round loses this turn; once false, canAct stays
				// false until the next setPhase.
				if(this.activeUnit.canAct) {
					this.activeUnit.canAct = !Effect.hasState(this.activeUnit.states, Effect.STUN);
				}

				// A disabled unit, or a hidden one such as a fled monster, goes straight to state
				// 3 without any display.
				if(!isDisabled(this.activeUnit) && this.activeUnit.sprite.isVisible()) {
					// Units that cannot act, or whose side is locked out by lockedSide (2 for
					// allies after a failed escape, 1 for enemies), go straight to state 2 without
					// performing anything.
					if(!isActive(this.activeUnit) || (this.actorSide == 0 ? this.lockedSide == 2 : this.lockedSide == 1)) {
						this.activeUnit.followUpDone = false;
						this.actionState = 2;
						return;
					}

					this.activeUnit.followUpDone = false;
					this.actionState = 1;
					// Kinds 0 and 1 (attack and skill) both use ItemData; 2 uses an item, 3 tries
					// escape, 5 does nothing.
					if(this.activeUnit.actionKind != 1 && this.activeUnit.actionKind != 0) {
						if(this.activeUnit.actionKind == 2) {
							this.chosenItem = RPGMIDlet.instance.inventory.getItem(this.activeUnit.actionId);
							this.targetType = this.chosenItem.targetType;
							this.effectNo = this.chosenItem.effectNo;
							switch(this.targetType) {
								case 1:
									// Moves forward, wrapping, to the next ally that is not
									// disabled; with 3 allies and ally 2 down, index 2 becomes 0.
									while(isDisabled(this.allies[this.activeUnit.targetIndex])) {
										this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
									}
									break;
								case 2:
								case 3:
								case 4:
									// Party-wide and revive types keep the stored target and
									// return; actionState is already 1, so the action runs next
									// tick.
									return;
								case 5:
									// Skips monsters that are down or hidden, wrapping past the
									// end.
									while(isDisabled(this.monsters[this.activeUnit.targetIndex]) || !this.monsters[this.activeUnit.targetIndex].sprite.isVisible()) {
										this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
									}
							}
						} else if(this.activeUnit.actionKind == 3) {
							// The party's escape was rolled at command time, so an ally's own
							// escape turn does nothing.
							if(this.actorSide == 0) {
								this.actionState = 2;
							} else if(this.actorSide == 1) {
								//敵の逃走
								this.startTime = currentTime();
								// A monster's escape is rolled on its own turn; on success its
								// flash copy fades for 5 ticks and state 5 hides the sprite after
								// 500 ms.
								this.monsterEscaped = BattleRules.tryEscape(this.allies, this.monsters);
								this.actionState = 5;
								if(this.monsterEscaped) {
									this.statusText = this.activeUnit.template.name + Labels.escapeSuccess();
									this.monsterPixels[this.turnOrder[this.turnIndex][1]] = this.loadUnitPixels(this.activeUnit, this.activeUnit.template.flashPath, 0);
									this.fadeTicks = 5;
									this.fadingFlags[this.turnOrder[this.turnIndex][1]] = true;
									this.fading = true;
								} else {
									this.statusText = this.activeUnit.template.name + Labels.escapeFailure();
								}
							}
						} else if(this.activeUnit.actionKind == 5) {
							this.actionState = 2;
						}
					} else {
						// A new ItemData is built from actionId on each turn.
						this.chosenSkill = new ItemData(this.activeUnit.actionId);
						this.targetType = this.chosenSkill.targetType;
						this.effectNo = this.chosenSkill.effectNo;
						switch(this.targetType) {
							case 1:
							case 7:
								while(isDisabled(this.allies[this.activeUnit.targetIndex])) {
									this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
								}
								break;
							case 2:
							case 3:
							case 4:
								return;
							case 5:
								while(isDisabled(this.monsters[this.activeUnit.targetIndex]) || !this.monsters[this.activeUnit.targetIndex].sprite.isVisible()) {
									this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
								}
						}
					}
				} else {
					this.activeUnit.followUpDone = false;
					this.actionState = 3;
				}
				break;

			case 1:
				if(this.activeUnit.actionKind == 1) {
					// MP is paid at the time of use and floored at 0: 5 MP and a cost of 8 leave
					// 0.
					int mpLeft = this.activeUnit.template.mp - this.chosenSkill.cost;
					this.activeUnit.template.mp = mpLeft < 0 ? 0 : mpLeft;
					if(this.turnOrder[this.turnIndex][0] == 0) {
						// State 3 shows in drawUnitPanel as portrait frame 1.
						this.activeUnit.state = 3;
						this.panelDirty = true;
						this.panelMode = 0;
					}
				} else if(this.activeUnit.actionKind == 2) {
					// The item leaves the bag here.
					this.inventory.removeItem(this.chosenItem.id, 1);
				}

				try {
					// An effect setup failure is logged, and the targets are still evaluated.
					this.startEffect();
				} catch (Exception e) {
					System.err.println("load effect err!!");
					e.printStackTrace();
				}

				// Hits and damage are worked out now but applied only by commitTurnActions, once
				// the popups finish.
				this.evaluateTargets();
				// Popups start only when effectFrames reaches 0.
				this.showingDamage = false;
				this.actionState = 2;
				break;

			case 2:
				if(this.fading && --this.fadeTicks == 0) {
					// Once fadeTicks reaches 0, every flag is cleared and fading ends up
					// false.
					for(int i = 0; i < this.fadingFlags.length; ++i) {
						this.fadingFlags[i] = false;
						this.fading = this.fadingFlags[i];
					}
				}

				int row;
				boolean finished;
				if(this.showingImmune) {
					finished = true;

					// Each row's [4] is a countdown. The rows are cleared only when every one of
					// the first damageCount rows has run out.
					for(row = 0; row < this.damageCount; ++row) {
						if(--this.damageNumbers[row][4] > 0) {
							finished = false;
						}
					}

					if(finished) {
						this.damageCount = 0;
						this.panelDirty = true;
						this.panelMode = 0;
						this.showingImmune = false;
					}
				}

				if(this.showingDamage) {
					finished = true;

					// Rows that reach 0 are reset to 14 while any other row is still counting.
					// When all finish together, all restart at 14 and showingImmune counts them
					// down again, so the immune marks show for another 14 ticks.
					for(row = 0; row < this.damageCount; ++row) {
						if(--this.damageNumbers[row][4] > 0) {
							finished = false;
						} else {
							this.damageNumbers[row][4] = 14;
						}
					}

					if(finished) {
						this.damageCount = 0;
						// On the first pass the action is applied; on the follow-up pass, which
						// shows status damage from applyStatuses, the action is only finished, and
						// a fade starts if the unit fell and its deathStyle is 1.
						if(!this.activeUnit.followUpDone) {
							this.commitTurnActions();
						} else {
							this.activeUnit.finishAction();
							if(this.activeUnit.deathStyle == 1 && isDisabled(this.activeUnit)) {
								this.monsterPixels[this.turnOrder[this.turnIndex][1]] = this.loadUnitPixels(this.activeUnit, this.activeUnit.template.flashPath, 0);
								this.fadeTicks = 5;
								this.fadingFlags[this.turnOrder[this.turnIndex][1]] = true;
								this.fading = true;
							}
						}

						this.showingDamage = false;
						// Every damage display is followed by the immune overlay stage.
						this.showingImmune = true;
					}
				}

				//演出終了時に演出用の画像を解放する
				--this.effectFrames;
				// At 0 the popups start; an action that changes no HP or MP, or has no power,
				// shows no numbers.
				if(this.effectFrames == 0) {
					this.showingDamage = true;
					// For items the HP and MP amounts decide; for attacks and skills the power
					// decides.
					if(this.activeUnit.actionKind == 2 ? this.chosenItem.hpAmount == 0 && this.chosenItem.mpAmount == 0 : this.chosenSkill.power == 0) {
						this.damageCount = 0;
					}

					this.activeUnit.finishAction();
					this.effectSprite = null;
					this.effectSubSprite = null;
					this.targetSprites = null;
					// Effect images are released together so System.gc can reclaim them.
					Renderer.anchors = null;
					System.gc();
				}

				// Once the effect, popups, fade and overlay have all finished, the outcome is
				// checked in order: victory, defeat, one follow-up pass for status effects, then
				// the next turn.
				if(this.effectFrames < 0 && !this.showingDamage && !this.fading && !this.showingImmune) {
					if(this.controlsInverted) {
						this.actionState = 3;
					} else if(this.allMonstersHidden()) {
						this.setPhase((byte)3);
					} else if(this.allPlayersDown()) {
						this.setPhase((byte)4);
					} else if(!this.activeUnit.followUpDone) {
						// followUpDone lets the status pass run once per turn; applyStatuses may
						// set showingDamage again, which brings the machine back through the popup
						// stage.
						this.activeUnit.followUpDone = true;
						this.applyStatuses(this.activeUnit);
					} else {
						this.actionState = 3;
					}
				}
				break;

			case 3:
				++this.turnIndex;
				// roundCount counts completed rounds. In auto battle, the next round starts
				// without command input.
				if(this.turnIndex == this.turnCount) {
					++this.roundCount;
					if(this.autoBattle || this.controlsInverted) {
						this.setPhase((byte)2);
					} else {
						this.setPhase((byte)1);
						// lockedSide is cleared only when commands are taken again.
						this.lockedSide = 0;
					}
				} else {
					this.actionState = 4;
				}
				break;

			case 4:
				if(this.battleEffectsRunning) {
					// Only effects that are still running are stepped.
					for(int i = 0; i < Effect2.count(this.battleEffects); ++i) {
						Effect2 effect = (Effect2) this.battleEffects.elementAt(i);
						if(effect.isRunning()) {
							effect.update();
						}
					}

					// The flag is refreshed every time, so state 4 stops stepping once all effects
					// are done.
					this.battleEffectsRunning = Effect2.anyRunning(this.battleEffects);
					this.panelDirty = true;
					this.panelMode = 0;
				}

				this.actionState = 0;
				// The first time this state is reached in a battle, roundCount is still 0, so the
				// index jumps to the last slot and state 3 ends the round at once. The opening
				// pass of phase 2 only lets enemies choose actions, and nothing is executed.
				if(this.roundCount == 0) {
					this.turnIndex = this.turnCount - 1;
					this.actionState = 3;
				}
				break;

			case 5:
				// Holds the result for 500 ms; drawLabel shows it during the same window.
				this.currentTime = currentTime();
				if(this.currentTime - this.startTime > 500L) {
					if(this.escaping) {
						if(this.escaped) {
							// Escape success ends the battle, and allies who are down get 1 HP;
							// failure goes back to state 4 and clears escaping, so the round plays
							// on with allies locked.
							for(int i = 0; i < this.allyCount; ++i) {
								if(isDisabled(this.allies[i])) {
									this.allies[i].template.hp = 1;
								}
							}

							this.endBattle();
							System.gc();
						} else {
							this.actionState = 4;
							this.escaping = false;
						}
					} else {
						if(this.monsterEscaped) {
							// A fled monster is hidden, which removes it from targeting and counts
							// toward allMonstersHidden.
							this.activeUnit.sprite.setVisible(false);
						}

						this.actionState = 2;
					}
				}
		}

	}


    private void loadBattleEffects() {
        // Loads the team's battle effects and notes whether any is running, which makes state 4
        // step them.
        this.controlsInverted = false;
        this.battleEffects = DataStore.instance().loadBattleEffects(this.teamId);
        this.battleEffectsRunning = Effect2.anyRunning(this.battleEffects);
    }

    private void loadPartyUnits() {
        // Builds allies from enabled party members in party order, each at the layout position for
        // the party size plus the screen offset. stats[0] and stats[1] give the sprite frame size
        // and stats[2] to stats[5] the bounds, so each template needs at least 6 stats.
        Vector team = RPGMIDlet.instance.party;
        Vector candidates = new Vector();
        this.allyCount = 0;
        for (int i = 0; i < team.size(); i++) {
            TextResource t = (TextResource) team.elementAt(i);
            if (t.enabled) {
                candidates.addElement(t);
            }
        }
        this.allyCount = candidates.size();
        int[] layout = getLayout(this.allyCount);
        this.allies = new Actor[this.allyCount];
        for (int i = 0; i < this.allyCount; i++) {
            this.allies[i] = new Actor();
            this.allies[i].template = (TextResource) candidates.elementAt(i);
            int[] stats = this.allies[i].template.stats;
            this.allies[i].side = 0;
            this.allies[i].x = layout[2 * i] + GameContext.offsetX;
            this.allies[i].y = layout[2 * i + 1] + GameContext.offsetY;
            this.allies[i].bounds = new int[]{stats[2] + GameContext.offsetX, stats[3] + GameContext.offsetY, stats[4] + GameContext.offsetX, stats[5] + GameContext.offsetY};
            this.allies[i].frameW = stats[0];
            this.allies[i].frameH = stats[1];
            this.allies[i].reset();
        }
    }

    private void loadMonsterTeam() {
        // Team data is a Vector: [0] an int array of the count followed by (template id, x, y)
        // triples, [1] the banner image name, [2] the music file. Monster 1 reads data[4], data[5]
        // and data[6].
        try {
            Vector team = DataStore.instance().loadMonsterTeamData(this.teamId);
            int[] data = (int[]) team.elementAt(0);
            this.loadBanner((String) team.elementAt(1));
            this.bgmPath = (String) team.elementAt(2);
            this.enemyCount = data[0];
            this.monsters = new Actor[this.enemyCount];
            for (int i = 0; i < this.enemyCount; i++) {
                int templateId = data[3 * i + 1];
                int posX = data[3 * i + 2] + GameContext.offsetX;
                int posY = data[3 * i + 3] + GameContext.offsetY;
                this.monsters[i] = new Actor();
                this.monsters[i].side = 1;
                // loadText also sets this monster's bounds, which the next lines shift by the
                // screen offset.
                this.monsters[i].template = this.loadText(templateId, this.monsters[i]);
                this.monsters[i].x = posX;
                this.monsters[i].y = posY;
                int[] bounds = this.monsters[i].bounds;
                bounds[0] += GameContext.offsetX;
                bounds[1] += GameContext.offsetY;
                bounds[2] += GameContext.offsetX;
                bounds[3] += GameContext.offsetY;
                this.monsters[i].reset();
            }
        } catch (Exception ex) {
            // A failure is logged with the team and count; monsters may be only partly built.
            System.out.println("iMonsterTeamNo = " + this.teamId);
            System.err.println("iMonsterCount = " + this.enemyCount);
            ex.printStackTrace();
        }
    }

    private void refreshItemList() {
        // Rebuilds the item menu from the shared inventory. With no usable items, the cursor and
        // page fields keep their old values. Pages round up: 7 items at 4 per page give 1 + 1 = 2.
        try {
            this.itemList.removeAllElements();
            this.itemCounts.removeAllElements();
            for (int i = 0; i < this.inventory.items.size(); i++) {
                int[] entry = (int[]) this.inventory.items.elementAt(i);
                ListItem item = RPGMIDlet.instance.inventory.getItem(entry[0]);
                // Only kinds 0 and 1 are listed. itemList and itemCounts stay parallel: itemCounts[i]
                // holds the count read for itemList[i].
                if (item.kind == 0 || item.kind == 1) {
                    this.itemList.addElement(item);
                    this.itemCounts.addElement(new Integer(entry[1]));
                }
            }
            if (this.itemList.size() > 0) {
                this.itemCursor = 0;
                this.itemCount = this.itemList.size();
                this.itemPage = 0;
                this.itemPageCount = this.itemList.size() / this.itemsPerPage;
                if (this.itemList.size() % this.itemsPerPage > 0) {
                    this.itemPageCount++;
                }
            }
        } catch (Exception ex) {
            System.err.println("\u8b80\u53d6\u53ef\u7528\u9053\u5177\u932f\u8aa4\uff01");
            ex.printStackTrace();
        }
    }

    private void loadSkillList(int actorIndex) {
        // Rebuilds skillList from the member's skill ids, which are stored as strings, then resets
        // page and cursor.
        TextResource member = this.allies[actorIndex].template;
        this.skillList.removeAllElements();
        int idCount = member.getSkills().size();
        for (int i = 0; i < idCount; i++) {
            ItemData skillData = new ItemData(Integer.parseInt((String) member.getSkills().elementAt(i)));
            this.skillList.addElement(skillData);
        }
        this.skillCount = this.skillList.size();
        // Rows round up: 5 skills with skillsPerPage 4 give 1 + 1 = 2. An empty list gives 1 row.
        // skillsPerPage must be nonzero.
        this.skillPageCount = this.skillList.size() > 0 ? this.skillList.size() / this.skillsPerPage : 1;
        if (this.skillList.size() % this.skillsPerPage != 0) {
            this.skillPageCount++;
        }

        this.skillPage = 0;
        this.skillCursor = 0;
    }

    private void startEffect() {
        // Loads config effectNo, moves the actor to the configured position and facing, and loads
        // the main effect sprite. An ally's action then gets a sub sprite, a monster's action gets
        // copies of the targeted ally sprites. Living monsters get fresh pixel copies tinted with
        // effectParams[8], where 0 leaves them untinted, and EffectManager starts the effect.
        this.loadEffectConfig(this.effectNo);
        this.effectFrames = this.effectParams[0];
        this.activeUnit.setPosition(this.effectParams[5] + GameContext.offsetX, this.effectParams[6] + GameContext.offsetY);
        this.activeUnit.facing = this.effectParams[7];
        // loadSprite keeps a sprite that is still set; state 2 clears effectSprite when an effect
        // ends, so each effect loads its own image.
        this.effectSprite = this.loadSprite(this.effectSprite, "", this.effectName, this.effectParams[1], this.effectParams[2]);
        if (this.activeUnit.side == 0) {
            if (activeUnit.actionKind == 2) {
                // An item action draws the acting unit's item pose instead of the configured
                // sub-effect. An empty name skips the second sprite.
                effectSubName = activeUnit.template.posePath;
            }
            if (!this.effectSubName.equals("")) {
                this.effectSubSprite = this.loadSprite(this.effectSubSprite, "", this.effectSubName, this.effectParams[3], this.effectParams[4]);
            }
        } else if (this.activeUnit.side == 1) {
            // targetSprites is allocated once, with one slot per ally. Cases 1 and 7 fill only slot
            // 0, with the targeted ally's sprite.
            if (this.targetSprites == null)
                this.targetSprites = new Sprite[this.allyCount];
            switch (this.targetType) {
                case 1:
                case 7:
                    this.targetSprites[0] = this.loadSprite(this.targetSprites[0], "", this.allies[this.activeUnit.targetIndex].template.spritePath, this.allies[this.activeUnit.targetIndex].frameW, this.allies[this.activeUnit.targetIndex].frameH);
                    break;
                case 2:
                    for (int i = 0; i < this.targetSprites.length; i++)
                        this.targetSprites[i] = this.loadSprite(this.targetSprites[i], "", this.allies[i].template.spritePath, this.allies[i].frameW, this.allies[i].frameH);
                    break;
                default:
                    break;
            }
        }
        // Pixel copies are rebuilt for every effect so the tint follows this effect's colour.
        for (int i = 0; i < this.enemyCount; i++) {
            if (!isDisabled(this.monsters[i])) {
                this.monsterPixels[i] = this.loadUnitPixels(this.monsters[i], this.monsters[i].template.flashPath, this.effectParams[8]);
            }
        }
        EffectManager.instance().play(this.effectNo, this.effectOverTargets);
    }

    private void loadEffectConfig(int cfgId) {
        // Reads /text/EffectCollection/<cfgId>: eight shorts, one int, a boolean and two UTF
        // names. Any exception is logged, and fields already assigned keep their new values.
        try {
            DataInputStream in = new DataInputStream(openResource(this.getClass(), "/text/EffectCollection/" + cfgId));
            this.effectParams = new int[9];
            for (int i = 0; i < this.effectParams.length - 1; ++i) {
                this.effectParams[i] = in.readShort();
            }
            this.effectParams[8] = in.readInt();
            this.effectOverTargets = in.readBoolean();
            this.effectName = in.readUTF();
            this.effectSubName = in.readUTF();
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void evaluateTargets() {
        // Runs actionResolver.evaluate for each target of targetType, records hit and critical,
        // and lays out one damage popup per slot; damageCount ends as the number of slots. HP is
        // not changed here; commitTurnActions applies the results later.
        for (int i = 0; i < this.hitFlags.length; i++) {
            this.hitFlags[i] = false;
            this.slotHits[i] = false;
        }
        this.damageCount = 0;
        switch (this.targetType) {
            case 1:
            case 3:
            case 7:
                // Types 1, 3 and 7 all use the stored targetIndex into allies.
                this.actionResolver.evaluate(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                this.hitFlags[this.damageCount] = this.actionResolver.hit;
                this.slotHits[this.damageCount] = this.actionResolver.hit;
                // In the loops below, critical ends up holding the critical flag of the last
                // target evaluated.
                this.critical = this.actionResolver.critical;
                this.layoutDamageDigits(this.damageCount, this.actionResolver.damage, this.allies[this.activeUnit.targetIndex].sprite, 0);
                this.damageCount = 1;
                break;
            case 2:
            case 4:
                for (int i = 0; i < this.allyCount; i++) {
                    this.actionResolver.evaluate(this.activeUnit, this.allies[i]);
                    this.hitFlags[i] = this.actionResolver.hit;
                    // hitFlags is indexed by ally, but slotHits and the damage rows are indexed by
                    // slot. In case 2 a disabled ally is evaluated but takes no slot, so the two
                    // indices can drift apart.
                    this.slotHits[this.damageCount] = this.actionResolver.hit;
                    this.critical = this.actionResolver.critical;
                    // Type 2 gives popups only to allies not down; type 4 gives every ally a slot.
                    if (targetType == 2 ? !isDisabled(this.allies[i]) : this.targetType == 4) {
                        this.layoutDamageDigits(this.damageCount, this.actionResolver.damage, this.allies[i].sprite, 0);
                        this.damageCount++;
                    }
                }
                break;
            case 5:
                // One monster, chosen by the stored targetIndex.
                this.actionResolver.evaluate(this.activeUnit, this.monsters[this.activeUnit.targetIndex]);
                this.hitFlags[this.damageCount] = this.actionResolver.hit;
                this.slotHits[this.damageCount] = this.actionResolver.hit;
                this.critical = this.actionResolver.critical;
                this.layoutDamageDigits(this.damageCount, this.actionResolver.damage, this.monsters[this.activeUnit.targetIndex].sprite, 1);
                this.damageCount = 1;
                break;
            case 6:
                // Only visible monsters are evaluated or given a slot. damageCount ends as the
                // number of damage slots in use.
                for (int i = 0; i < this.enemyCount; ++i) {
                    if (this.monsters[i].sprite.isVisible()) {
                        this.actionResolver.evaluate(activeUnit, this.monsters[i]);
                        this.hitFlags[i] = this.actionResolver.hit;
                        this.slotHits[this.damageCount] = this.actionResolver.hit;
                        this.critical = this.actionResolver.critical;
                        this.layoutDamageDigits(this.damageCount, this.actionResolver.damage, this.monsters[i].sprite, 1);
                        this.damageCount++;
                    }
                }
                break;
            default:
                break;
        }
        // In state 0 the text changes only on a critical; otherwise the previous statusText stays.
        // State 1 shows the chosen skill and state 2 the chosen item, so selectCurrentSkill or
        // selectCurrentItem must run first.
        if (this.activeUnit.actionKind == 0) {
            if (this.critical) {
                this.statusText = Labels.criticalText();
            }
        } else if (this.activeUnit.actionKind == 1) {
            this.statusText = this.chosenSkill.name;
        } else if (this.activeUnit.actionKind == 2) {
            this.statusText = this.chosenItem.name;
        }
    }

    private void layoutDamageDigits(int slot, int value, Sprite target, int side) {
        // Fills a damage slot with the value, the target's horizontal centre and top, the digit
        // count and a countdown, then moves x right by half the digit width and y below an ally or
        // above a monster. Value 123 on a sprite at x 40 and width 32: centre 56, 3 digits, x
        // becomes 56 + 3 * 7 / 2 = 66.
        int centerX = target.getX() + target.getWidth() / 2;
        int topY = target.getY();
        this.damageNumbers[slot][0] = value;
        this.damageNumbers[slot][1] = centerX;
        this.damageNumbers[slot][2] = topY;
        this.damageNumbers[slot][3] = 0;
        // The sign stays in row[0] for the font choice; digits come from the absolute value, and 0
        // still gives one digit.
        int absVal = Math.abs(value);
        // split the value into decimal digits; row[3] holds the digit count
        do {
            damageNumbers[slot][3]++;
            // For 123 this stores 3, 2 and 1 at indices 1, 2 and 3.
            this.damageDigits[slot][this.damageNumbers[slot][3]] = absVal % 10;
        } while ((absVal /= 10) > 0);
        // slotHits[slot] is read here, so callers store it for this slot before calling.
        if (this.slotHits[slot]) {
            // Hits of 1 to 4 digits and every miss start the countdown at 14, the longest tick
            // that bounceOffsets knows.
            switch (this.damageNumbers[slot][3]) {
                case 1: this.damageNumbers[slot][4] = 14; break;
                case 2: this.damageNumbers[slot][4] = 14; break;
                case 3: this.damageNumbers[slot][4] = 14; break;
                case 4: this.damageNumbers[slot][4] = 14; break;
                default: break;
            }
        } else
            this.damageNumbers[slot][4] = 14;

        this.damageNumbers[slot][1] += this.damageNumbers[slot][3] * 7 / 2;
        if (side == 0) {
            // Ally numbers sit 15 px below the sprite top.
            this.damageNumbers[slot][2] += 15;
        } else if (side == 1) {
            // Monster-side numbers go above the sprite top, 3 pixels higher on a critical.
            // critical must already hold this target's result before the call.
            this.damageNumbers[slot][2] -= this.critical ? 13 : 10;
        }
    }

    private void selectCurrentItem() {
        // itemCursor indexes the list built by refreshItemList.
        this.chosenItem = (ListItem) this.itemList.elementAt(this.itemCursor);
        this.targetType = this.chosenItem.targetType;
    }

    private void selectCurrentSkill() {
        // skillCursor counts from the end, so index 0 picks the last skill loaded.
        this.chosenSkill = (ItemData) this.skillList.elementAt(this.skillList.size() - 1 - this.skillCursor);
        this.targetType = this.chosenSkill.targetType;
    }

    private void commitTurnActions() {
        // immuneFlags is cleared over the length of hitFlags, so it must be at least as long.
        for (int i = 0; i < this.hitFlags.length; i++) {
            this.immuneFlags[i] = false;
        }
        this.damageCount = 0;
        // State 2 applies the action to every eligible target whether or not it hit. States 0 and
        // 1 (the else branch) apply only where hitFlags marked a hit. Any other state changes
        // nothing except the cleared flags.
        if (this.activeUnit.actionKind != 1 && this.activeUnit.actionKind != 0) {
            if (this.activeUnit.actionKind == 2) {
                switch (this.targetType) {
                    case 1:
                    case 7:
                        this.actionResolver.apply(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                        this.allies[this.activeUnit.targetIndex].reset();
                        this.damageCount = 1;
                        break;
                    case 2:
                        for (int i = 0; i < this.allyCount; i++) {
                            if (!isDisabled(this.allies[i])) {
                                this.actionResolver.apply(this.activeUnit, this.allies[i]);
                                this.allies[i].reset();
                                this.damageCount++;
                            }
                        }
                        break;
                    // Cases 3 and 4 apply to disabled allies too; reset brings one with HP back up.
                    case 3:
                        this.actionResolver.apply(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                        if (isDisabled(this.allies[this.activeUnit.targetIndex])) {
                            this.allies[this.activeUnit.targetIndex].reset();
                        }
                        this.damageCount = 1;
                        break;
                    case 4:
                        for (int i = 0; i < this.allyCount; i++) {
                            this.actionResolver.apply(this.activeUnit, this.allies[i]);
                            if (isDisabled(this.allies[i])) {
                                this.allies[i].reset();
                            }
                            this.damageCount++;
                        }
                        break;
                    case 5:
                        this.actionResolver.apply(this.activeUnit, this.monsters[this.activeUnit.targetIndex]);
                        this.immuneFlags[this.damageCount] = BattleRules.immune;
                        this.monsters[this.activeUnit.targetIndex].reset();
                        // A monster that becomes disabled here gets its pixels reloaded with
                        // parameter 0 and queues the effect for 5 ticks. Its immuneFlags entry is
                        // cleared, and damageCount stays 0 instead of 1.
                        if (isDisabled(this.monsters[this.activeUnit.targetIndex])) {
                            this.monsterPixels[this.activeUnit.targetIndex] = this.loadUnitPixels(this.monsters[this.activeUnit.targetIndex], this.monsters[this.activeUnit.targetIndex].template.flashPath, 0);
                            this.fadeTicks = 5;
                            this.fadingFlags[this.activeUnit.targetIndex] = true;
                            this.fading = true;
                            this.immuneFlags[this.damageCount] = false;
                        } else
                            this.damageCount = 1;
                        break;
                    case 6:
                        for (int i = 0; i < this.enemyCount; i++) {
                            if (!isDisabled(this.monsters[i])) {
                                this.actionResolver.apply(this.activeUnit, this.monsters[i]);
                                this.immuneFlags[i] = BattleRules.immune;
                                this.monsters[i].reset();
                                if (isDisabled(this.monsters[i])) {
                                    this.monsterPixels[i] = this.loadUnitPixels(this.monsters[i], this.monsters[i].template.flashPath, 0);
                                    this.fadeTicks = 5;
                                    this.fadingFlags[i] = true;
                                    this.fading = true;
                                    this.immuneFlags[i] = false;
                                }
                            } else
                                this.damageCount++;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (this.targetType) {
                case 1:
                case 7:
                    // Single-target attacks and skills read hitFlags[0], the slot evaluateTargets
                    // filled.
                    if (this.hitFlags[0]) {
                        this.actionResolver.apply(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                    }
                    this.allies[this.activeUnit.targetIndex].reset();
                    this.damageCount = 1;
                    break;
                case 2:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (!isDisabled(this.allies[i])) {
                            if (this.hitFlags[i]) {
                                this.actionResolver.apply(this.activeUnit, this.allies[i]);
                            }
                            this.allies[i].reset();
                            this.damageCount++;
                        }
                    }
                    break;
                case 3:
                    if (this.hitFlags[0]) {
                        this.actionResolver.apply(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                    }
                    if (isDisabled(this.allies[this.activeUnit.targetIndex])) {
                        this.allies[this.activeUnit.targetIndex].reset();
                    }
                    this.damageCount = 1;
                    break;
                case 4:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (this.hitFlags[i]) {
                            this.actionResolver.apply(this.activeUnit, this.allies[i]);
                        }
                        if (isDisabled(this.allies[i])) {
                            this.allies[i].reset();
                        }
                        this.damageCount++;
                    }
                    break;
                case 5:
                    if (this.hitFlags[0]) {
                        this.actionResolver.apply(this.activeUnit, this.monsters[this.activeUnit.targetIndex]);
                        this.immuneFlags[this.damageCount] = BattleRules.immune;
                    }
                    this.monsters[this.activeUnit.targetIndex].reset();
                    if (isDisabled(this.monsters[this.activeUnit.targetIndex])) {
                        this.monsterPixels[this.activeUnit.targetIndex] = this.loadUnitPixels(this.monsters[this.activeUnit.targetIndex], this.monsters[this.activeUnit.targetIndex].template.flashPath, 0);
                        this.fadeTicks = 5;
                        this.fadingFlags[this.activeUnit.targetIndex] = true;
                        this.fading = true;
                        this.immuneFlags[this.damageCount] = false;
                    } else
                        this.damageCount = 1;
                    break;
                case 6:
                    for (int i = 0; i < this.enemyCount; i++) {
                        if (!isDisabled(this.monsters[i])) {
                            if (this.hitFlags[i]) {
                                this.actionResolver.apply(this.activeUnit, this.monsters[i]);
                                this.immuneFlags[i] = BattleRules.immune;
                            }
                            this.monsters[i].reset();
                            if (isDisabled(this.monsters[i])) {
                                this.monsterPixels[i] = this.loadUnitPixels(this.monsters[i], this.monsters[i].template.flashPath, 0);
                                this.fadeTicks = 5;
                                this.fadingFlags[i] = true;
                                this.fading = true;
                                this.immuneFlags[i] = false;
                            }
                        } else
                            this.damageCount++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private boolean allMonstersHidden() {
        // Victory test: true when no monster sprite is visible; an empty team counts as all
        // hidden.
        for (int i = 0; i < this.enemyCount; i++)
            if (this.monsters[i].sprite.isVisible()) {
                return false;
            }
        return true;
    }

    private void applyStatuses(Actor actor) {
        // Status pass after an action: a nonzero result from Effect.statusDamage shows as a popup,
        // which brings state 2 back through the follow-up branch. States then count down against
        // roundCount, and with no damage the actor is reset at once.
        int damage = Effect.statusDamage(actor);
        if (damage != 0) {
            this.showingDamage = true;
            // A nonzero result takes damage slot 0 and shows as a hit. critical is cleared before
            // the layout call so the number uses the non-critical offset.
            this.damageCount = 1;
            this.hitFlags[0] = true;
            this.slotHits[0] = true;
            this.critical = false;
            this.layoutDamageDigits(0, damage, actor.sprite, actor.side);
        }
        Effect.countDown(actor.states, roundCount);
        if (damage == 0) {
            actor.reset();
        }
    }

    private void dropItemsAndRewards() {
        // Builds the victory messages: a title, one line per item dropped by each monster that is
        // down, then exp and gold totals. Allies below max level gain the exp, levelUp may add
        // lines, and the gold goes to the inventory. Monsters that fled are not down, so they give
        // nothing.
        if (this.messages == null) {
            this.messages = new Vector();
        }
        this.messages.addElement(Labels.victoryTitle());
        int expTotal = 0;
        int goldTotal = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            if (isDisabled(this.monsters[i])) {
                for (int j = 0; j < TextResource.slotCount; j++) {
                    int itemId = this.monsters[i].template.dropIds[j];
                    int dropRate = this.monsters[i].template.dropRates[j];
                    // A drop flag of 0 always allows the roll; a flag n above 0 needs switch n - 1
                    // to be on.
                    if (this.monsters[i].template.dropFlags[j] - 1 == -1 || Globals.progress.switches[this.monsters[i].template.dropFlags[j] - 1]) {
                        // nextInt()>>>16 keeps the top 16 bits (0..65535), so the roll is 1..1000.
                        // A drop needs roll <= dropRate, so a rate of 500 drops on rolls 1..500 and
                        // a rate of 1 drops on a roll of 1.
                        int roll = (GameContext.random.nextInt() >>> 16) % 1000 + 1;
                        System.out.println(this.monsters[i].template.dropIds[j] + " \u7269\u54c1\u6389\u843d\u7387\uff1a" + dropRate + " \u672c\u6b21\u958b\u734e\u865f\u78bc\uff1a" + roll);
                        if (roll <= dropRate) {
                            System.out.println(this.monsters[i].template.dropIds[j] + " \u6709\u6389\u843d\uff01");
                            // the first two digits of the id tell which table it belongs to
                            String prefix = String.valueOf(itemId).substring(0, 2);
                            // Ids starting with 11 are named as items and 12 as weapons; other ids
                            // are added without a message.
                            if (prefix.equals("11")) {
                                this.messages.addElement(Labels.dropPrefix() + RPGMIDlet.instance.inventory.getItem(itemId).name);
                            } else if (prefix.equals("12")) {
                                this.messages.addElement(Labels.dropPrefix() + RPGMIDlet.instance.inventory.findWeapon(itemId).name);
                            }
                            this.inventory.addItem(itemId, 1);
                        }
                    }
                }
                expTotal += this.monsters[i].template.exp;
                goldTotal += this.monsters[i].template.gold;
            }
        }
        this.messages.addElement(Labels.dropPrefix() + Labels.expTitle() + expTotal);
        this.messages.addElement(Labels.dropPrefix() + Labels.goldTitle() + goldTotal);
        for (int i = 0; i < this.allyCount; i++) {
            // Exp is added only below max level, but levelUp runs for every ally.
            if (this.allies[i].template.level < this.allies[i].template.maxLevel) {
                this.allies[i].template.exp += expTotal;
            }
            BattleRules.levelUp(this.allies[i].template, this.messages);
        }
        RPGMIDlet.instance.inventory.addGold(goldTotal);
        // Messages start from the title line.
        this.messageIndex = 0;
    }

    private boolean allPlayersDown() {
        // Defeat test: true when every ally is down.
        for (int i = 0; i < this.allyCount; i++)
            if (!isDisabled(this.allies[i])) {
                return false;
            }
        return true;
    }

    private void tickTimer() {
        // animFrame steps every 15 ticks, about half a second at the 33 ms loop, cycling 0 to 8.
        if (--this.animOffset == 0) {
            this.animOffset = 15;
            this.animFrame = (this.animFrame + 1) % 9;
        }
    }


    /**
     * statusText is left unchanged for an unknown command or target mode, or for an empty list, so
     * the previous text stays on screen.
     */
    private void updateLabel() {
        String str;
        switch (menuState) {
            case 0:
                // Command row: the acting ally's name with a suffix.
                str = allies[actorIndex].template.name + Labels.nameSuffix();
                break;
            case 1:
                switch (targetType) {
                    case 1:
                    case 3:
                        str = Labels.targetPrefix() + allies[targetCursor].template.name;
                        break;
                    case 2:
                    case 4:
                        str = Labels.allPartyLabel();
                        break;
                    case 5:
                        str = monsters[targetCursor].template.name;
                        break;
                    case 6:
                        str = Labels.allEnemiesLabel();
                        break;
                    case 7:
                        str = Labels.targetPrefix() + allies[actorIndex].template.name;
                        break;
                    default:
                        return;
                }

                break;
            case 2:
                if (skillList.size() <= 0) {
                    return;
                }
                // The skill list is shown newest first, so skillCursor 0 is the last element of
                // skillList. With 5 skills, cursor 1 reads element 3.
                str = ((ItemData) skillList.elementAt(skillList.size() - 1 - skillCursor)).description;
                break;
            case 3:
                if (itemList.size() <= 0) {
                    return;
                }
                str = ((ListItem) itemList.elementAt(itemCursor)).description;
                break;
            default:
                return;
        }

        statusText = str;
    }

    private void drawStripes() {
        // Loading shutter, drawn only in transition mode 2.
        if (transitionMode != 1) {
            if (transitionMode == 2) {
                graphics.setColor(0);

                // 22 stripes spaced 10 px apart cover 220 px of height. Each stripe is
                // loadStep tall, so the screen closes to black as loadStep nears 10. Mode
                // 1 draws nothing here.
                for (int i = 0; i < 22; ++i) {
                    graphics.fillRect(GameContext.SCREEN_X, GameContext.SCREEN_Y + i * 10, 176, loadStep);
                }
            }
        }
    }

    public final void render() {
        // Draws one battle frame back to front: banner, units, enemies, command bar, label, cursor
        // and effects. The lower panel is redrawn only when panelDirty is set, and the progress
        // overlay, when present, is drawn last.
        drawBanner();
        drawUnits();
        drawEnemies();
        drawCommandBar();
        drawLabel();
        drawCursor();
        drawEffects();
        if (panelDirty) {
            panelBackground.setPosition(GameContext.PANEL_X, GameContext.PANEL_Y);
            panelBackground.paint(graphics);
            switch (panelMode) {
                case 0:
                    for (int i = 0; i < allyCount; ++i) {
                        drawUnitPanel(i);
                    }
                    break;
                case 2:
                    // The list panels refresh statusText before drawing, so the description
                    // matches the cursor.
                    updateLabel();
                    drawSkillPanel();
                    break;
                case 3:
                    updateLabel();
                    drawItemList(graphics, itemList, itemIconSprite, itemCursor, itemPage, itemsPerPage, itemPageCount, listColumns, 88, 19);
                    break;
                default:
                    break;
            }

            panelDirty = false;
        }

        if (Globals.progress != null) {
            Globals.progress.draw(0, 20, 176, 100, 50, graphics, 0, 0, false);
        }
    }

    private void renderTransition() {
        // For the first 8 ticks of defeat the battle still renders; after that, every third tick
        // blends the translucent shade again over the last frame, so the screen darkens step by
        // step.
        if (exitTimer > 8) {
            if (exitTimer % 3 == 0) {
                graphics.drawRGB(shadePixels, 0, shadeWidth, GameContext.SCREEN_X, GameContext.SCREEN_Y, shadeWidth, shadeHeight, true);
            }
        } else {
            render();
        }
    }

    private void drawCursor() {
        // Phase 1 only. The cursor marks the choosing ally; in target choice that ally gets frame
        // 1 and each target a frame-0 cursor, nudged left and up for allies and raised higher for
        // monsters.
        if (mode == 1) {
            switch (menuState) {
                case 0:
                    drawCursorAt(allies[actorIndex].sprite, false, 0, 0);
                    break;
                case 1:
                    drawCursorAt(allies[actorIndex].sprite, true, 0, 0);
                    switch (targetType) {
                        case 1:
                        case 3:
                            drawCursorAt(allies[targetCursor].sprite, false, -5, 5);
                            break;
                        case 2:
                        case 4:
                            for (int i = 0; i < allyCount; ++i) {
                                drawCursorAt(allies[i].sprite, false, -5, 5);
                            }
                            break;
                        case 5:
                            drawCursorAt(monsters[targetCursor].sprite, false, 0, 15);
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; ++i) {
                                if (!isDisabled(monsters[i]) && monsters[i].sprite.isVisible()) {
                                    drawCursorAt(monsters[i].sprite, false, 0, 15);
                                }
                            }
                            break;
                        case 7:
                            drawCursorAt(allies[actorIndex].sprite, false, -5, 5);
                            break;
                        default:
                            break;
                    }

                    return;
                case 2:
                case 3:
                    drawCursorAt(allies[actorIndex].sprite, false, 0, 0);
                    break;
                default:
                    break;
            }

        }
    }

    private void drawCursorAt(Sprite target, boolean selected, int offsetX, int offsetY) {
        // Centres the cursor on the sprite and lifts it by offsetY: a sprite at x 100 and width
        // 32, with a 16 px cursor and offsetX -5, gives x 100 + 8 - 5 = 103.
        int x = target.getX() + (target.getWidth() - cursor.getWidth()) / 2 + offsetX;
        int y = target.getY() - offsetY;
        cursor.setFrame(selected ? 1 : 0);
        cursor.setPosition(x, y);
        cursor.paint(graphics);
    }

    public final void drawBanner() {
        // The banner was placed once in loadBanner.
        bannerSprite.paint(graphics);
    }

    private void drawLabel() {
        // Draws the message line. In phase 1 it shows statusText, scrolling it in the skill and
        // item lists when longer than charsPerLine. In phase 2 it shows the action name during the
        // effect or the escape result, and in phases 3 and 4 the current result message.
        if (mode == 1) {
            drawMessageBackground();
            graphics.setColor(16777215);
            switch (menuState) {
                case 0:
                case 1:
                    graphics.drawString(statusText, GameContext.MESSAGE_LAYOUT[2], GameContext.MESSAGE_LAYOUT[3], Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                case 3:
                    // Three cases: short text is centred; while at least one line remains, a line
                    // from scrollStart is drawn shifted right by scrollOffset cells; near the end
                    // only the remaining characters are drawn.
                    int length = statusText.length();
                    if (length <= charsPerLine) {
                        graphics.drawString(statusText, GameContext.MESSAGE_LAYOUT[2], GameContext.MESSAGE_LAYOUT[3], Graphics.TOP | Graphics.HCENTER);
                    } else if (length - scrollStart >= charsPerLine) {
                        // Scrolling text is anchored TOP|LEFT, because it needs a fixed left edge.
                        // Text that fits uses TOP|HCENTER and is centred.
                        graphics.drawSubstring(statusText, scrollStart, charsPerLine - scrollOffset, GameContext.MESSAGE_LAYOUT[2] - 80 + scrollOffset * charSpacing, GameContext.MESSAGE_LAYOUT[3], Graphics.TOP | Graphics.LEFT);
                    } else if (scrollStart < length) {
                        graphics.drawSubstring(statusText, scrollStart, length - scrollStart - scrollOffset, GameContext.MESSAGE_LAYOUT[2] - 80 + scrollOffset * charSpacing, GameContext.MESSAGE_LAYOUT[3], Graphics.TOP | Graphics.LEFT);
                    }

                    // the scroll pauses longer before it starts from the beginning
                    now = currentTime();
                    // Steps every 300 ms, waiting 2000 ms when the text sits at its start: at
                    // scrollStart 0 and scrollOffset 0 the wait is 300 + 1700.
                    if (now - lastScrollTime > 300 + (scrollStart == 0 ? (scrollOffset == 0 ? 1700 : 0) : 0)) {
                        lastScrollTime = now;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                            ++scrollStart;
                        }

                        // Going 3 steps past the end leaves a short blank gap. Resetting
                        // scrollOffset to charsPerLine - 1 then brings the text back in from the
                        // right edge.
                        if (scrollStart >= length + 3) {
                            scrollStart = 0;
                            scrollOffset = charsPerLine - 1;
                        }
                    }
                    break;
                default:
                    break;
            }

        } else {
            String text;
            if (mode == 2) {
                if (actionState == 2) {
                    if (activeUnit.actionKind == 0) {
                        // For actionKind 0 the label also needs critical. For every kind it
                        // appears only once effectFrames is above 1.
                        if (!critical || effectFrames <= 1) {
                            return;
                        }

                        drawMessageBackground();
                        graphics.setColor(16764057);
                        text = statusText;
                    } else if (activeUnit.actionKind == 1) {
                        if (effectFrames <= 1) {
                            return;
                        }

                        drawMessageBackground();
                        graphics.setColor(16776960);
                        text = statusText;
                    } else {
                        if (activeUnit.actionKind != 2 || effectFrames <= 1) {
                            return;
                        }

                        drawMessageBackground();
                        graphics.setColor(16776960);
                        text = statusText;
                    }
                } else {
                    // The result message shows only for the first 500 ms after startTime.
                    if (actionState != 5 || currentTime - startTime >= 500L) {
                        return;
                    }

                    drawMessageBackground();
                    graphics.setColor(16777215);
                    text = statusText;
                }
            } else {
                if (mode != 3 && mode != 4) {
                    return;
                }

                drawMessageBackground();
                graphics.setColor(16777215);
                // The message background is drawn even when no message is left to show.
                if (messages.size() <= 0 || messageIndex >= messages.size()) {
                    return;
                }

                text = (String) messages.elementAt(messageIndex);
            }

            graphics.drawString(text, GameContext.MESSAGE_LAYOUT[2], GameContext.MESSAGE_LAYOUT[3], Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final void drawMessageBackground() {
        messageBackground.setPosition(GameContext.MESSAGE_LAYOUT[0], GameContext.MESSAGE_LAYOUT[1]);
        messageBackground.paint(graphics);
    }

    public final void drawUnits() {
        // Only allies that can act animate, but every ally is painted, including those who are
        // down.
        for (int k = 0; k < allyCount; ++k) {
            if (isActive(allies[k])) {
                allies[k].sprite.nextFrame();
            }

            allies[k].sprite.paint(graphics);
        }

    }

    public final void drawEnemies() {
        // Paints every monster first, then the status icons of living visible ones, so no later
        // monster covers an icon.
        int i;
        for (i = 0; i < enemyCount; ++i) {
            monsters[i].sprite.paint(graphics);
        }

        for (i = 0; i < enemyCount; ++i) {
            if (!isDisabled(monsters[i]) && monsters[i].sprite.isVisible()) {
                Vector states = monsters[i].states;
                if (states != null && states.size() > 0) {
                    // One status icon is shown at a time, cycling through the list with
                    // animFrame.
                    Effect effect = (Effect) states.elementAt(animFrame % states.size());
                    if (effect != null && effect.iconFrame >= 0) {
                        stateIcons.setFrame(effect.iconFrame);
                        // The icon height is baseY + (height / 2 + animOffset) / 4. With height 40
                        // and animOffset 4 that is baseY + 6.
                        stateIcons.setPosition(monsters[i].sprite.getX(), monsters[i].baseY + (monsters[i].height / 2 + animOffset) / 4);
                        stateIcons.paint(graphics);
                    }
                }
            }
        }

    }

    public final void drawCommandBar() {
        // Phase 2 dims the bar with overlayPixels; phase 1 moves the highlight 31 px per command,
        // so command 3 sits at COMMAND_LAYOUT[2] + 93.
        commandBar.setPosition(GameContext.COMMAND_LAYOUT[0], GameContext.COMMAND_LAYOUT[1]);
        commandBar.paint(graphics);
        if (mode == 2) {
            graphics.drawRGB(overlayPixels, 0, overlayWidth, GameContext.COMMAND_LAYOUT[4], GameContext.COMMAND_LAYOUT[5], overlayWidth, overlayHeight, true);
        } else if (mode == 1) {
            commandHighlight.setFrame(commandIndex);
            commandHighlight.setPosition(GameContext.COMMAND_LAYOUT[2] + commandIndex * 31, GameContext.COMMAND_LAYOUT[3]);
            commandHighlight.paint(graphics);
        }

    }

    private void drawUnitPanel(int index) {
        // index is which party member is being drawn

        allies[index].reset();
        TextResource record = allies[index].template;
        // Column 2 starts 120 px right of column 0.
        int columnX = index * 60;
        allies[index].portrait = loadSprite(allies[index].portrait, "", record.facePath, 54, 18);
        // The portrait frame order does not follow state: 1 uses frame 2, 2 uses 3, and 3
        // uses 1. Other values keep the last frame set.
        switch (allies[index].state) {
            case 0:
                allies[index].portrait.setFrame(0);
                break;
            case 1:
                allies[index].portrait.setFrame(2);
                break;
            case 2:
                allies[index].portrait.setFrame(3);
                break;
            case 3:
                allies[index].portrait.setFrame(1);
                break;
            default:
                break;
        }

        allies[index].portrait.setPosition(GameContext.UNIT_LAYOUT[0] + columnX, GameContext.UNIT_LAYOUT[1]);
        allies[index].portrait.paint(graphics);
        battleBarSprite.setPosition(GameContext.UNIT_LAYOUT[2] + columnX, GameContext.UNIT_LAYOUT[3]);
        battleBarSprite.paint(graphics);
        paintNumber(graphics, smallWhiteDigits, record.hp, GameContext.UNIT_LAYOUT[4] + columnX, GameContext.UNIT_LAYOUT[5], -1, Graphics.TOP | Graphics.RIGHT);
        paintBar(graphics, hpBar, record.hp, allies[index].maxHp(), GameContext.UNIT_LAYOUT[8] + columnX, GameContext.UNIT_LAYOUT[9], 33);
        paintNumber(graphics, smallWhiteDigits, record.mp, GameContext.UNIT_LAYOUT[10] + columnX, GameContext.UNIT_LAYOUT[11], -1, Graphics.TOP | Graphics.RIGHT);
        paintBar(graphics, mpBar, record.mp, allies[index].maxMp(), GameContext.UNIT_LAYOUT[14] + columnX, GameContext.UNIT_LAYOUT[15], 33);
        Vector states = allies[index].states;
        if (states != null) {

            for (int i = 0; i < states.size(); ++i) {
                Effect effect = (Effect) states.elementAt(i);
                if (effect != null && effect.iconFrame >= 0) {
                    stateIcons.setFrame(effect.iconFrame);
                    // Icons step by half their width, so with 15 px icons the third sits 2 * 15 /
                    // 2 = 15 px right.
                    stateIcons.setPosition(GameContext.UNIT_LAYOUT[0] + columnX + i * stateIcons.getWidth() / 2, GameContext.UNIT_LAYOUT[1]);
                    stateIcons.paint(graphics);
                }
            }
        }

    }

    private void drawSkillPanel() {
        // Redraws the panel background and cost box before the list, covering what render drew
        // there.
        panelBackground.setPosition(GameContext.PANEL_X, GameContext.PANEL_Y);
        panelBackground.paint(graphics);
        costBackground.setPosition(GameContext.COST_X, GameContext.COST_Y);
        costBackground.paint(graphics);
        if (skillList.size() > 0) {
            drawSkillList(graphics, skillList, skillIconSprite, skillCursor, skillPage, skillsPerPage, skillPageCount, listColumns, 88, 19);
        }

    }

    private void drawSkillList(Graphics g, Vector skills, Sprite icon, int select, int page, int perPage, int totalPages, int perRow, int itemWidth, int itemHeight) {
        // Draws one page of skills in a grid of perRow columns, highlights the cursor entry and
        // shows its cost, and greys skills the actor cannot pay for; arrows show when pages exist
        // before or after. Cell i sits at column i % perRow and row i / perRow, so with 2 per row,
        // i 2 is column 0, row 1.
        if (skills.size() > 0) {
            int maxIndex;
            if (page == totalPages - 1) {
                // The last page holds only the remainder. With 7 skills and 3 per page, page 2
                // shows 1 skill; with 6 skills it shows a full 3.
                if (skills.size() % perPage != 0) {
                    maxIndex = skills.size() % perPage;
                } else {
                    maxIndex = perPage;
                }
            } else {
                maxIndex = perPage;
            }

            for (int i = 0; i < maxIndex; ++i) {
                int index = page * perPage + i;
                // The same reversed indexing as in updateLabel: index 0 is the last element,
                // so the cursor and the description stay in step.
                ItemData skill = (ItemData) skills.elementAt(skills.size() - 1 - index);
                int col = i % perRow;
                int row = i / perRow;
                g.setColor(16777215);
                if (select == index) {
                    g.drawRGB(highlightPixels, 0, highlightWidth, GameContext.LIST_LAYOUT[0] + col * itemWidth, GameContext.LIST_LAYOUT[1] + row * itemHeight, highlightWidth, highlightHeight, true);
                    paintNumber(g, smallRedDigits, skill.cost, GameContext.LIST_LAYOUT[6], GameContext.LIST_LAYOUT[7], -1, Graphics.TOP | Graphics.RIGHT);
                    g.setColor(16763955);
                    // A cursor change restarts the label scroll.
                    if (lastSelection != select) {
                        lastSelection = select;
                        scrollStart = 0;
                        scrollOffset = 0;
                    }
                }

                icon.setFrame(skill.iconFrame);
                icon.setPosition(GameContext.LIST_LAYOUT[2] + col * itemWidth, GameContext.LIST_LAYOUT[3] + row * itemHeight);
                icon.paint(g);
                // The grey overrides the highlight colour for a skill the actor cannot pay for.
                if (allies[actorIndex].template.mp < skill.cost) {
                    g.setColor(6710886);
                }

                g.drawString(skill.name, GameContext.LIST_LAYOUT[4] + col * itemWidth, GameContext.LIST_LAYOUT[5] + row * itemHeight, Graphics.TOP | Graphics.LEFT);
            }

            if (page > 0) {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(GameContext.ARROW_LAYOUT[0], GameContext.ARROW_LAYOUT[1]);
                arrowSprite.paint(g);
            }

            if (page < totalPages - 1) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(GameContext.ARROW_LAYOUT[2], GameContext.ARROW_LAYOUT[3]);
                arrowSprite.paint(g);
            }
        }

    }

    private void drawItemList(Graphics g, Vector items, Sprite icon, int select, int page, int perPage, int totalPages, int perRow, int itemWidth, int itemHeight) {
        // Draws one page of items the same way as drawSkillList, in list order, greys items the
        // actor is excluded from, and shows the held count from itemCounts.
        int count;
        if (items.size() > 0) {
            if (page == totalPages - 1) {
                // Same rule as in drawSkillList: a partial last page shows size % perPage entries,
                // and an exact fit shows a full page.
                count = items.size() % perPage != 0 ? items.size() % perPage : perPage;
            } else {
                count = perPage;
            }

            for (int slot = 0; slot < count; ++slot) {
                int index = page * perPage + slot;
                int col = slot % perRow;
                int row = slot / perRow;
                g.setColor(16777215);
                if (select == index) {
                    g.drawRGB(highlightPixels, 0, highlightWidth, GameContext.LIST_LAYOUT[0] + col * itemWidth, GameContext.LIST_LAYOUT[1] + row * itemHeight, highlightWidth, highlightHeight, true);
                    g.setColor(16763955);
                    if (lastSelection != select) {
                        lastSelection = select;
                        scrollStart = 0;
                        scrollOffset = 0;
                    }
                }

                ListItem listItem = (ListItem) items.elementAt(index);

                if (listItem.excludedIds != null) {
                    for (int j = 0; j < listItem.excludedIds.length; ++j) {
                        // An item whose excludedIds contains the active member's id is drawn
                        // greyed. This overrides the highlight colour for the selected entry too.
                        if (listItem.excludedIds[j] == allies[actorIndex].template.id) {
                            g.setColor(11316396);
                            break;
                        }
                    }
                }

                icon.setFrame(listItem.iconFrame);
                icon.setPosition(GameContext.LIST_LAYOUT[2] + col * itemWidth, GameContext.LIST_LAYOUT[3] + row * itemHeight);
                icon.paint(g);
                g.drawString(listItem.name, GameContext.LIST_LAYOUT[4] + col * itemWidth, GameContext.LIST_LAYOUT[5] + row * itemHeight, Graphics.TOP | Graphics.LEFT);
                // itemCounts must hold an Integer at the same index as each entry of itemList, or
                // the cast fails.
                int held = (Integer) itemCounts.elementAt(index);
                // In a one-column layout the count moves 20 px right.
                paintNumber(g, smallWhiteDigits, held, GameContext.LIST_LAYOUT[8] + col * itemWidth + (perRow == 1 ? 20 : 0), GameContext.LIST_LAYOUT[9] + row * itemHeight, -1, Graphics.TOP | Graphics.RIGHT);
            }

            if (page > 0) {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(GameContext.ARROW_LAYOUT[0], GameContext.ARROW_LAYOUT[1]);
                arrowSprite.paint(g);
            }

            if (page < totalPages - 1) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(GameContext.ARROW_LAYOUT[2], GameContext.ARROW_LAYOUT[3]);
                arrowSprite.paint(g);
            }
        }

    }

    private void drawEffects() {
        // Phase 2 only: the running effect, then number or miss popups per slot, then immune
        // overlays, then fading monsters. Each fading copy loses 50 alpha per frame, so a fully
        // opaque pixel is gone after 6 frames.
        if (mode == 2) {
            if (actorSide == 0) {
                if (effectFrames > 0) {
                    // Ally effects draw with the sub sprite; monster effects draw with the copies
                    // of targeted ally sprites.
                    EffectManager.instance().draw(graphics, effectFrames, turnOrder[turnIndex][1], activeUnit.facing, allies, monsters, effectSubSprite, effectSprite, monsterPixels, hitFlags);
                }
            } else if (actorSide == 1 && effectFrames > 0) {
                EffectManager.instance().draw(graphics, effectFrames, turnOrder[turnIndex][1], activeUnit.facing, allies, monsters, targetSprites, effectSprite, monsterPixels, hitFlags);
            }

            int i;
            if (showingDamage) {
                for (i = 0; i < damageCount; ++i) {
                    if (slotHits[i]) {
                        paintDamage(damageNumbers[i], damageDigits[i]);
                    } else {
                        paintMiss(damageNumbers[i]);
                    }
                }
            }

            if (showingImmune) {
                // Overlays are drawn after all popups, so they sit above every popup. damageCount
                // bounds both arrays.
                for (i = 0; i < damageCount; ++i) {
                    if (immuneFlags[i]) {
                        paintImmune(damageNumbers[i]);
                    }
                }
            }

            for (i = 0; i < enemyCount; ++i) {
                if (fadingFlags[i] && monsterPixels[i] != null) {
                    // fadeAlpha changes the array in place, so the fade builds up frame by frame.
                    monsterPixels[i] = fadeAlpha(monsterPixels[i], 50);
                    graphics.drawRGB(monsterPixels[i], 0, monsters[i].sprite.getWidth(), monsters[i].sprite.getX(), monsters[i].sprite.getY(), monsters[i].sprite.getWidth(), monsters[i].sprite.getHeight(), true);
                }
            }

        }
    }


    /**
     * Input is accepted only once keyDelay exceeds 3. keyDelay resets to 0 only after a non-zero
     * key state, so after a press the next three frames are ignored (about 100 ms at the 33 ms loop
     * sleep). An idle pad keeps counting up, so the next press is taken at once.
     */
    private void processKeys() {
        // One key-state read per frame; every branch below compares it with a single value, so two
        // keys held together match none of them.
        int code = gameCanvas.getKeyStates();
        // accept input only every few frames
        if (++keyDelay > 3) {
            if (Settings.debugMode) { // debug keys: end the battle, or refill every actor's hp and mp
                if (code == GameCanvas.GAME_B_PRESSED) {
                    inBattle = true;
                    endBattle();
                }
                if (code == GameCanvas.GAME_D_PRESSED) {
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].template.hp = allies[i].maxHp();
                        allies[i].template.mp = allies[i].maxMp();
                    }
                    panelDirty = true;
                }
            }
            switch (mode) {
                case 1:
                    handleKey(code);
                    break;
                case 2:
                    // In phase 2, the -7 code or game C turns auto battle off, so the next round
                    // asks for commands again.
                    if ((code == -7 || code == GameCanvas.GAME_C_PRESSED)
                            && autoBattle) {
                        autoBattle = false;
                    }
                    break;
                case 3: // advance result messages
                    if (code != 0) {
                        // messageIndex is the index of the result message on screen. Stepping past
                        // the last message ends the battle. Reaching levelUpIndex plays the
                        // level-up tune, and both can happen on the same press.
                        if (++messageIndex > messages.size() - 1) {
                            endBattle();
                            System.gc();
                        }
                        if (messageIndex == levelUpIndex) {
                            playMusic("/sound/system/", "battle_lvup.mid", 1);
                        }
                    }
                    break;
            }
            if (code != 0) {
                keyDelay = 0;
            }
        }
    }

    /**
     * menuState selects the submenu: 0 command choice, 1 target choice, 2 skill grid, 3 item grid.
     * The GameCanvas key-state bits handled are up, down, left, right, fire and game C.
     */
    private void handleKey(int k) {
        if (k == GameCanvas.UP_PRESSED) {
            switch (menuState) {
                case 0:
                    return;
                case 1:
                    // Monster targets skip those down or hidden, wrapping; ally targets wrap
                    // without skipping; type 7 always stays on the actor.
                    if (targetType == 5) {
                        do {
                            if (--targetCursor < 0) targetCursor = enemyCount - 1;
                        } while (isDisabled(monsters[targetCursor])
                                || !monsters[targetCursor].sprite.isVisible());
                    } else if (targetType == 1 || targetType == 3) {
                        if (--targetCursor < 0) targetCursor = allyCount - 1;
                    } else if (targetType == 7) {
                        targetCursor = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    // Up steps back by listColumns, except at the first cell of a row past index 0,
                    // which steps back by one. With skillsPerPage 2 and listColumns 2: 3 goes to 1, 2
                    // goes to 1, and 1 wraps to skillCount - 1.
                    skillCursor -= (skillCursor > 0 && skillCursor % skillsPerPage == 0) ? 1 : listColumns;
                    if (skillCursor < 0) {
                        skillCursor = skillCount - 1;
                        skillPage = skillPageCount - 1;
                    } else {
                        skillPage = skillCursor / skillsPerPage;
                    }
                    break;
                case 3:
                    // Moves one grid row up: with two columns, 5 goes to 3. Passing the start
                    // wraps to the last item.
                    itemCursor -= listColumns;
                    if (itemCursor < 0) {
                        itemCursor = itemCount - 1;
                        // itemPage holds the cursor's row, from itemCursor / itemsPerPage; itemPageCount - 1
                        // is the last row.
                        itemPage = itemPageCount - 1;
                    } else {
                        itemPage = itemCursor / itemsPerPage;
                    }
                    break;
                default:
                    return;
            }
            panelDirty = true;
            return;
        } else if (k == GameCanvas.DOWN_PRESSED) {
            switch (menuState) {
                case 0:
                    return;
                case 1:
                    if (targetType == 5) {
                        do {
                            if (++targetCursor > enemyCount - 1) targetCursor = 0;
                        } while (isDisabled(monsters[targetCursor])
                                || !monsters[targetCursor].sprite.isVisible());
                    } else if (targetType == 1 || targetType == 3) {
                        if (++targetCursor > allyCount - 1) targetCursor = 0;
                    } else if (targetType == 7) {
                        targetCursor = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    // Down steps by listColumns, but from the last column of a row it steps by one.
                    // With skillsPerPage 2 and listColumns 2: 1 goes to 2, and 0 goes to 2. Passing
                    // the end wraps to 0.
                    skillCursor += (skillCursor > 0 && (skillCursor + 1) % skillsPerPage == 0) ? 1 : listColumns;
                    if (skillCursor > skillCount - 1) {
                        skillCursor = 0;
                        skillPage = 0;
                    } else {
                        skillPage = skillCursor / skillsPerPage;
                    }
                    break;
                case 3:
                    // Moves one grid row down; passing the end wraps to the first item and page.
                    itemCursor += listColumns;
                    if (itemCursor > itemCount - 1) {
                        itemCursor = 0;
                        itemPage = 0;
                    } else {
                        itemPage = itemCursor / itemsPerPage;
                    }
                    break;
                default:
                    return;
            }
            panelDirty = true;
            return;
        } else if (k == GameCanvas.LEFT_PRESSED) {
            switch (menuState) {
                case 0:
                    // On the command row, commandIndex cycles 0 to 4 and picks the command that
                    // confirm runs. While escaping is set, the first move refreshes the label and
                    // clears escaping.
                    if (--commandIndex < 0) commandIndex = 4;
                    if (escaping) {
                        updateLabel();
                        escaping = false;
                    }
                    return;
                case 1:
                    if (targetType == 5) {
                        do {
                            if (--targetCursor < 0) targetCursor = enemyCount - 1;
                        } while (isDisabled(monsters[targetCursor])
                                || !monsters[targetCursor].sprite.isVisible());
                    } else if (targetType == 1 || targetType == 3) {
                        if (--targetCursor < 0) targetCursor = allyCount - 1;
                    } else if (targetType == 7) {
                        targetCursor = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    // Left steps back one entry and stops at 0 without wrapping.
                    skillCursor--;
                    if (skillCursor < 0) {
                        skillCursor = 0;
                        skillPage = 0;
                    } else {
                        skillPage = skillCursor / skillsPerPage;
                    }
                    break;
                case 3:
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = 0;
                        itemPage = 0;
                    } else {
                        itemPage = itemCursor / itemsPerPage;
                    }
                    break;
                default:
                    return;
            }
            panelDirty = true;
            return;
        } else if (k == GameCanvas.RIGHT_PRESSED) {
            switch (menuState) {
                case 0:
                    if (++commandIndex > 4) commandIndex = 0;
                    if (escaping) {
                        updateLabel();
                        escaping = false;
                    }
                    return;
                case 1:
                    if (targetType == 5) {
                        do {
                            if (++targetCursor > enemyCount - 1) targetCursor = 0;
                        } while (isDisabled(monsters[targetCursor])
                                || !monsters[targetCursor].sprite.isVisible());
                    } else if (targetType == 1 || targetType == 3) {
                        if (++targetCursor > allyCount - 1) targetCursor = 0;
                    } else if (targetType == 7) {
                        targetCursor = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    // Right steps one entry and stops at the last one without wrapping.
                    skillCursor++;
                    if (skillCursor > skillCount - 1) {
                        skillCursor = skillCount - 1;
                        skillPage = skillPageCount - 1;
                    } else {
                        skillPage = skillCursor / skillsPerPage;
                    }
                    break;
                case 3:
                    itemCursor++;
                    if (itemCursor > itemCount - 1) {
                        itemCursor = itemCount - 1;
                        itemPage = itemPageCount - 1;
                    } else {
                        itemPage = itemCursor / itemsPerPage;
                    }
                    break;
                default:
                    return;
            }
            panelDirty = true;
            return;
        } else if (k == GameCanvas.FIRE_PRESSED || k == -6) {
            // returnMenu keeps the menu that opened target selection, so cancel there goes back to
            // it.
            returnMenu = menuState;
            switch (menuState) {
                case 0:
                    switch (commandIndex) {
                        case 0:
                            // Attack targets the first monster that is neither down nor hidden.
                            for (targetCursor = 0; isDisabled(monsters[targetCursor])
                                    || !monsters[targetCursor].sprite.isVisible(); targetCursor++) {
                                // skip dead or hidden enemies
                            }
                            targetType = 5;
                            menuState = 1;
                            updateLabel();
                            return;
                        case 1:
                            // The skill list is rebuilt for this ally every time the menu opens.
                            menuState = 2;
                            panelDirty = true;
                            panelMode = 2;
                            loadSkillList(actorIndex);
                            if (skillList.size() > 0) updateLabel();
                            return;
                        case 2:
                            menuState = 3;
                            panelDirty = true;
                            panelMode = 3;
                            refreshItemList();
                            if (itemList.size() > 0) updateLabel();
                            return;
                        case 3:
                            escaping = true;
                            // While escapeBlocked is set, this only shows the text and leaves
                            // escaping on. No commands are issued.
                            if (escapeBlocked) {
                                try {
                                    statusText = Labels.noEscapeText();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                return;
                            }
                            // Escape is rolled once for the whole party; each ally's item choice
                            // goes back to the bag and every ally gets kind 3, then the round
                            // starts.
                            escaping = true;
                            escaped = BattleRules.tryEscape(allies, monsters);
                            for (int i = 0; i < allyCount; i++) {
                                returnChosenItem(i);
                                allies[i].actionKind = 3;
                            }
                            setPhase((byte) 2);
                            return;
                        case 4:
                            // Auto battle: every ally attacks with its attackId at monster 0,
                            // items chosen earlier go back to the bag, and the round starts.
                            autoBattle = true;
                            for (int i = 0; i < allyCount; i++) {
                                returnChosenItem(i);
                                allies[i].actionKind = 0;
                                allies[i].actionId = allies[i].template.attackId;
                                allies[i].targetIndex = 0;
                            }
                            setPhase((byte) 2);
                            return;
                    }
                    return;
                case 1:
                    Actor currentActor = allies[actorIndex];
                    // actionKind on the actor records the chosen command: 0 attack, 1 skill, 2
                    // item, 3 from command 3.
                    currentActor.actionKind = (byte) commandIndex;
                    currentActor.targetIndex = targetCursor;
                    if (currentActor.actionKind == 2) {
                        // An item with targetType 1 needs a target that is not disabled. One
                        // with 3 needs a disabled target.
                        if (chosenItem.targetType == 1) {
                            if (isDisabled(allies[targetCursor])) {
                                statusText = Labels.getDeniedText();
                                // The denied choice stays in target selection, but returnMenu now
                                // points at the item list (3), or the skill list (2) further down,
                                // so cancel returns there.
                                returnMenu = 3;
                                return;
                            }
                        } else if (chosenItem.targetType == 3
                                && !isDisabled(allies[targetCursor])) {
                            statusText = Labels.getDeniedText();
                            returnMenu = 3;
                            return;
                        }
                    } else if (currentActor.actionKind == 1) {
                        if (chosenSkill.targetType == 1) {
                            if (isDisabled(allies[targetCursor])) {
                                statusText = Labels.getDeniedText();
                                returnMenu = 2;
                                return;
                            }
                        } else if (chosenSkill.targetType == 3) {
                            if (!isDisabled(allies[targetCursor])) {
                                statusText = Labels.getDeniedText();
                                returnMenu = 2;
                                return;
                            }
                        } else if (chosenSkill.targetType == 7) {
                            targetCursor = actorIndex;
                            currentActor.targetIndex = targetCursor;
                            if (isDisabled(allies[targetCursor])) {
                                statusText = Labels.getDeniedText();
                                returnMenu = 2;
                                return;
                            }
                        }
                    }
                    // The chosen item leaves the bag at confirm.
                    if (currentActor.actionKind == 2) {
                        inventory.removeItem(chosenItem.id, 1);
                        currentActor.actionId = chosenItem.id;
                        chosenItem = null;
                    } else if (currentActor.actionKind == 0) {
                        currentActor.actionId = currentActor.template.attackId;
                    } else if (currentActor.actionKind == 1) {
                        currentActor.actionId = chosenSkill.id;
                        chosenSkill = null;
                    }
                    // Moves to the next ally who can act and is not down; after the last ally the
                    // round starts.
                    do {
                        menuState = 0;
                        if (actorIndex == allyCount - 1) {
                            setPhase((byte) 2);
                            break;
                        }
                        actorIndex++;
                    } while (!isActive(allies[actorIndex])
                            || isDisabled(allies[actorIndex]));
                    updateLabel();
                    commandIndex = 0;
                    panelDirty = true;
                    panelMode = menuState;
                    return;
                case 2:
                    if (skillList.size() > 0) {
                        selectCurrentSkill();
                        // A skill the actor cannot pay for does nothing on confirm.
                        if (allies[actorIndex].template.mp >= chosenSkill.cost) {
                            targetCursor = 0;
                            if (targetType == 5) {
                                while (isDisabled(monsters[targetCursor])
                                        || !monsters[targetCursor].sprite.isVisible()) {
                                    targetCursor++;
                                }
                            }
                            menuState = 1;
                            updateLabel();
                            return;
                        }
                        return;
                    }
                    return;
                case 3:
                    if (itemList.size() > 0) {
                        // An item whose excludedIds holds this ally's id cannot be chosen.
                        boolean canUse = true;
                        ListItem entry = (ListItem) itemList.elementAt(itemCursor);
                        if (entry.excludedIds != null) {
                            for (int i = 0; i < entry.excludedIds.length; i++) {
                                if (entry.excludedIds[i] == allies[actorIndex].template.id) {
                                    canUse = false;
                                    break;
                                }
                            }
                        }
                        if (canUse) {
                            selectCurrentItem();
                            targetCursor = 0;
                            if (targetType == 5) {
                                while (isDisabled(monsters[targetCursor])
                                        || !monsters[targetCursor].sprite.isVisible()) {
                                    targetCursor++;
                                }
                            }
                            menuState = 1;
                            updateLabel();
                            panelDirty = true;
                            panelMode = 0;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else if (k == -7 || k == GameCanvas.GAME_C_PRESSED) {
            switch (menuState) {
                case 0:
                    // Cancel on the command row goes back one ally and returns its chosen item; if
                    // that ally cannot act, the index moves forward again.
                    if (actorIndex > 0) {
                        actorIndex--;
                        if (!isActive(allies[actorIndex])
                                || isDisabled(allies[actorIndex])) {
                            actorIndex++;
                        } else if (allies[actorIndex].actionKind == 2) {
                            inventory.addItem(allies[actorIndex].actionId, 1);
                        }
                    }
                    updateLabel();
                    return;
                case 1:
                    // Goes back to the menu saved in returnMenu when target selection opened.
                    menuState = returnMenu;
                    break;
                case 2:
                case 3:
                    menuState = 0;
                    break;
                default:
                    return;
            }
            panelDirty = true;
            panelMode = menuState;
            updateLabel();
        }
    }

    private static boolean isDisabled(Actor actor) {
        // A unit with state 2 is down: it is skipped as actor and target, counts for defeat, and
        // gives rewards when it is a monster.
        return actor.state == 2;
    }

    /**
     * An item that ally i, before the current one, chose this round goes back to the bag before its
     * command is replaced.
     */
    private void returnChosenItem(int i) {
        // Only allies before the current one can have chosen an item this round.
        if (i < actorIndex && isActive(allies[i]) && !isDisabled(allies[i])
                && allies[i].actionKind == 2)
            inventory.addItem(allies[i].actionId, 1);
    }

    private static boolean isActive(Actor actor) {
        // null, or canAct false, means the unit takes no turn this round; canAct is refreshed from
        // the stun state at each phase change.
        if (actor == null)
            return false;
        if (!actor.canAct)
            return false;
        return true;
    }

    public final void updateState() {
        // Per-frame logic by mode; phase 3 only waits for the keys that processKeys handles.
        switch (mode) {
            case 1:
                tickTimer();
                break;
            case 2:
                tickTimer();
                updateAction();
                break;
            case 3:
                break;
            case 4: // end the battle after a short delay
                // The defeat screen holds for 40 ticks, about 1.3 s at 33 ms each.
                if (++exitTimer > 40) {
                    endBattle();
                    System.gc();
                }
                break;
        }
    }

    public final void gameLoop() {
        // Runs the whole battle on the calling thread: loading steps with stripes until mode
        // leaves 0, then a 33 ms loop of draw, update, input and flush until battleEnded. An
        // exception in a frame is logged and the loop goes on; finally the clip is reset to the
        // full screen.
        while (mode == 0) {
            runStage();
            drawStripes();
            gameCanvas.flushGraphics();
        }
        while (!battleEnded) {
            try {
                switch (mode) {
                    case 1:
                    case 2:
                    case 3:
                        render();
                        break;
                    case 4:
                        renderTransition();
                        break;
                }
                updateState();
                processKeys();
                gameCanvas.flushGraphics();
                Thread.sleep(33);
            } catch (Exception exception) {
                System.err.println("run err!");
                exception.printStackTrace();
            }
        }
        graphics.setClip(0, 0, Screen.width, Screen.height);
    }


	private void arrangeUnits(byte orderMode)
	{
		// Fills or orders turnOrder. 0 bubble-sorts the rows by [2], highest first, keeping equal
		// keys in order; 1 puts each unit in a random free row; 2 and 3 list allies first or
		// monsters first with speed jittered by up to 20 percent.
		int ri = 0;

		switch (orderMode)
		{
			// sort by the stored value, descending
			case 0:
				for (int i = 0; i < turnCount - 1; i++)
					for (int o = 0; o < turnCount - 1 - i; o++)
					{
						if (turnOrder[o][2] < turnOrder[o + 1][2])
						{
							int[] t = turnOrder[o];
							turnOrder[o] = turnOrder[o + 1];
							turnOrder[o + 1] = t;
						}
					}
				break;
			// order by random
			case 1:
				for (int i = 0; i < turnCount; i++)
					turnOrder[i][2] = 0;

				for (int i = 0; i < turnCount; i++)
				{
					// find a random free slot, then paste the units' attributes to turnOrder
					for (ri = random.nextInt() >>> 16;
						 turnOrder[ri % turnCount][2] != 0;
						 ri = ++ri % turnCount);

					// The probe starts at a random number and moves forward, wrapping, until a row
					// whose key is 0; the final remainder keeps the index in range.
					ri %= turnCount;

					// [0] is 0 for an ally and 1 for an enemy; [1] is the index within that side.
					// Assumes turnCount is allyCount + enemyCount.
					turnOrder[ri][0] = i < allyCount ? 0 : 1;
					turnOrder[ri][1] = i < allyCount ? i : i - allyCount;
					turnOrder[ri][2] = i < allyCount ? allies[i].speed() : monsters[i - allyCount].speed();
				}
				break;
			// order by speed (fluctuating)
			case 2:
				for (int i = 0; i < turnCount; i++)
				{
					// paste the units' attributes to turnOrder
					turnOrder[i][0] = i < allyCount ? 0 : 1;
					turnOrder[i][1] = i < allyCount ? i : i - allyCount;
					turnOrder[i][2] = i < allyCount ? allies[i].speed() : monsters[i - allyCount].speed();

					// randomize the pasted data
					turnOrder[i][2] += (turnOrder[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100;
				}
				break;
			// enemies first (fluctuating)
			case 3:
				for (int i = 0; i < turnCount; i++)
				{
					// paste the units' attributes to turnOrder
					turnOrder[i][0] = i < enemyCount ? 1 : 0;
					turnOrder[i][1] = i < enemyCount ? i : i - enemyCount;
					turnOrder[i][2] = i < enemyCount ? monsters[i].speed() : allies[i - enemyCount].speed();

					// randomize the pasted data
					turnOrder[i][2] += (turnOrder[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100;
				}
				break;
		}
	}

	private void playMusic(String path, String bgm, int loop)
	{
		// Replaces any playing music with path + bgm as MIDI, played loop times (-1 forever) at
		// AudioSettings.volume(); nothing plays when audio is off or the file is not found.
		if (!AudioSettings.enabled)
			return;

		stopMusic();

		InputStream is = null;
		try
		{
			is = openResource(getClass(), path + bgm);

			if (is != null)
			{
				bgmPlayer = Manager.createPlayer(is, "audio/midi");
				bgmPlayer.prefetch();
				bgmPlayer.setLoopCount(loop);
				VolumeControl vc = (VolumeControl)bgmPlayer.getControl("VolumeControl");
				vc.setLevel(AudioSettings.volume());
				bgmPlayer.start();
				// The stream is closed once the player has started.
				is.close();
			}
		}
		catch (Exception e)
		{
			System.err.println(new StringBuffer("load background music err ").append(bgm).toString());
			e.printStackTrace();
			// the stream is closed on this path too
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}

	private void loadBanner(String imageName)
	{
		// Loads the team's banner once and pins it to the banner position.
		bannerSprite = loadSprite(bannerSprite, "", imageName, 0, 0);
		bannerSprite.setPosition(GameContext.BANNER_X, GameContext.BANNER_Y);
	}

	// loads "/images/" + subdir + filename, unless s is already loaded
	public static Sprite loadSprite(Sprite s, String subdir, String filename, int w, int h)
	{
		if (s != null)
			return s;

		StringBuffer path = new StringBuffer();
		path.append("/images/").append(subdir).append(filename);

		try
		{
			// Width and height both 0 give a single frame of the whole image; otherwise the image
			// is cut into w x h frames. A failure is logged, and when s was null the result is
			// null.
			if (w == 0 && h == 0)
				s = new Sprite(Image.createImage(path.toString()));
			else
				s = new Sprite(Image.createImage(path.toString()), w, h);
		}
		catch (Exception exception)
		{
			System.out.println(new StringBuffer().append("載入圖片 ").append(filename).append("錯誤！").toString());
			exception.printStackTrace();
		}

		return s;
	}

	/**
	 * @param itembar	左、中、右 (frame 0, 1, 2)
	 * @param n			目前值
	 * @param base		最大值
	 * @param x        		x坐標
	 * @param y        		y坐標
	 * @param w        		棒寬度
	 */
	private static void paintBar(Graphics graphics, Sprite itembar,  int n, int base, int x, int y, int w)
	{
		if (n == 0)
			return;//值為零時不畫
		// Scaled by 10000 to keep the fraction in integers: w 60, n 30 and base 120 give 2500, so
		// 15 px. base must be nonzero when n is, and n above base draws past w.
		int barCurrent = w * (n * 10000 / base) / 10000;
		int paintX = x;
		// The first pixel uses frame 0, the last frame 2 and the rest frame 1; a 1 px bar draws
		// frame 0 only.
		for (; paintX < x + barCurrent; paintX++)
		{
			if (paintX == x)//如果畫到了整支棒棒的最左邊就畫左
				itembar.setFrame(0);
			else if (paintX == x + barCurrent - 1)//如果畫到了整支棒棒的最右邊就畫右
				itembar.setFrame(2);
			else//如果畫到了整支棒棒的中間就畫中間
				itembar.setFrame(1);

			itembar.setPosition(paintX, y);
			itembar.paint(graphics);
		}
	}

	/**
	 * 產生一個內容值一致的 int array
	 */
	private static int[] filledArray(int w, int h, int filler)
	{
		// One int per pixel, so w * h entries all equal to filler.
		int[] fa = new int[w * h];
		for (int i = 0; i < fa.length; i++)
			fa[i] = filler;
		return fa;
	}

	private void paintDamage(int[] row, int[] digits)
	{
		// Draws one slot's digits bouncing by bounceOffsets: white for values 0 and above, green
		// below 0, and the large font whenever critical is set.
		Sprite font = null;//選擇要用的數字圖
		if (row[0] >= 0) 
			font = whiteDigits;
		else if (row[0] < 0)
			font = greenDigits;

		// critical overrides the sign-based choice.
		if (critical)
			font = largeDigits;

		int count = row[3];
		int tick = row[4];
		// An unknown digit count or tick paints nothing.
		final int[] offsets = bounceOffsets(count, tick);
		if (offsets == null)
			return;

		// Paints digits[count] down to digits[1] as numbers, and digits[0] is never used. With the
		// TOP | RIGHT anchor, value i ends i sprite widths left of row[1], raised 3 px per offsets
		// step.
		for (int i = count; i >= 1; i--)
			paintNumber(
				graphics,
				font,
				digits[i],
				row[1] - (font.getWidth() * i),
				row[2] - offsets[i - 1] * 3,
				0,
				Graphics.TOP | Graphics.RIGHT
			);
	}

	private void paintMiss(int[] row)
	{
		final int[] offsets;
		// Uses the one-offset pattern for the slot's tick, centred on row[1].
		if ((offsets = bounceOffsets(0, row[4])) == null)
			return;
		// Centered on row[1] and raised 3 px per offset step.
		missMark.setPosition(
			row[1] - missMark.getWidth() / 2,
			row[2] - offsets[0] * 3
		);	
		missMark.paint(graphics);
	}

	private void paintImmune(int[] row)
	{
		final int[] offsets;
		// Same bounce and centring as paintMiss, with the immune mark.
		if ((offsets = bounceOffsets(0, row[4])) == null)
			return;
		immuneMark.setPosition(
			row[1] - immuneMark.getWidth() / 2,
			row[2] - offsets[0] * 3
		);
		immuneMark.paint(graphics);
	}

	/**
	 * Vertical offset steps per column for the given frame; null for unknown input.
	 * @invoke paintDamage(), paintMiss(), paintImmune()
	 */
	private static int[] bounceOffsets(int digitCount, int tick)
	{
		// Digit counts 0 and 1 give one offset, and 2 to 4 give that many. Ticks outside 1 to 14
		// return null. A new array is built on each call.
		switch (digitCount)
		{
			// Ticks count down from 14, so each case lists the pattern shown at that moment of the
			// popup.
			case 0:
				switch (tick)
				{
					case 9:
						return new int[] { 2 };
					case 4:
					case 6:
					case 8:
					case 10:
						return new int[] { 1 };
					case 1:
					case 2:
					case 3:
					case 5:
					case 7:
					case 11:
					case 12:
					case 13:
					case 14:
						return new int[] { 0 };
				}
				break;
			case 1:
				switch (tick)
				{
					case 9:
						return new int[] { 2 };
					case 4:
					case 6:
					case 8:
					case 10:
						return new int[] { 1 };
					case 1:
					case 2:
					case 3:
					case 5:
					case 7:
					case 11:
					case 12:
					case 13:
					case 14:
						return new int[] { 0 };
				}
				break;
			// Two digits: at tick 9 the offsets 3 and 2 lift them 9 and 6 px.
			case 2:
				switch (tick)
				{
					case 8:
						return new int[] { 2, 1 };
					case 11:
						return new int[] { 1, 2 };
					case 9:
						return new int[] { 3, 2 };
					case 5:
					case 7:
						return new int[] { 1, 0 };
					case 6:
					case 12:
						return new int[] { 0, 1 };
					case 10:
						return new int[] { 2, 3 };		
					case 4:
					case 1:
					case 2:
					case 3:
					case 13:
					case 14:
						return new int[] { 0, 0 };
				}
				break;
			case 3:
				switch (tick)
				{
					case 10:
						return new int[] { 2, 1, 0 };
					case 11:
						return new int[] { 3, 2, 1 };
					case 12:
						return new int[] { 2, 3, 2 };
					case 13:
						return new int[] { 1, 2, 3 };
					case 14:
						return new int[] { 0, 1, 2 };
					case 8:
					case 6:
						return new int[] { 0, 1, 0 };
					case 9:
					case 7:
						return new int[] { 1, 0, 1 };
					case 5:
						return new int[] { 1, 0, 0 };
					case 4:
					case 1:
					case 2:
					case 3:
						return new int[] { 0, 0, 0 };
				}
				break;
			case 4:
				switch (tick)
				{
					case 9:
						return new int[] { 1, 0, 1, 0 };
					case 11:
						return new int[] { 3, 2, 1, 0 };
					case 12:
						return new int[] { 2, 3, 2, 1 };
					case 8:
						return new int[] { 0, 1, 0, 1 };
					case 13:
						return new int[] { 1, 2, 3, 2 };
					case 14:
						return new int[] { 0, 1, 2, 3 };
					case 7:
						return new int[] { 1, 0, 1, 0 };
					case 10:
						return new int[] { 2, 1, 0, 1 };
					case 5:
						return new int[] { 1, 0, 0, 0 };
					case 6:
						return new int[] { 0, 1, 0, 0 };
					case 1:
					case 2:
					case 3:
					case 4:
						return new int[] { 0, 0, 0, 0 };
				}
				break;
		}

		return null;
	}

	/**
	 * paint a integer
	 */
	private static void paintNumber(Graphics graphics, Sprite baseSprite, int number, int basePointX, int basePointY, int gap, int anchor)
	{
		// The do-while counts 0 as one digit. With width 8, gap 0 and three digits, a RIGHT anchor
		// starts 24 px left of basePointX. Any other anchor uses the base point as top-left.
		int digit = 0, x = basePointX, y = basePointY, rest = number;
		// count the digits
		do digit++; while ((rest /= 10) != 0);
		// Anchor moving
		switch (anchor)
		{
			// HCENTER starts half the total width left of the base point: two 8 px digits with gap
			// 0 start 8 px left.
			case Graphics.VCENTER | Graphics.HCENTER:
				x = basePointX - (baseSprite.getWidth() + gap) * digit / 2;
				y = basePointY - baseSprite.getHeight() / 2;
				break;
			case Graphics.VCENTER | Graphics.LEFT:
				x = basePointX;
				y = basePointY - baseSprite.getHeight() / 2;
				break;
			case Graphics.VCENTER | Graphics.RIGHT:
				x = basePointX - (baseSprite.getWidth() + gap) * digit;
				y = basePointY - baseSprite.getHeight() / 2;
				break;
			case Graphics.TOP | Graphics.HCENTER:
				x = basePointX - (baseSprite.getWidth() + gap) * digit / 2;
				y = basePointY;
				break;
			case Graphics.TOP | Graphics.LEFT:
				x = basePointX;
				y = basePointY;
				break;
			case Graphics.TOP | Graphics.RIGHT:
				x = basePointX - (baseSprite.getWidth() + gap) * digit;
				y = basePointY;
				break;
			case Graphics.BOTTOM | Graphics.HCENTER:
				x = basePointX - (baseSprite.getWidth() + gap) * digit / 2;
				y = basePointY - baseSprite.getHeight();
				break;
			case Graphics.BOTTOM | Graphics.LEFT:
				x = basePointX;
				y = basePointY - baseSprite.getHeight();
				break;
			case Graphics.BOTTOM | Graphics.RIGHT:
				x = basePointX - (baseSprite.getWidth() + gap) * digit;
				y = basePointY - baseSprite.getHeight();
				break;
		}

		// The digits are drawn from the decimal string, so the left digit comes first.
		String text = String.valueOf(number);	// get Number String
		int length = text.length();	// 取字串長度

		/* draw number one by one */
		for (int k = 0; k < length; k++)
		{
			// The frame index equals the digit, so baseSprite needs frames 0 to 9. number must be
			// non-negative, since '-' cannot be parsed into a frame.
			baseSprite.setFrame(Integer.valueOf(text.substring(k, k + 1))); // frame of the digit
			baseSprite.setPosition(x + k * (baseSprite.getWidth() + gap), y);	// move to the new anchor
			baseSprite.paint(graphics);
		}
	}

	// -- image: loading and changing color

	public final int[] loadUnitPixels(Actor actor, String graphicsFile, int colorCode)
	{
		// Returns an ARGB copy of /images/<graphicsFile> with pure white made transparent, stored
		// on actor.pixels; a nonzero colorCode then paints every visible pixel that colour. With
		// Settings.noImages it returns null; with Settings.cacheImages an earlier copy is returned
		// unchanged, whatever colorCode is.
		if (Settings.noImages)
			return null;
	
		if (Settings.cacheImages && actor.pixels != null)
			return actor.pixels;

		Image retImage = null;
		try
		{
			retImage = Image.createImage(new StringBuffer("/images/").append(graphicsFile).toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		// The copy is stored on the actor, so later calls with caching on reuse it.
		actor.pixels = new int[retImage.getHeight() * retImage.getWidth()];
	
		retImage.getRGB(actor.pixels, 0, retImage.getWidth(), 0, 0, retImage.getWidth(), retImage.getHeight());
	
		// convert pure white to transparent
		for (int i = 0; i < actor.pixels.length; i++)
			actor.pixels[i] = actor.pixels[i] == 0xFFFFFFFF ? 0x00FFFFFF : actor.pixels[i];

		if (colorCode == 0)
			return actor.pixels;
	
		return fillOpaque(actor.pixels, colorCode);
	}

	private static int[] fillOpaque(int[] pixels, int colorCode)
	{
		// replace every non-transparent (alpha > 0) pixel with colorCode
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] >>> 24) != 0)
				pixels[i] = colorCode;
	
		// Changes the array in place and returns the same array.
		return pixels;
	}

	public static int[] fadeAlpha(int[] pixels, int delta)
	{
		// Lowers the alpha of every visible pixel by delta, in place, floored at 0; fully
		// transparent pixels stay as they are. Alpha 120 with delta 50 becomes 70.
		for (int i = 0; i < pixels.length; i++)
		{
			int a = pixels[i] >>> 24;

			if (a == 0)
				continue;
	
			if ((a -= delta) < 0)
				a = 0;
	
			pixels[i] = pixels[i] & 0x00FFFFFF | (a << 24);
		}
	
		return pixels;
	}

	public final void endBattle()
	{
		// disabled allies are left with 1 hp
		for (int i = 0; i < allyCount; i++)
			if (isDisabled(allies[i]))
				allies[i].template.hp = 1;

		stopMusic();
		battleEnded = true;
	}

	private void stopMusic()
	{
		// Stops and closes the player if it is still open; close runs even when stop fails, and
		// the field is cleared.
		if (bgmPlayer != null && bgmPlayer.getState() != Player.CLOSED)
		{
			try
			{
				bgmPlayer.stop();
			}
			catch (MediaException me)
			{
				System.err.println("music of background is field in closeMusic()!");
				me.printStackTrace();
			}

			bgmPlayer.close();
			bgmPlayer = null;
		}
	}

	// -- AI

	/**
	 * main part of AI.
	 * @param units own units
	 * @param index index of the acting unit
	 * @param opponents opposing units
	 */
	private void chooseAction(Actor[] units, int index, Actor[] opponents)
	{
		// by chance the unit takes action type 3
		if ((random.nextInt() >>> 16) % 100 + 1 <= units[index].template.escapeChance)
		{
			// Kind 3 is chosen with a chance of escapeChance percent: a value of 25 succeeds on
			// rolls 1 to 25.
			units[index].actionKind = 3;
			return;
		}

		/**** randomly choose the skill of this action ****/
		int i = pickWeighted(units[index].template);
		// getSkills() is read at the index picked from weights(), so both lists must line up.
		int j = Integer.parseInt((String)units[index].template.getSkills().elementAt(i));
		// A new ItemData is built for the picked skill id.
		final ItemData skill = new ItemData(j);
		units[index].actionId = skill.id;

		// For a monster, opponents are the allies, so type 1 names an ally; type 5 names a monster
		// and is picked from the unit's own side.
		switch (skill.targetType)
		{
			case 1:
				units[index].targetIndex = pickTarget(opponents);
				break;
			case 5:
				units[index].targetIndex = pickTarget(units);
				break;
			case 2:
			case 6:
				units[index].targetIndex = 0;
		}

		// the first entry gives action type 0, any other entry type 1
		units[index].actionKind = i == 0 ? (byte) 0 : (byte) 1;
	}

	/**
	 * 隨機選目標，或選血較多、較少的目標。
	 */
	private static int pickTarget(Actor[] actors)
	{
		// roll 1 to 39 picks roll % length, 40 to 69 the highest HP, 70 to 100 the lowest HP among
		// units not down. roll 25 with 3 units picks index 1.
		int picked = 0;
		int roll = (random.nextInt() >>> 16) % 100 + 1;

		if (roll < 40)
			/* randomly attack */
			picked = roll % actors.length;
		else if (roll >= 40 && roll < 70)
			/* attack a higher HP enemy */
			for (int i = 0; i < actors.length; i++)
			{
				if (actors[i].state == 2)
					continue;

				if (actors[i].template.hp > actors[picked].template.hp)
					picked = i;
			}
		else
			/* attack a lower HP enemy */
			for (int i = 0; i < actors.length; i++)
			{
				if (actors[i].state == 2)
					continue;

				// A downed unit at the baseline index gives way to the first living one.
				if (actors[i].template.hp < actors[picked].template.hp || actors[picked].state == 2)
					picked = i;
			}

		return picked;
	}

	/**
	 * Picks an index at random, weighted by tr.weights().
	 * @param tr
	 * @return the picked index, 0 if all weights are zero
	 */
	private static int pickWeighted(TextResource tr)
	{
		Vector w = tr.weights();
		// Sums every weight first; a total of 0 means index 0.
		int totalWeight = 0;
		int lowerBound = 0, upperBound = 0;
		
		for (int k = 0; k < w.size(); k++)
			totalWeight += ((Integer)w.elementAt(k)).intValue();
		
		if (totalWeight == 0)
			return 0;
			
		// roll is 1 to total and entry i owns (lowerBound, upperBound]; weights 2, 0 and 3 give a
		// total of 5, so rolls 1 to 2 pick 0 and 3 to 5 pick 2, and a zero weight is never picked.
		int roll = (random.nextInt() >>> 16) % totalWeight + 1;

		for (int i = 0; i < w.size(); i++)
		{
			upperBound += ((Integer)w.elementAt(i)).intValue();

			if (lowerBound < roll && roll <= upperBound)
				return i;

			lowerBound = upperBound;
		}

		return 0;
	}

}
