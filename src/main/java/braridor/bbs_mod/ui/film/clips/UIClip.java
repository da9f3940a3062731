package braridor.bbs_mod.ui.film.clips;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import braridor.bbs_mod.camera.clips.misc.FilterClip;
import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueNumber;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueDouble;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.settings.values.numeric.ValueLong;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.mehrfach.UIMehrfachHinweis;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.UISection;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.utils.UI;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * The editor panel of one clip: a scrolling column of sections, the first with the fields every
 * clip has (title, enabled, tick, duration, layer). Subclasses add their own fields in
 * {@link #registerUI()} and their sections in {@link #registerPanels()}. A field made with
 * {@link #bind} writes its value through the editor, so all selected clips change with it, and
 * shows the value again in {@link #fillData()}.
 *
 * The panel of a clip comes from the registry by the clip's class (or the nearest registered
 * superclass); a clip without one gets this base panel.
 */
public class UIClip<T extends Clip> extends UIElement
{
    private static final Map<Class<?>, BiFunction<Clip, IUIClipsDelegate, UIClip<?>>> PANELS = new HashMap<>();

    public final T clip;
    public final IUIClipsDelegate editor;
    public UIScrollView panels;

    public UITextbox title;
    public UIToggle enabled;
    public UITrackpad tick;
    public UITrackpad duration;
    public UITrackpad layer;
    public UIMehrfachHinweis hinweis;

    /** What fillData runs per bound field; fields taken out of the panel are dropped. */
    private final Map<UIElement, Runnable> fillers = new LinkedHashMap<>();
    private String undoId = "clip";

    static
    {
        register(FilterClip.class, UIFilterClip::new);
        register(TrackerClip.class, UITrackerClip::new);
    }

    /** Makes panels of that clip class (and its subclasses without their own) with the factory. */
    @SuppressWarnings("unchecked")
    public static <C extends Clip> void register(Class<C> clazz, BiFunction<C, IUIClipsDelegate, ? extends UIClip<?>> factory)
    {
        PANELS.put(clazz, (clip, editor) -> factory.apply((C) clip, editor));
    }

    /** The editor panel of that clip. */
    public static UIClip<?> createPanel(Clip clip, IUIClipsDelegate editor)
    {
        for (Class<?> clazz = clip.getClass(); clazz != null; clazz = clazz.getSuperclass())
        {
            BiFunction<Clip, IUIClipsDelegate, UIClip<?>> factory = PANELS.get(clazz);

            if (factory != null)
            {
                return factory.apply(clip, editor);
            }
        }

        return new UIClip<>(clip, editor);
    }

    /** A titled section stacking the elements. */
    public static UIElement section(IKey title, UIElement... elements)
    {
        UISection section = new UISection(title);

        section.fields.add(elements);

        return section;
    }

    public UIClip(T clip, IUIClipsDelegate editor)
    {
        this.clip = clip;
        this.editor = editor;

        this.panels = UI.scrollView(6, 6);
        this.panels.relative(this).w(1F).h(1F);

        this.registerUI();
        this.registerPanels();

        this.add(this.panels);
        this.fillData();
    }

    /** The id telling apart the undo data of this kind of panel. */
    public void setUndoId(String undoId)
    {
        this.undoId = undoId;
    }

    public String getUndoId()
    {
        return this.undoId;
    }

    protected void registerUI()
    {
        this.title = this.bind(new UITextbox(1000, null), this.clip.title);
        this.enabled = this.bind(new UIToggle(IKey.raw("Enabled"), null), this.clip.enabled);
        this.tick = this.bind(new UITrackpad(), this.clip.tick);
        this.duration = this.bind(new UITrackpad(), this.clip.duration);
        this.layer = this.bind(new UITrackpad(), this.clip.layer);
        this.hinweis = new UIMehrfachHinweis(this.editor);

        this.title.h(20);
        this.enabled.h(20);
        this.tick.h(20);
        this.duration.h(20);
        this.layer.h(20);
    }

    protected void registerPanels()
    {
        this.panels.add(this.hinweis, section(IKey.raw("Clip"),
            this.title,
            this.enabled,
            UI.labelRow(IKey.raw("Tick"), this.tick),
            UI.labelRow(IKey.raw("Duration"), this.duration),
            UI.labelRow(IKey.raw("Layer"), this.layer)
        ));
    }

    /**
     * Joins the field to the value: a change of the field edits the value (and its counterpart on
     * every other selected clip) through the editor, and {@link #fillData()} shows the value.
     * Number fields take numbers, toggles booleans, text boxes strings.
     */
    @SuppressWarnings("unchecked")
    public <E extends UIElement> E bind(E element, BaseValue value)
    {
        if (element instanceof UITrackpad trackpad && value instanceof BaseValueNumber<?> number)
        {
            if (value instanceof ValueInt || value instanceof ValueLong)
            {
                trackpad.integer();
            }

            trackpad.limit(number.getMin().doubleValue(), number.getMax().doubleValue());
            trackpad.callback = (v) -> this.editor.editMultiple(number, (n) -> setNumber(n, v));
            this.fillers.put(trackpad, () -> trackpad.setValue(number.get().doubleValue()));
        }
        else if (element instanceof UIToggle toggle && value instanceof ValueBoolean bool)
        {
            toggle.callback = (t) -> this.editor.editMultiple(bool, (b) -> b.set(t.getValue()));
            this.fillers.put(toggle, () -> toggle.setValue(bool.get()));
        }
        else if (element instanceof UITextbox textbox && value instanceof ValueString string)
        {
            textbox.callback = (t) -> this.editor.editMultiple(string, (s) -> s.set(t));
            this.fillers.put(textbox, () ->
            {
                if (!textbox.isFocused())
                {
                    textbox.setText(string.get());
                }
            });
        }

        return element;
    }

    private static void setNumber(BaseValueNumber<?> number, double value)
    {
        if (number instanceof ValueInt i)
        {
            i.set((int) Math.round(value));
        }
        else if (number instanceof ValueFloat f)
        {
            f.set((float) value);
        }
        else if (number instanceof ValueDouble d)
        {
            d.set(value);
        }
        else if (number instanceof ValueLong l)
        {
            l.set(Math.round(value));
        }
    }

    /** Shows the clip's values in the fields again. */
    public void fillData()
    {
        this.fillers.keySet().removeIf((element) -> element.getParent() == null);
        this.fillers.values().forEach(Runnable::run);

        if (this.hinweis != null)
        {
            this.hinweis.aktualisiere();
        }
    }

    /** Puts the panel's own state (not the clip's data) into the undo data. */
    public void collectUndoData(MapType data)
    {
        data.putString("panel", this.undoId);
        data.putFloat("scroll", (float) this.panels.scroll.getScroll());
    }

    /** Takes the panel's own state back from the undo data. */
    public void applyUndoData(MapType data)
    {
        this.panels.scroll.setScroll(data.getFloat("scroll"));
        this.fillData();
    }

    @Override
    public void render(UIContext context)
    {
        if (this.hinweis != null)
        {
            this.hinweis.aktualisiere();
        }

        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff151515);

        super.render(context);
    }
}
