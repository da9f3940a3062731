/*
 * Shows a context menu with a searchable list of forms and creates a new replay from the chosen
 * form at the point the camera aims at. Choosing a form in the list, or pressing Enter on the
 * highlighted one, goes through createReplay. It adds the replay, sets position and rotation
 * keyframes at tick 0, refreshes the replay editor and entities, and closes the menu. A custom
 * search field replaces the list's own so that Escape closes the menu, and it gets focus a few
 * frames after setMouse places the menu.
 */
package braridor.bbs_mod.ui.film.replays;

import java.util.function.Consumer;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.FormUtils;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.forms.UIFormSearchList;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.framework.elements.input.list.UISearchList;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.utils.RayTracing;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

public class UIQuickReplayMenu extends UIContextMenu
{
    /**
     * Menu width in pixels; ZEILEN is the number of list rows the height is sized for.
     */
    public static final int BREITE = 170;
    public static final int ZEILEN = 8;

    private final UIFilmPanel panel;

    public final UISearchList<Form> searchList;
    public final UIFormSearchList forms;

    /** Frames, bis das Suchfeld den Fokus bekommt. */
    private int fokusIn = -1;

    public static void open(UIFilmPanel panel)
    {
        // Opens nothing without a UI context or a loaded film.
        UIContext context = panel.getContext();

        if (context == null || panel.getData() == null)
        {
            return;
        }

        context.replaceContextMenu(new UIQuickReplayMenu(panel));
    }

    public UIQuickReplayMenu(UIFilmPanel panel)
    {
        this.panel = panel;

        // A list choice uses its first selected form; an empty selection passes null, and
        // createReplay then does nothing.
        this.forms = new UIFormSearchList((list) -> this.createReplay(list.isEmpty() ? null : list.get(0)));
        this.forms.addLibraryForms();
        this.searchList = new UISearchList<>(this.forms);
        // The default search box is removed and replaced by SuchFeld, laid out 20 pixels high
        // across the full width at the top, then added back to the list.
        this.searchList.search.removeFromParent();
        this.searchList.search = new SuchFeld((string) -> this.searchList.filter(string, false));
        this.searchList.search.relative(this.searchList).set(0, 0, 0, 20).w(1F, 0);
        this.searchList.add(this.searchList.search);
        this.searchList.label(UIKeys.GENERAL_SEARCH).full(this);

        this.add(this.searchList);
    }

    /** Escape im Suchfeld schließt das Menü. */
    private class SuchFeld extends UITextbox
    {
        public SuchFeld(Consumer<String> callback)
        {
            super(100, callback);
        }

        @Override
        public boolean subKeyPressed(UIContext context)
        {
            // Escape acts only while the field has focus: it drops the focus, then removes the
            // whole menu.
            if (this.isFocused() && context.isPressed(GLFW.GLFW_KEY_ESCAPE))
            {
                context.unfocus();
                UIQuickReplayMenu.this.removeFromParent();

                return true;
            }

            return super.subKeyPressed(context);
        }
    }

    /* UIContextMenu */

    @Override
    public boolean isEmpty()
    {
        // The menu counts as empty when the form list has no entries.
        return this.forms.getList().isEmpty();
    }

    @Override
    public void setMouse(UIContext context)
    {
        /* Liste (ZEILEN × 24) + Suchfeld-Header */
        int hoehe = ZEILEN * 24 + 20;

        this.set(context.mouseX(), context.mouseY(), BREITE, hoehe)
            .maxH(context.menu.height - 10).bounds(context.menu.overlay, 5);
        // Starts the focus countdown: render goes 2 → 1 → 0 and focuses the search field on the
        // third frame after placement.
        this.fokusIn = 2;
    }

    @Override
    public void render(UIContext context)
    {
        if (this.fokusIn > 0)
        {
            this.fokusIn -= 1;
        }
        else if (this.fokusIn == 0)
        {
            this.fokusIn = -1;
            context.focus(this.searchList.search);
        }

        super.render(context);
    }

    @Override
    public boolean subKeyPressed(UIContext context)
    {
        if (context.isPressed(GLFW.GLFW_KEY_ENTER) || context.isPressed(GLFW.GLFW_KEY_KP_ENTER))
        {
            /* Enter legt ein Replay mit der markierten Form an. */
            this.createReplay(this.forms.getHighlighted());

            return true;
        }

        if (context.isPressed(GLFW.GLFW_KEY_DOWN))
        {
            // Arrow keys move the highlight by one row and are consumed.
            this.forms.moveHighlight(1);

            return true;
        }

        if (context.isPressed(GLFW.GLFW_KEY_UP))
        {
            this.forms.moveHighlight(-1);

            return true;
        }

        return super.subKeyPressed(context);
    }

    private void createReplay(Form form)
    {
        Film film = this.panel.getData();

        if (form == null || film == null)
        {
            return;
        }

        Camera camera = this.panel.getCamera();
        Vector3d position = this.getSpawnPosition(camera);

        Replay replay = film.replays.addReplay();
        // The new replay starts with an empty category.
        replay.category.set("");
        replay.form.set(FormUtils.copy(form));

        float pitch = camera.rotation.x;
        // The replay's yaw is the camera's yaw plus π, half a turn.
        float yaw = camera.rotation.y + (float) Math.PI;

        // All start keyframes sit at tick 0; head and body yaw equal the body yaw.
        replay.keyframes.x.insert(0F, position.x);
        replay.keyframes.y.insert(0F, position.y);
        replay.keyframes.z.insert(0F, position.z);
        replay.keyframes.pitch.insert(0F, (double) pitch);
        replay.keyframes.yaw.insert(0F, (double) yaw);
        replay.keyframes.headYaw.insert(0F, (double) yaw);
        replay.keyframes.bodyYaw.insert(0F, (double) yaw);

        // The list is refreshed and the new replay selected and scrolled into view before entities
        // are rebuilt; the channel list is updated last so it shows the new replay's channels.
        UIReplayList replays = this.panel.replayEditor.replaysList.replays;

        replays.refreshReplayList();
        replays.update();
        this.panel.replayEditor.setReplay(replay);
        replays.scrollToReplay(replay);
        this.panel.getController().createEntities();

        this.panel.replayEditor.updateChannelsList();
        this.removeFromParent();
    }

    private Vector3d getSpawnPosition(Camera camera)
    {
        Vector3d position = new Vector3d();
        Level world = Minecraft.getInstance().level;

        // Snapping needs a loaded level and the setting on; the ray reaches 64 blocks from the
        // camera.
        if (world != null && BBSSettings.editorQuickReplaySnapToBlock.get())
        {
            BlockHitResult hit = RayTracing.rayTrace(world, camera, 64D);

            // On a miss, the position falls through to the fixed-distance point below.
            if (hit.getType() != HitResult.Type.MISS)
            {
                Vec3 p = hit.getLocation();

                return position.set(p.x, p.y, p.z);
            }
        }

        // Five times the look direction from the camera position, e.g. a camera at (0, 64, 0) with
        // look direction (1, 0, 0) gives (5, 64, 0).
        return position.set(camera.getLookDirection()).mul(5D).add(camera.position);
    }

}
