package braridor.bbs_mod.ui.film.replays;

import java.util.List;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.cubic.ik.RigMechanik;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;

import net.minecraft.client.main.Main;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rig tab of the film panel on a replay wearing the test model "rigbein" (assets/models/rigbein:
 * a two-bone leg with an IK chain and a pole, a target moved by drivers and held by a location limit,
 * one slider "Reach").
 */
class UIRigReiterTest
{
    UIFilmPanel panel;
    ModelForm form = new ModelForm();

    @BeforeEach
    void rigImFilm() throws Exception
    {
        this.panel = Bedienung.neuerFilm(Bedienung.dashboard(), "rig_film");
        this.form.model.set("rigbein");
        this.panel.replayEditor.replaysList.replays.addReplay();
        this.panel.replayEditor.getReplay().form.set(this.form);
        this.panel.getController().createEntities();
        this.panel.preview.seitenleiste.show("Rig");
        Main.input("tick 1");
    }

    @AfterEach
    void reglerZurueck()
    {
        UIRigRegler.mechanikVon(this.entity()).treiber.regler.reset();
        this.panel.preview.seitenleiste.show("Properties");
    }

    IEntity entity()
    {
        return this.panel.getController().getCurrentEntity();
    }

    static <T> T finde(UIElement element, Class<T> type)
    {
        for (IUIElement child : element.getChildren())
        {
            T found = type.isInstance(child) ? type.cast(child) : child instanceof UIElement e ? finde(e, type) : null;

            if (found != null)
            {
                return found;
            }
        }

        return null;
    }

    Vector3f spitze()
    {
        FormUtilsClient.render(this.form, new FormRenderingContext());

        BOBJArmature arm = UIRigRegler.armaturVon(this.entity());

        return arm.bones.get("unten").mat.transformPosition(new Vector3f(0F, 1F, 0F));
    }

    /** Reach 1 drives the target to x 0.5, the limit holds it at 0.3, and the chain reaches it bent toward the pole. */
    @Test
    void reglerTreibtZielUndDieIKKetteErreichtEs()
    {
        UITrackpad reach = finde(this.panel.preview.seitenleiste, UITrackpad.class);

        Bedienung.klick(reach);
        Main.input("type 1");
        Main.input("key ENTER");

        assertTrue(new Vector3f(0.3F, 1.2F, 0F).distance(this.spitze()) < 1e-3F);
        assertTrue(UIRigRegler.armaturVon(this.entity()).bones.get("unten").mat.getTranslation(new Vector3f()).z > 0.2F);
    }

    /** An unknown constraint type and a driver expression that does not parse are counted and skipped (the driver gives 0). */
    @Test
    void unbekannterZwangUndKaputterAusdruckWerdenGezaehlt()
    {
        RigMechanik mechanik = UIRigRegler.mechanikVon(this.entity());

        this.spitze();

        assertEquals(1, mechanik.unbekannt.get("WACKELN"));
        assertTrue(mechanik.treiber.unbekannt.containsKey("SCRIPTED:0.2 + * 1"));
        assertEquals(0F, UIRigRegler.armaturVon(this.entity()).bones.get("ziel").mat.getTranslation(new Vector3f()).z);
    }

    /** The model file's arm_ik line becomes the IK chain of the form, which had none of its own. */
    @Test
    void armIkZeileWirdZurKetteDerForm()
    {
        MapType kette = this.form.ik.get().getList("chains").getMap(0);

        assertEquals(List.of("unten", "ziel", "pol"), List.of(kette.getString("tip"), kette.getString("target"), kette.getString("pole")));
    }
}
