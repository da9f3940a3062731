package braridor.bbs_mod.film;

import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.util.collection.IntObjectMap;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * What {@link BaseFilmController#renderEntity} draws: one entity of a film (with all of the
 * film's entities, by replay index), its replay, the camera, the pose stack, where the drawing is
 * submitted and the partial tick. One shared {@link #instance} is set up afresh for every entity.
 */
public class FilmControllerContext
{
    public static final FilmControllerContext instance = new FilmControllerContext();

    /** Whether forms are being collected into a submit collector (rather than drawn at once). */
    public static boolean sammelDurchgang;

    /** The shadow radius of a replay with its shadow on: a player's. */
    public static final float SHADOW_RADIUS = 0.5F;

    /** Whether only the gizmo is drawn (no shadow or name tag). */
    public boolean gizmoOnly;
    /** The radius of the replay's shadow; 0 draws none. */
    public float shadowRadius;
    /** The replay's name tag shown above its entity; empty shows none. */
    public String nameTag = "";

    public IntObjectMap<IEntity> entities;
    public IEntity entity;
    public Replay replay;
    public CameraRenderState camera;
    public PoseStack stack;
    public SubmitNodeCollector consumers;
    public float transition;
    /** Whether the entity is drawn relative to the camera (at the camera) instead of at its place. */
    public boolean relative;
    /** The picking pass the entity is drawn into, or null for a plain drawing. */
    public StencilMap stencilMap;
    /** Tint (ARGB) over the entity's form, e.g. of an onion skin's ghost. */
    public int color = 0xFFFFFFFF;

    public FilmControllerContext setup(IntObjectMap<IEntity> entities, IEntity entity, Replay replay, CameraRenderState camera, PoseStack stack, SubmitNodeCollector consumers, float transition)
    {
        this.entities = entities;
        this.entity = entity;
        this.replay = replay;
        this.camera = camera;
        this.stack = stack;
        this.consumers = consumers;
        this.gizmoOnly = false;
        this.shadowRadius = replay != null && replay.shadow.get() ? SHADOW_RADIUS : 0F;
        this.nameTag = replay == null ? "" : replay.nameTag.get();
        this.transition = transition;
        this.relative = false;
        this.stencilMap = null;
        this.color = 0xFFFFFFFF;

        return this;
    }

    public FilmControllerContext transition(float transition)
    {
        this.transition = transition;

        return this;
    }

    public FilmControllerContext stencil(StencilMap stencilMap)
    {
        this.stencilMap = stencilMap;

        return this;
    }

    public FilmControllerContext relative(boolean relative)
    {
        this.relative = relative;

        return this;
    }
}
