package braridor.bbs_mod.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.selladex.nano.NanoFlaeche;

import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.context.UISimpleContextMenu;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeGroup;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.UIKeyframeDopeSheet;
import braridor.bbs_mod.ui.utils.context.ContextAction;

import net.minecraft.client.main.Main;

/**
 * Test helper: drives the editor through the host's input lines, as a person at the window would.
 */
public final class Bedienung
{
    private Bedienung()
    {}

    /** The dashboard on screen, opened with the editor's key as the program does. */
    public static UIDashboard dashboard()
    {
        Main.boot();

        if (!(UIScreen.getCurrentMenu() instanceof UIDashboard))
        {
            Main.input("key 0");
        }

        Main.input("tick 1");

        return (UIDashboard) UIScreen.getCurrentMenu();
    }

    /** A new film of that id (one left by an earlier run is deleted first) made with the top bar's "new film". */
    public static UIFilmPanel neuerFilm(UIDashboard dashboard, String id) throws ReflectiveOperationException
    {
        new File("run/config/bbs/films/" + id + ".json").delete();
        new File("run/config/bbs/undo/" + id + ".undo").delete();
        zone(dashboard.topbar, "tbneu");
        Main.input("tick 1");
        Main.input("type " + id);
        Main.input("key ENTER");

        return dashboard.getPanel(UIFilmPanel.class);
    }

    /** Opens every folded track group of the dope sheet with a click on its label. */
    public static void spurenAufklappen(UIKeyframes view)
    {
        aufklappen(view, view.getDopeSheet().elements, view.getDopeSheet().getDopeSheetY());
    }

    private static void aufklappen(UIKeyframes view, List<UIKeyframeElement> elements, int y)
    {
        UIKeyframeDopeSheet dope = view.getDopeSheet();

        for (UIKeyframeElement element : elements)
        {
            if (element instanceof UIKeyframeGroup group && !group.children.isEmpty())
            {
                if (group.collapsed)
                {
                    klick(view.area.x + 4, y + (int) dope.getTrackHeight() / 2);
                }

                aufklappen(view, group.children, y + (int) dope.getTrackHeight());
            }

            y += dope.getElementHeight(element);
        }
    }

    public static void klick(int x, int y)
    {
        Main.input("click " + x + " " + y);
        Main.input("release " + x + " " + y);
    }

    public static void klick(UIElement element)
    {
        klick(element.area.mx(), element.area.my());
    }

    /** Clicks the middle of a click zone that a NanoVG bar registered under this id. */
    public static void zone(UIElement leiste, String id) throws ReflectiveOperationException
    {
        int[] punkt = zonenPunkt(leiste, id, 0.5F);

        klick(punkt[0], punkt[1]);
    }

    /** The window point at that share of the width (0 left edge, 1 right edge) of a NanoVG bar's click zone, halfway down. */
    public static int[] zonenPunkt(UIElement leiste, String id, float anteil) throws ReflectiveOperationException
    {
        Field field = leiste.getClass().getDeclaredField("flaeche");

        field.setAccessible(true);

        NanoFlaeche flaeche = (NanoFlaeche) field.get(leiste);
        int index = flaeche.zonenNamen().indexOf(id);

        if (index < 0)
        {
            throw new AssertionError("no zone " + id + " in " + flaeche.zonenNamen());
        }

        float[] z = flaeche.zonenMasse().get(index);
        float s = flaeche.skala();

        return new int[] {(int) (flaeche.area.x + (z[0] + z[2] * anteil) / s), (int) (flaeche.area.y + (z[1] + z[3] / 2) / s)};
    }

    /** Labels of the context menu that is open (separators and group heads as "-"). */
    public static List<String> menue(UIDashboard dashboard)
    {
        List<String> labels = new ArrayList<>();

        if (dashboard.context.contextMenu instanceof UISimpleContextMenu menu)
        {
            for (ContextAction action : menu.actions.getList())
            {
                labels.add(action.label == null ? "-" : action.label.get());
            }
        }

        return labels;
    }

    /** Clicks the entry of the open context menu with this label. */
    public static void waehle(UIDashboard dashboard, String label)
    {
        UISimpleContextMenu menu = (UISimpleContextMenu) dashboard.context.contextMenu;
        int index = menue(dashboard).indexOf(label);

        if (index < 0)
        {
            throw new AssertionError("no entry " + label + " in " + menue(dashboard));
        }

        klick(menu.actions.area.x + 10, menu.actions.area.y + index * UISimpleContextMenu.ITEM_HEIGHT + 10);
    }
}
