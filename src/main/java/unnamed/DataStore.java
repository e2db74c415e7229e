package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Monster teams, read from /text/MonsterTeam/<id>: banner image and BGM file (UTF), the monster
 * count and (template id, x, y) per monster, then the count of battle-long effects and (side,
 * amount, rounds) per effect (ints).
 */
public final class DataStore {
    private static DataStore store;

    public static DataStore instance() {
        if (store == null)
            store = new DataStore();
        return store;
    }

    /** {int[] {count, (id, x, y)...}, banner, bgm}, or null. */
    public Vector loadMonsterTeamData(int teamId) {
        Vector team = read(teamId);
        if (team != null)
            team.removeElementAt(3);
        return team;
    }

    /** The team's battle-long effects (Effect2). */
    public Vector loadBattleEffects(int teamId) {
        Vector team = read(teamId);
        return team == null ? new Vector() : (Vector) team.elementAt(3);
    }

    private Vector read(int teamId) {
        InputStream in = BattleCanvas.openResource(getClass(), "/text/MonsterTeam/" + teamId);
        if (in == null)
            return null;
        DataInputStream dis = new DataInputStream(in);
        Vector team = new Vector();
        try {
            String banner = dis.readUTF();
            String bgm = dis.readUTF();
            int count = dis.readInt();
            int[] monsters = new int[1 + 3 * count];
            monsters[0] = count;
            for (int i = 1; i < monsters.length; i++)
                monsters[i] = dis.readInt();
            Vector effects = new Vector();
            int n = dis.readInt();
            for (int i = 0; i < n; i++)
                effects.addElement(new Effect2(dis.readInt(), dis.readInt(), dis.readInt()));
            dis.close();
            team.addElement(monsters);
            team.addElement(banner);
            team.addElement(bgm);
            team.addElement(effects);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return team;
    }
}
