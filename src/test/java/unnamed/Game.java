package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import current.RPGMIDlet;

/** Starts the real MIDlet headless in this JVM and plays its battle through the keypad. */
final class Game {
    interface Check {
        boolean ok();
    }

    static RPGMIDlet midlet;
    static BattleCanvas battle;

    /** Runs the splash, then waits for the battle's command input. */
    static BattleCanvas start(long seed) {
        GameContext.random.setSeed(seed);
        Headless.main(new String[]{"--quiet", "--appclassloader", "system", "current.RPGMIDlet"});
        waitFor("the battle's command input", 30000, () -> RPGMIDlet.instance != null
                && RPGMIDlet.instance.battle != null && RPGMIDlet.instance.battle.mode == 1);
        settle();
        midlet = RPGMIDlet.instance;
        battle = midlet.battle;
        return battle;
    }

    static void waitFor(String what, long millis, Check check) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() >= end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    System.err.println("THREAD " + t.getKey().getName());
                    for (StackTraceElement e : t.getValue())
                        System.err.println("    " + e);
                }
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key given by its game action (Canvas.FIRE, GAME_C, ...). */
    static void press(int gameAction) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int code = battle.gameCanvas.getKeyCode(gameAction);
        da.keyPressed(code);
        sleep(60);
        da.keyReleased(code);
        sleep(200);
    }

    /** The current ally picks the Item command, the item under the cursor and the target under it. */
    static void chooseItem() {
        while (battle.commandIndex != 2)
            press(Canvas.RIGHT);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
    }

    /** Presses FIRE, or the given key, until the battle leaves command input. */
    static void confirmRound() {
        waitFor("the round", 20000, () -> {
            if (battle.mode == 1)
                press(Canvas.FIRE);
            return battle.mode != 1;
        });
    }

    /** Waits until the round is over and command input is back (or the battle has ended). */
    static void awaitCommands() {
        waitFor("command input", 60000, () -> battle.mode == 1 || battle.mode >= 3 || battle.battleEnded);
        settle();
    }

    /** setPhase sets mode before the rest of the phase: give the battle thread time to finish it. */
    static void settle() {
        sleep(150);
    }
}
