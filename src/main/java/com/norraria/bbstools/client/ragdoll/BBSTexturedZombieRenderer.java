package com.norraria.bbstools.client.ragdoll;

import braridor.bbs_mod.staff.RagdollTextureRegistry;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Zombie renderer, die Texture per Entity-UUID aus dem {@link RagdollTextureRegistry} liest.
 *
 * <p>Override <code>extractRenderState()</code> um aus dem Registry eine Texture nach
 * <code>ZombieRenderState</code> als Fabric-RenderState-Daten durchzureichen, dann
 * <code>getTextureLocation(ZombieRenderState)</code> die übersteuerte Identifier zu returnen.
 *
 * <p>Default-Verhalten: bei keinem Eintrag in der Registry fällt getTextureLocation
 * auf super zurück → ZOMBIE-Texture.
 */
public class BBSTexturedZombieRenderer extends ZombieRenderer {

    /**
     * Both methods must use this same key instance for setData and getData to meet.
     */
    private static final RenderStateDataKey<Identifier> BBS_TEXTUR =
        RenderStateDataKey.create(() -> "bbstools:ragdoll_textur");

    public BBSTexturedZombieRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void extractRenderState(Zombie entity, ZombieRenderState zustand, float teilTick) {
        // super runs first to fill the state. The texture is then written on every extraction,
        // even when the lookup yields null, so the state never keeps a texture from an earlier
        // extraction.
        super.extractRenderState(entity, zustand, teilTick);
        ((FabricRenderState) zustand).setData(BBS_TEXTUR, RagdollTextureRegistry.get(entity.getUUID()));
    }

    @Override
    public Identifier getTextureLocation(ZombieRenderState zustand) {
        // The cast relies on Fabric adding FabricRenderState to render states; a null override
        // falls back to the zombie texture.
        Identifier override = ((FabricRenderState) zustand).getData(BBS_TEXTUR);
        return override != null ? override : super.getTextureLocation(zustand);
    }
}
