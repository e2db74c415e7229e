package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The party's escape (refused, failed, succeeded) and a monster's escape. */
public class EscapeTest {

    /** A seed whose first escape roll (1..100) is at most, or above, the given chance. */
    static long seed(int chance, boolean success) {
        for (long s = 0; ; s++)
            if (((new Random(s).nextInt() >>> 16) % 100 + 1 <= chance) == success)
                return s;
    }

    static void escape() {
        while (Game.battle.commandIndex != 3)
            Game.press(Canvas.LEFT);
        Game.press(Canvas.FIRE);
    }

    @Test
    public void escapeRefusedFailedAndSucceeded() {
        BattleCanvas b = Game.start(11);
        Actor hero = b.allies[0];
        Actor mage = b.allies[1];
        for (int i = 0; i < b.enemyCount; i++) {
            b.monsters[i].template.hp = b.monsters[i].template.maxHp = 5000;
            b.monsters[i].template.escapeChance = 0;
            b.monsters[i].template.speed = 10;
        }
        hero.template.hp = hero.template.maxHp = mage.template.hp = mage.template.maxHp = 5000;

        // refused while escapeBlocked is set
        b.escapeBlocked = true;
        escape();
        assertEquals(Labels.noEscapeText(), b.statusText);
        assertEquals(1, b.mode);
        b.escapeBlocked = false;

        // slow allies (10%): a failing roll lets only the monsters act; the hero's chosen item goes back
        hero.template.speed = mage.template.speed = 1;
        Game.chooseItem();
        assertEquals(2, hero.actionKind);
        int chosen = hero.actionId;
        int bagged = CommandTest.count(b.inventory, chosen);
        GameContext.random.setSeed(seed(10, false));
        escape();
        assertFalse(b.escaped);
        assertEquals(Labels.escapeFailure(), b.statusText);
        assertEquals(2, b.lockedSide);
        Game.awaitCommands();
        assertEquals(1, b.mode);
        for (int i = 0; i < b.enemyCount; i++)
            assertEquals(5000, b.monsters[i].template.hp);
        assertEquals(bagged + 1, CommandTest.count(b.inventory, chosen));

        // a monster that chooses to flee vanishes or stays, by its roll
        Actor bat = b.monsters[0];
        bat.template.escapeChance = 100;
        Game.confirmRound();
        Game.waitFor("the bat's escape", 30000, () -> b.statusText != null && b.statusText.startsWith("Bat ") || b.mode != 2);
        String said = b.statusText;
        Game.awaitCommands();
        assertEquals(said.endsWith(Labels.escapeSuccess()), !bat.sprite.isVisible());
        bat.template.escapeChance = 0;

        // fast allies (90%): a passing roll ends the battle, the downed ally back at 1 HP
        hero.template.speed = mage.template.speed = 1000;
        mage.template.hp = 0;
        mage.reset();
        GameContext.random.setSeed(seed(90, true));
        escape();
        assertTrue(b.escaped);
        assertEquals(Labels.escapeSuccess(), b.statusText);
        Game.waitFor("the end of the battle", 10000, () -> b.battleEnded);
        assertEquals(1, mage.template.hp);
    }
}
