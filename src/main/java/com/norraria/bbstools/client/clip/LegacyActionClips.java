/*
 * Registers four clip subclasses under the legacy bbstools action ids and pairs each of them, plus
 * BlockAnimationClientClip, with an editor panel. Each nested class only overrides create to
 * return its own type, so instances built through create stay the subclass registered for the id.
 * None of these mappings exist until register() has run.
 */
package com.norraria.bbstools.client.clip;

import com.norraria.bbstools.client.fracture.ModelFractureClientClip;
import com.norraria.bbstools.client.fracture.ModelRagdollProxyClientClip;
import com.norraria.bbstools.client.fracture.PhysicsBlockDestructionClientClip;
import com.norraria.bbstools.client.fracture.UIModelFractureClip;
import com.norraria.bbstools.client.fracture.UIModelRagdollProxyClip;
import com.norraria.bbstools.client.fracture.UIPhysicsBlockDestructionClip;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.film.clips.UIClip;
import braridor.bbs_mod.utils.clips.Clip;

public final class LegacyActionClips
{
    public static void register()
    {
        // Ids are built as bbstools:model_fracture, bbstools:block_destruction and so on, each
        // mapped to one nested class.
        register("model_fracture", Fracture.class);
        register("block_destruction", Destruction.class);
        register("ragdoll_proxy", Ragdoll.class);
        register("block_animation", Blocks.class);

        // Each class is paired with the UI constructor for the clip type it extends.
        // BlockAnimationClientClip also gets its own entry next to its Blocks subclass, so both
        // use the same editor.
        UIClip.register(Fracture.class, UIModelFractureClip::new);
        UIClip.register(Destruction.class, UIPhysicsBlockDestructionClip::new);
        UIClip.register(Ragdoll.class, UIModelRagdollProxyClip::new);
        UIClip.register(Blocks.class, UIBlockAnimationClip::new);
        UIClip.register(BlockAnimationClientClip.class, UIBlockAnimationClip::new);
    }

    /* Registers the clip class under the bbstools id, reusing the factory data already stored for that id */
    private static void register(String action, Class<? extends Clip> clazz)
    {
        Link link = Link.create("bbstools:" + action);

        // getData is read for the same link that is being registered, so whatever data the id
        // already carried stays with the new class.
        BBSMod.getFactoryActionClips().register(link, clazz, BBSMod.getFactoryActionClips().getData(link));
    }

    public static class Fracture extends ModelFractureClientClip
    {
        @Override
        protected Clip create()
        {
            return new Fracture();
        }
    }

    public static class Destruction extends PhysicsBlockDestructionClientClip
    {
        @Override
        protected Clip create()
        {
            return new Destruction();
        }
    }

    public static class Ragdoll extends ModelRagdollProxyClientClip
    {
        @Override
        protected Clip create()
        {
            return new Ragdoll();
        }
    }

    public static class Blocks extends BlockAnimationClientClip
    {
        @Override
        protected Clip create()
        {
            return new Blocks();
        }
    }

    /**
     * Private constructor: the class only holds static registration and the nested types.
     */
    private LegacyActionClips()
    {}
}
