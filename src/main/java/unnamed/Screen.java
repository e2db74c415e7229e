package unnamed;

/**
 * The game screen's origin and size, set by the MIDlet from its full-screen canvas.
 */
public final class Screen {
    public static int originX = 0;
    public static int originY = 0;
    public static int width = 176;
    public static int height = 220;
}
