package com.norraria.blendertransform;

import com.norraria.bbstools.client.fracture.FractureRenderContext;

import braridor.bbs_mod.forms.renderers.FormRenderingContext;

/**
 * Merkt sich die Entity des gerade gerenderten Formkontexts fuer den
 * {@link FractureRenderContext} und legt sie danach wieder ab.
 */
public final class FrakturKontextLogik
{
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
    }

    /**
     * Always pops, without checking whether merken pushed.
     */
    public static void ablegen()
    {
        FractureRenderContext.pop();
    }
}
