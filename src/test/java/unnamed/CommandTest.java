/*
 * Plays one battle through the keypad with Game.press and checks the battle's public fields after
 * each key. Each step starts from the state the one before leaves: the hero's pending item or
 * skill, the mage's turn to choose, a round that ends in command input again. The monsters are
 * raised to 5000 HP so that no round ends the battle before the last step, and count reads the bag
 * that several of these tests check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Command input, auto battle and the debug keys. */
public class CommandTest {

    /**
     * Bag entries are int[] pairs of (item id, quantity); the first entry with the id gives the
     * quantity, and an id not in the bag gives 0.
     */
    static int count(HudRenderer bag, int id) {
        for (int i = 0; i < bag.items.size(); i++) {
            int[] e = (int[]) bag.items.elementAt(i);
            if (e[0] == id)
                return e[1];
        }
        return 0;
    }

    @Test
    public void skillItemCancelAutoAndDebugKeys() {
        BattleCanvas b = Game.start(11);
        for (int i = 0; i < b.enemyCount; i++)
            b.monsters[i].template.hp = b.monsters[i].template.maxHp = 5000;
        Actor hero = b.allies[0];

        // an item chosen by the hero leaves the bag, and comes back when the mage steps back to him
        Game.press(Canvas.RIGHT);
        // From the first command, two RIGHTs reach command 2 (Item, as in Game.chooseItem), and
        // FIRE opens the item list, menuState 3.
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        assertEquals(3, b.menuState);
        ListItem potion = (ListItem) b.itemList.elementAt(b.itemCursor);
        int potions = count(b.inventory, potion.id);
        Game.press(Canvas.FIRE);
        assertEquals(1, b.menuState);
        // Confirming the target moves command input to the mage (actorIndex 1), and the chosen
        // potion is already taken out of the bag.
        Game.press(Canvas.FIRE);
        assertEquals(1, b.actorIndex);
        assertEquals(potions - 1, count(b.inventory, potion.id));
        // GAME_C on the mage's input steps back to the hero and puts his pending item back.
        Game.press(Canvas.GAME_C);
        assertEquals(0, b.actorIndex);
        assertEquals(potions, count(b.inventory, potion.id));

        // the hero's skill: grid, target, then the mage's item starts the round
        int mp = hero.template.mp;
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        assertEquals(2, b.menuState);
        // The skill list is read from its end, so skillCursor 0 shows the last element.
        ItemData skill = (ItemData) b.skillList.elementAt(b.skillList.size() - 1 - b.skillCursor);
        Game.press(Canvas.FIRE);
        assertEquals(1, b.menuState);
        assertEquals(skill.targetType, b.targetType);
        Game.press(Canvas.FIRE);
        assertEquals(1, hero.actionKind);
        assertEquals(skill.id, hero.actionId);
        // The mage's item is the last command of the round, so mode turns to 2 and the round runs.
        Game.chooseItem();
        assertEquals(2, b.mode);
        Game.awaitCommands();
        // By the end of the round the skill's cost is gone from the hero's MP, and the mage's
        // potion stays spent.
        assertEquals(mp - skill.cost, hero.template.mp);
        assertEquals(potions - 1, count(b.inventory, potion.id));

        // auto battle: rounds run without input until GAME_C; the hero's chosen item goes back to the bag
        int rounds = b.roundCount;
        Game.chooseItem();
        assertEquals(2, hero.actionKind);
        int chosen = hero.actionId;
        int bagged = count(b.inventory, chosen);
        // One LEFT on the mage's fresh input lands on command 4, auto battle.
        Game.press(Canvas.LEFT);
        assertEquals(4, b.commandIndex);
        Game.press(Canvas.FIRE);
        assertTrue(b.autoBattle);
        // Turning auto battle on returns the hero's pending item to the bag.
        assertEquals(bagged + 1, count(b.inventory, chosen));
        Game.waitFor("two auto rounds", 60000, () -> b.roundCount >= rounds + 2);
        // Under auto battle each ally attacks with the record's attackId (actionKind 0).
        assertEquals(0, hero.actionKind);
        assertEquals(hero.template.attackId, hero.actionId);
        Game.press(Canvas.GAME_C);
        assertFalse(b.autoBattle);
        Game.awaitCommands();
        assertEquals(1, b.mode);

        // debug keys: GAME_D refills, GAME_B ends the battle
        hero.template.hp = 1;
        hero.template.mp = 0;
        Game.press(Canvas.GAME_D);
        assertEquals(1, hero.template.hp);
        Settings.debugMode = true;
        Game.press(Canvas.GAME_D);
        assertEquals(hero.maxHp(), hero.template.hp);
        assertEquals(hero.maxMp(), hero.template.mp);
        Game.press(Canvas.GAME_B);
        assertTrue(b.battleEnded);
    }
}
