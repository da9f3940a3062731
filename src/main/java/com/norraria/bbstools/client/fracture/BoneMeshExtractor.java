package com.norraria.bbstools.client.fracture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts per-bone vertex fragments from a posed actor's {@link BOBJModel}.
 *
 * <p>Walks the rest-pose mesh ({@link BOBJModel#getMeshData()}), assigns each
 * vertex to its highest-weight bone, and captures the bone's matrix from the
 * armature's current pose.</p>
 */
public final class BoneMeshExtractor
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/extractor");

    /**
     * One bone's worth of vertex data plus its matrices.
     *
     * <ul>
     *   <li>{@code boneIndex} — armature index of the bone.</li>
     *   <li>{@code boneName} — {@code BOBJBone#name}, used for diagnostics.</li>
     *   <li>{@code verticesLocal} — rest-pose vertex positions assigned to this
     *       bone (filtered from the mesh's {@code posData} by highest-weight match).</li>
     *   <li>{@code worldMatrix} — the bone's current armature matrix.</li>
     *   <li>{@code bindBoneMatrix} — copy of {@code BOBJBone#boneMat} (bind pose).</li>
     *   <li>{@code parentBoneIndex} — index of the parent bone, or {@code -1} for roots.</li>
     *   <li>{@code bindDistanceToParent} — bind-pose distance between this bone's
     *       translation and its parent's.</li>
     * </ul>
     */
    public static final class BoneFragment
    {
        public final int boneIndex;
        public final String boneName;
        public final List<Vector3f> verticesLocal;
        public final Matrix4f worldMatrix;
        public final Matrix4f bindBoneMatrix;
        public final int parentBoneIndex;
        public final float bindDistanceToParent;

        public BoneFragment(int boneIndex, String boneName,
            List<Vector3f> verticesLocal, Matrix4f worldMatrix,
            Matrix4f bindBoneMatrix, int parentBoneIndex,
            float bindDistanceToParent)
        {
            this.boneIndex = boneIndex;
            this.boneName = boneName;
            this.verticesLocal = verticesLocal;
            this.worldMatrix = worldMatrix;
            this.bindBoneMatrix = bindBoneMatrix;
            this.parentBoneIndex = parentBoneIndex;
            this.bindDistanceToParent = bindDistanceToParent;
        }

        public boolean isEmpty()
        {
            return this.verticesLocal == null || this.verticesLocal.isEmpty();
        }
    }

    private BoneMeshExtractor()
    {}

    /**
     * Captures all bone fragments from {@code actor}'s current BOBJModel.
     *
     * <p>Returns an empty list if the actor isn't a model form, its model
     * isn't a BOBJModel, or the model doesn't have compiled mesh data.</p>
     */
    public static List<BoneFragment> extract(IEntity actor)
    {
        if (actor == null)
        {
            LOG.debug("[FRACTURE-DIAG] extract: actor is null");
            return Collections.emptyList();
        }

        Form form = actor.getForm();

        LOG.debug("[FRACTURE-DIAG] extract: form = {}", form == null ? "NULL" : form.getClass().getSimpleName());

        if (!(form instanceof ModelForm modelForm))
        {
            LOG.warn("[FRACTURE-DIAG] extract aborted — form is not a ModelForm (got {})", form == null ? "null" : form.getClass().getName());
            return Collections.emptyList();
        }

        // Cast to Object so the id binds to the single placeholder instead of being read as a
        // varargs array.
        LOG.debug("[FRACTURE-DIAG] extract: model id = '{}'", (Object) modelForm.model.get());

        ModelInstance instance;

        try
        {
            instance = BBSModClient.getModels().getModel(modelForm.model.get());
        }
        catch (Throwable t)
        {
            LOG.warn("Failed to resolve ModelInstance for fracture: {}", t.toString());
            return Collections.emptyList();
        }

        if (instance == null || !(instance.model instanceof BOBJModel bobj))
        {
            LOG.warn("[FRACTURE-DIAG] extract aborted — instance={}, model class={} (need BOBJModel)",
                instance == null ? "null" : "ok",
                instance == null || instance.model == null ? "null" : instance.model.getClass().getSimpleName());
            return Collections.emptyList();
        }

        BOBJArmature armature = bobj.getArmature();

        if (armature == null || armature.orderedBones == null || armature.orderedBones.isEmpty())
        {
            LOG.warn("[FRACTURE-DIAG] extract aborted — armature={}, orderedBones={}",
                armature == null ? "null" : "ok",
                armature == null || armature.orderedBones == null ? "null" : "size=" + armature.orderedBones.size());
            return Collections.emptyList();
        }

        LOG.debug("[FRACTURE-DIAG] extract: armature has {} bones", armature.orderedBones.size());

        // Update the matrices so worldMatrix reflects the current pose.
        try
        {
            // Must run before armature.matrices is read below. Otherwise worldMatrix would hold
            // whatever pose was computed last.
            armature.setupMatrices();
        }
        catch (Throwable t)
        {
            LOG.warn("setupMatrices failed: {}", t.toString());
            return Collections.emptyList();
        }

        BOBJLoader.CompiledData mesh = bobj.getMeshData();

        // All three arrays are indexed together per vertex: posData has 3 floats per vertex, and
        // boneIndexData/weightData have 4 slots each.
        if (mesh == null || mesh.posData == null || mesh.boneIndexData == null || mesh.weightData == null)
        {
            LOG.warn("[FRACTURE-DIAG] extract aborted — compiled mesh data missing/incomplete (mesh={}, posData={}, boneIdx={}, weights={})",
                mesh == null ? "null" : "ok",
                mesh == null || mesh.posData == null ? "null" : "len=" + mesh.posData.length,
                mesh == null || mesh.boneIndexData == null ? "null" : "len=" + mesh.boneIndexData.length,
                mesh == null || mesh.weightData == null ? "null" : "len=" + mesh.weightData.length);
            return Collections.emptyList();
        }

        LOG.debug("[FRACTURE-DIAG] extract: mesh has {} vertices, {} bone-index slots, {} weight slots",
            mesh.posData.length / 3, mesh.boneIndexData.length, mesh.weightData.length);

        // collectDominantVertices scans the whole mesh once per bone, so the cost is bones ×
        // vertices.
        List<BoneFragment> fragments = new ArrayList<>(armature.orderedBones.size());

        int skippedEmpty = 0;
        for (BOBJBone bone : armature.orderedBones)
        {
            int idx = bone.index;

            // A negative index has no slot in the matrices array and cannot match any vertex, so
            // the bone is skipped.
            if (idx < 0)
            {
                continue;
            }

            // Copied so later setupMatrices calls on the shared armature don't change this
            // fragment. An index past the matrices array falls back to identity.
            Matrix4f world = idx < armature.matrices.length
                ? new Matrix4f(armature.matrices[idx])
                : new Matrix4f();

            Matrix4f bindBoneMat = bone.boneMat == null
                ? new Matrix4f()
                : new Matrix4f(bone.boneMat);

            List<Vector3f> verts = collectDominantVertices(idx, mesh);

            // Skip bones that don't dominate any vertex (e.g. helper bones).
            if (verts.isEmpty())
            {
                skippedEmpty++;
                continue;
            }

            // The parent stays -1 and the distance 0 whenever either bind matrix is missing, even
            // if a parent bone exists.
            int parentIdx = -1;
            float bindDist = 0F;
            if (bone.parentBone != null && bone.parentBone.boneMat != null && bone.boneMat != null)
            {
                parentIdx = bone.parentBone.index;
                // Bind-space distance between this bone's translation and its parent's.
                float dx = bone.boneMat.m30() - bone.parentBone.boneMat.m30();
                float dy = bone.boneMat.m31() - bone.parentBone.boneMat.m31();
                float dz = bone.boneMat.m32() - bone.parentBone.boneMat.m32();
                bindDist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }

            fragments.add(new BoneFragment(idx, bone.name, verts, world, bindBoneMat, parentIdx, bindDist));
        }

        LOG.debug("[FRACTURE-DIAG] extract: produced {} fragments (skipped {} empty bones)", fragments.size(), skippedEmpty);

        return fragments;
    }

    /**
     * Walks the rest-pose vertex array and returns the positions whose
     * highest-weight bone is {@code targetBoneIndex}. Multi-weight ties are
     * broken by slot order (the earlier slot wins).
     */
    private static List<Vector3f> collectDominantVertices(int targetBoneIndex, BOBJLoader.CompiledData mesh)
    {
        float[] positions = mesh.posData;
        int[] boneIdx = mesh.boneIndexData;
        float[] weights = mesh.weightData;

        // Integer division drops any trailing partial triple.
        int vertexCount = positions.length / 3;
        List<Vector3f> result = new ArrayList<>();

        for (int v = 0; v < vertexCount; v++)
        {
            // Starting at weight 0 with a strict > means zero or negative weights never win. A
            // vertex with no positive weight belongs to no bone.
            int dominantBone = -1;
            float dominantWeight = 0F;

            // Four weight slots per vertex. Example: vertex 2 reads slots 8 to 11 and positions 6
            // to 8.
            int slotBase = v * 4;

            for (int slot = 0; slot < 4 && slotBase + slot < weights.length; slot++)
            {
                float weight = weights[slotBase + slot];
                int bone = boneIdx[slotBase + slot];

                // Strict > keeps the earlier slot on ties. Example: weights 0.5/0.5 on bones 3 and
                // 7 assign the vertex to bone 3 only.
                if (weight > dominantWeight)
                {
                    dominantWeight = weight;
                    dominantBone = bone;
                }
            }

            if (dominantBone == targetBoneIndex && dominantWeight > 0F)
            {
                int posBase = v * 3;

                result.add(new Vector3f(positions[posBase], positions[posBase + 1], positions[posBase + 2]));
            }
        }

        return result;
    }
}
