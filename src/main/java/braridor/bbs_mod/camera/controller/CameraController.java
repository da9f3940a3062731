package braridor.bbs_mod.camera.controller;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.camera.Camera;

import org.joml.Vector3d;

/**
 * The stack of camera controllers: the current one (highest priority; of equal priorities the one
 * added last) places {@link #camera}; with no controller the game's own camera is used.
 */
public class CameraController
{
    public final Camera camera = new Camera();

    private final List<ICameraController> controllers = new ArrayList<>();

    public void add(ICameraController controller)
    {
        if (controller == null || this.controllers.contains(controller))
        {
            return;
        }

        int index = this.controllers.size();

        while (index > 0 && this.controllers.get(index - 1).getPriority() > controller.getPriority())
        {
            index -= 1;
        }

        this.controllers.add(index, controller);
    }

    public void remove(ICameraController controller)
    {
        this.controllers.remove(controller);
    }

    public boolean has(ICameraController controller)
    {
        return this.controllers.contains(controller);
    }

    /** The controller that moves the camera, or null. */
    public ICameraController getCurrent()
    {
        return this.controllers.isEmpty() ? null : this.controllers.get(this.controllers.size() - 1);
    }

    /** Lets the current controller place the camera; without one the camera stays. */
    public void setup(Camera camera, float transition)
    {
        ICameraController current = this.getCurrent();

        if (current != null)
        {
            current.setup(camera, transition);
        }
    }

    public void update()
    {
        for (ICameraController controller : new ArrayList<>(this.controllers))
        {
            controller.update();
        }
    }

    public Vector3d getPosition()
    {
        return this.camera.position;
    }

    /** Yaw in degrees. */
    public float getYaw()
    {
        return (float) Math.toDegrees(this.camera.rotation.y);
    }

    /** Pitch in degrees. */
    public float getPitch()
    {
        return (float) Math.toDegrees(this.camera.rotation.x);
    }

    /** Roll in degrees. */
    public float getRoll()
    {
        return (float) Math.toDegrees(this.camera.rotation.z);
    }

    /** Field of view in degrees. */
    public float getFOV()
    {
        return (float) Math.toDegrees(this.camera.fov);
    }
}
