package braridor.bbs_mod.ui.utils.keys;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.l10n.keys.IKey;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * A key combination: the first key is the main key, the others are held with it (e.g. Ctrl). A
 * modifier counts on either side of the keyboard.
 */
public class KeyCombo
{
    public String id;
    public IKey label;
    /** The group the combo is listed under (set when it is registered). */
    public IKey category = IKey.EMPTY;
    /** The stable id of that group, e.g. "camera". */
    public String categoryKey = "";
    /** Fires again while held (key repeat). */
    public boolean repeatable;
    public List<Integer> keys = new ArrayList<>();

    public KeyCombo(IKey label)
    {
        this("", label);
    }

    public KeyCombo(String id, IKey label, int... keys)
    {
        this.id = id;
        this.label = label;

        for (int key : keys)
        {
            this.keys.add(key);
        }
    }

    public KeyCombo categoryKey(String categoryKey)
    {
        this.categoryKey = categoryKey;

        return this;
    }

    /** The main key, or GLFW_KEY_UNKNOWN for an empty combo. */
    public int getMainKey()
    {
        return this.keys.isEmpty() ? GLFW.GLFW_KEY_UNKNOWN : this.keys.get(0);
    }

    /** The held keys first, then the main key, e.g. "Ctrl + Shift + Z"; "" for an empty combo. */
    public String getKeyCombo()
    {
        if (this.keys.isEmpty())
        {
            return "";
        }

        StringBuilder text = new StringBuilder();

        for (int i = 1; i < this.keys.size(); i++)
        {
            text.append(KeyCodes.getName(this.keys.get(i))).append(" + ");
        }

        return text.append(KeyCodes.getName(this.keys.get(0))).toString();
    }

    /** True while every key of the combo is down. */
    public boolean isHeld()
    {
        if (this.keys.isEmpty())
        {
            return false;
        }

        for (int key : this.keys)
        {
            if (!isDown(key))
            {
                return false;
            }
        }

        return true;
    }

    /** Is the key down (a modifier on either side)? */
    public static boolean isDown(int key)
    {
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft == null)
        {
            return false;
        }

        if (KeyCodes.isModifier(key))
        {
            int left = KeyCodes.leftModifier(key);

            return InputConstants.isKeyDown(minecraft.getWindow(), left) || InputConstants.isKeyDown(minecraft.getWindow(), left + 4);
        }

        return InputConstants.isKeyDown(minecraft.getWindow(), key);
    }

    @Override
    public String toString()
    {
        return this.id + " [" + this.getKeyCombo() + "]";
    }
}
