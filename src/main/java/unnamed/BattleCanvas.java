package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Battle canvas and primary state machine.
 */
public final class BattleCanvas extends Canvas implements GameContext, Runnable {

    /**
     * A single static reference shared by the whole application. Assigning a newly created canvas
     * replaces it for every reader.
     */
    public static BattleCanvas instance;
    public boolean dirty;
    public int[] candidateIds;
    public int[] buffer;
    public int[] conditionIds;
    public int phase;
    public byte mode;
    public byte menuState;
    public byte gameState;
    public byte actionState;
    /**
     * Vector methods are synchronized, so each single add or remove is atomic, but iterating over
     * the list is not.
     */
    public Vector enemies;
    public Vector bullets;
    public Vector effects;
    public boolean hasTeamBonus;
    public boolean dirty2;
    public byte actionPhase;
    public int allyCount;
    public int enemyCount;
    public int chosenId;
    public Vector effects2;
    public BattleRules actionResolver;
    public Actor[] actorArray;
    public Actor[] enemies2;
    public Actor activeUnit;
    public HudRenderer inventory;
    public Sprite background;
    public Sprite bulletSprite;
    public Sprite cursor;
    public Sprite borderFrame;
    public Sprite cursorSprite;
    public Sprite sprite;
    public Sprite bannerSprite;
    public Sprite bossSprite;
    public Sprite frameIcon;
    public Sprite highlightSprite;
    public Sprite arrowSprite;
    public Sprite logoSprite;
    public Sprite hpBarSprite;
    public Sprite battleBarSprite;
    public Sprite iconSprite;
    public Sprite menuBackground;
    public Sprite fontSprite;
    public Sprite itemIconSprite;
    public Sprite flameSprite;
    public Sprite dropSprite;
    public Sprite gemSprite;
    public Sprite keySprite;
    public Sprite doorSprite;
    public Sprite[] skillIcons;
    public int actionCount;
    public int gaugeFrame;
    public int actorIndex;
    public int cameraY;
    public int actionType;
    public int actorSide;
    public String statusText;
    public boolean autoBattle;
    public boolean dirty3;
    public boolean allSlotsReady;
    public boolean battleWon;
    public boolean muted;
    public long startTime;
    public long currentTime;
    public byte inputMode;
    public Player bgmPlayer;
    public int[] backgroundPixels;
    public int bufferWidth;
    public int ammo;
    public int[] actionGrid;
    public int gaugeWidth;
    public int gaugeHeight;
    public int cursorPos;
    public int health;
    public int columns;
    public int experience;
    public int coins;
    public int offsetX;
    public int offsetY;
    public int scrollX;
    public int scrollY;
    public int tickCount;
    public StageData stageData;
    public EffectManager effectManager;
    public int cellWidth;
    public int cellHeight;
    public int[][] grid;
    public int gridSize;
    public boolean gridReady;
    public boolean[] unlockedFlags;
    public boolean[] visitedFlags;
    public boolean[] selectedFlags;
    public boolean[] usedFlags;
    public boolean flagsChanged;
    public int[][] layout;
    public int[][] layoutBackup;
    public boolean layoutLoaded;
    public boolean layoutDirty;
    public int layoutIndex;
    public int[][] damageTable;
	public int actionSeed;
	public int dropPending;
	public Vector messages;
	public int animOffset;
	public int animFrame;
	public int effectNo;
	public boolean controlsInverted;
	public boolean inBattle;
	public GameCanvas gameCanvas;
	public Graphics graphics;
	public int fpsCounter;
	public int currentFps;
	public int[] frameBuffer;
	public int frameWidth;
	public int animFrame2;
	public int bonusPoints;
	public int exitTimer;
	public int fontScale;
	public int deathCount;
	public int charSpacing;
	public String bgmPath;
	public int[] effectParams;
	public boolean effectFlag;
	public String effectName;
	public String effectSubName;
	public int charOffset;
	public long lastScrollTime;
	public long nowTime;
	public int selectedIndex;
	public int lastSelected;
	/**
	 * Static, so these are shared by all instances and kept while the class stays loaded.
	 */
	private static String[] strings;
	private static byte[] data;

	/**
	 * The explicit 0 matches the default value Java gives an int field.
	 */
	private int retryCount = 0;
	private int frameDelay;
	private long duration;

	private static long elapsed;
	private static MIDlet midlet;

	private Image logo;

	/**
	 * Starts at 2 rather than Java's default of 0, so code reading it before any assignment sees
	 * 2.
	 */
	private byte gamePhase = 2;

	/**
	 * Final fixes only the array reference. The 256 entries can still be rewritten, and valid
	 * indices are 0 to 255.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int h0;
	private int h1;
	private int h2;
	private int h4;
	private int rc4I;
	private int rc4J;
	private int bufferLength;
	private long byteCount;
	private int colCount;
	private byte[] block;
	private int[] indexBuffer;

	/**
	 * Static and zero at class load. Any count it holds covers every instance.
	 */
	private static int instanceCounter;
	/**
	 * These values are fixed at class load and shared by all instances. Two pairs hold the same
	 * number: configValue1 and configValue12, and configValue4 and configValue17.
	 */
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
	private static int checksum10 = 1067776192;
	private static long configValue11 = 163930757;
	private static int configValue12 = -1917759202;
	private static long checksum13 = -521117990;
	private static int configValue14 = 635667754;
	private static long configValue15 = -1397048959;
	private static int configValue16 = 1952935516;
	private static long configValue17 = 466668578;
	private static int configValue18 = 1600049433;
	private static long checksum19 = 466651232;

}
