package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game flags table: one switch per story or stage flag.
 */
public final class Progress {
    public boolean[] switches;

    public Progress(int count) {
        switches = new boolean[count];
    }

    /**
     * Draws the table as a shaded panel with the numbers of the switches that are on, when shown is
     * set. The battle passes false, so it draws nothing over the battle.
     */
    public void draw(int x, int y, int w, int h, int alpha, Graphics g, int scrollX, int scrollY, boolean shown) {
        if (!shown)
            return;
        int[] shade = new int[w];
        for (int i = 0; i < w; i++)
            shade[i] = (alpha * 255 / 100) << 24;
        for (int row = 0; row < h; row++)
            g.drawRGB(shade, 0, w, x, y + row, w, 1, true);
        g.setColor(0xffffff);
        StringBuffer on = new StringBuffer();
        for (int i = 0; i < switches.length; i++)
            if (switches[i])
                on.append(i).append(' ');
        g.drawString(on.toString(), x + 2 - scrollX, y + 2 - scrollY, Graphics.TOP | Graphics.LEFT);
    }
}
