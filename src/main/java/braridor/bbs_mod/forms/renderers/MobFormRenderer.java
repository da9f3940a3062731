package braridor.bbs_mod.forms.renderers;

import java.util.HashMap;
import java.util.Map;

import com.norraria.bbstools.client.mixin.ModelPartAccessor;

import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.forms.MobForm;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.Transform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/**
 * Draws a mob form as the game draws its mob; while it draws, the form's pose is the current one,
 * which {@link braridor.bbs_mod.client.renderer.MobFormPose} puts on the parts of the mob's model.
 */
public class MobFormRenderer extends FormRenderer<MobForm>
{
    /** The named parts of each mob class's model, taken the first time a mob of it is drawn. */
    private static final Map<Class<? extends Entity>, Map<String, ModelPart>> PARTS = new HashMap<>();
    /** The own values of the parts a pose is put on, until they get them back. */
    private static final Map<ModelPart, Transform> CACHE = new HashMap<>();
    private static Pose currentPose;
    private static Pose currentPoseOverlay;

    private Entity mob;

    public MobFormRenderer(MobForm form)
    {
        super(form);
    }

    public static Map<Class<? extends Entity>, Map<String, ModelPart>> getParts()
    {
        return PARTS;
    }

    public static Map<ModelPart, Transform> getCache()
    {
        return CACHE;
    }

    /** The pose of the mob form being drawn; null outside its draw. */
    public static Pose getCurrentPose()
    {
        return currentPose;
    }

    public static Pose getCurrentPoseOverlay()
    {
        return currentPoseOverlay;
    }

    @Override
    protected void render3D(FormRenderingContext context)
    {
        Entity mob = this.getMob();
        EntityRenderer<? super Entity, ?> renderer = mob == null ? null : Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mob);

        if (renderer == null)
        {
            return;
        }

        if (renderer instanceof LivingEntityRenderer<?, ?, ?> living)
        {
            PARTS.computeIfAbsent(mob.getClass(), (type) -> collectParts(living.getModel().root(), new HashMap<>()));
        }

        currentPose = this.form.pose.get();
        currentPoseOverlay = this.form.poseOverlay.get();

        try
        {
            draw(renderer, mob, context);
        }
        finally
        {
            currentPose = null;
            currentPoseOverlay = null;
        }
    }

    /** The mob of the form's id in the client's level, made again when the id changes; null for an id no mob can be made of. */
    private Entity getMob()
    {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(this.form.mobID.get()));

        if (this.mob == null || this.mob.getType() != type)
        {
            this.mob = type == null ? null : type.create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
        }

        return this.mob;
    }

    private static <T extends Entity, S extends EntityRenderState> void draw(EntityRenderer<T, S> renderer, T entity, FormRenderingContext context)
    {
        S state = renderer.createRenderState(entity, context.transition);

        state.lightCoords = context.light;
        renderer.submit(state, context.stack, FormSammler.pflicht());
    }

    /** Every part under the part (at any depth) by its name. */
    private static Map<String, ModelPart> collectParts(ModelPart part, Map<String, ModelPart> parts)
    {
        for (Map.Entry<String, ModelPart> child : ((ModelPartAccessor) (Object) part).bbstools$getChildren().entrySet())
        {
            parts.put(child.getKey(), child.getValue());
            collectParts(child.getValue(), parts);
        }

        return parts;
    }
}
