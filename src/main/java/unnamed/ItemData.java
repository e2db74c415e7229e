package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A skill, read from /text/Skill/<id>: name, description (UTF), then target type, cost, effect
 * number, power, icon frame, status id and status rounds (ints).
 */
public final class ItemData {
    public int id;
    public String name = "";
    public String description = "";
    /**
     * 1 one ally, 2 all allies, 3 one downed ally, 4 all allies, 5 one monster, 6 all monsters,
     * 7 self. Sides are absolute: allies are the party.
     */
    public int targetType;
    /** MP cost. */
    public int cost;
    public int effectNo;
    /** Percent of the user's attack; negative heals. */
    public int power;
    public int iconFrame;
    /** Status the skill gives (0 none) and for how many turns. */
    public int stateId;
    public int stateRounds;

    public ItemData(int id) {
        this.id = id;
        InputStream in = BattleCanvas.openResource(getClass(), "/text/Skill/" + id);
        if (in == null)
            return;
        DataInputStream dis = new DataInputStream(in);
        try {
            name = dis.readUTF();
            description = dis.readUTF();
            targetType = dis.readInt();
            cost = dis.readInt();
            effectNo = dis.readInt();
            power = dis.readInt();
            iconFrame = dis.readInt();
            stateId = dis.readInt();
            stateRounds = dis.readInt();
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
