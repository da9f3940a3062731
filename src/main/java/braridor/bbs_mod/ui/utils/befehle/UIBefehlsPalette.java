/*
 * Builds a searchable list of commands from the open menu tree and runs the one the user picks.
 * The constructor walks the tree from the main menu and collects active keybinds from every
 * element and context-menu actions from visible elements into alle. filter then copies the
 * matching entries into gefiltert and into the string list in the same order, so a list index is
 * also an index into gefiltert. A click in the list or Enter in the search box goes to ausfuehren.
 * Context options are read by reflection, and a failure is shown as an entry that has no action.
 */
package braridor.bbs_mod.ui.utils.befehle;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.list.UIStringList;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.utils.context.ContextAction;
import braridor.bbs_mod.ui.utils.context.ContextMenuManager;
import braridor.bbs_mod.ui.utils.keys.Keybind;

import org.lwjgl.glfw.GLFW;

/**
 * Suchbare Liste der Befehle im offenen Menübaum: aktive Tastaturkürzel und
 * Kontextmenü-Einträge sichtbarer Elemente.
 *
 * Die Kontextmenü-Einträge werden per Reflexion aus dem privaten Feld
 * {@code contextOptions} von {@link UIElement} gelesen. Scheitert das,
 * erscheint in der Liste eine Warnzeile statt stummer Leere.
 */
public class UIBefehlsPalette extends UIOverlayPanel
{
    /** Per Reflexion geöffnetes Feld {@code UIElement.contextOptions}. */
    private static Field CONTEXT_OPTIONS;
    /** Fehlermeldung, falls die Reflexion gescheitert ist. */
    private static String REFLECTION_FEHLER;

    private final UITextbox suche;
    private final UIStringList liste;
    private final List<PalettenBefehl> alle = new ArrayList<>();
    /**
     * Rebuilt by each filter call, in step with the rows of liste.
     */
    private final List<PalettenBefehl> gefiltert = new ArrayList<>();

    public static void oeffnen(UIContext context)
    {
        UIOverlay.addOverlay(context, new UIBefehlsPalette(context), 360, 280);
    }

    public UIBefehlsPalette(UIContext context)
    {
        super(L10n.lang("bbs.ui.command_palette.title"));

        // Collection runs before the search box and the list exist, so alle is complete before the
        // first filter call.
        this.sammle(context.menu.main);

        this.suche = new SuchEingabe(500, this::filter);
        this.liste = new UIStringList(auswahl -> this.ausfuehrenGewaehlt());

        this.suche.relative(this.content).x(6).y(6).w(1F, -12).h(20);
        this.liste.relative(this.content).x(6).y(30).w(1F, -12).h(1F, -36);

        this.content.add(this.suche, this.liste);

        // An empty term keeps every entry, so the palette opens showing everything.
        this.filter("");
    }

    /** Tastaturkürzel und Kontextmenü-Einträge des Baums absammeln. */
    private void sammle(UIElement wurzel)
    {
        // Depth-first walk with an explicit stack instead of recursion.
        Deque<UIElement> stapel = new ArrayDeque<>();

        stapel.push(wurzel);

        while (!stapel.isEmpty())
        {
            UIElement element = stapel.pop();

            // Keybinds are collected even from invisible elements. Only context entries depend on
            // visibility.
            for (Keybind keybind : element.keys().keybinds)
            {
                if (keybind.isActive())
                {
                    this.alle.add(new PalettenBefehl(zeileKeybind(keybind), keybind.callback));
                }
            }

            if (element.isVisible())
            {
                this.sammleKontext(element);
            }

            // Children are pushed whatever their visibility, so visible elements below a hidden
            // parent are still reached.
            for (IUIElement kind : element.getChildren())
            {
                if (kind instanceof UIElement e)
                {
                    stapel.push(e);
                }
            }
        }

        // REFLECTION_FEHLER is static and never reset, so after one failure every later palette
        // shows the warning line.
        if (REFLECTION_FEHLER != null)
        {
            // A null action makes this row inert: ausfuehren returns without closing.
            this.alle.add(new PalettenBefehl("\u26a0 " + REFLECTION_FEHLER, null));
        }
    }

    private void sammleKontext(UIElement element)
    {
        List<Consumer<ContextMenuManager>> optionen = contextOptionen(element);

        if (optionen == null)
        {
            return;
        }

        // A scratch manager is used only to capture the actions that each option registers.
        ContextMenuManager manager = new ContextMenuManager();

        try
        {
            for (Consumer<ContextMenuManager> consumer : optionen)
            {
                consumer.accept(manager);
            }
        }
        catch (Throwable e)
        {
            /* Fehler beim Füllen ignorieren - gesammelt wird, was bis dahin eingetragen ist. */
        }

        // Anything already in manager.actions when a consumer throws is still listed here.
        String quelle = kurzname(element);

        for (ContextAction action : manager.actions)
        {
            if (action.runnable != null && action.label != null)
            {
                this.alle.add(new PalettenBefehl(quelle + " \u00b7 " + action.label.get(), action.runnable));
            }
        }
    }

