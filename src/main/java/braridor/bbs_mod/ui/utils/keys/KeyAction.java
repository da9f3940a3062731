package braridor.bbs_mod.ui.utils.keys;

import org.lwjgl.glfw.GLFW;

/**
 * What a key did: went down, went up, or repeats while held.
 */
public enum KeyAction
{
    PRESSED, RELEASED, REPEAT;

    /** The action of a GLFW action code (GLFW_PRESS, GLFW_RELEASE or GLFW_REPEAT). */
    public static KeyAction fromGLFW(int action)
    {
        return action == GLFW.GLFW_RELEASE ? RELEASED : action == GLFW.GLFW_REPEAT ? REPEAT : PRESSED;
    }
}
