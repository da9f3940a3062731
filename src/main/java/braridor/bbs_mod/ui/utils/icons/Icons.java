/*
 * Defines the editor's named icons as 16 by 16 cutouts of one 256 by 256 sheet, laid out in rows
 * of sixteen cells: x steps by 16 across a row and y by 16 for each new row. Every constant is
 * built once, when the class loads, by the icon helper. NONE is the one entry made directly, as a
 * zero-sized cutout.
 */
package braridor.bbs_mod.ui.utils.icons;

import braridor.bbs_mod.resources.Link;

/**
 * Die Symbole des Editors: 16x16-Felder auf <code>assets:textures/icons.png</code>.
 */
public class Icons
{
    /**
     * Every icon below points at this one sheet, so changing it moves all of them.
     */
    public static final Link ICONS = Link.assets("textures/icons.png");

    public static final Icon ADD = icon("add", 0, 0);
    public static final Icon ARROW_RIGHT = icon("arrow_right", 16, 0);
    public static final Icon BLOCK = icon("block", 32, 0);
    public static final Icon BULLET = icon("bullet", 48, 0);
    public static final Icon CAMERA = icon("camera", 64, 0);
    public static final Icon CHECKMARK = icon("checkmark", 80, 0);
    public static final Icon CUT = icon("cut", 96, 0);
    public static final Icon DISABLED = icon("disabled", 112, 0);
    public static final Icon DUPE = icon("dupe", 128, 0);
    public static final Icon EDIT = icon("edit", 144, 0);
    public static final Icon FILM = icon("film", 160, 0);
    public static final Icon FILTER = icon("filter", 176, 0);
    public static final Icon FOLDER = icon("folder", 192, 0);
    public static final Icon FULLSCREEN = icon("fullscreen", 208, 0);
    public static final Icon GEAR = icon("gear", 224, 0);
    public static final Icon GRAPH = icon("graph", 240, 0);
    public static final Icon INVISIBLE = icon("invisible", 0, 16);
    public static final Icon LAYOUT = icon("layout", 16, 16);
    public static final Icon LIGHT = icon("light", 32, 16);
    public static final Icon LIMB = icon("limb", 48, 16);
    public static final Icon MATERIAL = icon("material", 64, 16);
    public static final Icon MORE = icon("more", 80, 16);
    public static final Icon MOVE_TO = icon("move_to", 96, 16);
    /**
     * Built without the helper because icon() always gives 16 x 16; with zero width and height it
     * covers no pixels of the sheet.
     */
    public static final Icon NONE = new Icon(ICONS, "none", 0, 0, 0, 0, 256, 256);
    public static final Icon POINTER = icon("pointer", 128, 16);
    public static final Icon POSE = icon("pose", 144, 16);
    public static final Icon REDO = icon("redo", 160, 16);
    public static final Icon REFRESH = icon("refresh", 176, 16);
    public static final Icon REMOVE = icon("remove", 192, 16);
    public static final Icon SAVED = icon("saved", 208, 16);
    public static final Icon SCENE = icon("scene", 224, 16);
    public static final Icon SHIFT_TO = icon("shift_to", 240, 16);
    /**
     * The third row starts here: after 240, x wraps to 0 and y moves to 32.
     */
    public static final Icon SPHERE = icon("sphere", 0, 32);
    public static final Icon UNDO = icon("undo", 16, 32);
    public static final Icon VISIBLE = icon("visible", 32, 32);
    public static final Icon WRENCH = icon("wrench", 48, 32);

    /**
     * Places a 16 x 16 cutout at pixel x, y of the shared sheet; for example, GEAR at 224, 0 spans
     * pixels 224 to 239 across.
     */
    private static Icon icon(String id, int x, int y)
    {
        return new Icon(ICONS, id, x, y, 16, 16, 256, 256);
    }
}
