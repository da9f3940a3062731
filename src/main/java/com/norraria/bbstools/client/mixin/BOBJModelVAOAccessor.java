package com.norraria.bbstools.client.mixin;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor fuer die Felder {@code data} ({@link BOBJLoader.CompiledData})
 * und {@code armature} ({@link BOBJArmature}) von {@link BOBJModelVAO}.
 */
@Mixin(value = BOBJModelVAO.class, remap = false)
public interface BOBJModelVAOAccessor
{
    /**
     * The accessor exposes the private field. remap = false because these are BBS names, not
     * Minecraft-mapped ones.
     */
    @Accessor("data")
    BOBJLoader.CompiledData bbstools$getData();

    @Accessor("armature")
    BOBJArmature bbstools$getArmature();
}
