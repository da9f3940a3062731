/*
 * Turns GLFW key codes into short display names and treats the two sides of each modifier as one
 * key. getName first checks consecutive code ranges (letters, digits, function keys and keypad
 * digits), then a switch for single keys, and names any other code by its number. isModifier and
 * leftModifier rely on GLFW numbering the eight modifiers as left Shift, Ctrl, Alt and Super,
 * followed by the right ones in the same order.
 */
package braridor.bbs_mod.ui.utils.keys;

import org.lwjgl.glfw.GLFW;

/**
 * Readable names of GLFW key codes, as shown in key hints.
 */
public final class KeyCodes
{
    private KeyCodes()
    {}

    /** E.g. "A", "7", "F3", "Space", "Ctrl", "Shift", "Enter"; unknown codes give "Key 123". */
    public static String getName(int key)
    {
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z)
        {
            // Letter codes are consecutive, so the offset from A picks the letter: GLFW_KEY_C is
            // two past GLFW_KEY_A and gives "C".
            return String.valueOf((char) ('A' + key - GLFW.GLFW_KEY_A));
        }

        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9)
        {
            return String.valueOf((char) ('0' + key - GLFW.GLFW_KEY_0));
        }

        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25)
        {
            // Function keys count from 1: F1 is offset 0, plus 1, giving "F1".
            return "F" + (key - GLFW.GLFW_KEY_F1 + 1);
        }

        if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9)
        {
            // The "Num" prefix keeps keypad digits apart from top-row digits.
            return "Num " + (key - GLFW.GLFW_KEY_KP_0);
        }

        // Both sides of each modifier share one name here.
        switch (key)
        {
            case GLFW.GLFW_KEY_SPACE: return "Space";
            case GLFW.GLFW_KEY_APOSTROPHE: return "'";
            case GLFW.GLFW_KEY_COMMA: return ",";
            case GLFW.GLFW_KEY_MINUS: return "-";
            case GLFW.GLFW_KEY_PERIOD: return ".";
            case GLFW.GLFW_KEY_SLASH: return "/";
            case GLFW.GLFW_KEY_SEMICOLON: return ";";
            case GLFW.GLFW_KEY_EQUAL: return "=";
            case GLFW.GLFW_KEY_LEFT_BRACKET: return "[";
            case GLFW.GLFW_KEY_BACKSLASH: return "\\";
            case GLFW.GLFW_KEY_RIGHT_BRACKET: return "]";
            case GLFW.GLFW_KEY_GRAVE_ACCENT: return "`";
            case GLFW.GLFW_KEY_ESCAPE: return "Escape";
            case GLFW.GLFW_KEY_ENTER: return "Enter";
            case GLFW.GLFW_KEY_TAB: return "Tab";
            case GLFW.GLFW_KEY_BACKSPACE: return "Backspace";
            case GLFW.GLFW_KEY_INSERT: return "Insert";
            case GLFW.GLFW_KEY_DELETE: return "Delete";
            case GLFW.GLFW_KEY_RIGHT: return "Right";
            case GLFW.GLFW_KEY_LEFT: return "Left";
            case GLFW.GLFW_KEY_DOWN: return "Down";
            case GLFW.GLFW_KEY_UP: return "Up";
            case GLFW.GLFW_KEY_PAGE_UP: return "Page Up";
            case GLFW.GLFW_KEY_PAGE_DOWN: return "Page Down";
            case GLFW.GLFW_KEY_HOME: return "Home";
            case GLFW.GLFW_KEY_END: return "End";
            case GLFW.GLFW_KEY_KP_ENTER: return "Num Enter";
            case GLFW.GLFW_KEY_LEFT_SHIFT:
            case GLFW.GLFW_KEY_RIGHT_SHIFT: return "Shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL:
            case GLFW.GLFW_KEY_RIGHT_CONTROL: return "Ctrl";
            case GLFW.GLFW_KEY_LEFT_ALT:
            case GLFW.GLFW_KEY_RIGHT_ALT: return "Alt";
            case GLFW.GLFW_KEY_LEFT_SUPER:
            case GLFW.GLFW_KEY_RIGHT_SUPER: return "Super";
            default: return "Key " + key;
        }
    }

    /** True for Shift, Ctrl, Alt and Super, either side. */
    public static boolean isModifier(int key)
    {
        // Covers all eight codes from left Shift to right Super, because GLFW numbers them
        // consecutively.
        return key >= GLFW.GLFW_KEY_LEFT_SHIFT && key <= GLFW.GLFW_KEY_RIGHT_SUPER;
    }

    /** The left-hand code of a modifier (right Shift gives left Shift); other keys unchanged. */
    public static int leftModifier(int key)
    {
        // Right-side codes sit four past their left twins, so right Ctrl minus 4 is left Ctrl;
        // KeyCombo.isDown adds the 4 back to test the other side.
        return key >= GLFW.GLFW_KEY_RIGHT_SHIFT && key <= GLFW.GLFW_KEY_RIGHT_SUPER ? key - 4 : key;
    }
}
