package braridor.bbs_mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import braridor.bbs_mod.audio.MinecraftSoundCapture;
import braridor.bbs_mod.audio.SoundManager;
import braridor.bbs_mod.camera.controller.CameraController;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.cubic.ModelManager;
import braridor.bbs_mod.events.register.RegisterL10nEvent;
import braridor.bbs_mod.forms.FormCategories;
import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.items.GunZoom;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.FilmControllerContext;
import braridor.bbs_mod.film.Films;
import braridor.bbs_mod.graphics.texture.TextureManager;
import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.LangKey;
import braridor.bbs_mod.network.ClientNetwork;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.GizmoRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.MiniaturRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.MiniaturSammelRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.VorschauGitterRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.VorschauModellRenderer;
import braridor.bbs_mod.utils.VideoRecorder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Start of the editor on the client: loads the settings, registers the dashboard key (0 by
 * default), loads the editor's strings once the game has started, and holds the client-wide
 * parts (dashboard, textures, GUI scales, language).
 */
public class BBSModClient implements ClientModInitializer
{
    private static final Logger LOGGER = LoggerFactory.getLogger("bbs/client");

    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(BBSMod.MOD_ID, "editor"));

    private static KeyMapping keyDashboard;
    private static TextureManager textures;
    private static final VideoRecorder videoRecorder = new VideoRecorder();
    private static final SoundManager sounds = new SoundManager();
    private static final Films films = new Films();
    private static final CameraController cameraController = new CameraController();
    private static final FormCategories formCategories = new FormCategories();
    private static final ModelManager models = new ModelManager();
    private static UIDashboard dashboard;
    private static String languageKey = "en_us";
    private static float originalFramebufferScale = 1F;
    /** The editor's own GUI scale; 0 keeps the game's. No setting holds it yet. */
    private static float customGUIScale;
    private static final MinecraftSoundCapture minecraftSoundCapture = new MinecraftSoundCapture();

    /** The dashboard, created (with its panels) on the first call. */
    public static UIDashboard getDashboard()
    {
        if (dashboard == null)
        {
            dashboard = new UIDashboard();
        }

        return dashboard;
    }

    /** Draws the actors of the films playing in the world and of the film open in the film panel. */
    private static void renderFilms(LevelRenderContext context)
    {
        /* Forms go into the frame's submit collector: the collect pass */
        FilmControllerContext.sammelDurchgang = true;
        FormSammler.anmelden(context.submitNodeCollector());

        try
        {
            for (BaseFilmController controller : films.getControllers())
            {
                if (controller != films.getEditor())
                {
                    controller.render(context);
                }
            }

            if (dashboard != null && dashboard.panels.panel instanceof UIFilmPanel panel)
            {
                panel.getController().renderLevel(context);
            }
        }
        finally
        {
            FilmControllerContext.sammelDurchgang = false;
            FormSammler.abmelden();
        }
    }

    /** The dashboard, or null when nothing has opened it yet. */
    public static UIDashboard getDashboardIfCreated()
    {
        return dashboard;
    }

    /** The same as {@link #getDashboardIfCreated()}: never creates it. */
    public static UIDashboard peekDashboard()
    {
        return dashboard;
    }

    /** The sounds loaded from the assets. */
    public static SoundManager getSounds()
    {
        return sounds;
    }

    public static VideoRecorder getVideoRecorder()
    {
        return videoRecorder;
    }

    public static MinecraftSoundCapture getMinecraftSoundCapture()
    {
        return minecraftSoundCapture;
    }

    /** A video export about to start: the video size is applied, the recorder not yet running. */
    public static boolean isVideoExportDelayPending()
    {
        return BBSRendering.isCustomSize() && !videoRecorder.isRecording();
    }

    /** The models of the assets, shared by every model form. */
    public static ModelManager getModels()
    {
        return models;
    }

    /** The films playing in the world and the recording of the player. */
    public static Films getFilms()
    {
        return films;
    }

    /** The stack of camera controllers; the current one places the camera. */
    public static CameraController getCameraController()
    {
        return cameraController;
    }

    public static FormCategories getFormCategories()
    {
        return formCategories;
    }

    public static TextureManager getTextures()
    {
        return textures;
    }

    /** The GUI scale the editor is drawn with (the window's). */
    public static int getGUIScale()
    {
        Minecraft minecraft = Minecraft.getInstance();

        return minecraft == null ? 1 : minecraft.getWindow().getGuiScale();
    }

    /**
     * A key event has been handled by the game (the end of its key press). Nothing in this tree
     * reacts to it after the game has, so it leaves the event as it is.
     */
    public static void onEndKey(long window, int key, int scancode, int action, int modifiers, CallbackInfo info)
    {}

    /** The zoom of the gun the player aims, or null; this tree has no gun items, so there is none. */
    public static GunZoom getGunZoom()
    {
        return null;
    }

    /** The editor's own GUI scale; 0 or less keeps the game's. */
    public static float getCustomGUIScale()
    {
        return customGUIScale;
    }

    /** Framebuffer pixels per window pixel, as the window was at the start (e.g. 2 on a HiDPI screen). */
    public static float getOriginalFramebufferScale()
    {
        return originalFramebufferScale;
    }

    public static L10n getL10n()
    {
        return L10n.standard();
    }

    /** The language of the editor's strings, e.g. "en_us". */
    public static String getLanguageKey()
    {
        return languageKey;
    }

    /**
     * Switches the editor's strings to the language: drops the loaded translations, reads
     * {@code strings/<language>.json} of the editor's assets (a flat object of key to text) when
     * there is one, then lets add-ons add theirs ({@link RegisterL10nEvent}).
     */
    public static void reloadLanguage(String language)
    {
        L10n l10n = L10n.standard();

        languageKey = language;

        for (LangKey key : l10n.getStrings().values())
        {
            key.content = null;
        }

        readStrings(Link.bbs("strings/" + language + ".json"));

        BBSMod.events.post(new RegisterL10nEvent(l10n));
    }

    private static void readStrings(Link link)
    {
        if (BBSMod.getProvider() == null)
        {
            return;
        }

        try (InputStream stream = BBSMod.getProvider().getAsset(link))
        {
            JsonElement json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

            if (!json.isJsonObject())
            {
                LOGGER.warn("Strings {} are not a JSON object", link);

                return;
            }

            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet())
            {
                if (entry.getValue().isJsonPrimitive())
                {
                    L10n.lang(entry.getKey()).content = entry.getValue().getAsString();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            LOGGER.debug("No strings at {}", link);
        }
        catch (IOException | RuntimeException e)
        {
            LOGGER.warn("Strings {} can't be read", link, e);
        }
    }

    @Override
    public void onInitializeClient()
    {
        BBSSettings.register();

        textures = new TextureManager();
        originalFramebufferScale = measureFramebufferScale();
        formCategories.setup();

        keyDashboard = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.bbs.dashboard", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_0, KEY_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(BBSModClient::endClientTick);
        LevelRenderEvents.COLLECT_SUBMITS.register(BBSModClient::renderFilms);
        ClientNetwork.setup();
        SpecialGuiElementRegistry.register((context) -> new VorschauGitterRenderer());
        SpecialGuiElementRegistry.register((context) -> new MiniaturRenderer());
        SpecialGuiElementRegistry.register((context) -> new MiniaturSammelRenderer());
        SpecialGuiElementRegistry.register((context) -> new GizmoRenderer());
        SpecialGuiElementRegistry.register((context) -> new VorschauModellRenderer());
        /* After every client entrypoint, so add-ons registered on the event bus hear it */
        ClientLifecycleEvents.CLIENT_STARTED.register((minecraft) -> reloadLanguage(languageKey));
    }

    /** The dashboard key opens the dashboard when no screen is open. */
    private static void endClientTick(Minecraft minecraft)
    {
        while (keyDashboard.consumeClick())
        {
            if (minecraft.gui.screen() == null)
            {
                minecraft.gui.setScreen(new UIScreen(getDashboard()));
            }
        }

        films.update();
        cameraController.update();
    }

    private static float measureFramebufferScale()
    {
        Minecraft minecraft = Minecraft.getInstance();
        long handle = minecraft == null ? 0L : minecraft.getWindow().handle();

        if (handle == 0L)
        {
            return 1F;
        }

        int[] framebufferW = new int[1];
        int[] framebufferH = new int[1];
        int[] windowW = new int[1];
        int[] windowH = new int[1];

        GLFW.glfwGetFramebufferSize(handle, framebufferW, framebufferH);
        GLFW.glfwGetWindowSize(handle, windowW, windowH);

        return windowW[0] > 0 ? framebufferW[0] / (float) windowW[0] : 1F;
    }
}
