/*
 * Draws a flat line grid centred on the player's block position into the given render target. Each
 * grid line is moved into view space by hand, using the camera's inverse rotation and its negated
 * position, then clipped against a near plane. All lines go into one line buffer that is drawn in
 * a single call.
 */
package com.norraria.bbstools.client.campreview;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.graphics.SofortZeichner;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AltCameraGridRenderer {
	private static final int HALF_EXTENT = 256;
	private static final float NEAR = 0.05F;

	public static void render(Minecraft client, Camera camera, Matrix4f projection, RenderTarget target) {
		if (client.player == null) {
			return;
		}

		final int x = (int) Math.floor(client.player.getX());
		final int y = (int) Math.floor(client.player.getY());
		final int z = (int) Math.floor(client.player.getZ());
		final Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()))
			.translate(-(float) camera.position().x, -(float) camera.position().y, -(float) camera.position().z);
		final float width = 2.0F * client.getWindow().getWidth() / target.width;

		try (ByteBufferBuilder memory = new ByteBufferBuilder(98496)) {
			BufferBuilder builder = SofortZeichner.beginnen(memory, PrimitiveTopology.LINES, RenderTypes.LINES.format());

			for (int i = -HALF_EXTENT; i <= HALF_EXTENT; i++) {
				// The centre lines get the strongest alpha and every eighth line a middle one:
				// i=16 gives 140 and i=3 gives 60. Java's remainder also gives 0 for i=-8.
				final int alpha = i == 0 ? 220 : (i % 8 == 0 ? 140 : 60);
				final int color = (alpha << 24) | (i == 0 ? 0x64C8FF : 0xB4B4C8);

				line(builder, view, new Vector3f(x + i, y, z - HALF_EXTENT), new Vector3f(x + i, y, z + HALF_EXTENT), color, width);
				line(builder, view, new Vector3f(x - HALF_EXTENT, y, z + i), new Vector3f(x + HALF_EXTENT, y, z + i), color, width);
			}

			// The vertices are already in view space, so the model matrix passed here is identity.
			SofortZeichner.zeichnen(FormPipelines.linien(false), builder.build(), new Matrix4f(), null, null, target);
		}
	}

	private static void line(BufferBuilder builder, Matrix4f view, Vector3f start, Vector3f end, int color, float width) {
		view.transformPosition(start);
		view.transformPosition(end);

		// The view looks down negative z, so a point with z at or above -NEAR is behind the near
		// plane, and a segment lying wholly there is dropped.
		if (start.z >= -NEAR && end.z >= -NEAR) {
			return;
		}

		if (start.z > -NEAR) {
			// Slides the point that is behind the plane along the segment until its z is -NEAR.
			// For example, start.z=0.5 and end.z=-1.5 give t=0.275.
			start.lerp(end, (-NEAR - start.z) / (end.z - start.z));
		} else if (end.z > -NEAR) {
			end.lerp(start, (-NEAR - end.z) / (start.z - end.z));
		}

		Vector3f normal = new Vector3f(end).sub(start);

		// Skips segments too short to give a usable direction for the normal.
		if (normal.lengthSquared() < 1e-6F) {
			return;
		}

		normal.normalize();
		builder.addVertex(start.x, start.y, start.z).setColor(color).setNormal(normal.x, normal.y, normal.z).setLineWidth(width);
		builder.addVertex(end.x, end.y, end.z).setColor(color).setNormal(normal.x, normal.y, normal.z).setLineWidth(width);
	}

	private AltCameraGridRenderer() {
	}
}
