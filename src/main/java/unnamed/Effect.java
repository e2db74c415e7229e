package unnamed;

import java.util.Vector;

/**
 * A status on a unit: 1 stun (the unit cannot act), 2 poison (loses a tenth of its max HP each
 * turn). It lasts a number of the unit's turns.
 */
public final class Effect {
    public static final int STUN = 1;
    public static final int POISON = 2;

    public int id;
    public int rounds;
    /** Frame in battle_state_icon.png. */
    public int iconFrame;
    private int lastRound = -1;

    public Effect(int id, int rounds) {
        this.id = id;
        this.rounds = rounds;
        this.iconFrame = id - 1;
    }

    public static boolean hasState(Vector states, int id) {
        if (states == null)
            return false;
        for (int i = 0; i < states.size(); i++)
            if (((Effect) states.elementAt(i)).id == id)
                return true;
        return false;
    }

    /**
     * Takes this turn's damage of the unit's statuses from its HP and returns it; 0 when none or
     * when it is down. The caller resets the unit after showing it.
     */
    public static int statusDamage(Actor actor) {
        if (actor.template.hp <= 0)
            return 0;
        int damage = 0;
        for (int i = 0; i < actor.states.size(); i++)
            if (((Effect) actor.states.elementAt(i)).id == POISON)
                damage += Math.max(1, actor.maxHp() / 10);
        damage = Math.min(damage, actor.template.hp);
        actor.template.hp -= damage;
        return damage;
    }

    /** Counts each status down once per round and drops the expired ones. */
    public static void countDown(Vector states, int round) {
        for (int i = states.size() - 1; i >= 0; i--) {
            Effect e = (Effect) states.elementAt(i);
            if (e.lastRound == round)
                continue;
            e.lastRound = round;
            if (--e.rounds <= 0)
                states.removeElementAt(i);
        }
    }
}
