/*
 * Brings the game up and makes the client registrations the tests depend on, once per JVM. start()
 * boots the game, then registers tick hooks, commands, renderers, HUD parts and the
 * block_animation clip type. It then rebuilds the command trees so the new commands can be typed.
 * development() adds the commands that are otherwise registered only in a development environment.
 * hud() captures the text one registered HUD element would draw, by rendering it into a graphics
 * object that collects strings.
 */
package com.norraria.bbstools.client;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.norraria.bbstools.client.bbs.fastpath.BackgroundBaker;
import com.norraria.bbstools.client.bbs.fastpath.CacheBarRenderer;
import com.norraria.bbstools.client.bbs.fastpath.Tier2hInstancedDraw;
import com.norraria.bbstools.client.blockanim.BlockAnimationCommands;
import com.norraria.bbstools.client.blockanim.BlockAnimationRenderer;
import com.norraria.bbstools.client.blockspawn.BlockSpawnAnimCommand;
import com.norraria.bbstools.client.blockspawn.BlockSpawnAnimEffect;
import com.norraria.bbstools.client.cinematic.FastPathCommand;
import com.norraria.bbstools.client.clip.BlockAnimationClientClip;
import com.norraria.bbstools.client.cinematic.ReplayFastPathCommand;
import com.norraria.bbstools.client.cinematic.SkyFreezeCommand;
import com.norraria.bbstools.client.cinematic.TimeOfDayCommand;
import com.norraria.bbstools.client.flashback.FlashbackBridgeCommand;
import com.norraria.bbstools.client.hud.BBSPerfHudRenderer;
import com.norraria.bbstools.client.keybinds.KeybindOverrides;
import com.norraria.bbstools.client.level.DeleteGrassCommand;
import com.norraria.bbstools.client.perf.CinematicDistanceCommand;
import com.norraria.bbstools.client.perf.CinematicProfileCommand;
import com.norraria.bbstools.client.qol.QuickWinKeybinds;
import com.norraria.bbstools.client.skin.SkinFetchCommand;
import com.norraria.bbstools.client.timeline.RippleDeleteCommand;
import com.norraria.bbstools.client.tracker.SprintFovManualCommand;
import com.norraria.bbstools.client.tracker.TrackerFovPresets;
import com.norraria.bbstools.client.ui.EditorShortcuts;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.utils.icons.Icons;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * The started game with the companion's client start. While BBSToolsModClient is not in the build
 * (it waits for the film, fracture and mixin parts), this makes the registrations its
 * onInitializeClient makes for the parts in the build, in its order, then rebuilds the command
 * trees as the game does when a world is joined.
 */
final class ClientStart
{
    /**
     * Set once the registrations have been made, so repeated start() calls from each test's setup
     * do not register listeners and commands twice.
     */
    private static boolean started;
    /**
     * Guards development() so its commands are added only once.
     */
    private static boolean development;

    private ClientStart()
    {}

