// Stand-in for the game's client (host; not rebuilt).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft
{
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    /** The block the player looks at within reach, updated each tick; null when none. */
    public HitResult hitResult;

    private final Window window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private MinecraftServer singleplayerServer;
    private ClientPacketListener connection;
    private long lastTickNs;
    private long frameTimeNs;
    private long secondStartNs;
    private int framesThisSecond;
    private int fps;

    public Minecraft(File gameDirectory, Window window)
    {
        instance = this;
        RenderSystem.initRenderThread();
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.options = new Options(this, gameDirectory);
        window.setGuiScale(window.calculateScale(this.options.guiScale().get()));
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.gameRenderer = new GameRenderer(this);
        this.lastTickNs = System.nanoTime();
        this.secondStartNs = this.lastTickNs;
    }

    /** The running client, or null before it is created. */
    public static Minecraft getInstance()
    {
        return instance;
    }

    public Window getWindow()
    {
        return this.window;
    }

    /**
     * This is always 1 in this stub, unlike the game's tracker, which gives the frame's real
     * partial tick between 0 and 1. Interpolated positions therefore always sit at the current
     * tick.
     */
    public DeltaTracker getDeltaTracker()
    {
        return DeltaTracker.ONE;
    }

    /** Runs the task on the game thread at the start of the next client tick. */
    public void execute(Runnable task)
    {
        // This stub always queues the task. The game's client runs the task at once when it is
        // called on the game thread outside another task.
        this.tasks.add(task);
    }

    public TextureManager getTextureManager()
    {
        return this.textureManager;
    }

    public AtlasManager getAtlasManager()
    {
        return this.atlasManager;
    }

    public ResourceManager getResourceManager()
    {
        return this.resourceManager;
    }

    public ModelManager getModelManager()
    {
        return this.modelManager;
    }

    public ItemModelResolver getItemModelResolver()
    {
        return this.itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher()
    {
        return this.entityRenderDispatcher;
    }

    public BlockColors getBlockColors()
    {
        return this.blockColors;
    }

    /** Frames drawn in the last full second (the stand-in draws one frame per tick). */
    public int getFps()
    {
        return this.fps;
    }

    /** How long the last frame took, in nanoseconds (the stand-in draws one frame per tick). */
    public long getFrameTimeNs()
    {
        return this.frameTimeNs;
    }

    public MinecraftServer getSingleplayerServer()
    {
        return this.singleplayerServer;
    }

    public boolean hasSingleplayerServer()
    {
        return this.singleplayerServer != null;
    }

    public ClientPacketListener getConnection()
    {
        return this.connection;
    }

    /** Joins a world: the integrated server, the connection, the client level and the local player. */
    public void setLevel(MinecraftServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player)
    {
        this.singleplayerServer = server;
        this.connection = connection;
        this.level = level;
        this.player = player;
    }

    /** Leaves the world. */
    public void disconnect()
    {
        this.gui.setScreen(null);
        this.singleplayerServer = null;
        this.connection = null;
        this.level = null;
        this.player = null;
    }

    /** One client tick: queued tasks, the open screen, the client level's entities, then the camera. */
    public void tick()
    {
        long now = System.nanoTime();
        Runnable task;

        this.frameTimeNs = now - this.lastTickNs;
        this.lastTickNs = now;

        if (now - this.secondStartNs >= 1_000_000_000L)
        {
            this.fps = this.framesThisSecond;
            this.framesThisSecond = 0;
            this.secondStartNs = now;
        }

        this.framesThisSecond += 1;

        while ((task = this.tasks.poll()) != null)
        {
            task.run();
        }

        Screen screen = this.gui.screen();

        if (screen != null)
        {
            screen.tick();
        }

        if (this.level != null)
        {
            this.level.tick();
        }

        this.gameRenderer.tick();
    }
}
