/*
 * Leaves every ally at 1 HP with no defense or evasion and makes the monsters sure-hitting,
 * non-fleeing and 5000 HP, then confirms each new command input until the battle reaches mode 4.
 * It then expects the defeat message on screen over darkening pixels, and the end of the battle
 * only after exitTimer has passed 40.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every ally down shows the defeat message over the darkened screen, then the battle ends. */
public class DefeatTest {

    @Test
    public void defeatEndsTheBattleAfterItsMessage() {
        BattleCanvas b = Game.start(11);
        for (int i = 0; i < b.allyCount; i++) {
            b.allies[i].template.hp = 1;
            b.allies[i].template.defense = 0;
            b.allies[i].template.evasion = 0;
        }
        for (int i = 0; i < b.enemyCount; i++) {
            TextResource t = b.monsters[i].template;
            t.hp = t.maxHp = 5000;
            t.accuracy = 1000;
            t.escapeChance = 0;
        }
        Game.confirmRound();
        // One round may not down both allies, so any return to command input (mode 1) is confirmed
        // again.
        Game.waitFor("defeat", 60000, () -> {
            if (b.mode == 1)
                Game.confirmRound();
            return b.mode == 4;
        });
        // Mode 4 is set before the rest of the phase, so the message and shade are read after
        // settle.
        Game.settle();
        assertEquals(Labels.defeatMessage(), b.messages.elementAt(b.messageIndex));
        assertTrue(b.shadePixels != null);
        Game.waitFor("the end of the battle", 5000, () -> b.battleEnded);
        assertTrue(b.exitTimer > 40);
    }
}
