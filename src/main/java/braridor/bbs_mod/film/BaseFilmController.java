package braridor.bbs_mod.film;

import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.util.collection.IntObjectHashMap;
import io.netty.util.collection.IntObjectMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.entity.ActorEntity;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.entities.MCEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.forms.utils.Anchor;
import braridor.bbs_mod.forms.renderers.utils.MatrixCache;
import braridor.bbs_mod.utils.Pair;

import com.norraria.blendertransform.NurVorschauLogik;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Plays a film's replays: one client-side actor per enabled replay (kept by replay index), posed
 * from the replay's keyframes at the controller's tick, which moves one tick per client tick
 * unless paused.
 */
public abstract class BaseFilmController
{
    public final Film film;
    public boolean paused;

    /** What a frame updates on an actor. */
    public enum UpdateMode
    {
        /** The animated properties of its form. */
        PROPERTIES
    }

    protected int tick;
    protected IntObjectMap<IEntity> entities = new IntObjectHashMap<>();

    public BaseFilmController(Film film)
    {
        this.film = film;
    }

    public int getTick()
    {
        return this.tick;
    }

    public void setTick(int tick)
    {
        this.tick = tick;
        this.updateEntities(tick);
    }

    /** The film's actors by replay index. */
    public IntObjectMap<IEntity> getEntities()
    {
        return this.entities;
    }

    /** Whether the replay with that index gets an actor. */
    protected boolean hasEntity(int index, Replay replay)
    {
        return replay.enabled.get() && !replay.isGroup.get();
    }

    /** Makes the actors afresh: one per enabled replay, posed at the current tick. */
    public void createEntities()
    {
        this.entities.clear();

        if (this.film == null)
        {
            return;
        }

        List<Replay> replays = this.film.replays.getList();

        for (int i = 0; i < replays.size(); i++)
        {
            Replay replay = replays.get(i);

            if (this.hasEntity(i, replay))
            {
                this.entities.put(i, createEntity(replay));
            }
        }

        this.updateEntities(this.tick);
    }

    /** A client-side actor wearing the replay's form (not added to the level). */
    public static IEntity createEntity(Replay replay)
    {
        Level level = Minecraft.getInstance() == null ? null : Minecraft.getInstance().level;
        ActorEntity actor = new ActorEntity(BBSMod.ACTOR_ENTITY, level);

        actor.setForm(replay.form.get());

        return new MCEntity(actor);
    }

    /** Poses every actor from its replay's keyframes at the tick. */
    protected void updateEntities(int tick)
    {
        if (this.film == null)
        {
            return;
        }

        List<Replay> replays = this.film.replays.getList();

        for (IntObjectMap.PrimitiveEntry<IEntity> entry : this.entities.entries())
        {
            if (entry.key() < replays.size())
            {
                Replay replay = replays.get(entry.key());

                /* the pose of the last tick becomes the previous one, as an entity's tick makes it */
                if (entry.value() instanceof MCEntity actor && actor.getMcEntity() instanceof LivingEntity living)
                {
                    living.setOldPosAndRot();
                    living.yHeadRotO = living.getYHeadRot();
                }

                replay.keyframes.apply(replay.getTick(tick), entry.value());
                entry.value().setAge(replay.getTick(tick));
            }
        }
    }

    /** Once per client tick: moves the tick unless paused, then poses the actors. */
    public void update()
    {
        if (!this.paused)
        {
            this.tick += 1;
        }

        this.updateEntities(this.tick);

        if (!this.paused)
        {
            this.applyClientActions(this.tick);
        }
    }

    /** Runs the client action clips that start at the tick (while the film plays), each on its replay's actor. */
    protected void applyClientActions(int tick)
    {
        if (this.film == null)
        {
            return;
        }

        List<Replay> replays = this.film.replays.getList();

        for (IntObjectMap.PrimitiveEntry<IEntity> entry : this.entities.entries())
        {
            if (entry.key() < replays.size())
            {
                ActionClip.applyClientActions(replays.get(entry.key()), entry.value(), this.film, tick);
            }
        }
    }

