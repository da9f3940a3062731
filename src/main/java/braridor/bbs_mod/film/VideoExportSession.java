package braridor.bbs_mod.film;

import braridor.bbs_mod.client.BBSRendering;

/**
 * Ob gerade ein Film als Video exportiert wird: von der Uebernahme der Exportgroesse bis zum Ende
 * des Exports.
 */
public final class VideoExportSession
{
    private VideoExportSession()
    {}

    public static boolean laeuftExport()
    {
        return BBSRendering.isCustomSize();
    }
}
