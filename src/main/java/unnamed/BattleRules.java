package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hit, critical and damage of the action in hand, applying it, escape rolls and level-ups.
 */
public final class BattleRules {
    /** Set by apply when the target is immune to the status the action gives. */
    public static boolean immune;

    public boolean hit;
    public boolean critical;
    /** Negative heals. */
    public int damage;

    /** Damage evaluated per target, taken by apply. */
    private final Hashtable results = new Hashtable();

    private static int roll(int n) {
        return (GameContext.random.nextInt() >>> 16) % n + 1;
    }

    /**
     * Evaluates the user's action on one target: an item (actionKind 2) heals its HP amount, or its
     * MP amount when it has none. A skill with negative power heals; one with power or a status
     * hits by the user's accuracy less the target's evasion, and a hit may be critical (double).
     */
    public void evaluate(Actor user, Actor target) {
        BattleCanvas bc = BattleCanvas.instance;
        hit = true;
        critical = false;
        damage = 0;
        if (user.actionKind == 2) {
            ListItem item = bc.chosenItem;
            damage = -(item.hpAmount != 0 ? item.hpAmount : item.mpAmount);
        } else {
            ItemData skill = bc.chosenSkill;
            if (skill.power < 0) {
                damage = user.template.attack * skill.power / 100 - 1;
            } else if (skill.power > 0 || skill.stateId != 0) {
                hit = target.state != 2 && roll(100) <= user.template.accuracy - target.template.evasion;
                if (hit && skill.power > 0) {
                    critical = roll(100) <= user.template.critical;
                    int base = user.template.attack * skill.power / 100 - target.template.defense / 2;
                    if (base < 1)
                        base = 1;
                    // varies by -10% to +10%
                    base += base * (roll(21) - 11) / 100;
                    damage = critical ? base * 2 : base;
                }
            }
        }
        results.put(target, new Integer(damage));
    }

    /** Applies what evaluate found for this target; the caller resets the target after. */
    public void apply(Actor user, Actor target) {
        immune = false;
        Integer result = (Integer) results.remove(target);
        int value = result == null ? 0 : result.intValue();
        BattleCanvas bc = BattleCanvas.instance;
        if (user.actionKind == 2) {
            target.template.hp += bc.chosenItem.hpAmount;
            target.template.mp += bc.chosenItem.mpAmount;
            return;
        }
        target.template.hp -= value;
        ItemData skill = bc.chosenSkill;
        if (skill.stateId != 0 && target.template.hp > 0) {
            if (target.template.immuneState == skill.stateId) {
                immune = true;
                return;
            }
            for (int i = target.states.size() - 1; i >= 0; i--)
                if (((Effect) target.states.elementAt(i)).id == skill.stateId)
                    target.states.removeElementAt(i);
            target.states.addElement(new Effect(skill.stateId, skill.stateRounds));
        }
    }

    /**
     * The party's escape roll, also used for a monster's: the chance is the allies' share of the
     * two sides' total speed, from 10 to 90 percent. Downed or hidden units do not count.
     */
    public static boolean tryEscape(Actor[] allies, Actor[] monsters) {
        int a = totalSpeed(allies);
        int m = totalSpeed(monsters);
        int chance = a + m == 0 ? 50 : a * 100 / (a + m);
        if (chance < 10)
            chance = 10;
        if (chance > 90)
            chance = 90;
        return roll(100) <= chance;
    }

    private static int totalSpeed(Actor[] units) {
        int sum = 0;
        for (int i = 0; i < units.length; i++)
            if (units[i].state != 2 && units[i].sprite.isVisible())
                sum += units[i].speed();
        return sum;
    }

    /**
     * Raises the unit's level while its EXP passes the next level and the cap allows, raising its
     * stats, and adds the level-up text. The first level-up text's index goes to levelUpIndex.
     */
    public static void levelUp(TextResource t, Vector messages) {
        boolean up = false;
        while (t.level < t.maxLevel && t.exp >= t.nextExp) {
            t.level++;
            t.maxHp += t.maxHp / 10 + 1;
            t.maxMp += t.maxMp / 10 + 1;
            t.attack += 2;
            t.defense += 1;
            t.speed += 1;
            t.nextExp *= 2;
            up = true;
        }
        if (up) {
            messages.addElement(t.name + Labels.levelUp() + t.level);
            if (BattleCanvas.instance.levelUpIndex == 0)
                BattleCanvas.instance.levelUpIndex = messages.size() - 1;
        }
    }
}
