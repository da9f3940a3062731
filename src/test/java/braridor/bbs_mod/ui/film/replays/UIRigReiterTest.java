package braridor.bbs_mod.ui.film.replays;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;


import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.cubic.ik.RigCtrl;
import braridor.bbs_mod.cubic.ik.RigMechanik;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.UIOutlinerNano;
import braridor.bbs_mod.ui.forms.UIFormPalette;
import braridor.bbs_mod.ui.forms.UIFormSearchList;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.pose.Pose;

import net.minecraft.client.main.Main;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rig tab of the film panel on a replay wearing a test model of assets/models: "rigbein" (a
 * two-bone leg with an IK chain and a pole, a target moved by drivers and held by a location limit,
 * one slider "Reach") or "rigarm" (the bone "arm" copies "fk", and "ik" as far as the slider "ik_fk"
 * lets it).
 */
class UIRigReiterTest
{
    UIFilmPanel panel;
    ModelForm form = new ModelForm();

    void oeffne(String model) throws Exception
    {
        this.panel = Bedienung.neuerFilm(Bedienung.dashboard(), "rig_film");
        this.form.model.set(model);
        this.panel.replayEditor.replaysList.replays.addReplay();
        this.panel.replayEditor.getReplay().form.set(this.form);
        this.panel.getController().createEntities();
        this.panel.preview.seitenleiste.show("Rig");
        Main.input("tick 1");
    }

    @AfterEach
    void reglerZurueck()
    {
        this.mechanik().treiber.regler.reset();
        this.mechanik().treiber.bild = 0F;
        RigCtrl.lagen().clear();
        RigCtrl.lagenReihen().clear();
        RigCtrl.leeren();
        this.panel.preview.seitenleiste.show("Properties");
    }

    RigMechanik mechanik()
    {
        return UIRigRegler.mechanikVon(this.panel.getController().getCurrentEntity());
    }

    /** Draws the form (which poses its model) and gives the world matrix of the bone. */
    Matrix4f knochen(String name)
    {
        FormUtilsClient.render(this.form, new FormRenderingContext().set(null, null, new PoseStack(), 0, 0, 0F));

        return UIRigRegler.armaturVon(this.panel.getController().getCurrentEntity()).bones.get(name).mat;
    }

    static void nahe(Vector3f soll, Vector3f ist, float toleranz)
    {
        assertTrue(soll.distance(ist) < toleranz, "erwartet " + soll + ", ist " + ist);
    }

    /** Reach 1 drives the target to x 0.5, the limit holds it at 0.3, and the chain reaches it bent toward the pole. */
    @Test
    void reglerTreibtZielUndDieIKKetteErreichtEs() throws Exception
    {
        this.oeffne("rigbein");
        Bedienung.klick(this.panel.preview.seitenleiste.getChildren(UITrackpad.class).get(0));
        Main.input("type 1");
        Main.input("key ENTER");

        nahe(new Vector3f(0.3F, 1.2F, 0F), this.knochen("unten").transformPosition(new Vector3f(0F, 1F, 0F)), 1e-3F);
        assertTrue(this.knochen("unten").getTranslation(new Vector3f()).z > 0.2F);
    }

    /** An unknown constraint type and a driver expression that does not parse are counted and skipped (the driver gives 0). */
    @Test
    void unbekannterZwangUndKaputterAusdruckWerdenGezaehlt() throws Exception
    {
        this.oeffne("rigbein");

        assertEquals(0F, this.knochen("ziel").getTranslation(new Vector3f()).z);
        assertEquals(1, this.mechanik().unbekannt.get("WACKELN"));
        assertTrue(this.mechanik().treiber.unbekannt.containsKey("SCRIPTED:0.2 + * 1"));
    }

    /** The model file's arm_ik line becomes the IK chain of the form, which had none of its own. */
    @Test
    void armIkZeileWirdZurKetteDerForm() throws Exception
    {
        this.oeffne("rigbein");

        MapType kette = this.form.ik.get().getList("chains").getMap(0);

        assertEquals(List.of("unten", "ziel", "pol"), List.of(kette.getString("tip"), kette.getString("target"), kette.getString("pole")));
    }