    /** Whether the actor of the replay with that index is updated in that mode. */
    protected boolean canUpdate(int index, Replay replay, IEntity entity, UpdateMode mode)
    {
        return true;
    }

    /** The share of the next tick the actor is drawn at. */
    protected float getTransition(IEntity entity, float transition)
    {
        return transition;
    }

    /** The world's actor entities by replay id: none, this controller's actors live on the client only. */
    public Map<String, Integer> getActors()
    {
        return Collections.emptyMap();
    }

    /**
     * Before a frame is drawn: sets the animated form properties of every actor to their keyframes
     * at the frame's tick (render takes them back after the frame).
     */
    public void startRenderFrame(float transition)
    {
        if (this.film == null)
        {
            return;
        }

        List<Replay> replays = this.film.replays.getList();

        for (IntObjectMap.PrimitiveEntry<IEntity> entry : this.entities.entries())
        {
            if (entry.key() < replays.size() && this.canUpdate(entry.key(), replays.get(entry.key()), entry.value(), UpdateMode.PROPERTIES))
            {
                Replay replay = replays.get(entry.key());
                Form form = entry.value().getForm();

                replay.properties.resetProperties(form);
                replay.properties.applyProperties(form, replay.getTick(this.tick) + this.getTransition(entry.value(), transition));
            }
        }
    }

    public void togglePause()
    {
        this.paused = !this.paused;
    }

    /** Whether the controller is done and can be dropped. */
    public boolean hasFinished()
    {
        return false;
    }

    /** Draws every actor of the film into the level. */
    public void render(LevelRenderContext context)
    {
        float transition = this.paused ? 0F : Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState camera = context.levelState().cameraRenderState;
        List<Replay> replays = this.film.replays.getList();
        Film.Beobachter beobachter = this.film.beobachter;

        /* the animated property values are drawn for this frame only, they are no edit of the film */
        this.film.beobachter = null;

        try
        {
            this.startRenderFrame(transition);

            for (IntObjectMap.PrimitiveEntry<IEntity> entry : this.entities.entries())
            {
                if (entry.key() >= replays.size())
                {
                    continue;
                }

                Replay replay = replays.get(entry.key());

                /* "only in the preview": not drawn into an export */
                if (NurVorschauLogik.ueberspringen(replay, true))
                {
                    continue;
                }

                renderEntity(FilmControllerContext.instance
                    .setup(this.entities, entry.value(), replay, camera, context.poseStack(), context.submitNodeCollector(), transition)
                    .relative(replay.relative.get()));
            }
        }
        finally
        {
            for (IntObjectMap.PrimitiveEntry<IEntity> entry : this.entities.entries())
            {
                if (entry.key() < replays.size())
                {
                    replays.get(entry.key()).properties.resetProperties(entry.value().getForm());
                }
            }

            this.film.beobachter = beobachter;
        }
    }

    /**
     * Places the context's entity in its pose stack: at its position relative to the camera (or at
     * the camera when relative), turned by its body yaw. The form is drawn by its form renderer.
     */
    public static void renderEntity(FilmControllerContext context)
    {
        IEntity entity = context.entity;

        if (entity == null || context.stack == null)
        {
            return;
        }

        Vec3 camera = context.camera == null ? Vec3.ZERO : context.camera.pos;
        /* relative: seen from its own place, so it stands at the camera */
        double x = context.relative ? entity.getX() : camera.x;
        double y = context.relative ? entity.getY() : camera.y;
        double z = context.relative ? entity.getZ() : camera.z;
        PoseStack stack = context.stack;

        Matrix4f matrix = getMatrixForRenderWithRotation(entity, x, y, z, context.transition);

        stack.pushPose();
        stack.mulPose(matrix);
        FormRenderingContext formContext = new FormRenderingContext().set(FormRenderType.ENTITY, entity, stack, 0xF000F0, OverlayTexture.NO_OVERLAY, context.transition);

        formContext.stencilMap = context.stencilMap;
        formContext.color = context.color;
        FormUtilsClient.render(entity.getForm(), formContext);
        stack.popPose();

        if (entity.getForm() != null)
        {
            SchattenUndSchild.einreichen(context, entity.getForm(), entity, new Vector3d(entity.getX(), entity.getY(), entity.getZ()), matrix, stack, context.transition, 1F, x, y, z, 0xF000F0, false);
        }
    }

