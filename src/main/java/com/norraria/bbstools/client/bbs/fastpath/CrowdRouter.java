/*
 * Sorts each model-form render into a fast-path verdict and keeps diagnostic histograms of what
 * was seen. classify first bumps the pass, render-type, entity-class and form-id counters. It then
 * runs its rejection checks in a fixed order and returns the first that applies, while
 * reasonEquipment is tallied alongside without changing the verdict. All counters and the one-time
 * log flags are static state shared by every caller; resetCounters zeroes them together and
 * re-arms the first-time logs. The snapshot methods read that state into single-line strings, with
 * topN ranking the two string-keyed histograms by count.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.model.ArmorSlot;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fast-path router.
 *
 * <p>
 * {@link #classify} decides whether a model form render is eligible for the
 * fast path and returns the {@link Reason}. Every call also bumps diagnostic
 * counters (render pass, {@link FormRenderType}, entity class and form id)
 * which the snapshot methods format as strings.
 *
 * <p>
 * The counters are {@code volatile long} and are not updated atomically.
 * {@link #entityClassCounts} and {@link #formIdCounts} are
 * {@link ConcurrentHashMap}s of {@link AtomicLong}.
 */
public final class CrowdRouter
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/router");

    /**
     * Verdicts from classify. EQUIPMENT is never returned by classify, only counted through
     * reasonEquipment; every other value except ACCEPTED is a rejection that classify can return.
     */
    public enum Reason
    {
        DISABLED,
        NULL_FORM,
        NULL_INSTANCE,
        NULL_MODEL,
        EQUIPMENT,
        STENCIL_MAP,
        BONE_COUNT_HIGH,
        HAS_BODY_PARTS,
        HAS_ACTIVE_ITEMS,
        SHADOW_PASS,
        ACCEPTED
    }

    // ------------------------------------------------------------------
    // Reasons — each classify returns one; reasonEquipment is counted on
    // top of it without rejecting.
    // ------------------------------------------------------------------

    public static volatile long reasonDisabled          = 0L;
    public static volatile long reasonNullForm          = 0L;
    public static volatile long reasonNullInstance      = 0L;
    public static volatile long reasonNullModel         = 0L;
    /**
     * Counted for renders that get past the null checks and whose config has a non-empty
     * main-hand, off-hand or armor-slot collection, even if a later check rejects them, so it can
     * exceed reasonAccepted.
     */
    public static volatile long reasonEquipment         = 0L;
    public static volatile long reasonStencilMap        = 0L;
    public static volatile long reasonBoneCountHigh     = 0L;
    public static volatile long reasonHasBodyParts      = 0L;
    public static volatile long reasonHasActiveItems    = 0L;
    public static volatile long reasonShadowPass        = 0L;
    public static volatile long reasonAccepted          = 0L;

    // ------------------------------------------------------------------
    // Passes — derived from FormRenderingContext, diagnostic only.
    // ------------------------------------------------------------------

    public static volatile long passMain         = 0L;
    public static volatile long passUi           = 0L;
    public static volatile long passShadow       = 0L;
    public static volatile long passPicker       = 0L;
    public static volatile long passOther        = 0L;
    public static volatile long passRelative     = 0L;
    public static volatile long passModelRenderer = 0L;

    // ------------------------------------------------------------------
    // FormRenderType histogram — ENTITY/ITEM/etc.
    // ------------------------------------------------------------------

    public static volatile long typeEntity         = 0L;
    public static volatile long typeItem           = 0L;
    public static volatile long typeItemFp         = 0L;
    public static volatile long typeItemTp         = 0L;
    public static volatile long typeItemInventory  = 0L;
    public static volatile long typeModelBlock     = 0L;
    public static volatile long typePreview        = 0L;
    public static volatile long typeNull           = 0L;

    // ------------------------------------------------------------------
    // Entity-class + form-id histogram — gap diagnostics.
    // ------------------------------------------------------------------

    public static final ConcurrentHashMap<String, AtomicLong> entityClassCounts = new ConcurrentHashMap<>();
    /**
     * Keyed by the form's name, by its simple class name when the name is missing or empty, or by
     * "<null>" for a null form; entries only grow until resetCounters clears the map.
     */
    public static final ConcurrentHashMap<String, AtomicLong> formIdCounts      = new ConcurrentHashMap<>();

    /**
     * Set by logFirstAccept so the accept details are logged once per reset.
     */
    private static volatile boolean loggedFirstAccept = false;
    /**
     * One flag per Reason ordinal, sized from Reason.values() so every constant has a slot.
     */
    private static volatile boolean[] loggedReasonOnce = new boolean[Reason.values().length];

    private CrowdRouter()
    {
    }

    /**
     * Main entry. Bumps the diagnostic counters, then returns the first
     * rejection reason that applies, or {@link Reason#ACCEPTED}.
     */
    public static Reason classify(ModelForm form, ModelInstance instance, FormRenderingContext context)
    {
        // Counters are bumped before any check, so they also include renders rejected as DISABLED
        // or for null arguments.
        bumpPassCounters(context);
        bumpTypeCounters(context);
        bumpEntityClass(context);
        bumpFormId(form);

        // Check order decides which reason is reported when several apply: a form with body parts
        // rendered into a stencil map is counted as STENCIL_MAP, never as HAS_BODY_PARTS.
        if (!BBSPerfConfig.ENABLE_FAST_PATH)
        {
            reasonDisabled += 1L;
            return Reason.DISABLED;
        }

        if (form == null)
        {
            reasonNullForm += 1L;
            return Reason.NULL_FORM;
        }

        if (instance == null)
        {
            reasonNullInstance += 1L;
            return Reason.NULL_INSTANCE;
        }

        IModel model = instance.model;

        if (model == null)
        {
            reasonNullModel += 1L;
            return Reason.NULL_MODEL;
        }

        // instance.config itself is dereferenced without a check; only the collections it returns
        // are null-checked.
        if (
            (instance.config.getItemsMain() != null && !instance.config.getItemsMain().isEmpty())
            || (instance.config.getItemsOff() != null && !instance.config.getItemsOff().isEmpty())
            || (instance.config.getArmorSlots() != null && !instance.config.getArmorSlots().isEmpty())
        )
        {
            // Counted only; configured equipment slots do not reject.
            reasonEquipment += 1L;
        }

        // The same condition is filed under passPicker by bumpPassCounters.
        if (context != null && context.stencilMap != null)
        {
            reasonStencilMap += 1L;
            return Reason.STENCIL_MAP;
        }
        // Unknown model types and failed probes come back as Integer.MAX_VALUE, which is rejected
        // here whenever the limit is below that value.
        int boneCount = estimateBoneCount(model);
        if (boneCount > BBSPerfConfig.FAST_PATH_MAX_BONES)
        {
            reasonBoneCountHigh += 1L;
            return Reason.BONE_COUNT_HIGH;
        }

        // With a null context the shadow-pass state is not consulted, so such a render cannot be
        // rejected as SHADOW_PASS.
        if (context != null && BBSRendering.isIrisShadowPass())
        {
            reasonShadowPass += 1L;
            return Reason.SHADOW_PASS;
        }

        // getAllTyped is only called when parts is non-null; any typed part rejects.
        if (form.parts != null && !form.parts.getAllTyped().isEmpty())
        {
            reasonHasBodyParts += 1L;
            return Reason.HAS_BODY_PARTS;
        }

        // A null context or entity counts as unequipped, while an exception during the probe
        // counts as equipped.
        if (hasAnyEquippedItem(context == null ? null : context.entity))
        {
            reasonHasActiveItems += 1L;
            return Reason.HAS_ACTIVE_ITEMS;
        }

        reasonAccepted += 1L;
        return Reason.ACCEPTED;
    }

    /**
     * Logs detail at info level the first time each reason is passed in, then stays silent for
     * that reason until resetCounters clears its flag; reason must be non-null because its ordinal
     * is read directly.
     */
    public static void logOnceForReason(Reason reason, String detail)
    {
        int idx = reason.ordinal();
        if (idx >= loggedReasonOnce.length)
        {
            return;
        }
        if (loggedReasonOnce[idx])
        {
            return;
        }
        loggedReasonOnce[idx] = true;
        LOG.info("[fast-path/route] FIRST {} — {}", reason, detail);
    }

    /**
     * Logs the first accepted render once per reset with the form's simple class name, the
     * instance id and the model's simple class name; instance must be non-null because its model
     * and id are read without a check, while a null form or model prints "null".
     */
    public static void logFirstAccept(ModelForm form, ModelInstance instance)
    {
        if (loggedFirstAccept)
        {
            return;
        }
        loggedFirstAccept = true;
        IModel model = instance.model;
        LOG.info("[fast-path/route] FIRST ACCEPT — form={} model={} class={}",
            form == null ? "null" : form.getClass().getSimpleName(),
            instance.id,
            model == null ? "null" : model.getClass().getSimpleName()
        );
    }

    /**
     * Zeroes every reason, pass and type counter, empties both histograms and re-arms both
     * one-time logs so the next matching calls log again.
     */
    public static void resetCounters()
    {
        reasonDisabled       = 0L; reasonNullForm    = 0L; reasonNullInstance = 0L;
        reasonNullModel      = 0L; reasonEquipment   = 0L; reasonStencilMap   = 0L;
        reasonBoneCountHigh  = 0L; reasonHasBodyParts = 0L; reasonHasActiveItems = 0L;
        reasonShadowPass     = 0L; reasonAccepted   = 0L;
        passMain   = 0L; passUi = 0L; passShadow = 0L;
        passPicker = 0L; passOther = 0L; passRelative = 0L; passModelRenderer = 0L;
        typeEntity = 0L; typeItem = 0L; typeItemFp = 0L; typeItemTp = 0L;
        typeItemInventory = 0L; typeModelBlock = 0L; typePreview = 0L; typeNull = 0L;
        entityClassCounts.clear();
        formIdCounts.clear();
        loggedFirstAccept = false;
        for (int i = 0; i < loggedReasonOnce.length; i++)
        {
            loggedReasonOnce[i] = false;
        }
    }

    // ------------------------------------------------------------------
    // Snapshot formatters.
    // ------------------------------------------------------------------

    public static String snapshotEntityClasses()
    {
        return topN("entityClass", entityClassCounts, 10);
    }

    public static String snapshotFormIds()
    {
        return topN("formId", formIdCounts, 10);
    }

    /**
     * Copies the entries into a list, sorts them by descending current count, and appends up to n
     * of them as key=value. With 12 keys and n = 10 the result is label{...ten pairs...} +2 more;
     * an empty map yields label{}. Counts are read again while appending, so a concurrent
     * increment can print a value different from the one used for sorting.
     */
    private static String topN(String label, ConcurrentHashMap<String, AtomicLong> map, int n)
    {
        List<Map.Entry<String, AtomicLong>> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue().get(), a.getValue().get()));
        StringBuilder sb = new StringBuilder(label).append("{");
        int count = 0;
        for (Map.Entry<String, AtomicLong> e : entries)
        {
            // count++ > 0 puts a space before every entry except the first.
            if (count++ > 0)
            {
                sb.append(' ');
            }
            sb.append(e.getKey()).append('=').append(e.getValue().get());
            // count was already incremented for this entry, so the loop stops right after the nth
            // one.
            if (count >= n)
            {
                break;
            }
        }
        sb.append('}');
        if (entries.size() > n)
        {
            sb.append(" +").append(entries.size() - n).append(" more");
        }
        return sb.toString();
    }

    public static String snapshot()
    {
        // Sums only the reasons classify can return and leaves out reasonEquipment, so each
        // classify call contributes exactly one to total.
        long total = reasonDisabled + reasonNullForm + reasonNullInstance + reasonNullModel
            + reasonStencilMap + reasonBoneCountHigh + reasonHasBodyParts
            + reasonHasActiveItems + reasonShadowPass + reasonAccepted;
        return String.format(
            "total=%d accept=%d / reject{disabled=%d nullForm=%d nullInst=%d nullModel=%d stencil=%d boneHigh=%d bodyParts=%d activeItems=%d shadow=%d} info{equipSlots=%d}",
            total, reasonAccepted,
            reasonDisabled, reasonNullForm, reasonNullInstance, reasonNullModel,
            reasonStencilMap, reasonBoneCountHigh, reasonHasBodyParts, reasonHasActiveItems, reasonShadowPass,
            reasonEquipment
        );
    }

    public static String snapshotPasses()
    {
        return String.format(
            "pass{main=%d ui=%d shadow=%d picker=%d relative=%d modelRenderer=%d other=%d}",
            passMain, passUi, passShadow, passPicker, passRelative, passModelRenderer, passOther
        );
    }

    public static String snapshotTypes()
    {
        return String.format(
            "type{ENTITY=%d ITEM=%d ITEM_FP=%d ITEM_TP=%d ITEM_INVENTORY=%d MODEL_BLOCK=%d PREVIEW=%d null=%d}",
            typeEntity, typeItem, typeItemFp, typeItemTp, typeItemInventory, typeModelBlock, typePreview, typeNull
        );
    }

    /**
     * Pass counters overlap: one call can bump picker, shadow, ui, relative and modelRenderer
     * together. passMain counts calls that are neither picker, shadow nor ui, so a relative,
     * non-ui render with no stencil map outside the shadow pass bumps both passRelative and
     * passMain. passOther only ever counts a null context.
     */
    private static void bumpPassCounters(FormRenderingContext context)
    {
        if (context == null)
        {
            passOther += 1L;
            return;
        }

        if (context.stencilMap != null)
        {
            passPicker += 1L;
        }

        if (BBSRendering.isIrisShadowPass())
        {
            passShadow += 1L;
        }

        if (context.ui)
        {
            passUi += 1L;
        }

        if (context.relative)
        {
            passRelative += 1L;
        }

        if (context.modelRenderer)
        {
            passModelRenderer += 1L;
        }

        if (context.stencilMap == null && !BBSRendering.isIrisShadowPass() && !context.ui)
        {
            passMain += 1L;
        }
    }

    /**
     * Keys by the entity's simple class name, or "<null>" without a context or entity; anonymous
     * classes have an empty simple name and share the key "". Any throwable is swallowed so this
     * diagnostic cannot interrupt classify.
     */
    private static void bumpEntityClass(FormRenderingContext context)
    {
        try
        {
            String key = (context != null && context.entity != null)
                ? context.entity.getClass().getSimpleName()
                : "<null>";
            entityClassCounts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * An empty or missing name falls back to the class name. Throwables are swallowed as in
     * bumpEntityClass.
     */
    private static void bumpFormId(ModelForm form)
    {
        try
        {
            String key;
            if (form == null)
            {
                key = "<null>";
            }
            else if (form.name == null || form.name.get() == null || form.name.get().isEmpty())
            {
                key = form.getClass().getSimpleName();
            }
            else
            {
                key = form.name.get();
            }
            formIdCounts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * A null context, a null type and any type not listed below all land in typeNull.
     */
    private static void bumpTypeCounters(FormRenderingContext context)
    {
        FormRenderType t = context == null ? null : context.type;
        if (t == null)
        {
            typeNull += 1L; return;
        }
        switch (t)
        {
            case ENTITY -> typeEntity += 1L;
            case ITEM -> typeItem += 1L;
            case ITEM_FP -> typeItemFp += 1L;
            case ITEM_TP -> typeItemTp += 1L;
            case ITEM_INVENTORY -> typeItemInventory += 1L;
            case MODEL_BLOCK -> typeModelBlock += 1L;
            case PREVIEW -> typePreview += 1L;
            default -> typeNull += 1L;
        }
    }

    /**
     * Walks every EquipmentSlot and stops at the first non-empty stack. Any throwable returns
     * true, so a failing probe rejects the render instead of letting it through.
     */
    private static boolean hasAnyEquippedItem(IEntity entity)
    {
        if (entity == null)
        {
            return false;
        }
        try
        {
            for (EquipmentSlot slot : EquipmentSlot.values())
            {
                ItemStack stack = entity.getEquipmentStack(slot);
                if (stack != null && !stack.isEmpty())
                {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable ignored)
        {
            return true; // fail-closed: a failed probe counts as equipped
        }
    }

    /**
     * A slot is active when it names a non-empty group, or when it has a transform that is not
     * default. A null slot is inactive, a slot with no group and a null transform is inactive, and
     * any throwable counts as active.
     */
    private static boolean isSlotActive(ArmorSlot slot)
    {
        if (slot == null)
        {
            return false;
        }
        try
        {
            String group = slot.group;
            if (group != null && !group.isEmpty())
            {
                return true;
            }
            if (slot.transform == null || slot.transform.isDefault())
            {
                return false;
            }
            return true;
        }
        catch (Throwable ignored)
        {
            return true;
        }
    }

    /**
     * Scans the main-hand, off-hand and armor-slot collections in that order and returns true at
     * the first slot isSlotActive accepts; a null instance gives false and any throwable gives
     * true. Unlike the equipment count in classify, a slot here only counts if it carries a group
     * or a non-default transform.
     */
    @SuppressWarnings("unused")
    private static boolean hasAnyActiveSlot(ModelInstance instance)
    {
        if (instance == null)
        {
            return false;
        }

        try
        {
            if (instance.config.getItemsMain() != null)
            {
                for (ArmorSlot s : instance.config.getItemsMain())
                {
                    if (isSlotActive(s))
                    {
                        return true;
                    }
                }
            }

            if (instance.config.getItemsOff() != null)
            {
                for (ArmorSlot s : instance.config.getItemsOff())
                {
                    if (isSlotActive(s))
                    {
                        return true;
                    }
                }
            }

            if (instance.config.getArmorSlots() != null)
            {
                for (ArmorSlot s : instance.config.getArmorSlots().values())
                {
                    if (isSlotActive(s))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
        catch (Throwable ignored)
        {
            return true;
        }
    }

    /**
     * Best-effort bone count. For {@link BOBJModel} this is
     * {@code getArmature().orderedBones.size()}; for a cubic {@link Model} the
     * number of {@code topGroups} is used as a cheap proxy. Any failure,
     * including an unknown model type, yields {@link Integer#MAX_VALUE}.
     */
    private static int estimateBoneCount(IModel model)
    {
        // BOBJ models report the size of their ordered armature bone list; a throw while reading
        // it counts as too many bones.
        if (model instanceof BOBJModel bobj)
        {
            try
            {
                return bobj.getArmature().orderedBones.size();
            }
            catch (Throwable ignored)
            {
                return Integer.MAX_VALUE;
            }
        }
        try
        {
            // Any IModel that is not a Model fails this cast and is caught below as MAX_VALUE. A
            // cubic model with null topGroups reports 0, and one with 3 top groups reports 3
            // however many child bones they hold.
            Model cubic = (Model)  model;
            return cubic.topGroups == null ? 0 : cubic.topGroups.size();
        }
        catch (Throwable ignored)
        {
            return Integer.MAX_VALUE;
        }
    }
}
