// Stand-in for the game's mouse button event (host; not rebuilt).
package net.minecraft.client.input;

/** A click at GUI coordinates with the GLFW button and modifier bits. */
public record MouseButtonEvent(double x, double y, int button, int modifiers)
{
}
