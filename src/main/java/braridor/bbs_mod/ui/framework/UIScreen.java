package braridor.bbs_mod.ui.framework;

import java.nio.file.Path;
import java.util.List;

import braridor.bbs_mod.importers.Importers;
import braridor.bbs_mod.ui.utils.keys.KeyAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The game screen that shows a {@link UIBaseMenu}: it sizes the menu to the screen, draws it and
 * passes the game's key and mouse input on. Escape that the menu does not use closes the screen.
 */
public class UIScreen extends Screen
{
    private final UIBaseMenu menu;
    private boolean opened;

    public UIScreen(UIBaseMenu menu)
    {
        super(Component.literal(""));

        this.menu = menu;
    }

    /** The menu of the open screen, or null when no editor screen is open. */
    public static UIBaseMenu getCurrentMenu()
    {
        Minecraft minecraft = Minecraft.getInstance();

        return minecraft != null && minecraft.gui.screen() instanceof UIScreen screen ? screen.getMenu() : null;
    }

    public UIBaseMenu getMenu()
    {
        return this.menu;
    }

    @Override
    protected void init()
    {
        this.menu.resize(this.width, this.height);

        // init also runs on every window resize; the menu hears about the opening once.
        if (!this.opened)
        {
            this.opened = true;
            this.menu.onOpen();
        }
    }

    @Override
    public void tick()
    {
        this.menu.update();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        this.menu.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        return this.menu.handleKey(event.key(), KeyAction.PRESSED) || super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event)
    {
        return this.menu.handleKey(event.key(), KeyAction.RELEASED);
    }

    @Override
    public boolean charTyped(char character, int modifiers)
    {
        return this.menu.handleTextInput(character);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        return this.menu.mouseClicked((int) event.x(), (int) event.y(), event.button());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event)
    {
        return this.menu.mouseReleased((int) event.x(), (int) event.y(), event.button());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical)
    {
        return this.menu.mouseScrolled((int) x, (int) y, vertical);
    }

    /** Files dropped onto the editor go to the importers. */
    @Override
    public void onFilesDrop(List<Path> paths)
    {
        Importers.importFiles(paths.stream().map(Path::toFile).toList());
    }

    @Override
    public void removed()
    {
        this.menu.onClose();
    }
}
