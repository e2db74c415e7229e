package unnamed;

import java.util.Vector;

/**
 * A unit's record, read from /text/<id> by BattleCanvas.loadText.
 */
public final class TextResource {
    /** Drop slots per record: (item id, rate per mille, condition flag) each. */
    public static int slotCount = 3;

    public int id;
    public String name;
    /** Image base name: unit/<imageName>.png for allies, monster/<imageName>.png for monsters. */
    public String imageName;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int level;
    public int maxLevel;
    public int exp;
    /** EXP that reaches the next level. */
    public int nextExp;
    /** A monster's EXP and gold reward, and the ally's gold (unused). */
    public int gold;
    /** Percent chance that a monster tries to escape instead of acting. */
    public int escapeChance;
    public int speed;
    public int attack;
    public int defense;
    /** Percent to hit before the target's evasion. */
    public int accuracy;
    public int evasion;
    /** Percent chance of a critical hit. */
    public int critical;
    /** Status id this unit is immune to (0 none). */
    public int immuneState;
    /** The first skill id; an ally's attack command uses it. */
    public int attackId;
    public int[] dropIds;
    public int[] dropRates;
    public int[] dropFlags;
    /** Allies: frame width, frame height, then the 4 bounds. */
    public int[] stats;
    /** Takes part in battles. */
    public boolean enabled = true;
    public String spritePath;
    /** Image whose pixels flash and fade over the unit. */
    public String flashPath;
    /** Image of the ally's item pose, drawn by item effects. */
    public String posePath;
    /** Ally panel portrait, 4 poses of 54x18. */
    public String facePath;

    private Vector skills;
    private Vector weights;

    /** Skill ids as Strings, in record order. */
    public Vector getSkills() {
        if (skills == null)
            skills = new Vector();
        return skills;
    }

    /** Integer weights, one per skill. */
    public Vector weights() {
        if (weights == null)
            weights = new Vector();
        return weights;
    }

    /** Sets the image paths from imageName and the unit's side (0 ally, 1 monster). */
    public void setImages(int side) {
        if (side == 0) {
            spritePath = "unit/" + imageName + ".png";
            flashPath = spritePath;
            posePath = "unit/" + imageName + "_item.png";
            facePath = "unit/" + imageName + "_face.png";
        } else {
            spritePath = "monster/" + imageName + ".png";
            flashPath = spritePath;
            posePath = "";
            facePath = spritePath;
        }
    }
}
