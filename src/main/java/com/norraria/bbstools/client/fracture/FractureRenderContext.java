package com.norraria.bbstools.client.fracture;

import braridor.bbs_mod.forms.entities.IEntity;

/**
 * Static stack of "the IEntity currently being rendered", so deep render-code paths can identify the entity being
 * drawn. Holds at most 16 nested entries; not thread-safe.
 */
public final class FractureRenderContext {

    /** Stack — supports nested renders. */
    private static final IEntity[] STACK = new IEntity[16];
    private static int depth = 0;

    private FractureRenderContext() {
    }

    public static void push(IEntity entity) {
        if (depth >= STACK.length) {
            // Stack full — ignore the push instead of overflowing.
            return;
        }
        STACK[depth++] = entity;
    }

    public static void pop() {
        if (depth <= 0) return;
        // A pop on an empty stack is a no-op.
        STACK[--depth] = null; // GC-friendly cleanup
    }

    /** Returns the currently-rendering entity, or {@code null} if none. */
    public static IEntity current() {
        if (depth <= 0) return null;
        return STACK[depth - 1];
    }

    /** Clears the whole stack. */
    public static void reset() {
        // All 16 slots are cleared, not only those below depth.
        for (int i = 0; i < STACK.length; i++) STACK[i] = null;
        depth = 0;
    }
}
