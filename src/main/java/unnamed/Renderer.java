package unnamed;

/**
 * Frame cache of the running effect: EffectManager keeps each target's anchor {x, y} here for the
 * frames of one action. The round frees it when the action ends.
 */
public final class Renderer {
    public static int[][] anchors;
}
