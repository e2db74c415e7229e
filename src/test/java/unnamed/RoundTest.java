package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Rounds, damage shown and applied, statuses, fading monsters, battle-long effects. */
public class RoundTest {

    @Test
    public void roundsApplyDamageStatusesAndFades() {
        BattleCanvas b = Game.start(11);
        assertEquals(2, b.teamId);
        Actor hero = b.allies[0];
        Actor mage = b.allies[1];
        hero.template.accuracy = mage.template.accuracy = 1000;
        hero.template.hp = hero.template.maxHp = mage.template.hp = mage.template.maxHp = 5000;
        for (int i = 0; i < b.enemyCount; i++) {
            b.monsters[i].template.hp = b.monsters[i].template.maxHp = 5000;
            b.monsters[i].template.escapeChance = 0;
        }
        Actor target = b.monsters[0];

        // both allies attack the first monster: the damage is shown, then applied
        final boolean[] shown = new boolean[1];
        Game.confirmRound();
        Game.waitFor("damage digits", 20000, () -> {
            if (b.showingDamage && b.damageCount > 0 && b.slotHits[0] && b.damageNumbers[0][0] > 0)
                shown[0] = true;
            return shown[0] || b.mode != 2;
        });
        assertTrue(shown[0]);
        Game.awaitCommands();
        int afterAttack = target.template.hp;
        assertTrue(afterAttack < 5000);

        // a stunned hero does not act and is skipped at the next command input
        hero.states.addElement(new Effect(Effect.STUN, 3));
        target.states.addElement(new Effect(Effect.POISON, 5));
        b.monsters[1].template.hp = 1;
        b.monsters[1].template.defense = 0;
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(1, b.actorIndex);
        // the mage attacks the monster at 1 HP: it goes down and fades out
        Game.press(Canvas.FIRE);
        Game.press(Canvas.DOWN);
        assertEquals(1, b.targetCursor);
        final boolean[] fading = new boolean[1];
        Game.press(Canvas.FIRE);
        assertEquals(2, b.mode);
        Game.waitFor("the fade", 20000, () -> {
            if (b.fadingFlags[1] && b.monsterPixels[1] != null)
                fading[0] = true;
            return fading[0] || b.mode != 2;
        });
        assertTrue(fading[0]);
        Game.awaitCommands();
        assertFalse(b.monsters[1].sprite.isVisible());
        assertEquals(2, b.monsters[1].state);
        assertEquals(1, b.actorIndex);
        assertFalse(hero.canAct);
        // the stunned hero did not hit it, poison took its tenth (the team's effect gives a little back)
        assertTrue(target.template.hp <= afterAttack - 500 + 2 * 6);
        assertTrue(target.template.hp > afterAttack - 500 - 100);
    }
}
