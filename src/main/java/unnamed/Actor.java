package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * One unit on the battle field: an ally (side 0) or a monster (side 1).
 */
public final class Actor {
    public TextResource template;
    /** Command: 0 attack, 1 skill, 2 item, 3 escape, 5 skip. */
    public byte actionKind;
    /** 0 normal, 1 weak (HP at a quarter or less), 2 down, 3 casting. Also the panel portrait pose. */
    public int state;
    public int targetIndex;
    /** Skill or item id of the command. */
    public int actionId;
    public boolean canAct;
    /** Statuses (Effect). */
    public Vector states = new Vector();
    public Sprite sprite;
    public Sprite portrait;
    public int[] pixels;
    public int x;
    public int y;
    public int frameW;
    public int frameH;
    public int[] bounds;
    public byte side;
    public boolean followUpDone;
    /** 1 fades the unit out when its statuses down it. */
    public int deathStyle;
    /** Direction an effect faces, from the effect file. */
    public int facing;
    public int baseY;
    public int height;

    /**
     * Brings the unit in line with its record: loads its sprite once, keeps HP and MP in range and
     * sets the state from HP. A monster that is down is hidden.
     */
    public void reset() {
        if (template.spritePath == null)
            template.setImages(side);
        if (sprite == null) {
            sprite = BattleCanvas.loadSprite(null, "", template.spritePath, frameW, frameH);
            sprite.setPosition(x, y);
        }
        baseY = y;
        height = sprite.getHeight();
        deathStyle = side == 1 ? 1 : 0;
        if (template.hp < 0)
            template.hp = 0;
        if (template.hp > maxHp())
            template.hp = maxHp();
        if (template.mp < 0)
            template.mp = 0;
        if (template.mp > maxMp())
            template.mp = maxMp();
        if (template.hp == 0) {
            state = 2;
            states.removeAllElements();
            if (side == 1)
                sprite.setVisible(false);
        } else if (state != 3) {
            state = template.hp * 4 <= maxHp() ? 1 : 0;
        }
    }

    /** Ends the unit's action: back to its place, out of the casting pose. */
    public void finishAction() {
        if (state == 3)
            state = 0;
        sprite.setPosition(x, y);
        reset();
    }

    /** Moves the unit for its action. */
    public void setPosition(int px, int py) {
        sprite.setPosition(px, py);
    }

    public int maxHp() {
        return template.maxHp;
    }

    public int maxMp() {
        return template.maxMp;
    }

    /** Turn-order value; never 0. */
    public int speed() {
        return template.speed > 0 ? template.speed : 1;
    }
}
