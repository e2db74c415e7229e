package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the rounds rest on: refusals, hit, critical, immunity, healing, statuses, turn orders. */
public class RulesTest {

    @Test
    public void rulesOfARunningBattle() throws Exception {
        BattleCanvas b = Game.start(11);
        Actor hero = b.allies[0];
        Actor mage = b.allies[1];

        // a skill the hero's MP cannot pay is refused without a word
        hero.template.mp = 0;
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(2, b.menuState);
        Game.press(Canvas.GAME_C);

        // a potion (one living ally) on a downed ally, a revival item on a living one: denied
        mage.template.hp = 0;
        mage.reset();
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(1101, b.chosenItem.id);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertEquals(Labels.getDeniedText(), b.statusText);
        assertEquals(1, b.menuState);
        Game.press(Canvas.GAME_C);
        assertEquals(3, b.menuState);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        assertEquals(1103, b.chosenItem.id);
        b.statusText = "";
        Game.press(Canvas.FIRE);
        assertEquals(Labels.getDeniedText(), b.statusText);
        Game.press(Canvas.GAME_C);
        Game.press(Canvas.GAME_C);
        assertEquals(0, b.menuState);

        // hit, miss and critical
        BattleRules rules = b.actionResolver;
        Actor slime = b.monsters[2];
        hero.actionKind = 0;
        b.chosenSkill = new ItemData(1001);
        hero.template.accuracy = 0;
        rules.evaluate(hero, slime);
        assertFalse(rules.hit);
        assertEquals(0, rules.damage);
        hero.template.accuracy = 1000;
        hero.template.critical = 0;
        rules.evaluate(hero, slime);
        assertTrue(rules.hit);
        assertFalse(rules.critical);
        int plain = rules.damage;
        assertTrue(plain > 0);
        hero.template.critical = 100;
        rules.evaluate(hero, slime);
        assertTrue(rules.critical);
        assertTrue(rules.damage >= plain * 2 - 4);
        int hp = slime.template.hp;
        rules.apply(hero, slime);
        assertEquals(hp - rules.damage, slime.template.hp);

        // a status: given to the slime, refused by the goblin that is immune to it
        b.chosenSkill = new ItemData(1006);
        Actor goblin = b.monsters[1];
        rules.evaluate(hero, goblin);
        rules.apply(hero, goblin);
        assertTrue(BattleRules.immune);
        assertFalse(Effect.hasState(goblin.states, Effect.STUN));
        slime.template.hp = 500;
        rules.evaluate(hero, slime);
        rules.apply(hero, slime);
        assertFalse(BattleRules.immune);
        assertTrue(Effect.hasState(slime.states, Effect.STUN));
        Effect.countDown(slime.states, 7);
        Effect.countDown(slime.states, 7);
        assertTrue(Effect.hasState(slime.states, Effect.STUN));
        Effect.countDown(slime.states, 8);
        assertFalse(Effect.hasState(slime.states, Effect.STUN));

        // a healing item: negative damage, HP back up to the maximum
        hero.actionKind = 2;
        b.chosenItem = b.inventory.getItem(1101);
        hero.template.hp = hero.maxHp() - 20;
        rules.evaluate(hero, hero);
        assertEquals(-50, rules.damage);
        rules.apply(hero, hero);
        hero.reset();
        assertEquals(hero.maxHp(), hero.template.hp);
        // Phoenix on the downed mage, as the round commits it: up again with the item's HP
        b.chosenItem = b.inventory.getItem(1103);
        b.targetType = b.chosenItem.targetType;
        b.activeUnit = hero;
        hero.targetIndex = 1;
        Method commit = BattleCanvas.class.getDeclaredMethod("commitTurnActions");
        commit.setAccessible(true);
        commit.invoke(b);
        assertEquals(b.chosenItem.hpAmount, mage.template.hp);
        assertTrue(mage.state != 2);

        // a battle-long effect changes its side's living units while it runs
        Effect2 regen = new Effect2(1, 2, 1);
        goblin.template.hp = 10;
        slime.template.hp = 0;
        slime.reset();
        regen.update();
        assertEquals(12, goblin.template.hp);
        assertEquals(0, slime.template.hp);
        Vector effects = new Vector();
        effects.addElement(regen);
        assertFalse(Effect2.anyRunning(effects));

        // turn orders: by speed (descending), random, allies first or monsters first
        Method arrange = BattleCanvas.class.getDeclaredMethod("arrangeUnits", byte.class);
        arrange.setAccessible(true);
        arrange.invoke(b, (byte) 2);
        assertEquals(0, b.turnOrder[0][0]);
        assertEquals(1, b.turnOrder[b.allyCount][0]);
        arrange.invoke(b, (byte) 0);
        for (int i = 1; i < b.turnCount; i++)
            assertTrue(b.turnOrder[i - 1][2] >= b.turnOrder[i][2]);
        arrange.invoke(b, (byte) 3);
        assertEquals(1, b.turnOrder[0][0]);
        assertEquals(0, b.turnOrder[b.enemyCount][0]);
        arrange.invoke(b, (byte) 1);
        int allies = 0;
        for (int i = 0; i < b.turnCount; i++)
            allies += b.turnOrder[i][0] == 0 ? 1 : 0;
        assertEquals(b.allyCount, allies);

        // the monster's weighted skill pick: a zero weight is never picked
        Method pick = BattleCanvas.class.getDeclaredMethod("pickWeighted", TextResource.class);
        pick.setAccessible(true);
        TextResource t = new TextResource();
        t.weights().addElement(new Integer(0));
        t.weights().addElement(new Integer(5));
        for (int i = 0; i < 50; i++)
            assertEquals(1, pick.invoke(null, t));

        // the monsters' lowest-HP pick (roll 70-100) passes over a downed ally at index 0
        hero.template.hp = 0;
        hero.reset();
        Method target = BattleCanvas.class.getDeclaredMethod("pickTarget", Actor[].class);
        target.setAccessible(true);
        GameContext.random.setSeed(EscapeTest.seed(69, false));
        assertEquals(1, target.invoke(null, (Object) b.allies));
    }
}
