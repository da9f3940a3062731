/*
 * Checks that a player's morph form survives a save through SpielerFormSpeichernLogik into a tag
 * output and a load back into a fresh morph. It also checks the empty cases: saving a morph
 * without a form adds no "BBSMorph" entry, and loading a tag without one leaves an existing form
 * in place. The first test reaches the logic by class and method name through KernelBruecke.rufe,
 * and the second calls its static methods directly.
 */
package com.norraria.bbstools.kernel.logik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.morphing.IMorphProvider;
import braridor.bbs_mod.morphing.Morph;
import braridor.bbs_mod.ui.Bedienung;

import com.norraria.bbstools.kernel.KernelBruecke;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

/**
 * A player's morph form is saved with the player and read back (through the hooks the player
 * mixin calls).
 */
class SpielerFormSpeichernLogikTest
{
    @Test
    void morphFormWirdGespeichertUndGeladen()
    {
        Bedienung.dashboard();

        Morph morph = new Morph();
        LabelForm form = new LabelForm();

        form.text.set("Hallo");
        morph.setForm(form);

        TagValueOutput ausgabe = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);

        // The provider lambda hands schreiben the morph to save, and ausgabe collects what it
        // writes.
        KernelBruecke.rufe("SpielerFormSpeichernLogik", "schreiben", (IMorphProvider) () -> morph, ausgabe);

        CompoundTag gespeichert = ausgabe.buildResult();
        // The loading morph starts with no form, so the text asserted below can only come from the
        // saved tag.
        Morph geladen = new Morph();

        // The saved tag is wrapped for reading with no lookup context (null) and a reporter that
        // drops problems.
        KernelBruecke.rufe("SpielerFormSpeichernLogik", "lesen", (IMorphProvider) () -> geladen, TagValueInput.create(ProblemReporter.DISCARDING, null, gespeichert));

        assertEquals("Hallo", ((LabelForm) geladen.getForm()).text.get());
    }

    @Test
    void ohneFormBleibtNichtsGespeichertUndDieFormUnveraendert()
    {
        TagValueOutput ausgabe = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);

        // Morph::new as the provider yields a morph with no form, so schreiben has nothing to
        // store.
        SpielerFormSpeichernLogik.schreiben((IMorphProvider) Morph::new, ausgabe);

        assertFalse(ausgabe.buildResult().contains("BBSMorph"));

        Morph morph = new Morph();
        LabelForm form = new LabelForm();

        morph.setForm(form);
        // An empty tag holds no "BBSMorph" entry, and assertSame then shows that lesen kept the
        // very same form instance rather than replacing or clearing it.
        SpielerFormSpeichernLogik.lesen((IMorphProvider) () -> morph, TagValueInput.create(ProblemReporter.DISCARDING, null, new CompoundTag()));

        assertSame(form, morph.getForm());
    }
}
