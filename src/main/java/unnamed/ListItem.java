package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An item, read from /text/Item/<id> (weapons from /text/Weapon/<id>): name, description (UTF),
 * then kind, target type, effect number, HP amount, MP amount, icon frame, the count of excluded
 * user ids and those ids (ints).
 */
public final class ListItem {
    public int id;
    public String name = "";
    public String description = "";
    /** Only kinds 0 (recovery) and 1 (revival) are usable in battle. */
    public int kind = -1;
    /** Target types as for skills (ItemData). */
    public int targetType;
    public int effectNo;
    public int hpAmount;
    public int mpAmount;
    /** Ids of the allies that may not use it. */
    public int[] excludedIds;
    public int iconFrame;

    public ListItem(String folder, int id) {
        this.id = id;
        InputStream in = BattleCanvas.openResource(getClass(), "/text/" + folder + "/" + id);
        if (in == null)
            return;
        DataInputStream dis = new DataInputStream(in);
        try {
            name = dis.readUTF();
            description = dis.readUTF();
            kind = dis.readInt();
            targetType = dis.readInt();
            effectNo = dis.readInt();
            hpAmount = dis.readInt();
            mpAmount = dis.readInt();
            iconFrame = dis.readInt();
            int n = dis.readInt();
            if (n > 0) {
                excludedIds = new int[n];
                for (int i = 0; i < n; i++)
                    excludedIds[i] = dis.readInt();
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
