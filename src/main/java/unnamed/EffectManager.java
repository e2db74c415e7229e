/*
 * Draws one action's effect frame by frame. play records the frame total, the target type and the
 * target index, and clears the shared anchor cache. Each draw call then turns the caller's
 * frames-left count into a frame index, paints the effect sprite at the target anchors and
 * overlays the hit flashes. The ally overload adds the actor's pose; the monster overload shakes
 * the hit allies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the running action's effect: the effect sprite over its targets, the hit monsters
 * flashing with their tinted pixels, and the acting ally's pose or the hit allies shaking.
 */
public final class EffectManager {
    private static EffectManager manager;

    /** Set: the effect is drawn over each target; clear: once, over the middle of the targets. */
    private boolean overTargets;
    /**
     * Frame count of the effect, taken from effectParams[0]; the frame index runs upward from 0 as
     * the caller's frames-left count falls.
     */
    private int total;
    private int targetType;
    private int targetIndex;

    public static EffectManager instance() {
        if (manager == null)
            manager = new EffectManager();
        return manager;
    }

    /** Starts effect effectNo, which BattleCanvas.loadEffectConfig has just read. */
    public void play(int effectNo, boolean overTargets) {
        BattleCanvas bc = BattleCanvas.instance;
        this.overTargets = overTargets;
        this.total = bc.effectParams[0];
        this.targetType = bc.targetType;
        this.targetIndex = bc.activeUnit.targetIndex;
        // Clears the cached anchors, so the first draw of this action rebuilds them from the new
        // targets.
        Renderer.anchors = null;
    }

    /** An ally acts: sub is its pose sprite, drawn at the ally. */
    public void draw(Graphics g, int left, int index, int facing, Actor[] allies, Actor[] monsters, Sprite sub, Sprite main, int[][] pixels, boolean[] hits) {
        int frame = drawCommon(g, left, facing, allies, monsters, main, pixels, hits);
        if (sub != null) {
            sub.setFrame(frame % sub.getRawFrameCount());
            sub.setPosition(allies[index].sprite.getX(), allies[index].sprite.getY());
            sub.paint(g);
        }
    }

    /** A monster acts: allySprites are copies of the targeted allies' sprites, shaken when hit. */
    public void draw(Graphics g, int left, int index, int facing, Actor[] allies, Actor[] monsters, Sprite[] allySprites, Sprite main, int[][] pixels, boolean[] hits) {
        int frame = drawCommon(g, left, facing, allies, monsters, main, pixels, hits);
        if (allySprites == null || frame % 2 == 0)
            return;
        boolean single = targetType == 1 || targetType == 3 || targetType == 7;
        for (int i = 0; i < allies.length; i++) {
            // Single-target types draw only the target, which uses slot 0 of hits and allySprites.
            // Otherwise only the all-ally types 2 and 4 draw every ally, each in the slot of its
            // own index.
            if (single ? i != targetIndex : targetType != 2 && targetType != 4)
                continue;
            int slot = single ? 0 : i;
            if (!hits[slot] || allySprites[slot] == null)
                continue;
            allySprites[slot].setFrame(allies[i].sprite.getFrame() % allySprites[slot].getRawFrameCount());
            // Drawn 2 px to the right on odd frames only, so a hit ally appears to shake.
            allySprites[slot].setPosition(allies[i].sprite.getX() + 2, allies[i].sprite.getY());
            allySprites[slot].paint(g);
        }
    }

    private int drawCommon(Graphics g, int left, int facing, Actor[] allies, Actor[] monsters, Sprite main, int[][] pixels, boolean[] hits) {
        // Counts up as left counts down: with total 8, left 8 gives frame 0 and left 3 gives frame
        // 5. A left above total clamps to 0.
        int frame = total - left;
        if (frame < 0)
            frame = 0;
        if (Renderer.anchors == null)
            Renderer.anchors = anchors(allies, monsters);
        // With an empty anchor list the sprite is skipped, which also keeps the average below from
        // dividing by zero.
        if (main != null && Renderer.anchors.length > 0) {
            main.setFrame(frame % main.getRawFrameCount());
            main.setTransform(facing == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
            if (overTargets) {
                for (int i = 0; i < Renderer.anchors.length; i++)
                    paintAt(g, main, Renderer.anchors[i][0], Renderer.anchors[i][1]);
            } else {
                int x = 0, y = 0;
                for (int i = 0; i < Renderer.anchors.length; i++) {
                    x += Renderer.anchors[i][0];
                    y += Renderer.anchors[i][1];
                }
                // Integer average of the anchors: targets centred at (40,50) and (80,70) put the
                // effect at (60,60).
                paintAt(g, main, x / Renderer.anchors.length, y / Renderer.anchors.length);
            }
        }
        // hit monsters flash on every other frame
        if (frame % 2 == 1 && (targetType == 5 || targetType == 6)) {
            for (int i = 0; i < monsters.length; i++) {
                // Type 5 reports its one result in hits[0]; type 6 has one result per monster
                // index.
                boolean hit = targetType == 5 ? i == targetIndex && hits[0] : hits[i];
                Sprite s = monsters[i].sprite;
                if (hit && pixels[i] != null && s.isVisible())
                    g.drawRGB(pixels[i], 0, s.getWidth(), s.getX(), s.getY(), s.getWidth(), s.getHeight(), true);
            }
        }
        return frame;
    }

    private static void paintAt(Graphics g, Sprite s, int cx, int cy) {
        s.setPosition(cx - s.getWidth() / 2, cy - s.getHeight() / 2);
        s.paint(g);
    }

    /** Centre of each target's sprite. */
    private int[][] anchors(Actor[] allies, Actor[] monsters) {
        Actor[] side = targetType == 5 || targetType == 6 ? monsters : allies;
        boolean single = targetType == 1 || targetType == 3 || targetType == 5 || targetType == 7;
        int n = 0;
        // Two passes: the first counts the matches to size the array and the second fills it, so
        // both must use the same test.
        for (int i = 0; i < side.length; i++)
            if (single ? i == targetIndex : side[i].sprite.isVisible())
                n++;
        int[][] points = new int[n][];
        n = 0;
        for (int i = 0; i < side.length; i++) {
            if (single ? i == targetIndex : side[i].sprite.isVisible()) {
                Sprite s = side[i].sprite;
                points[n++] = new int[]{s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2};
            }
        }
        return points;
    }
}
