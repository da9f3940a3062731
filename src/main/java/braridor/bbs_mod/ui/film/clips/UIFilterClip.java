/*
 * Edits a filter clip in the film editor through a strength trackpad, a reorderable list of the
 * clip's color filters and a column of fields for the selected filter. Adding, duplicating,
 * removing, resetting and drag-reordering all change the clip's filter collection first and then
 * call changed(), which marks the tracks changed and refreshes the list from the clip.
 * selectFilter() rebuilds the field column for the current filter and records its type in
 * selectedType. fillData() compares against that state, and undo snapshots keep the selected index
 * so the selection survives undo.
 */
package braridor.bbs_mod.ui.film.clips;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.camera.clips.misc.FilterClip;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.film.filters.ColorFilter;
import braridor.bbs_mod.film.filters.ColorFilterType;
import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.utils.UIFieldBinding;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.framework.elements.context.UISearchListContextMenu;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.utils.Label;
import braridor.bbs_mod.ui.utils.UI;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.CollectionUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class UIFilterClip extends UIClip<FilterClip>
{
    public UITrackpad strength;

    private UIFilterList filters;
    private UIElement filterFields;
    /**
     * Type of the filter whose fields are on screen; fillData compares it with the current
     * filter's type so that a type change also rebuilds the fields.
     */
    private ColorFilterType selectedType;

    private static IKey filterName(ColorFilter filter)
    {
        // A filter whose type does not resolve still gets a label, formatted with its raw stored
        // type string.
        return filter.getType() == null ? UIKeys.CAMERA_PANELS_FILTER_UNKNOWN.format(filter.type.get()) : filterName(filter.getType());
    }

    private static IKey filterName(ColorFilterType type)
    {
        return L10n.lang("bbs.ui.camera.panels.filter.filters." + type.id);
    }

    public UIFilterClip(FilterClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);

        this.setUndoId("filter_clip");
        this.refresh();
    }

    @Override
    protected void registerUI()
    {
        super.registerUI();

        this.strength = this.bind(new UITrackpad(), this.clip.strength);
        this.strength.increment(0.01D);

        this.filters = new UIFilterList();
        this.filters.background().sorting().keyNavigation();
        this.filters.h(100);
        this.filters.tooltip(UIKeys.CAMERA_PANELS_FILTER_DESCRIPTION);
        this.filters.context((menu) ->
        {
            menu.action(Icons.ADD, UIKeys.CAMERA_PANELS_FILTER_ADD, this::pickFilter);

            ColorFilter filter = this.filters.getCurrentFirst();

            if (filter != null)
            {
                menu.action(Icons.DUPE, UIKeys.CAMERA_PANELS_FILTER_DUPLICATE, () ->
                {
                    ColorFilter copy = this.clip.filters.duplicate(filter);

                    this.changed();
                    this.selectFilter(copy);
                });
                menu.action(Icons.REMOVE, UIKeys.GENERAL_REMOVE, () ->
                {
                    this.clip.filters.remove(filter);
                    this.changed();
                });

                if (filter.getType() != null)
                {
                    menu.action(Icons.REFRESH, UIKeys.CAMERA_PANELS_FILTER_RESET, () ->
                    {
                        // Reset builds a fresh filter with the same id and type and loads its data
                        // into the existing object, so the instance in the list keeps its
                        // identity.
                        BaseValue.edit(filter, 1, (value) -> value.fromData(new ColorFilter(value.getId(), value.getType()).toData()));
                        this.changed();
                    });
                }
            }
        });

        this.filterFields = UI.column();
    }

    @Override
    protected void registerPanels()
    {
        super.registerPanels();
        this.panels.add(section(UIKeys.C_CLIP.get("bbs:filter"),
            UI.label(UIKeys.CAMERA_PANELS_FILTER_STRENGTH),
            this.strength,
            this.filters,
            this.filterFields
        ));
    }

    @Override
    public void fillData()
    {
        super.fillData();

        List<ColorFilter> filters = this.clip.filters.getList();
        List<ColorFilter> displayed = this.filters.getList();
        ColorFilter selected = this.filters.getCurrentFirst();
        // A size difference or a changed type on the selected filter is enough to force a refresh
        // without scanning the entries.
        boolean changed = filters.size() != displayed.size() || (selected != null && selected.getType() != this.selectedType);

        /* Rebuild the list only when the clip's filters no longer match the displayed ones */
        for (int i = 0; !changed && i < filters.size(); i++)
        {
            // Compares references, so a replaced instance at the same position also triggers a
            // refresh even when the sizes match.
            changed = filters.get(i) != displayed.get(i);
        }

        if (changed)
        {
            this.refresh();
        }
    }

    private void refresh()
    {
        ColorFilter filter = this.filters.getCurrentFirst();
        int index = this.filters.getIndex();
        // The widget gets its own copy, which lets fillData detect later changes to the clip's
        // list by comparing entries.
        List<ColorFilter> filters = new ArrayList<>(this.clip.filters.getList());

        this.filters.setList(filters);

        if (CollectionUtils.getIndex(filters, filter) < 0)
        {
            // When the old selection is gone, the nearest valid index is used instead; with three
            // filters, removing the last one at index 2 leaves size 2, so min(max(2, 0), 1)
            // selects index 1.
            filter = CollectionUtils.getSafe(filters, Math.min(Math.max(index, 0), filters.size() - 1));
        }

        this.selectFilter(filter);
    }

    private void pickFilter()
    {
        List<Label<ColorFilterType>> labels = new ArrayList<>();

        for (ColorFilterType type : ColorFilterType.values())
        {
            labels.add(new Label<>(filterName(type), type));
        }

        this.getContext().replaceContextMenu(new UISearchListContextMenu(UIKeys.CAMERA_PANELS_FILTER_ADD, labels, (label) ->
        {
            ColorFilter filter = this.clip.filters.addFilter(label.value);

            this.changed();
            this.selectFilter(filter);
        }));
    }

    private void selectFilter(ColorFilter filter)
    {
        this.filters.setCurrentDirect(filter);
        // Fields are rebuilt from scratch on every selection, so no trackpad stays bound to a
        // previously selected filter.
        this.filterFields.removeAll();
        this.filterFields.setVisible(filter != null);
        // A filter of unknown type still shows its enabled toggle and strength, but none of the
        // type-specific parameters.
        this.selectedType = filter == null ? null : filter.getType();

        if (filter != null)
        {
            UIToggle enabled = this.bind(new UIToggle(UIKeys.CAMERA_PANELS_FILTER_ENABLED, null), filter.enabled);

            this.filterFields.add(enabled);
            this.addParameter(UIKeys.CAMERA_PANELS_FILTER_STRENGTH, filter.strength);

            if (this.selectedType != null)
            {
                for (ColorFilterType.Parameter parameter : this.selectedType.parameters)
                {
                    IKey label = L10n.lang("bbs.ui.camera.panels.filter.parameters." + parameter.id());

                    // Each parameter declared by the type is looked up by its id in the filter's
                    // settings and bound as a float value.
                    this.addParameter(label, (ValueFloat) filter.settings.get(parameter.id()));
                }
            }
        }

        // The panel height depends on how many fields were just added, so layout is recomputed
        // before scrolling the selection into view.
        this.panels.resize();
        this.filters.scrollCurrentIntoView();
    }

    private void addParameter(IKey label, ValueFloat value)
    {
        UITrackpad input = this.bind(new UITrackpad(), value);

        // Hue is stepped in whole units, while every other value is stepped by 0.01.
        input.increment(value.getId().equals("hue") ? 1D : 0.01D);
        this.filterFields.add(UI.label(label), input);
    }

    private void changed()
    {
        // The editor is told the tracks changed before the list is rebuilt from the modified clip.
        UIFieldBinding.markTracksChanged(this.editor);
        this.refresh();
    }

    @Override
    public void collectUndoData(MapType data)
    {
        super.collectUndoData(data);
        // Only the index is saved, because after an undo the list is rebuilt from the clip and the
        // old filter objects may no longer be in it.
        data.putInt("filter", this.filters.getIndex());
    }

    @Override
    public void applyUndoData(MapType data)
    {
        super.applyUndoData(data);
        this.refresh();
        // The refresh comes first so the saved index is resolved against the restored list rather
        // than the stale one.
        this.selectFilter(CollectionUtils.getSafe(this.filters.getList(), data.getInt("filter", -1)));
    }

    @Environment(EnvType.CLIENT)
    private class UIFilterList extends UIList<ColorFilter>
    {
        public UIFilterList()
        {
            // The selection callback passes the first selected filter, or null when nothing is
            // selected, which hides the field column.
            super((filters) -> UIFilterClip.this.selectFilter(filters.isEmpty() ? null : filters.get(0)));
        }

        @Override
        protected String elementToString(UIContext context, int index, ColorFilter element)
        {
            return filterName(element).get();
        }

        @Override
        protected void handleSwap(int from, int to)
        {
            // The swap reorders the clip's own collection; changed then rebuilds the displayed
            // list from it.
            UIFilterClip.this.clip.filters.move(from, to);
            UIFilterClip.this.changed();
        }

        @Override
        protected void onSelectionMoved()
        {
            UIFilterClip.this.selectFilter(this.getCurrentFirst());
        }

        @Override
        public UIContextMenu createContextMenu(UIContext context)
        {
            // Selects the row under the cursor before the menu is built, because the menu's
            // actions act on getCurrentFirst.
            UIFilterClip.this.selectFilter(CollectionUtils.getSafe(this.list, this.getIndexAtCursor(context)));

            return super.createContextMenu(context);
        }
    }
}
