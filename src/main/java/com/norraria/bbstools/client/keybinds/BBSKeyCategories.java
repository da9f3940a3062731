/*
 * Registers four key-mapping categories as static constants, so all four are created together when
 * the class is first initialized. BBSTOOLS and FRACTURE use the bbstools namespace.
 */
package com.norraria.bbstools.client.keybinds;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class BBSKeyCategories
{
    public static final KeyMapping.Category BBSTOOLS    = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("bbstools", "bbstools"));
    public static final KeyMapping.Category FRACTURE     = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("bbstools", "fracture"));
    /**
     * This category and BBS_MAIN use the selladex and bbs namespaces, not bbstools.
     */
    public static final KeyMapping.Category SELLADEX     = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("selladex", "selladex"));
    public static final KeyMapping.Category BBS_MAIN     = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("bbs", "main"));

    private BBSKeyCategories() {}
}
