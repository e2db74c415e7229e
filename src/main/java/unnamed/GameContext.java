package unnamed;

import java.util.Random;

/**
 * Shared random source, screen offsets and the battle screen layout (176x200 drawing area).
 */
public interface GameContext {
    Random random = new Random();

    /** Offset of the battle field on the screen; every unit position carries it. */
    int offsetX = 0;
    int offsetY = 0;

    /** Top-left of the banner (the battle backdrop). */
    int BANNER_X = 0;
    int BANNER_Y = 0;

    /** Top-left of the 176x220 area the loading stripes cover. */
    int SCREEN_X = 0;
    int SCREEN_Y = 0;

    /** Lower panel (battle_state_bg.png). */
    int PANEL_X = 0;
    int PANEL_Y = 158;

    /** MP cost box of the skill list (battle_mp_bg.png), in the cell a 3-skill page leaves free. */
    int COST_X = 138;
    int COST_Y = 182;

    /** Message box x, y, then the text's top-centre x, y. */
    int[] MESSAGE_LAYOUT = {0, 0, 88, 3};

    /** Command bar x, y; first command highlight x, y; round overlay x, y. */
    int[] COMMAND_LAYOUT = {0, 140, 5, 143, 0, 140};

    /**
     * One ally column (60 px apart): portrait x, y; bar frame x, y; HP number (right edge) x, y; unused x, y;
     * HP bar x, y; MP number x, y; unused x, y; MP bar x, y.
     */
    int[] UNIT_LAYOUT = {3, 160, 3, 179, 57, 180, 0, 0, 4, 188, 57, 190, 0, 0, 4, 198};

    /**
     * List cell (88x19 apart): highlight x, y; icon x, y; name x, y; selected skill's cost (right edge) x, y;
     * item count (right edge) x, y.
     */
    int[] LIST_LAYOUT = {15, 160, 16, 161, 31, 160, 172, 184, 101, 166};

    /** Up arrow x, y; down arrow x, y (left of the list, inside the panel). */
    int[] ARROW_LAYOUT = {0, 160, 0, 186};
}
