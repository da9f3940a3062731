/*
 * Scroll for a grid, where each row of scrollItemSize pixels holds spalten items, so length and
 * hit-testing work per row.
 */
package braridor.bbs_mod.ui.dashboard.list;

import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.Scroll;

public class RasterScroll extends Scroll
{
    public int spalten = 1;

    public RasterScroll(Area area, int kachelHoehe)
    {
        super(area, kachelHoehe);
    }

    @Override
    public void setSize(int items)
    {
        int s = Math.max(1, spalten);

        // Rows round up: 7 items in 3 columns make 3 rows.
        this.scrollSize = ((items + s - 1) / s) * this.scrollItemSize;
    }

    @Override
    public int getIndex(int x, int y)
    {
        int s = Math.max(1, spalten);
        int breite = Math.max(1, area.w / s);
        int spalte = (x - area.x) / breite;

        if (spalte < 0 || spalte >= s)
        {
            return -1;
        }

        int zeile = (y - area.y + (int) this.getScroll()) / this.scrollItemSize;

        // Row-major: row 2, column 1 in 3 columns gives index 7.
        return zeile * s + spalte;
    }
}
