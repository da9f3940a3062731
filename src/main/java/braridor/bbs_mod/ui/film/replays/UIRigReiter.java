/*
 * Side-panel tab that stacks two sections, rig sliders above and layer buttons below, and
 * refreshes both in auffrischen. A refresh first updates the layers. Then, when a film panel is
 * open, it points RigCtrl at the current entity and passes that entity and the replay's model pose
 * to the slider panel. Last, it shows or hides the slider section to match whether that panel has
 * any content.
 */
package braridor.bbs_mod.ui.film.replays;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.cubic.ik.RigCtrl;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.UISeitenleiste;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UISection;

/**
 * Rig-Reiter im Seitenpanel, in zwei Abschnitte geteilt: Hauptregler und
 * Lagen. Erzeugt wird er ueber UIRigReiter.neu().
 */
public class UIRigReiter extends UIElement implements UISeitenleiste.Auffrischbar
{
    private final UIRigLagen lagen = new UIRigLagen();
    private final UIRigRegler regler = new UIRigRegler();

    public static UIElement neu()
    {
        return new UIRigReiter();
    }

    public UIRigReiter()
    {
        this.column(4).vertical().stretch();

        UISection oben = new UISection(IKey.raw("Rig Main Properties"));
        UISection unten = new UISection(IKey.raw("Rig Layers"));

        oben.fields.add(this.regler);
        unten.fields.add(this.lagen);

        this.add(oben, unten);
        this.auffrischen();
    }

    @Override
    public void auffrischen()
    {
        // Layers are refreshed first, even when no film panel is open.
        this.lagen.aktualisiere();

        UIFilmPanel panel = BBSModClient.getDashboard() == null
            ? null
            : BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel filmPanel ? filmPanel : null;

        if (panel == null)
        {
            return;
        }

        Replay replay = panel.replayEditor.getReplay();

        /* The rig's controls (and with them its layers) are read from the picked replay's model */
        RigCtrl.fuerEntity(panel.getController().getCurrentEntity());

        // The pose is null when the replay's form is not a ModelForm; snap then does nothing.
        this.regler.aktualisiere(panel.getController().getCurrentEntity(),
            replay != null && replay.form.get() instanceof ModelForm mf ? mf.pose.get() : null);

        /* Keine Regler: den Abschnitt der Hauptregler ausblenden */
        boolean leer = this.regler.getChildren().isEmpty() || this.regler.area.h <= 0;
        // The first child is the slider section added in the constructor.
        UISection oben = this.getChildren().isEmpty() ? null
            : this.getChildren().get(0) instanceof UISection sec ? sec : null;

        // Visibility is toggled, and the layout resized, only when it disagrees with the empty
        // state.
        if (oben != null && oben.isVisible() == leer)
        {
            oben.setVisible(!leer);
            this.resize();
        }
    }
}
