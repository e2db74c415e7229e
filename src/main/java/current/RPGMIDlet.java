package current;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;
import unnamed.Globals;
import unnamed.HudRenderer;
import unnamed.Progress;
import unnamed.Screen;
import unnamed.TextResource;

/**
 * The game's MIDlet: the splash, then one battle over the monster teams.
 */
public class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;

    /** Record ids of the party's members. */
    public static final int[] PARTY_IDS = {1, 2};
    /** Monster teams, their weights and their switches (-1 always). */
    public static final int[] TEAM_IDS = {1, 2, 3};
    public static final int[] TEAM_WEIGHTS = {5, 3, 2};
    public static final int[] TEAM_SWITCHES = {-1, -1, 0};

    /** The party's bag. */
    public HudRenderer inventory;
    /** The party (TextResource). */
    public Vector party = new Vector();
    public GameCanvas gameCanvas;
    public Graphics graphics;
    /** The last battle, while it runs and after. */
    public BattleCanvas battle;

    public RPGMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (gameCanvas != null)
            return;
        final BattleCanvas splash = new BattleCanvas(this, 0, 0, 0, 0, 0);
        // The splash loop spins without pause until its canvas is shown, so its thread starts
        // once the display has shown it.
        new Thread() {
            public void run() {
                while (!splash.isShown()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                splash.start2();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Full-screen game canvas, screen values, the bag and the game flags. */
    public void prepareGame() {
        Stage stage = new Stage();
        gameCanvas = stage;
        gameCanvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(gameCanvas);
        graphics = stage.graphics();
        Screen.originX = 0;
        Screen.originY = 0;
        Screen.width = gameCanvas.getWidth();
        Screen.height = gameCanvas.getHeight();
        inventory = new HudRenderer();
        inventory.addItem(1101, 3);
        inventory.addItem(1102, 2);
        inventory.addItem(1103, 1);
        inventory.addItem(1104, 2);
        inventory.addItem(1105, 2);
        inventory.addItem(1106, 1);
        Globals.progress = new Progress(16);
    }

    /** Opens a battle by weight over the teams, runs it, and ends the MIDlet after it. */
    public void startGame() {
        battle = new BattleCanvas(gameCanvas, graphics, TEAM_IDS, TEAM_WEIGHTS, TEAM_SWITCHES);
        // loadText resolves through BattleCanvas.instance, which the battle has just set
        if (party.size() == 0) {
            for (int i = 0; i < PARTY_IDS.length; i++) {
                TextResource member = BattleCanvas.loadText(PARTY_IDS[i], null);
                if (member != null)
                    party.addElement(member);
            }
        }
        battle.gameLoop();
        notifyDestroyed();
    }

    /** The game canvas, handing its off-screen Graphics over to the game. */
    static final class Stage extends GameCanvas {
        Stage() {
            super(false);
        }

        Graphics graphics() {
            return getGraphics();
        }
    }
}
