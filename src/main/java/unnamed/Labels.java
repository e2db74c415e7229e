/*
 * Fixed battle texts. Each method returns a constant string, and callers join several of them to
 * names or numbers, so their leading and trailing spaces matter.
 */
package unnamed;

/**
 * Texts shown by the battle screen.
 */
public final class Labels {
    /** One wide character; its width sets the message box's characters per line. */
    public static String sampleText() { return "W"; }
    public static String nameSuffix() { return "'s turn"; }
    public static String targetPrefix() { return "To: "; }
    public static String allPartyLabel() { return "All allies"; }
    public static String allEnemiesLabel() { return "All enemies"; }
    /**
     * Appended after a unit's name, hence the leading space.
     */
    public static String escapeSuccess() { return " escaped!"; }
    public static String escapeFailure() { return " could not escape!"; }
    public static String defeatMessage() { return "The party has fallen..."; }
    public static String getDeniedText() { return "Cannot choose that target."; }
    public static String noEscapeText() { return "There is no escape!"; }
    public static String criticalText() { return "Critical hit!"; }
    public static String victoryTitle() { return "Victory!"; }
    public static String dropPrefix() { return "Got "; }
    public static String expTitle() { return "EXP "; }
    public static String goldTitle() { return "Gold "; }
    /**
     * Placed between a unit's name and its new level, as in name + text + 5.
     */
    public static String levelUp() { return " reached level "; }
}
