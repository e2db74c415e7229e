package unnamed;

/**
 * The game's shared state that the battle reads: the progress (game flags) table.
 */
public final class Globals {
    public static Progress progress;
}
