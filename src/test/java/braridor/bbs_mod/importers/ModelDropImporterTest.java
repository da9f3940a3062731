package braridor.bbs_mod.importers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.ui.Bedienung;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Model files dropped onto the editor are installed under assets/models/&lt;name&gt;/.
 */
class ModelDropImporterTest
{
    @TempDir
    Path quelle;

    @BeforeEach
    void editorOffen()
    {
        Bedienung.dashboard();
    }

    @AfterEach
    void installierteWeg() throws IOException
    {
        for (String name : new String[] {"Ast", "Wald", "Wald_1"})
        {
            Path ordner = new File(BBSMod.getAssetsFolder(), "models/" + name).toPath();

            if (Files.exists(ordner))
            {
                try (Stream<Path> dateien = Files.walk(ordner))
                {
                    dateien.sorted(Comparator.reverseOrder()).forEach((p) -> p.toFile().delete());
                }
            }
        }
    }

    Path modell(String pfad) throws IOException
    {
        Path datei = this.quelle.resolve(pfad);

        Files.createDirectories(datei.getParent());
        Files.writeString(datei, "arm_name ast\narm_bone zweig - 1  1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1\n");

        return datei;
    }

    /** A dropped .bobj becomes the model of that name, which a model form then shows. */
    @Test
    void abgelegtesModellWirdInstalliertUndVonDerFormGeladen() throws IOException
    {
        Main.input("drop " + this.modell("Ast.bobj"));

        ModelForm form = new ModelForm();

        form.model.set("Ast");

        BOBJModel model = (BOBJModel) ModelFormRenderer.getModel(form).model;

        assertEquals("zweig", model.getArmature().orderedBones.get(0).name);
        assertTrue(new File(BBSMod.getAssetsFolder(), "models/Ast/config.json").isFile());
    }

    /** A generic file name takes its folder's name, and an installed model is never overwritten. */
    @Test
    void allgemeinerNameNimmtDenOrdnerUndBelegtNichtsDoppelt() throws IOException
    {
        Path datei = this.modell("Wald/output.bobj");

        Main.input("drop " + datei);
        Main.input("drop " + datei);

        assertTrue(new File(BBSMod.getAssetsFolder(), "models/Wald/model.bobj").isFile());
        assertTrue(new File(BBSMod.getAssetsFolder(), "models/Wald_1/model.bobj").isFile());
    }
}
