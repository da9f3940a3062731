package com.norraria.bbstools.sonden;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messregister, das die eingetragenen Zeichnungen sammelt; der Client setzt es beim Start in
 * {@link Messregister#HALTER}.
 */
public final class Sammelregister implements Messregister
{
    private final List<IFeatureDebugger> features = new CopyOnWriteArrayList<>();

    @Override
    public void feature(IFeatureDebugger feature)
    {
        this.features.add(feature);
    }

    @Override
    public Iterable<IFeatureDebugger> alle()
    {
        return this.features;
    }
}
