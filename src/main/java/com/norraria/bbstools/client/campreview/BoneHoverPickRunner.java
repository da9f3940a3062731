/*
 * Runs stencil-based bone picking for one preview clip on the render thread. runHover reads a
 * pending hover request and leaves it in place; runClick removes a click request so it runs once.
 * Both call doPick, which renders the film editor's selected replay into the clip's stencil
 * framebuffer under a temporary camera rotation and reads back the form and bone under the mouse.
 * Hover results are stored in BoneHoverPickService.RESULTS; click results may be swapped for the
 * parent bone, shown as an overlay message and pushed into the film panel's replay editor. doPick
 * changes global render targets and BBSRendering.camera, and it puts them back in its finally
 * block.
 */
package com.norraria.bbstools.client.campreview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.util.collection.IntObjectMap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.FilmControllerContext;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.graphics.Zeichenziel;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.ui.utils.StencilFormFramebuffer;
import braridor.bbs_mod.ui.utils.pose.UIPoseEditor;
import braridor.bbs_mod.utils.CollectionUtils;
import braridor.bbs_mod.utils.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RENDER THREAD tarafı, bone hover/click stencil pick.
 *
 * <p><b>Akış:</b>
 * <ol>
 *   <li>Clip için bekleyen istek {@link BoneHoverPickService#REQUESTS} / {@link BoneHoverPickService#CLICKS}'ten alınır</li>
 *   <li>{@link BBSRendering#camera} geçici alt kamera matrisine set edilir</li>
 *   <li>{@link braridor.bbs_mod.graphics.Zeichenziel} hedefi clip'in stencil FBO'suna yönlendirilir</li>
 *   <li>{@code BaseFilmController.renderEntity(... )} çağrılır → stencil boyaması</li>
 *   <li>{@link StencilFormFramebuffer#pick(int, int)} mouse pozisyonunda çağrılır</li>
 *   <li>Hover sonucu {@link BoneHoverPickService#RESULTS}'a yazılır; click sonucu BBS editörüne aktarılır</li>
 * </ol>
 */
public final class BoneHoverPickRunner
{
    private static final Logger LOG =
        LoggerFactory.getLogger("bbstools/cam-preview/bone-hover-runner");

    /**
     * Everything here is static, so there is no reason to create an instance.
     */
    private BoneHoverPickRunner() {}

    /**
     * Clip için bekleyen hover isteği varsa pick işlemini çalıştırır ve sonucu yazar.
     *
     * @param clipId  bu clip UUID'si
     * @param camera  bu tile'ın kamerası (alt kamera)
     * @param fbW     hedef FBO genişliği (tile boyutu)
     * @param fbH     hedef FBO yüksekliği (tile boyutu)
     */
    public static void runHover(UUID clipId, CameraRenderState camera, int fbW, int fbH)
    {
        // This is get, not remove, so the request stays in the map and every call for this clip
        // repeats the pick with the same mouse position. runClick removes its request instead.
        BoneHoverPickService.Request req = BoneHoverPickService.REQUESTS.get(clipId);
        if (req == null) return;

        // This is null when there is no stencil or camera, no film panel or selection, nothing
        // under the pixel, or when any exception occurs.
        Pair<Form, String> picked = doPick(clipId, camera, req, fbW, fbH);

        // This returns the same cached per-clip framebuffer that doPick just used. It is read
        // after doPick, so its size reflects any resize made in that pass.
        StencilFormFramebuffer stencil = BoneHoverPickService.getStencil(clipId);
        // These are the fallbacks when no framebuffer exists: texture id 0, the requested tile
        // size, and index 0.
        int stencilTex = 0;
        int sw = fbW, sh = fbH;
        int idx = 0;
        if (stencil != null && stencil.getFramebuffer() != null)
        {
            Texture mainTex = stencil.getFramebuffer().getMainTexture();
            stencilTex = mainTex.id;
            sw = mainTex.width;
            sh = mainTex.height;
            idx = stencil.getIndex();
        }
        // A result is written on every run, even when nothing was hit. It then carries a null form
        // and bone and replaces the previous result.
        BoneHoverPickService.RESULTS.put(clipId, new BoneHoverPickService.Result(
            picked != null ? picked.a : null,
            picked != null ? picked.b : null,
            stencilTex, sw, sh, idx
        ));
    }

    /**
     * Tek-shot click pick. {@link BoneHoverPickService#CLICKS} içindeki bekleyen click'i alır,
     * aynı stencil pick pass'ini çalıştırır, sonucu BBS Film editörüne yansıtır ve
     * overlay mesajı verir.
     */
    public static void runClick(UUID clipId, CameraRenderState camera, int fbW, int fbH)
    {
        // remove makes the click one-shot, so only the request pending at this moment is handled.
        BoneHoverPickService.Request req = BoneHoverPickService.CLICKS.remove(clipId);
        if (req == null) return;

        Pair<Form, String> picked = doPick(clipId, camera, req, fbW, fbH);

        // Ctrl+tık: seçilen bone'un PARENT bone'unu seç.
        if (req.ctrl && picked != null && picked.a != null && picked.b != null
            && !picked.b.isEmpty())
        {
            // If there is no parent, or the lookup fails, the originally picked bone is kept.
            String parent = findParentBone(picked.a, picked.b);
            if (parent != null && !parent.isEmpty())
            {
                picked = new Pair<>(picked.a, parent);
            }
        }

        // The overlay message is shown whether or not the editor update below succeeds.
        announce(picked);

        // Pick sonucunu mevcut BBS Film editörüne aktar: ReplaysEditor.pickForm(form, bone).
        applyPickToBBSEditor(picked);
    }

    /**
     * Bone'un parent bone adını döner; parent yoksa null. Armature, model nesnesinin
     * {@code getArmature()} metodu reflection ile çağrılarak alınır.
     */
    private static String findParentBone(Form form, String boneName)
    {
        try
        {
            // Only ModelForm gives access to a model instance, so every other form type has no
            // parent lookup.
            if (!(form instanceof ModelForm mf)) return null;
            ModelInstance mi = ModelFormRenderer.getModel(mf);
            if (mi == null || mi.model == null) return null;
            // Her model türünde getArmature() bulunmayabilir; bulunmazsa null kalır.
            BOBJArmature arm = null;
            try
            {
                // getMethod finds only public methods, inherited ones included. A missing method
                // or a failing invoke throws, is swallowed, and leaves arm null.
                Method getArm = mi.model.getClass().getMethod("getArmature");
                Object armObj = getArm.invoke(mi.model);
                if (armObj instanceof BOBJArmature a) arm = a;
            }
            catch (Throwable ignored) {}
            if (arm == null || arm.bones == null) return null;
            // The bone is looked up by the picked name. An unknown name ends with null.
            BOBJBone bone = arm.bones.get(boneName);
            if (bone == null) return null;
            // An empty parent name counts as no parent.
            return (bone.parent != null && !bone.parent.isEmpty()) ? bone.parent : null;
        }
        catch (Throwable ignored)
        {
            // Any failure yields null, which makes ctrl-click fall back to the child bone.
            return null;
        }
    }

    /**
     * Bone pick sonucunu aktif BBS Film editöründe seçili replay'in form/bone seçimine yansıtır.
     */
    private static void applyPickToBBSEditor(Pair<Form, String> picked)
    {
        // A null form aborts the update. A null bone still passes here and becomes an empty string
        // at pickForm.
        if (picked == null || picked.a == null) return;
        try
        {
            // BBS Film editor panel'i bul.
            UIFilmPanel panel = findEditedFilmPanel();
            if (panel == null) return;
            UIFilmController editorCtl = panel.getController();
            if (editorCtl == null) return;
            IEntity selectedEntity = editorCtl.getCurrentEntity();
            if (selectedEntity == null) return;

            // Selected replay'i bul.
            IntObjectMap<IEntity> entities = editorCtl.getEntities();
            if (entities == null) return;
            // The selected entity's key is found by identity, and that key is then used as the
            // index into film.replays. For example, key 2 selects the third replay.
            int selectedIdx = -1;
            for (IntObjectMap.PrimitiveEntry<IEntity> e : entities.entries())
            {
                if (e.value() == selectedEntity) { selectedIdx = e.key(); break; }
            }
            // If the selected entity is not in the map, the update stops.
            if (selectedIdx < 0) return;
            Film film = panel.getData();
            if (film == null || film.replays == null) return;
            Replay replay = CollectionUtils.getSafe(
                film.replays.getList(), selectedIdx);
            // A null replay at that index ends the update silently.
            if (replay == null) return;

            // Replay editor görünür olmasa da replay ve form/bone seçimi ayarlanır.
            panel.replayEditor.setReplay(replay);
            if (!panel.replayEditor.isVisible())
            {
                // Replay editor kapalıysa kullanıcıya görünür değil ama state ayarladık.
            }
            // setReplay runs first so that pickForm applies the form and bone to this replay
            // rather than the one shown before.
            panel.replayEditor.pickForm(picked.a, picked.b == null ? "" : picked.b);

            LOG.info("Applied pick to BBS editor: form={} bone={}",
                picked.a.getFormIdOrName(), picked.b);
        }
        catch (Throwable t)
        {
            // Errors are logged, not rethrown, so the click handling finishes normally.
            LOG.warn("Failed to apply pick to BBS editor: " + t, t);
        }
    }

    /**
     * Returns the stencil's picked form and bone pair for the request's mouse position, or null on
     * any early exit or failure.
     */
    private static Pair<Form, String> doPick(UUID clipId, CameraRenderState altCam,
        BoneHoverPickService.Request req, int fbW, int fbH)
    {
        StencilFormFramebuffer stencil = BoneHoverPickService.getStencil(clipId);
        if (stencil == null) return null;
        if (altCam == null) return null;

        // ── Render state yedek / kurgu ─────────────────────────────────────
        GpuTextureView prevColor = RenderSystem.outputColorTextureOverride;
        // These six targets are captured so that the finally block can restore them exactly,
        // including on early returns and exceptions.
        GpuTextureView prevDepth = RenderSystem.outputDepthTextureOverride;
        GpuTextureView prevZgCol = Zeichenziel.farbe();
        GpuTextureView prevZgDep = Zeichenziel.tiefe();
        GpuTextureView prevPzCol = PickZiel.aktiv();
        GpuTextureView prevPzDep = PickZiel.tiefe();

        // BBSRendering.camera static matrisi geçici olarak alt kameranın yönelim matrisine
        // set edilir (pitch + yaw, yaw'a 180° eklenir). Pozisyon translate'i uygulanmaz.
        Matrix4f prevMatrix = new Matrix4f(BBSRendering.camera);
        // Only rotation is used, and yaw is turned 180 degrees. For example, xRot 30 and yRot 90
        // give rotateX(0.5236) and rotateY(4.7124) radians.
        float pitchRad = (float) Math.toRadians(altCam.xRot);
        float yawRad   = (float) Math.toRadians(altCam.yRot + 180F);
        Matrix4f view = new Matrix4f()
            .identity()
            .rotateX(pitchRad)
            .rotateY(yawRad);
        // This mutates the shared static matrix in place. prevMatrix is a copy, so the original
        // value can be restored.
        BBSRendering.camera.set(view);

        // bound tracks whether the framebuffer is still applied, so that finally unbinds it only
        // when the normal unbind step was not reached.
        boolean bound = false;
        try
        {
            // ── FBO kurgu ────────────────────────────────────────────────
            stencil.setup(Link.bbs("bbstools_alt_cam_pick_" + clipId.toString().substring(0, 8)));
            Texture mainTex = stencil.getFramebuffer().getMainTexture();
            // The framebuffer is resized only when its size differs from the tile. For example, a
            // 256x256 texture with a 320x180 tile is resized to 320x180.
            if (mainTex.width != fbW || mainTex.height != fbH)
            {
                stencil.resize(fbW, fbH);
                LOG.info("Resized stencil framebuffer for clip {} to {}x{} (was {}x{})",
                    clipId, fbW, fbH, mainTex.width, mainTex.height);
            }

            // A fresh StencilMap is made for each pass, so allowed bones and the object index
            // never carry over between picks.
            StencilMap stencilMap = new StencilMap();
            stencilMap.setup();
            stencilMap.setIncrement(true);

            // The framebuffer is applied before the output overrides point at its textures.
            stencil.apply();
            bound = true;

            // BBS Zeichenziel hedefini bu FBO'ya yönlendir — entity render'ları buraya düşer.
            GpuTextureView colorView = mainTex.view();
            // Attachment 1 is used as the depth view, and the main texture is used as color.
            GpuTextureView depthView = stencil.getFramebuffer().textures.get(1).view();
            RenderSystem.outputColorTextureOverride = colorView;
            RenderSystem.outputDepthTextureOverride = depthView;
            // Redirecting both RenderSystem and Zeichenziel sends the entity draws below into this
            // framebuffer instead of the screen.
            Zeichenziel.setzen(colorView, depthView);

            // ── FormSammler tabanlı pick pass render ─────────────────────
            // Aktif UIFilmPanel'den seçili replay + entity alınır, FormSammler ile
            // SubmitNodeStorage'a toplanır, FeatureRenderDispatcher ile FBO'ya çizilir.
            UIFilmPanel panel = findEditedFilmPanel();
            // Returning here still runs finally, so the camera and targets are restored.
            if (panel == null || panel.getData() == null) return null;
            UIFilmController editorCtl = panel.getController();
            IEntity selectedEntity = editorCtl.getCurrentEntity();
            Replay selectedReplay = panel.replayEditor.getReplay();
            if (selectedEntity == null || selectedReplay == null) return null;
            IntObjectMap<IEntity> editorEntities = editorCtl.getEntities();

            // Stencil'e yazılan nesne indeksi 7. Shift basılı değilse ve "yalnız işaretli
            // bone'lar" ayarı açıksa, pick işaretli bone'larla sınırlandırılır.
            stencilMap.objectIndex = 7;
            // A null value means no bone restriction. It is reset on each pass before the optional
            // restriction is applied.
            stencilMap.allowedBones = null;
            // Shift skips the marked-bones filter, so any bone can be picked.
            if (!req.shift)
            {
                try
                {
                    if (BBSSettings.replayMarkedBonesOnly.get()
                        && selectedReplay.form.get() instanceof ModelForm modelForm)
                    {
                        ModelInstance modelInst = ModelFormRenderer.getModel(modelForm);
                        // The pose group comes from the model config. If that is empty it falls
                        // back to the instance id, and when no instance exists the form's model
                        // name is used in both cases.
                        String poseGroup = modelInst == null ? modelForm.model.get() : modelInst.config.poseGroup.get();
                        if (poseGroup == null || poseGroup.isEmpty())
                        {
                            poseGroup = modelInst == null ? modelForm.model.get() : modelInst.id;
                        }
                        // The pick is limited only when the group actually has marked bones.
                        // Otherwise all bones stay pickable.
                        if (UIPoseEditor.hasMarkedBones(poseGroup))
                        {
                            stencilMap.allowedBones = UIPoseEditor.getMarkedBones(poseGroup);
                        }
                    }
                }
                catch (Throwable ignored) {}
            }

            // An identity pose stack is used, so no world translation is applied, which matches
            // the rotation-only camera above.
            PoseStack posRef = new PoseStack();
            float tickDelta = Minecraft.getInstance()
                .getDeltaTracker().getGameTimeDeltaPartialTick(false);

            // Tek panel + tek replay render edilir.
            SubmitNodeStorage sammler = new SubmitNodeStorage();
            // mitSammler routes the submissions made during renderEntity into sammler. Nothing is
            // drawn until the dispatcher below processes them.
            FormSammler.mitSammler(sammler, () ->
                BaseFilmController.renderEntity(
                    FilmControllerContext.instance
                        .setup(editorEntities, selectedEntity, selectedReplay,
                            altCam, posRef, sammler, tickDelta)
                        .transition(tickDelta)
                        .stencil(stencilMap)
                        .relative(selectedReplay.relative.get())
                )
            );

            // FeatureRenderDispatcher immediate; try-with-resources ile renderAllFeatures + close.
            Minecraft mc = Minecraft.getInstance();
            // This is fixed at one selected entity and is used only in the log line.
            int totalEntitiesRendered = 1;

            // try-with-resources closes the dispatcher right after it has drawn everything into
            // the bound framebuffer.
            try (FeatureRenderDispatcher dispatcher = new FeatureRenderDispatcher(
                mc.gameRenderer.renderBuffers(),
                mc.getModelManager(),
                mc.getAtlasManager(),
                mc.font,
                mc.gameRenderer.gameRenderState()
            ))
            {
                dispatcher.renderAllFeatures(sammler);
            }

            // ── Pick: mouse piksel ───────────────────────────────────────
            // Tile-local mouse pozisyonu FBO pikseline ölçeklenir; Y ekseni ters çevrilir.
            int pxX = (int) ((float) req.mouseX / req.tileW * fbW);
            int pxY = (int) ((1.0f - (float) req.mouseY / req.tileH) * fbH);
            // The pick has to happen after the dispatcher has drawn and before unbind.
            stencil.pick(pxX, pxY);

            // Setting bound to false right after this unbind keeps finally from unbinding a second
            // time.
            stencil.unbind(stencilMap);
            bound = false;

            boolean hasPick = stencil.hasPicked();
            Pair<Form, String> result = hasPick ? stencil.getPicked() : null;
            LOG.info("Pick clip={} entities={} mouseTile=({},{}) stencilPx=({},{}) hasPicked={} picked={}",
                clipId, totalEntitiesRendered, req.mouseX, req.mouseY, pxX, pxY, hasPick, result);
            return result;
        }
        catch (Throwable t)
        {
            // A failure returns null, and the finally block still restores all global state.
            LOG.warn("Stencil pick FAILED for clip " + clipId, t);
            return null;
        }
        finally
        {
            // This is reached only when apply succeeded but an exception or early return skipped
            // the normal unbind.
            if (bound)
            {
                stencil.unbind();
            }
            // The targets are restored in the same order they were saved. PickZiel is
            // re-registered with its saved views even though this method does not change it
            // directly.
            RenderSystem.outputColorTextureOverride = prevColor;
            RenderSystem.outputDepthTextureOverride = prevDepth;
            Zeichenziel.setzen(prevZgCol, prevZgDep);
            PickZiel.anmelden(prevPzCol, prevPzDep);
            BBSRendering.camera.set(prevMatrix);
        }
    }

    /** Aktif UIFilmPanel referansını döner; yoksa null. */
    public static UIFilmPanel findPanel()
    {
        // This is a public access point to the same lookup used internally.
        return findEditedFilmPanel();
    }

    /**
     * Aktif UIFilmPanel — {@link UIScreen#getMenu} ile mevcut UIBaseMenu'yu yakala;
     * UIRootElement üzerinden children[UIFilmPanel] listele ve ilkini döndür.
     */
    private static UIFilmPanel findEditedFilmPanel()
    {
        try
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return null;
            // Any other screen type, or none, means no film editor is open, so the result is null.
            if (!(mc.gui.screen() instanceof UIScreen scr)) return null;
            UIBaseMenu menu = scr.getMenu();
            if (menu == null) return null;
            UIBaseMenu.UIRootElement root = menu.getRoot();
            if (root == null) return null;
            List<UIFilmPanel> list = root.getChildren(UIFilmPanel.class);
            if (list == null || list.isEmpty()) return null;
            // When several film panels exist under the root, only the first one is used.
            return list.get(0);
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    private static final class EntitiesSource
    {
        final Film film;
        final IntObjectMap<IEntity> entities;
        EntitiesSource(Film film, IntObjectMap<IEntity> entities)
        {
            this.film = film;
            this.entities = entities;
        }
    }

    private static void announce(Pair<Form, String> picked)
    {
        try
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            LocalPlayer player = mc.player;
            if (player == null) return;
            // A null form shows the grey "no bone" message instead of a pick.
            if (picked == null || picked.a == null)
            {
                player.sendOverlayMessage(Component
                    .literal("§7[BBSTools] §oNo bone under cursor"));
                return;
            }
            // The § sequences are Minecraft formatting codes. The bone part is added only when the
            // bone name is non-empty.
            String msg = "§a[BBSTools] §fPicked: §b" + picked.a.getFormIdOrName()
                + (picked.b != null && !picked.b.isEmpty() ? " §7— §e" + picked.b : "");
            player.sendOverlayMessage(Component.literal(msg));
        }
        catch (Throwable ignored) {}
    }
}
