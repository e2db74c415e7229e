/*
 * Sets the allies to hit surely and survive, the mage at its maximum level, and the monsters to
 * die in one hit, never flee and drop every filled slot, then runs auto battle to victory. The
 * messages, bag, gold, EXP and level are checked once the gold lands, which is the last reward. A
 * second part calls the private dropItemsAndRewards by reflection with a seed whose first roll
 * equals the drop rate.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Victory with drops, EXP, gold and a level-up, paged by any key. */
public class EndTest {

    @Test
    public void victoryGivesDropsExpGoldAndLevels() throws Exception {
        BattleCanvas b = Game.start(11);
        // Seed 11 gives team 2; the names, item ids and reward sums below are those of its three
        // monsters.
        assertEquals(2, b.teamId);
        Actor hero = b.allies[0];
        Actor mage = b.allies[1];
        hero.template.accuracy = mage.template.accuracy = 1000;
        hero.template.hp = hero.template.maxHp = mage.template.hp = mage.template.maxHp = 5000;
        // At its maximum level the mage gains no EXP, so the hero alone takes the whole sum.
        mage.template.level = mage.template.maxLevel = 10;
        int mageExp = mage.template.exp;
        for (int i = 0; i < b.enemyCount; i++) {
            TextResource t = b.monsters[i].template;
            t.hp = 1;
            t.defense = 0;
            t.escapeChance = 0;
            // Rates are per mille: 1000 drops on any roll, and slots with item id 0 get 0.
            for (int j = 0; j < TextResource.slotCount; j++)
                t.dropRates[j] = t.dropIds[j] == 0 ? 0 : 1000;
        }
        // the slime's weapon waits on switch 0, which is off; the goblin's weapon has no condition
        GameContext.random.setSeed(0);
        int gold = b.inventory.gold;

        // LEFT then FIRE picks command 4, auto battle, so no more input is needed.
        Game.press(Canvas.LEFT);
        Game.press(Canvas.FIRE);
        Game.waitFor("victory", 60000, () -> b.mode == 3);
        Game.settle();
        // the gold goes to the bag last, after every message
        Game.waitFor("the rewards", 1000, () -> b.inventory.gold != gold);
        // The three monsters' EXP, 5 + 12 + 6 = 23.
        int exp = 5 + 12 + 6;
        assertTrue(b.messages.contains(Labels.dropPrefix() + "Ether"));
        assertTrue(b.messages.contains(Labels.dropPrefix() + "Iron Axe"));
        // No Bronze Sword message: its drop condition is a switch that is off.
        assertTrue(!b.messages.contains(Labels.dropPrefix() + "Bronze Sword"));
        assertEquals(1, CommandTest.count(b.inventory, 1202));
        assertEquals(Labels.victoryTitle(), b.messages.elementAt(0));
        assertTrue(b.messages.contains(Labels.dropPrefix() + Labels.expTitle() + exp));
        // Gold 8 + 20 + 10 = 38, shown in a message and added to the bag.
        assertTrue(b.messages.contains(Labels.dropPrefix() + Labels.goldTitle() + (8 + 20 + 10)));
        assertEquals(gold + 38, b.inventory.gold);
        assertEquals(exp, hero.template.exp);
        assertEquals(2, hero.template.level);
        assertEquals(mageExp, mage.template.exp);
        assertEquals("Hero" + Labels.levelUp() + 2, b.messages.elementAt(b.levelUpIndex));
        assertTrue(b.levelUpIndex > 0);

        // any key pages the messages; past the last one the battle ends
        int pages = b.messages.size();
        // Each key moves messageIndex on by one from 0; the key after the last message ends the
        // battle.
        for (int i = 1; i < pages; i++) {
            Game.press(Canvas.UP);
            assertEquals(i, b.messageIndex);
        }
        Game.press(Canvas.UP);
        assertTrue(b.battleEnded);

        // a drop rate of r drops on a roll of r
        Actor bat = b.monsters[0];
        for (int i = 0; i < b.enemyCount; i++)
            for (int j = 0; j < TextResource.slotCount; j++)
                b.monsters[i].template.dropRates[j] = 0;
        // The first roll that seed 5 gives is computed with the same formula, (nextInt() >>> 16) %
        // 1000 + 1, in 1..1000, and set as the bat's only rate, so a drop on that roll shows that
        // a roll equal to the rate drops.
        bat.template.dropRates[0] = (new Random(5).nextInt() >>> 16) % 1000 + 1;
        b.messages.removeAllElements();
        GameContext.random.setSeed(5);
        Method drop = BattleCanvas.class.getDeclaredMethod("dropItemsAndRewards");
        drop.setAccessible(true);
        drop.invoke(b);
        assertTrue(b.messages.contains(Labels.dropPrefix() + "Ether"));
    }
}
