package com.norraria.blendertransform;

import com.norraria.bbstools.client.fracture.FractureRenderContext;

import braridor.bbs_mod.forms.renderers.FormRenderingContext;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Merkt sich die Entity des gerade gerenderten Formkontexts fuer den
 * {@link FractureRenderContext} und legt sie danach wieder ab.
 */
public final class FrakturKontextLogik
{
    private static final Deque<Boolean> GEMERKT = new ArrayDeque<>();

    private FrakturKontextLogik()
    {}

    /**
     * Pushes the entity for FractureRenderContext before a form renders. A null context pushes
     * nothing.
     */
    public static void merken(FormRenderingContext kontext)
    {
        if (kontext != null)
        {
            FractureRenderContext.push(kontext.entity);
        }
        GEMERKT.push(kontext != null);
    }

    /**
     * Pops only if the matching merken call pushed.
     */
    public static void ablegen()
    {
        if (Boolean.TRUE.equals(GEMERKT.poll()))
        {
            FractureRenderContext.pop();
        }
    }
}
