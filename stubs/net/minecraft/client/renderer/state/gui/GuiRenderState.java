// Stand-in for the game's collected GUI draw state (host; not rebuilt): elements and picture-in-picture states in strata, drawn in order.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState
{
    private final List<List<GuiElementRenderState>> strata = new ArrayList<>();
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public GuiRenderState()
    {
        this.strata.add(new ArrayList<>());
    }

    /** Later elements go into a new stratum, drawn above everything before it. */
    public void nextStratum()
    {
        this.strata.add(new ArrayList<>());
    }

    public void submitGuiElement(GuiElementRenderState element)
    {
        this.strata.get(this.strata.size() - 1).add(element);
    }

    public void submitPicturesInPictureState(PictureInPictureRenderState state)
    {
        this.picturesInPicture.add(state);
    }

    /** Every element, stratum by stratum, in submission order. */
    public void forEachElement(Consumer<GuiElementRenderState> action)
    {
        for (List<GuiElementRenderState> stratum : this.strata)
        {
            stratum.forEach(action);
        }
    }

    public void forEachPictureInPicture(Consumer<PictureInPictureRenderState> action)
    {
        this.picturesInPicture.forEach(action);
    }

    /** Forgets everything submitted. */
    public void reset()
    {
        this.strata.clear();
        this.strata.add(new ArrayList<>());
        this.picturesInPicture.clear();
    }
}