    /**
     * Synchronized so two tests starting together cannot both pass the started check. Main.boot()
     * runs on every call, before the check. The flag is set before any registration, so a failure
     * partway is not retried on a later call.
     */
    static synchronized void start() throws ReflectiveOperationException
    {
        Main.boot();

        if (started)
        {
            return;
        }

        started = true;

        // When the real client class is on the classpath, nothing is registered here, since that
        // class's own start registers everything.
        try
        {
            Class.forName("com.norraria.bbstools.client.BBSToolsModClient");

            return;
        }
        catch (ClassNotFoundException e)
        {
            /* not in the build yet */
        }

        // This tick hook drives both preview overlays every client tick, which is what lets tests
        // create or drop tiles with "tick N".
        ClientTickEvents.END_CLIENT_TICK.register((client) ->
        {
            com.norraria.bbstools.client.campreview.UICameraPreviewOverlay.tickAlle();
            com.norraria.bbstools.client.campreview.UIClipPreviewLayer.tickAlle();
        });
        BBSToolsTransparency.register();
        FlashbackBridgeCommand.register();
        KeybindOverrides.loadFromDisk();
        SkinFetchCommand.register();
        TrackerFovPresets.register();
        CinematicDistanceCommand.register();
        SprintFovManualCommand.register();
        CinematicProfileCommand.register();
        TimeOfDayCommand.register();

        // These two commands are added only under the development flag; development() can add them
        // later.
        if (QuickWinKeybinds.DEV_ENV)
        {
            FastPathCommand.register();
            ReplayFastPathCommand.register();
        }

        Tier2hInstancedDraw.register();
        CacheBarRenderer.register();
        BackgroundBaker.register();

        BBSPerfHudRenderer.register();
        SkyFreezeCommand.register();
        DeleteGrassCommand.register();
        QuickWinKeybinds.register();
        EditorShortcuts.register();
        RippleDeleteCommand.register();
        BlockAnimationCommands.register();
        BlockAnimationRenderer.register();
        BlockSpawnAnimEffect.register();
        BlockSpawnAnimCommand.register();
        // Registers the block-animation action clip type so BlockAnimationClientClip can be added
        // to a replay's actions.
        BBSMod.getFactoryActionClips().register(Link.bbs("block_animation"), BlockAnimationClientClip.class, new ClipFactoryData(Icons.BLOCK, 0xffaa22));
        // The rebuild comes after every command registration above, so all of them reach the
        // trees; the two camera-preview registries are registered after it.
        rebuildCommands();
        com.norraria.bbstools.client.campreview.CameraPreviewRegistry.register();
        com.norraria.bbstools.client.campreview.ActiveCameraClipRegistry.register();
    }

    /** Adds what the start registers under -Dfabric.development=true (the tests run without it). */
    static synchronized void development() throws ReflectiveOperationException
    {
        if (!development)
        {
            development = true;
            FastPathCommand.register();
            ReplayFastPathCommand.register();
            // The trees are rebuilt because the two commands were registered after the first
            // rebuild.
            rebuildCommands();
        }
    }

    /** Fires the command registration again into the server's and the client's trees (they merge). */
    @SuppressWarnings("unchecked")
    static void rebuildCommands() throws ReflectiveOperationException
    {
        // The client dispatcher sits in a private static field of Main, read reflectively;
        // get(null) works because it is static.
        Field client = Main.class.getDeclaredField("clientDispatcher");
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();

        client.setAccessible(true);
        // Firing both registration events again adds every current callback's commands into the
        // integrated server's tree and into the client's. Server commands use the INTEGRATED
        // selection.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
            CommandBuildContext.simple(server.registryAccess()), Commands.CommandSelection.INTEGRATED);
        ClientCommandRegistrationCallback.EVENT.invoker().register((CommandDispatcher<FabricClientCommandSource>) client.get(null),
            CommandBuildContext.simple(server.registryAccess()));
    }

    /** The text the registered HUD element draws in one HUD pass. */
    @SuppressWarnings("unchecked")
    static List<String> hud(String namespace, String path) throws ReflectiveOperationException
    {
        // The registry's private static ELEMENTS map is read directly to find one element by
        // namespace and path; an unknown id gives null and the render call then throws.
        Field elements = HudElementRegistry.class.getDeclaredField("ELEMENTS");
        Minecraft minecraft = Minecraft.getInstance();
        List<String> text = new ArrayList<>();

        elements.setAccessible(true);

        HudElement element = ((Map<Identifier, HudElement>) elements.get(null)).get(Identifier.fromNamespaceAndPath(namespace, path));

        // The anonymous extractor, sized 854×480, overrides both text overloads to collect lines,
        // plain and component, in draw order instead of drawing them.
        element.render(new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 854, 480)
        {
            @Override
            public void text(Font font, String line, int x, int y, int color, boolean shadow)
            {
                text.add(line);
            }

            @Override
            public void text(Font font, Component line, int x, int y, int color, boolean shadow)
            {
                text.add(line.getString());
            }
        }, minecraft.getDeltaTracker());

        return text;
    }
}
