// Stand-in for the game's main class (host; not rebuilt): starts the game the way the game and the loader do, then reads input lines.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main
{
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    /** The window size: the game's --width and --height launch arguments, 854x480 without them. */
    private static int width = 854;
    private static int height = 480;

    private static boolean booted;
    private static Throwable bootFailure;
    private static Window window;
    private static Minecraft minecraft;
    private static MinecraftServer server;
    private static ServerPlayer serverPlayer;
    private static CommandDispatcher<FabricClientCommandSource> clientDispatcher;
    private static FabricClientCommandSource clientSource;
    /** The pointer in GUI coordinates where the last mouse line put it; null while the window's cursor counts. */
    private static double[] pointer;

    private Main()
    {}

    /**
     * Starts the game (the launch arguments {@code --width N} and {@code --height N} size the
     * window; others are ignored, as the game ignores unknown ones), then treats every line of
     * standard input as {@link #input(String)}; end of input quits.
     */
    public static void main(String[] args) throws IOException
    {
        try
        {
            for (int i = 0; i + 1 < args.length; i++)
            {
                if (args[i].equals("--width"))
                {
                    width = Integer.parseInt(args[++i]);
                }
                else if (args[i].equals("--height"))
                {
                    height = Integer.parseInt(args[++i]);
                }
            }

            boot();

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;

            while ((line = in.readLine()) != null)
            {
                input(line);
            }

            stop();
        }
        catch (RuntimeException | Error e)
        {
            LOG.error("The game crashed", e);
            System.out.flush();
            System.exit(1);
        }

        System.out.flush();
        System.exit(0);
    }

    /**
     * Does what the game and the loader do at start (once per JVM): creates the client (with a
     * window when a display is there), runs the main and client entrypoints of fabric.mod.json,
     * fires CLIENT_STARTED, starts the integrated server (firing the command registration), and
     * joins it as the operator "Player" at 0, 64, 0 (firing the client command registration).
     */
    public static synchronized void boot()
    {
        if (booted)
        {
            if (bootFailure != null)
            {
                throw new IllegalStateException("The game failed to start earlier in this JVM", bootFailure);
            }

            return;
        }

        booted = true;

        try
        {
            start();
        }
        catch (RuntimeException | Error e)
        {
            bootFailure = e;

            throw e;
        }
    }

    private static void start()
    {
        FabricLoader loader = FabricLoader.getInstance();

        loader.getConfigDir();
        window = createWindow();
        minecraft = new Minecraft(loader.getGameDir().toFile(), window);

        JsonObject modJson = FabricLoader.readModJson();

        runEntrypoints(modJson, "main");
        runEntrypoints(modJson, "client");
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);

        /* Integrated server */
        server = new MinecraftServer();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
            CommandBuildContext.simple(server.registryAccess()), Commands.CommandSelection.INTEGRATED);

        /* Join */
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ClientPacketListener listener = new ClientPacketListener(minecraft);
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        LocalPlayer localPlayer = new LocalPlayer(minecraft, clientLevel, listener, profile);

        serverPlayer = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        serverPlayer.snapTo(0, 64, 0, 0, 0);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(new Connection(listener), serverPlayer);
        localPlayer.snapTo(0, 64, 0, 0, 0);
        clientLevel.addFreshEntity(localPlayer);
        minecraft.setLevel(server, listener, clientLevel, localPlayer);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(serverPlayer.connection, new PacketSender() {}, server);

        clientDispatcher = new CommandDispatcher<>();
        clientSource = new ClientCommandSource();
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientDispatcher, CommandBuildContext.simple(server.registryAccess()));
    }

    /**
     * Processes one input line and returns the lines written to standard output meanwhile:
     * {@code /command} is typed into chat, {@code key NAME} (e.g. {@code F4}, {@code ctrl+shift+Z})
     * presses a key, {@code tick N} runs N ticks, an empty line does nothing more and any other
     * text is sent as a chat message. With a screen open, the mouse lines {@code click X Y [BUTTON]},
     * {@code release X Y [BUTTON]} (GUI coordinates; button 0 left, 1 right, 2 middle) and
     * {@code scroll X Y AMOUNT} (positive scrolls up) move the pointer there and press, release or
     * turn the wheel, {@code move X Y} only moves it, {@code type TEXT} types the characters and
     * {@code drop PATH [PATH...]} drops files onto the window. Every line ends with one tick,
     * after which keys pressed by the line are released.
     */
    public static synchronized List<String> input(String line)
    {
        boot();

        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();

        System.setOut(new PrintStream(new Tee(original, captured), true, StandardCharsets.UTF_8));

        try
        {
            handle(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }
        finally
        {
            System.out.flush();
            System.setOut(original);
        }

        String text = captured.toString(StandardCharsets.UTF_8);

        if (text.isEmpty())
        {
            return Collections.emptyList();
        }

        List<String> lines = new ArrayList<>();

        for (String printed : text.split("\r?\n", -1))
        {
            lines.add(printed);
        }

        if (lines.get(lines.size() - 1).isEmpty())
        {
            lines.remove(lines.size() - 1);
        }

        return lines;
    }

    private static void handle(String line)
    {
        List<KeyEvent> pressed = new ArrayList<>();
        String trimmed = line.trim();

        if (trimmed.startsWith("/"))
        {
            typeCommand(trimmed.substring(1));
        }
        else if (trimmed.startsWith("key ") || trimmed.equals("key"))
        {
            pressKeys(trimmed.substring(3).trim(), pressed);
        }
        else if (trimmed.startsWith("click ") || trimmed.startsWith("release ") || trimmed.startsWith("scroll ") || trimmed.startsWith("move "))
        {
            mouse(trimmed);
        }
        else if (trimmed.startsWith("drop "))
        {
            drop(trimmed.substring(5).trim());
        }
        else if (trimmed.startsWith("type "))
        {
            type(line.substring(line.indexOf("type ") + 5));
        }
        else if (trimmed.startsWith("tick ") || trimmed.equals("tick"))
        {
            String count = trimmed.substring(4).trim();

            try
            {
                int n = Integer.parseInt(count);

                for (int i = 0; i < n; i++)
                {
                    tick();
                }
            }
            catch (NumberFormatException e)
            {
                System.out.println("[host] tick needs a number: tick " + count);
            }
        }
        else if (!trimmed.isEmpty())
        {
            serverPlayer.connection.handleChat(trimmed);
        }

        tick();

        for (int i = pressed.size() - 1; i >= 0; i--)
        {
            minecraft.keyboardHandler.keyPress(window.handle(), GLFW.GLFW_RELEASE, pressed.get(i));
        }
    }

    /* Commands */

    /**
     * As Fabric does: a command whose root the client tree knows runs on the client; when the
     * client tree doesn't know the rest (unknown or incomplete) and the server knows the root, it
     * goes on to the integrated server. Any other refusal (e.g. an argument out of range) is the
     * client tree's. Anything else goes to the server.
     */
    private static void typeCommand(String command)
    {
        int space = command.indexOf(' ');
        String root = space < 0 ? command : command.substring(0, space);
        boolean serverKnows = server.getCommands().getDispatcher().getRoot().getChild(root) != null;

        if (clientDispatcher.getRoot().getChild(root) != null)
        {
            try
            {
                clientDispatcher.execute(command, clientSource);

                return;
            }
            catch (CommandSyntaxException e)
            {
                String message = e.getRawMessage().getString();

                if (!serverKnows || !(message.equals("Unknown or incomplete command") || message.equals("Incorrect argument for command")))
                {
                    clientSource.sendError(Component.literal(e.getMessage()));

                    return;
                }
            }
            catch (RuntimeException e)
            {
                LOG.error("Client command exception: /{}", command, e);
                clientSource.sendError(Component.literal("An unexpected error occurred trying to execute that command"));

                return;
            }
        }

        serverPlayer.connection.handleChatCommand(command);
    }

    /* Keys */

    /** Presses the modifiers of "ctrl+shift+Z" in order, then the key, each with the modifier bits held so far. */
    private static void pressKeys(String spec, List<KeyEvent> pressed)
    {
        String[] parts = spec.split("\\+");
        int modifiers = 0;
        List<int[]> keys = new ArrayList<>();

        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i].trim();
            int[] modifier = i < parts.length - 1 ? modifier(part) : null;

            if (modifier != null)
            {
                modifiers |= modifier[1];
                keys.add(new int[] {modifier[0], modifiers});
                continue;
            }

            int key = keyCode(part);

            if (key == GLFW.GLFW_KEY_UNKNOWN)
            {
                System.out.println("[host] unknown key " + part);

                return;
            }

            keys.add(new int[] {key, modifiers});
        }

        for (int[] key : keys)
        {
            int scancode = window.handle() != 0L ? GLFW.glfwGetKeyScancode(key[0]) : 0;
            KeyEvent event = new KeyEvent(key[0], scancode, key[1]);

            minecraft.keyboardHandler.keyPress(window.handle(), GLFW.GLFW_PRESS, event);
            pressed.add(event);
        }
    }

    /** {key, modifier bit} for a modifier name, or null. */
    private static int[] modifier(String name)
    {
        return switch (name.toLowerCase(Locale.ROOT))
        {
            case "ctrl", "control" -> new int[] {GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_MOD_CONTROL};
            case "shift" -> new int[] {GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_MOD_SHIFT};
            case "alt" -> new int[] {GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_MOD_ALT};
            case "super", "cmd", "meta" -> new int[] {GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_MOD_SUPER};
            default -> null;
        };
    }

    /** The GLFW key code for a GLFW key name such as F4, G, 0, ESCAPE or COMMA. */
    private static int keyCode(String name)
    {
        if (name.isEmpty())
        {
            return GLFW.GLFW_KEY_UNKNOWN;
        }

        try
        {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            return GLFW.GLFW_KEY_UNKNOWN;
        }
    }

    /* Mouse and typing */

    /** "click X Y [BUTTON]", "release X Y [BUTTON]", "scroll X Y AMOUNT" or "move X Y": the pointer moves to X, Y, then the open screen gets the event. */
    private static void mouse(String line)
    {
        String[] parts = line.split("\\s+");

        try
        {
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            Screen screen = minecraft.gui.screen();

            pointer = new double[] {x, y};

            if (screen == null)
            {
                return;
            }

            switch (parts[0])
            {
                case "click" -> screen.mouseClicked(new MouseButtonEvent(x, y, parts.length > 3 ? Integer.parseInt(parts[3]) : 0, 0), false);
                case "release" -> screen.mouseReleased(new MouseButtonEvent(x, y, parts.length > 3 ? Integer.parseInt(parts[3]) : 0, 0));
                case "move" -> { }
                default -> screen.mouseScrolled(x, y, 0D, Double.parseDouble(parts[3]));
            }
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            System.out.println("[host] " + parts[0] + " needs X Y" + (parts[0].equals("scroll") ? " AMOUNT" : " [BUTTON]"));
        }
    }

    /** "drop PATH [PATH...]": the files are dropped onto the window, which hands them to the open screen. */
    private static void drop(String paths)
    {
        Screen screen = minecraft.gui.screen();

        if (screen != null)
        {
            screen.onFilesDrop(Arrays.stream(paths.split("\\s+")).map(Path::of).toList());
        }
    }

    /** Types each character of the text into the open screen. */
    private static void type(String text)
    {
        Screen screen = minecraft.gui.screen();

        if (screen == null)
        {
            return;
        }

        for (char character : text.toCharArray())
        {
            screen.charTyped(character, 0);
        }
    }

    /* Ticks and frames */

    /** One client tick and one server tick, each between its start and end events; then a frame when there is a window. */
    private static void tick()
    {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        minecraft.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);

        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        server.tickServer();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);

        renderFrame();
    }

    /** With a window: handles window events, clears the frame, draws the world and the open screen and shows the frame. */
    private static void renderFrame()
    {
        if (window.handle() == 0L)
        {
            return;
        }

        GLFW.glfwPollEvents();
        GL11.glClearColor(0F, 0F, 0F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        minecraft.gameRenderer.renderLevel(minecraft.getDeltaTracker());

        Screen screen = minecraft.gui.screen();

        if (screen != null)
        {
            double[] x = new double[1];
            double[] y = new double[1];

            GLFW.glfwGetCursorPos(window.handle(), x, y);

            int scale = window.getGuiScale();
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, new GuiRenderState(), window.getGuiScaledWidth(), window.getGuiScaledHeight());
            int mouseX = pointer != null ? (int) pointer[0] : (int) (x[0] / scale);
            int mouseY = pointer != null ? (int) pointer[1] : (int) (y[0] / scale);

            screen.render(graphics, mouseX, mouseY, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        }

        GLFW.glfwSwapBuffers(window.handle());
    }

    /* Start and stop */

    /** A window with an OpenGL 3.3 core context when a display is there, else a headless window (handle 0). */
    private static Window createWindow()
    {
        String display = System.getenv("DISPLAY");

        if (display != null && !display.isEmpty() && GLFW.glfwInit())
        {
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);

            long handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);

            if (handle != 0L)
            {
                GLFW.glfwMakeContextCurrent(handle);
                GL.createCapabilities();

                return new Window(handle, width, height);
            }

            LOG.warn("Could not create an OpenGL 3.3 core window; running without one");
            GLFW.glfwTerminate();
        }

        return new Window(0L, width, height);
    }

    /** Runs the entrypoints of one kind in the order of fabric.mod.json. */
    private static void runEntrypoints(JsonObject modJson, String kind)
    {
        if (modJson == null || !modJson.has("entrypoints") || !modJson.getAsJsonObject("entrypoints").has(kind))
        {
            return;
        }

        JsonArray entries = modJson.getAsJsonObject("entrypoints").getAsJsonArray(kind);

        for (JsonElement entry : entries)
        {
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            Class<?> type;

            try
            {
                type = Class.forName(className, true, Main.class.getClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                System.out.println("[host] skipped entrypoint " + className + " (not in the build)");
                continue;
            }

            try
            {
                Object instance = type.getDeclaredConstructor().newInstance();

                if (kind.equals("main"))
                {
                    ((ModInitializer) instance).onInitialize();
                }
                else
                {
                    ((ClientModInitializer) instance).onInitializeClient();
                }
            }
            catch (InvocationTargetException e)
            {
                throw new RuntimeException("Could not execute entrypoint stage '" + kind + "' of " + className, e.getCause());
            }
            catch (ReflectiveOperationException e)
            {
                throw new RuntimeException("Could not create entrypoint " + className, e);
            }
        }
    }

    /** Leaves the world, stops the server and the client. */
    private static synchronized void stop()
    {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft);
        minecraft.disconnect();
        server.halt();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);

        if (window.handle() != 0L)
        {
            GLFW.glfwDestroyWindow(window.handle());
            GLFW.glfwTerminate();
        }
    }

    /** The client command source of the local player: feedback and errors go to its chat. */
    private static final class ClientCommandSource implements FabricClientCommandSource
    {
        @Override
        public void sendFeedback(Component message)
        {
            minecraft.gui.getChat().addMessage(message);
        }

        @Override
        public void sendError(Component message)
        {
            minecraft.gui.getChat().addMessage(message);
        }

        @Override
        public Minecraft getClient()
        {
            return minecraft;
        }

        @Override
        public LocalPlayer getPlayer()
        {
            return minecraft.player;
        }
    }

    /** Writes to two streams at once. */
    private static final class Tee extends OutputStream
    {
        private final OutputStream first;
        private final OutputStream second;

        private Tee(OutputStream first, OutputStream second)
        {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) throws IOException
        {
            this.first.write(b);
            this.second.write(b);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException
        {
            this.first.write(bytes, offset, length);
            this.second.write(bytes, offset, length);
        }

        @Override
        public void flush() throws IOException
        {
            this.first.flush();
            this.second.flush();
        }
    }
}