    /** The drivers' frame is the replay's tick: the film at tick 20 draws the actor, and "frame / 10" lifts the handle to 2. */
    @Test
    void bildDerTreiberIstDerTickDesReplays() throws Exception
    {
        this.oeffne("rigbein");
        this.panel.setCursor(20);
        Main.input("tick 1");

        /* The tick's frame drew the actor */
        IEntity actor = this.panel.getController().getCurrentEntity();

        this.panel.setCursor(0);

        assertEquals(2F, UIRigRegler.armaturVon(actor).bones.get("griff").mat.getTranslation(new Vector3f()).y, 1e-4F);
    }

    /**
     * A model dropped onto the editor, its rig file put beside it, is picked for a new replay with
     * the outliner's "Pick form..." from the form palette: the replay's actor wears it, and the rig
     * tab's "-> FK" snaps its pose.
     */
    @Test
    void abgelegtesModellWirdUeberPickFormGewaehlt() throws Exception
    {
        Path quelle = Files.createTempDirectory("rigdrop");

        Bedienung.dashboard();

        File ordner = BBSMod.getAssetsPath("models/Rigdrop");

        try
        {
            Files.copy(this.getClass().getResourceAsStream("/assets/assets/models/rigarm/model.bobj"), quelle.resolve("Rigdrop.bobj"));
            Main.input("drop " + quelle.resolve("Rigdrop.bobj"));
            Files.copy(this.getClass().getResourceAsStream("/assets/assets/models/rigarm/rig.json"), new File(ordner, "rig.json").toPath());

            this.panel = Bedienung.neuerFilm(Bedienung.dashboard(), "rig_film");
            this.panel.replayEditor.replaysList.replays.addReplay();
            this.panel.preview.seitenleiste.show("Outliner");
            Main.input("tick 1");

            /* Rows: film, camera, the replay */
            int[] zeile = Bedienung.zonenPunkt(this.panel.preview.seitenleiste.getChildren(UIOutlinerNano.class).get(0), "zeile2", 0.5F);

            Main.input("click " + zeile[0] + " " + zeile[1] + " 1");
            Bedienung.waehle(this.panel.dashboard, "Pick form...");

            UIFormSearchList liste = this.panel.dashboard.overlay.getChildren(UIFormPalette.class).get(0).list;
            int reihe = liste.getList().stream().map(Form::getDisplayName).toList().indexOf("Rigdrop");

            /* the installed models come after the extra forms, below the fold */
            Main.input("scroll " + liste.area.mx() + " " + liste.area.my() + " -10");
            Bedienung.klick(liste.area.x + 10, liste.area.y + reihe * UIFormSearchList.ROW_HEIGHT - (int) liste.scroll.getScroll() + 12);
            this.form = (ModelForm) this.panel.replayEditor.getReplay().form.get();

            assertSame(this.form, this.panel.getController().getCurrentEntity().getForm());

            this.panel.preview.seitenleiste.show("Rig");
            Main.input("tick 1");
            this.form.pose.get().get("ik").translate.set(0F, 0F, 1F);
            this.knochen("arm");
            Bedienung.klick(this.knoepfe("-> FK").get(0));

            nahe(new Vector3f(0F, 0F, 1F), this.form.pose.get().get("fk").translate, 1e-4F);
        }
        finally
        {
            try (Stream<Path> dateien = Files.walk(ordner.toPath()))
            {
                dateien.sorted(Comparator.reverseOrder()).forEach((p) -> p.toFile().delete());
            }
        }
    }

