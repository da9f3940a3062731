package com.norraria.blendertransform;

import braridor.bbs_mod.selectors.ISelectorOwnerProvider;

/**
 * Aktualisiert den Selektor-Besitzer einer Entity.
 */
public final class AuswahlBesitzerLogik
{
    private AuswahlBesitzerLogik() {}

    /**
     * Ruft {@code update()} am Besitzer, wenn die Entity einen hat;
     * sonst passiert nichts.
     */
    public static void besitzerAktualisieren(Object entity)
    {
        // Entities that are not owner providers are ignored.
        if (entity instanceof ISelectorOwnerProvider anbieter)
        {
            // Assumes the provider returns a non-null owner.
            anbieter.getOwner().update();
        }
    }
}
