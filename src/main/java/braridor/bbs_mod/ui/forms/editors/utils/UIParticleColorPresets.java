package braridor.bbs_mod.ui.forms.editors.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import braridor.bbs_mod.forms.forms.utils.ParticleSettings;
import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.overlay.UIListOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.utils.UI;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;

public class UIParticleColorPresets extends UIElement
{
    /**
     * toArguments output must match this format exactly, because findPreset compares whole
     * strings; colour 0xFF8000 gives "1.00 0.50 0.00 1.0".
     */
    public static final String ARGUMENT_FORMAT = "%.2f %.2f %.2f %.1f";

    private static final IKey EFFECT = L10n.lang("bbs.ui.forms.editors.vanilla_particle.effect");
    private static final IKey PICK_EFFECT = L10n.lang("bbs.ui.forms.editors.vanilla_particle.pick_effect");
    private static final IKey EFFECT_TITLE = L10n.lang("bbs.ui.forms.editors.vanilla_particle.effect_title");

    /**
     * Colour presets only apply to the {@code entity_effect} particle. Whether the editor shows
     * the preset picker is decided here by the particle id alone.
     */
    public static boolean supportsColor(Identifier particle)
    {
        // A null id never supports colour.
        return particle != null && BuiltInRegistries.PARTICLE_TYPE.getValue(particle) == ParticleTypes.ENTITY_EFFECT;
    }

    /**
     * Build the {@code entity_effect} argument string for a potion effect: its colour as RGB
     * normalised to 0-1, with the alpha fixed at {@code 1.0}.
     */
    public static String toArguments(MobEffect effect)
    {
        int color = effect.getColor();

        // Locale.ROOT keeps a dot as the decimal separator, whatever the default locale, so
        // generated and stored strings compare equal.
        return String.format(Locale.ROOT, ARGUMENT_FORMAT,
            ((color >> 16) & 0xFF) / 255.0f,
            ((color >> 8) & 0xFF) / 255.0f,
            (color & 0xFF) / 255.0f,
            1.0f
        );
    }

    public final UIButton pick;

    private final Consumer<String> callback;

    public UIParticleColorPresets(Consumer<String> callback)
    {
        this.callback = callback;

        this.pick = new UIButton(PICK_EFFECT, (b) -> this.openPicker());

        this.column().vertical().stretch();
        this.add(UI.label(EFFECT), this.pick);
    }

    /**
     * Refresh the label to show the current effect and hide the control unless the particle
     * supports colour. The picker label is derived on the fly by matching the current arguments
     * against each effect's colour, so nothing has to be remembered in settings.
     */
    public void update(ParticleSettings settings)
    {
        boolean supported = settings != null && supportsColor(settings.particle);

        // The control is hidden when settings are null or the particle has no colour presets.
        this.setVisible(supported);

        if (supported)
        {
            Identifier preset = this.findPreset(settings.arguments);

            this.pick.label = preset == null ? PICK_EFFECT : IKey.raw(preset.toString());
        }
    }

    private Identifier findPreset(String arguments)
    {
        // Null or blank arguments count as no preset, and the label shows the pick prompt.
        String args = arguments == null ? "" : arguments.trim();

        if (args.isEmpty())
        {
            return null;
        }

        for (ResourceKey<MobEffect> key : BuiltInRegistries.MOB_EFFECT.registryKeySet())
        {
            MobEffect effect = BuiltInRegistries.MOB_EFFECT.getValue(key);

            /* Effects sharing a colour resolve to the first match in registry order —
             * good enough for labelling. */
            if (effect != null && args.equals(toArguments(effect)))
            {
                return key.identifier();
            }
        }

        return null;
    }

    private void openPicker()
    {
        // Entries are identifier strings, so parsing the picked entry yields the same registry
        // key.
        UIListOverlayPanel panel = new UIListOverlayPanel(EFFECT_TITLE, (id) -> this.setEffect(Identifier.parse(id)));
        List<String> ids = new ArrayList<>();

        for (ResourceKey<MobEffect> key : BuiltInRegistries.MOB_EFFECT.registryKeySet())
        {
            ids.add(key.identifier().toString());
        }

        panel.addValues(ids);
        panel.list.list.sort();

        UIOverlay.addOverlay(this.getContext(), panel);
    }

    private void setEffect(Identifier id)
    {
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.getValue(id);

        // An id with no registered effect leaves both the label and the arguments unchanged.
        if (effect == null)
        {
            return;
        }

        this.pick.label = IKey.raw(id.toString());
        this.callback.accept(toArguments(effect));
    }
}