    /** The rig file's layer "Arm" is a button of the rig tab; a click hides the controls in that layer. */
    @Test
    void lagenKnopfVerstecktDieSteuerungenDerLage() throws Exception
    {
        this.oeffne("rigarm");

        UIButton knopf = this.knoepfe("Arm").get(0);
        UIScrollView roll = (UIScrollView) this.panel.preview.seitenleiste.getChildren(UIRigReiter.class).get(0).getParent();

        /* the layers sit below the fold of the tab */
        Main.input("scroll " + roll.area.mx() + " " + roll.area.my() + " -10");
        Bedienung.klick(knopf.area.mx(), knopf.area.my() - (int) roll.scroll.getScroll());
        Main.input("scroll " + roll.area.mx() + " " + roll.area.my() + " 10");

        assertFalse(RigCtrl.sichtbar(RigCtrl.fuerEntity(this.panel.getController().getCurrentEntity()).get(0)));
    }

    /** Back on a model whose rig file was read before, the layer rows are its own again. */
    @Test
    void lagenReihenGehoerenWiederDemModell() throws Exception
    {
        this.oeffne("rigarm");
        RigCtrl.fuer(UIRigRegler.armaturVon(this.panel.getController().getCurrentEntity()), "rigbein");
        RigCtrl.fuerEntity(this.panel.getController().getCurrentEntity());

        assertEquals(List.of(new RigCtrl.Lage("arm", 1, "Arm")), RigCtrl.lagenReihen());
    }

    List<UIButton> knoepfe(String label)
    {
        return this.panel.preview.seitenleiste.getChildren(UIButton.class).stream().filter((b) -> b.label.get().equals(label)).toList();
    }

    /** "-> FK" puts the FK bone where the IK bone is, then switches the slider to FK. */
    @Test
    void snapNachFkUebernimmtDieIkLage() throws Exception
    {
        this.oeffne("rigarm");
        this.form.pose.get().get("ik").translate.set(0F, 0F, 1F);
        /* the frame drawn before the click */
        this.knochen("arm");
        Bedienung.klick(this.knoepfe("-> FK").get(0));

        nahe(new Vector3f(0F, 0F, 1F), this.form.pose.get().get("fk").translate, 1e-4F);
        assertEquals(0F, this.mechanik().treiber.regler.wertVon("schalter", "ik_fk", -1F));
    }

    /** With a second replay of the same model picked, "-> FK" snaps that replay's pose, not the first one's. */
    @Test
    void snapNachFkTrifftDasNeuGewaehlteReplay() throws Exception
    {
        this.oeffne("rigarm");

        ModelForm erste = this.form;

        this.form = new ModelForm();
        this.form.model.set("rigarm");
        this.panel.replayEditor.replaysList.replays.addReplay();
        this.panel.replayEditor.getReplay().form.set(this.form);
        this.panel.getController().createEntities();
        Main.input("tick 1");
        this.form.pose.get().get("ik").translate.set(0F, 0F, 1F);
        this.knochen("arm");
        Bedienung.klick(this.knoepfe("-> FK").get(0));

        nahe(new Vector3f(0F, 0F, 1F), this.form.pose.get().get("fk").translate, 1e-4F);
        nahe(new Vector3f(), erste.pose.get().get("fk").translate, 1e-4F);
    }

    /** The bake button under "-> FK" does the same on every pose keyframe of the replay. */
    @Test
    void backenSchnapptJedenPoseKeyframe() throws Exception
    {
        this.oeffne("rigarm");

        KeyframeChannel<Pose> kanal = this.panel.replayEditor.getReplay().properties.getOrCreate(this.form, "pose");
        Pose a = new Pose();
        Pose b = new Pose();

        a.get("ik").translate.set(0F, 0F, 1F);
        b.get("ik").translate.set(0F, 2F, 0F);
        kanal.insert(0, a);
        kanal.insert(10, b);
        Bedienung.klick(this.knoepfe("Action").get(0));

        nahe(new Vector3f(0F, 0F, 1F), kanal.getKeyframes().get(0).getValue().get("fk").translate, 1e-4F);
        nahe(new Vector3f(0F, 2F, 0F), kanal.getKeyframes().get(1).getValue().get("fk").translate, 1e-4F);
    }
}