    /**
     * Submits the name tag half a block above the entity's form (its hitbox height), turned to the
     * camera's orientation, with the game's see-through background.
     */
    public static void renderNameTag(IEntity entity, Component text, PoseStack stack, SubmitNodeCollector consumers, int light, Quaternionf orientation)
    {
        CameraRenderState camera = new CameraRenderState();

        camera.orientation.set(orientation);
        consumers.submitNameTag(stack, new Vec3(0D, entity.getForm().hitboxHeight.get() + 0.5D, 0D), light, text, true, 0x40000000, camera);
    }

    /** The transform that puts an entity at its place seen from a camera at (cameraX, cameraY, cameraZ), turned by its body yaw. */
    public static Matrix4f getMatrixForRenderWithRotation(IEntity entity, double cameraX, double cameraY, double cameraZ, float transition)
    {
        return new Matrix4f()
            .translate((float) (entity.getX() - cameraX), (float) (entity.getY() - cameraY), (float) (entity.getZ() - cameraZ))
            .rotateY((float) Math.toRadians(-entity.getBodyYaw()));
    }

    /** Where the entity's gizmo sits: its place seen from the camera, turned by its body yaw; null without an entity. */
    public static Matrix4f getGizmoAnchorCompositeMatrix(IntObjectMap<IEntity> entities, IEntity entity, Replay editor, double cameraX, double cameraY, double cameraZ, float transition)
    {
        return entity == null ? null : getMatrixForRenderWithRotation(entity, cameraX, cameraY, cameraZ, transition);
    }

    /**
     * The gizmo anchor times the bone's posed matrix from the entity's form; {@code bobjGedreht}
     * adds the half turn about Y that BOBJ meshes are drawn with. Null when the form has no such bone.
     */
    public static Matrix4f getBoneCompositeMatrix(IntObjectMap<IEntity> entities, IEntity entity, Replay editor, double cameraX, double cameraY, double cameraZ, float transition, String bone, boolean bobjGedreht)
    {
        Matrix4f matrix = getGizmoAnchorCompositeMatrix(entities, entity, editor, cameraX, cameraY, cameraZ, transition);
        MatrixCache bones = matrix == null || entity.getForm() == null ? null : FormUtilsClient.getRenderer(entity.getForm()).collectMatrices(entity, transition);

        if (bones == null || !bones.has(bone))
        {
            return null;
        }

        if (bobjGedreht)
        {
            matrix.rotateY((float) Math.PI);
        }

        return matrix.mul(bones.get(bone).matrix());
    }

    /**
     * The transform of a form hung by its anchor on a bone of another replay's entity: that
     * entity's place seen from the camera times the bone's matrix, with 1 as the share of the
     * anchor; a null matrix and 0 when the anchor names no entity with a form and that bone.
     */
    public static Pair<Matrix4f, Float> getTotalMatrix(IntObjectMap<IEntity> entities, Anchor anchor, Matrix4f defaultMatrix, double cameraX, double cameraY, double cameraZ, float transition, int depth)
    {
        IEntity target = anchor.replay < 0 || entities == null ? null : entities.get(anchor.replay);

        if (target != null && target.getForm() != null)
        {
            MatrixCache bones = FormUtilsClient.getRenderer(target.getForm()).collectMatrices(target, transition);

            if (bones.has(anchor.attachment))
            {
                return new Pair<>(getMatrixForRenderWithRotation(target, cameraX, cameraY, cameraZ, transition).mul(bones.get(anchor.attachment).matrix()), 1F);
            }
        }

        return new Pair<>(null, 0F);
    }
}
