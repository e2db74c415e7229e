package unnamed;

/**
 * Music switch and level for the MMAPI players.
 */
public final class AudioSettings {
    public static boolean enabled = true;
    public static int level = 60;

    /** Volume for VolumeControl.setLevel, 0 to 100. */
    public static int volume() {
        return level < 0 ? 0 : level > 100 ? 100 : level;
    }
}
