package braridor.bbs_mod.camera.controller;

import braridor.bbs_mod.camera.Camera;

/**
 * Something that puts the camera somewhere; of the controllers on the stack the one with the
 * highest priority moves the camera.
 */
public interface ICameraController
{
    /** Puts the camera where this controller wants it, {@code transition} (0..1) between two ticks. */
    void setup(Camera camera, float transition);

    int getPriority();

    /** Once per client tick. */
    default void update()
    {}
}
