package braridor.bbs_mod.forms.renderers;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

/* Vergibt eindeutige Anzeige-Kennungen fuer Entitaeten, die nur zur Vorschau
 * gezeichnet werden. Die IDs sind negativ und zaehlen abwaerts, damit sie nicht
 * mit realen (positiven) Entitaets-IDs kollidieren. */
public final class AnzeigeEntity
{
    private static final AtomicInteger NAECHSTE = new AtomicInteger(-1);

    /* Vergibt eine frische negative ID, um ein Kollidieren mit realen
     * Entitaets-IDs zu vermeiden */
    public static void kennungGeben(Entity entitaet)
    {
        if (entitaet != null)
        {
            // The first call hands out -1, then -2, and so on. A null entity consumes no ID. The
            // atomic counter keeps IDs unique across threads.
            entitaet.setId(NAECHSTE.getAndDecrement());
        }
    }

    private AnzeigeEntity()
    {}
}
