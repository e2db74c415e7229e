package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The party's bag: item counts, gold, and the item and weapon records by id.
 */
public final class HudRenderer {
    /** {id, count} per item kind held. */
    public Vector items = new Vector();
    public int gold;
    private final Hashtable records = new Hashtable();

    /** The item record for an id. */
    public ListItem getItem(int id) {
        return record("Item", id);
    }

    /** The weapon record for an id. */
    public ListItem findWeapon(int id) {
        return record("Weapon", id);
    }

    private ListItem record(String folder, int id) {
        String key = folder + id;
        ListItem item = (ListItem) records.get(key);
        if (item == null) {
            item = new ListItem(folder, id);
            records.put(key, item);
        }
        return item;
    }

    public void addItem(int id, int n) {
        for (int i = 0; i < items.size(); i++) {
            int[] entry = (int[]) items.elementAt(i);
            if (entry[0] == id) {
                entry[1] += n;
                return;
            }
        }
        items.addElement(new int[]{id, n});
    }

    /** Takes up to n away; an entry that reaches 0 leaves the bag. */
    public void removeItem(int id, int n) {
        for (int i = 0; i < items.size(); i++) {
            int[] entry = (int[]) items.elementAt(i);
            if (entry[0] == id) {
                entry[1] -= n;
                if (entry[1] <= 0)
                    items.removeElementAt(i);
                return;
            }
        }
    }

    public void addGold(int n) {
        gold += n;
    }
}
