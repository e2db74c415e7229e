package unnamed;

/**
 * Game options. debugMode comes from the system property rpg.debug=true.
 */
public final class Settings {
    /** Enables the debug keys: GAME_B ends the battle, GAME_D refills HP and MP. */
    public static boolean debugMode = "true".equals(System.getProperty("rpg.debug"));
    /** When set, no unit pixels are loaded for the hit and fade effects. */
    public static boolean noImages = false;
    /** When set, a unit's pixels are loaded once and kept. */
    public static boolean cacheImages = false;
}
