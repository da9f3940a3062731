package com.norraria.bbstools.client.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor für die {@code children}-Map eines Mojang-{@link net.minecraft.client.model.geom.ModelPart}.
 *
 * <p>Vanilla's {@code ModelPart} hält seine Kinder in einem {@code Map<String, ModelPart>}-Feld,
 * das von außen nicht zugänglich ist. Andere Klassen können einen
 * {@link ModelPartAccessor}-Cast benutzen, um die Child-Map zu lesen.
 */
@Mixin(value = ModelPart.class)
public interface ModelPartAccessor
{
    /**
     * Mixin generates the body that reads the vanilla children field. The bbstools$ prefix keeps
     * the name from clashing with other mods' accessors.
     */
    @Accessor("children")
    Map<String, ModelPart> bbstools$getChildren();
}