    private static List<Consumer<ContextMenuManager>> contextOptionen(UIElement element)
    {
        try
        {
            // If getDeclaredField throws, the field stays null and the lookup is retried for the
            // next element.
            if (CONTEXT_OPTIONS == null)
            {
                CONTEXT_OPTIONS = UIElement.class.getDeclaredField("contextOptions");
                CONTEXT_OPTIONS.setAccessible(true);
            }

            @SuppressWarnings("unchecked")
            List<Consumer<ContextMenuManager>> optionen = (List<Consumer<ContextMenuManager>>) CONTEXT_OPTIONS.get(element);

            return optionen;
        }
        catch (Throwable t)
        {
            // Any failure, including the cast or access, is recorded once as text and yields no
            // options for this element.
            REFLECTION_FEHLER = "context harvest broken: " + t;

            return null;
        }
    }

    private static String kurzname(UIElement element)
    {
        Class<?> klasse = element.getClass();

        // Anonymous classes have an empty simple name, so the loop climbs to the first named
        // superclass; an anonymous subclass of UIButton becomes "Button".
        while (klasse.getSimpleName().isEmpty() && klasse.getSuperclass() != null)
        {
            klasse = klasse.getSuperclass();
        }

        return klasse.getSimpleName().replaceFirst("^UI", "");
    }

    private static String zeileKeybind(Keybind keybind)
    {
        String kategorie = keybind.getCombo().category.get();
        String label = keybind.getCombo().label.get();
        String combo = keybind.getCombo().getKeyCombo();

        // For example, category "Editor", label "Save" and combo "S" give "Editor · Save  [S]"; an
        // empty category or combo drops its part.
        return (kategorie.isEmpty() ? "" : kategorie + " \u00b7 ") + label
            + (combo.isEmpty() ? "" : "  [" + combo + "]");
    }

    /** Liste nach dem Suchbegriff filtern (leerer Begriff: alles). */
    private void filter(String text)
    {
        String klein = text.toLowerCase();

        this.gefiltert.clear();
        this.liste.clear();

        for (PalettenBefehl befehl : this.alle)
        {
            // The match is a case-insensitive substring test, so "sav" matches "Editor · Save".
            if (!klein.isEmpty() && !befehl.zeile.toLowerCase().contains(klein))
            {
                continue;
            }

            this.gefiltert.add(befehl);
            this.liste.add(befehl.zeile);
        }

        this.liste.update();
    }

    private void ausfuehrenGewaehlt()
    {
        this.ausfuehren(this.liste.getIndex());
    }

    /** Den gewählten Eintrag nach dem Schließen ausführen. */
    private void ausfuehren(int index)
    {
        // This covers -1 when nothing is selected and an empty filtered list.
        if (index < 0 || index >= this.gefiltert.size())
        {
            return;
        }

        PalettenBefehl befehl = this.gefiltert.get(index);

        if (befehl.lauf == null)
        {
            return;
        }

        // The overlay is closed first so that the command runs without the palette still open.
        this.close();
        befehl.lauf.run();
    }

    /**
     * Suchfeld, das Enter und die Pfeiltasten hoch/runter an die Liste
     * weitergibt, solange es den Fokus hat.
     */
    private class SuchEingabe extends UITextbox
    {
        public SuchEingabe(int length, Consumer<String> callback)
        {
            super(length, callback);
        }

        @Override
        public boolean subKeyPressed(UIContext context)
        {
            if (this.isFocused())
            {
                UIBefehlsPalette palette = UIBefehlsPalette.this;

                if (context.isPressed(GLFW.GLFW_KEY_ENTER))
                {
                    // Enter without a selection runs the first row; on an empty list index 0 fails
                    // the bounds check in ausfuehren.
                    palette.ausfuehren(Math.max(0, palette.liste.getIndex()));

                    return true;
                }

                if (context.isPressed(GLFW.GLFW_KEY_UP) || context.isPressed(GLFW.GLFW_KEY_DOWN))
                {
                    int schritt = context.isPressed(GLFW.GLFW_KEY_UP) ? -1 : 1;
                    int max = palette.gefiltert.size() - 1;

                    // The index is clamped to the filtered range: with five rows, Down at index 4
                    // stays at 4 and Up at index 0 stays at 0.
                    palette.liste.setIndex(Math.max(0, Math.min(palette.liste.getIndex() + schritt, max)));

                    return true;
                }
            }

            // Other keys, and all keys while unfocused, get normal textbox handling.
            return super.subKeyPressed(context);
        }
    }
}
