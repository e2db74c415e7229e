package unnamed;

import java.util.Vector;

/**
 * A battle-long effect of a monster team: each update changes the HP of one side's units that are
 * not down by amount (negative hurts, never below 1 HP), for a number of updates.
 */
public final class Effect2 {
    /** 0 the party, 1 the monsters. */
    public int side;
    public int amount;
    public int rounds;

    public Effect2(int side, int amount, int rounds) {
        this.side = side;
        this.amount = amount;
        this.rounds = rounds;
    }

    public static int count(Vector v) {
        return v == null ? 0 : v.size();
    }

    public static boolean anyRunning(Vector v) {
        for (int i = 0; i < count(v); i++)
            if (((Effect2) v.elementAt(i)).isRunning())
                return true;
        return false;
    }

    public boolean isRunning() {
        return rounds > 0;
    }

    public void update() {
        BattleCanvas bc = BattleCanvas.instance;
        Actor[] units = side == 0 ? bc.allies : bc.monsters;
        for (int i = 0; i < units.length; i++) {
            if (units[i].state == 2 || !units[i].sprite.isVisible())
                continue;
            int hp = units[i].template.hp + amount;
            units[i].template.hp = hp < 1 ? 1 : hp;
            units[i].reset();
        }
        rounds--;
    }
}
