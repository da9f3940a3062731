package com.norraria.bbstools.clips;

import java.lang.reflect.Method;

import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.utils.icons.Icons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts {@link WorldSnapshotClip} into the editor's action-clip factory when it isn't there yet
 * (the common start normally registers it). The editor's factory is reached by name, so a missing
 * or changed editor only logs.
 */
public final class WorldSnapshotClipFactory
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/world-snapshot");

    private WorldSnapshotClipFactory()
    {}

    /** True when the clip type is registered afterwards. */
    public static boolean tryReflectiveRegister()
    {
        try
        {
            Object factory = Class.forName("braridor.bbs_mod.BBSMod").getMethod("getFactoryActionClips").invoke(null);

            if (factory.getClass().getMethod("getType", Class.class).invoke(factory, WorldSnapshotClip.class) != null)
            {
                return true;
            }

            Method register = factory.getClass().getMethod("register", Link.class, Class.class, Object.class);

            register.invoke(factory, Link.create("bbstools:world_snapshot"), WorldSnapshotClip.class, new ClipFactoryData(Icons.SCENE, 0x5C6BC0));
            LOG.info("World snapshot clip registered (bbstools:world_snapshot)");

            return true;
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e)
        {
            LOG.warn("World snapshot clip could not be registered: {}", e.toString());

            return false;
        }
    }
}
