// Stand-in for the game's key binding (host; not rebuilt).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping
{
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    /**
     * Unlike the game's constructor, which files the new mapping under its name by itself, this
     * one leaves that to register.
     */
    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category)
    {
        this.name = name;
        this.type = type;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    /** Adds the mapping to the controls; only registered mappings react to keys. */
    public static void register(KeyMapping mapping)
    {
        synchronized (REGISTERED)
        {
            if (!REGISTERED.contains(mapping))
            {
                REGISTERED.add(mapping);
            }
        }
    }

    /** Counts one press for every registered mapping bound to the key. */
    public static void click(int key)
    {
        for (KeyMapping mapping : mappingsFor(key))
        {
            mapping.clickCount++;
        }
    }

    /** Sets the held state of every registered mapping bound to the key. */
    public static void set(int key, boolean down)
    {
        for (KeyMapping mapping : mappingsFor(key))
        {
            mapping.setDown(down);
        }
    }

    private static List<KeyMapping> mappingsFor(int key)
    {
        List<KeyMapping> found = new ArrayList<>();

        synchronized (REGISTERED)
        {
            for (KeyMapping mapping : REGISTERED)
            {
                // Only the default key is compared here, whereas the game compares the key the
                // player has bound in the controls.
                if (mapping.type == InputConstants.Type.KEYSYM && mapping.defaultKey == key && key >= 0)
                {
                    found.add(mapping);
                }
            }
        }

        return found;
    }

    public String getName()
    {
        return this.name;
    }

    public InputConstants.Key getDefaultKey()
    {
        return new InputConstants.Key(this.defaultKey);
    }

    public boolean isDown()
    {
        return this.isDown;
    }

    public void setDown(boolean down)
    {
        this.isDown = down;
    }

    /** Takes one pending press; true when there was one. */
    public boolean consumeClick()
    {
        if (this.clickCount == 0)
        {
            return false;
        }

        this.clickCount--;

        return true;
    }

    public boolean matches(KeyEvent event)
    {
        return this.type == InputConstants.Type.KEYSYM && event.key() == this.defaultKey && this.defaultKey >= 0;
    }

    public record Category(Identifier id)
    {
        public static Category register(Identifier id)
        {
            return new Category(id);
        }
    }
}
