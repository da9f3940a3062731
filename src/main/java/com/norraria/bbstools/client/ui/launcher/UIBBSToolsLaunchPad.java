/*
 * Builds an overlay panel that scans the game directory's saves folder for subfolders, turns each
 * into a WorldCard sorted newest first, and draws them as a scrollable three-column grid. The
 * folder list is read in the constructor and again on each Refresh click, while render lays out
 * the cards every frame using the scroll offset that subMouseScrolled keeps. Each card records
 * whether it was hovered and the rectangle it was drawn at, and subMouseClicked reads those values
 * back, so a click can only hit a card that has been rendered at least once. A chosen card's
 * folder is passed to openWorld, which logs its name and reports it in chat.
 */
package com.norraria.bbstools.client.ui.launcher;

import com.norraria.bbstools.client.ui.anim.BBSToolsAnim;
import com.norraria.bbstools.client.ui.overlay.BBSToolsOverlayHelper;
import com.norraria.bbstools.client.ui.theme.BBSToolsButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BBSToolsLaunchPad — overlay listing every Minecraft world folder under
 * {@code saves/} in the game directory as a card, most recently modified first.
 *
 * <p>Hover on a card enlarges it slightly and tints the background; click
 * reports the chosen folder in chat without entering the world.
 */
public class UIBBSToolsLaunchPad extends UIOverlayPanel {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/launchpad");

    private static final int CARD_W = 200;
    /**
     * CARD_H and GAP give the vertical pitch of a grid row (130 + 16 = 146 px), and COLS fixes
     * three cards per row; column width is derived from the panel width in render.
     */
    private static final int CARD_H = 130;
    private static final int GAP = 16;
    private static final int COLS = 3;

    private final List<WorldCard> cards = new ArrayList<>();
    private final BBSToolsAnim.Tween openTween = new BBSToolsAnim.Tween(0f);
    /**
     * Zero until the first frame, so render can pass a time step of zero then instead of the whole
     * span since nanoTime's origin.
     */
    private long lastFrameNanos;
    /**
     * Pixels the grid is shifted up; subMouseScrolled keeps it between 0 and the largest offset
     * that still shows the last row.
     */
    private int scrollY;

    /** Open the Launch Pad as an overlay. */
    public static void open() {
        BBSToolsOverlayHelper.open(new UIBBSToolsLaunchPad(), 720, 0.85f);
    }

    public static UIBBSToolsLaunchPad getOpened() {
        return BBSToolsOverlayHelper.getOpened(UIBBSToolsLaunchPad.class);
    }

    public UIBBSToolsLaunchPad() {
        super(IKey.constant("BBSTools — Recent Worlds"));
        resizable();

        // Empties the content container before the two buttons are added, so they are its only
        // children; the cards are not elements and are drawn directly in render.
        this.content.removeAll();

        // Loads the cards before the first frame is drawn.
        this.refreshWorldList();

        BBSToolsButton closeBtn = new BBSToolsButton("Close").onClick(this::close);
        // Anchored to the content's bottom-right corner, 90 px in from the right edge and 30 px up
        // from the bottom, 80 by 22 px.
        closeBtn.relative(this.content).x(1f, -90).y(1f, -30).w(80).h(22);

        // Reuses the constructor's loader, so a click rescans the folder and replaces every card.
        BBSToolsButton refreshBtn = new BBSToolsButton("Refresh").onClick(this::refreshWorldList);
        refreshBtn.relative(this.content).x(6).y(1f, -30).w(80).h(22);

        this.content.add(closeBtn, refreshBtn);

        this.minW(720).maxW(1100);
        this.minH(420).maxH(820);
    }

    private void refreshWorldList() {
        // Clearing first means an early return or a failure below leaves an empty grid, which
        // render then reports with its empty-list message.
        this.cards.clear();
        try {
            File savesDir = FabricLoader.getInstance().getGameDir().resolve("saves").toFile();
            if (!savesDir.exists() || !savesDir.isDirectory()) return;
            // Only subdirectories become cards; loose files in saves are ignored, and listFiles
            // gives null on an I/O error, handled by the next check.
            File[] entries = savesDir.listFiles(File::isDirectory);
            if (entries == null) return;
            // Sort most-recent first.
            Arrays.sort(entries, Comparator.comparingLong(File::lastModified).reversed());
            for (File dir : entries) {
                cards.add(new WorldCard(dir));
            }
        } catch (Throwable t) {
            // Any error, checked or not, is logged here instead of escaping from the constructor
            // or the Refresh click.
            LOG.warn("Failed to enumerate Minecraft worlds — launchpad will be empty", t);
        }
    }

    @Override
    public void render(UIContext context) {
        long now = System.nanoTime();
        // Seconds since the previous frame; for example 16,666,667 ns becomes about 0.0167 s.
        float dt = lastFrameNanos == 0L ? 0f : (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        // Moves the open animation toward 1; its eased value is passed to every card to fade the
        // card backgrounds in.
        openTween.tick(1f, dt);
        float fade = BBSToolsAnim.easeOut(openTween.value);

        int x = this.area.x + 16;
        int y = this.area.y + 30;
        int innerW = this.area.w - 32;

        context.batcher.text("RECENT WORLDS · " + cards.size() + " AVAILABLE", x, y, 0xff8a9099);
        y += 16;

        int rows = (cards.size() + COLS - 1) / COLS;

        // Scroll
        int gridX = x;
        // Subtracting scrollY moves the whole grid up as the offset grows.
        int gridY = y - scrollY;
        // Width left after the two gaps, split three ways; a 720 px area gives innerW 688 and colW
        // (688 - 32) / 3 = 218.
        int colW = (innerW - GAP * (COLS - 1)) / COLS;

        for (int i = 0; i < cards.size(); i++) {
            // Cards fill rows left to right, so index 4 lands in row 1, column 1.
            int row = i / COLS;
            int col = i % COLS;
            int cx = gridX + col * (colW + GAP);
            int cy = gridY + row * (CARD_H + GAP);
            // Cards lying wholly above or below the panel are skipped, so they are not drawn and
            // their hover flag and bounds keep the values from their last render.
            if (cy + CARD_H < this.area.y || cy > this.area.y + this.area.h) continue;
            cards.get(i).render(context, cx, cy, colW, CARD_H, fade, dt);
        }

        // Shown both when saves holds no folders and when reading it failed.
        if (cards.isEmpty()) {
            String msg = "No Minecraft worlds found. Create a world from the title screen first.";
            int tw = context.batcher.getFont().getWidth(msg);
            context.batcher.text(msg, this.area.x + (this.area.w - tw) / 2, this.area.y + this.area.h / 2, 0xff5f656d);
        }

        // Called after the cards, so whatever the superclass draws lands over them.
        super.render(context);
    }

    @Override
    public boolean subMouseClicked(UIContext context) {
        // Relies on the hover flag and enlarged rectangle stored during the latest render; the
        // first matching card takes the click and later cards are not checked.
        for (WorldCard card : cards) {
            if (card.hovered && card.lastBounds != null && card.lastBounds.contains(context.mouseX, context.mouseY)) {
                openWorld(card.folder);
                return true;
            }
        }
        return super.subMouseClicked(context);
    }

    @Override
    public boolean subMouseScrolled(UIContext context) {
        if (this.area.isInside(context.mouseX, context.mouseY)) {
            // Each wheel unit moves the grid by 24 px.
            scrollY -= context.mouseWheel * 24;
            int rows = (cards.size() + COLS - 1) / COLS;
            // Total grid height minus the panel height plus 80 px; 7 cards give 3 rows of 146 px =
            // 438, so a 420 px panel allows 438 - 420 + 80 = 98. Math.max keeps a short list from
            // getting a negative limit.
            int maxScroll = Math.max(0, rows * (CARD_H + GAP) - this.area.h + 80);
            // The lower bound is applied first; because maxScroll is never negative, the two
            // clamps cannot conflict.
            if (scrollY < 0) scrollY = 0;
            if (scrollY > maxScroll) scrollY = maxScroll;
            return true;
        }
        return super.subMouseScrolled(context);
    }

    private static void openWorld(File folder) {
        // Only logs the selection and reports it in chat; the world is not opened.
        try {
            String name = folder.getName();
            LOG.info("Launchpad clicked world '{}' (open is deferred — Phase 15b)", name);
            Minecraft mc = Minecraft.getInstance();
            // Chat output needs a player, so outside a world only the log line is written.
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                    "§6[BBSTools] §fLaunchpad selected world: §e" + name +
                    "§7  (open-from-launchpad wires up in Phase 15b)"));
            }
        } catch (Throwable t) {
            // Any error while reporting is logged, so a click never throws out of the mouse
            // handler.
            LOG.warn("Launchpad click handler failed", t);
        }
    }

    /** One card = one Minecraft world folder. */
    private static final class WorldCard {
        /**
         * One formatter shared by all cards; it turns each folder's modification time into the
         * date line under the name.
         */
        private static final SimpleDateFormat DATE_FMT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm");

        final File folder;
        final BBSToolsAnim.Tween hoverTween = new BBSToolsAnim.Tween(0f, 18f);
        /**
         * Rectangle the card was last drawn at, including hover growth; null until the first
         * render, which the click handler checks for.
         */
        Rect lastBounds;
        /**
         * True when the mouse was over the unenlarged card at its last render.
         */
        boolean hovered;

        WorldCard(File folder) {
            this.folder = folder;
        }

        void render(UIContext context, int x, int y, int w, int h, float fade, float dt) {
            int mouseX = context.mouseX;
            int mouseY = context.mouseY;
            // Hover is tested on the unenlarged rectangle, and the click handler requires both
            // this flag and lastBounds to contain the mouse.
            this.hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            this.hoverTween.tick(hovered ? 1f : 0f, dt);
            float hoverEase = BBSToolsAnim.easeOut(hoverTween.value);

            // Grows up to 4 px per side at full hover; hoverEase 0.5 gives grow 2, so a 218 x 130
            // card is drawn at 222 x 134, starting 2 px up and 2 px left.
            int grow = Math.round(hoverEase * 4);
            int dx = x - grow;
            int dy = y - grow;
            int dw = w + grow * 2;
            int dh = h + grow * 2;
            this.lastBounds = new Rect(dx, dy, dw, dh);

            int bg = BBSToolsAnim.lerpColor(0xff181a1d, 0xff212428, hoverEase);
            int alpha = Math.round(fade * 0xff);
            // Replaces the colour's alpha with the open fade: fade 0.5 gives round(127.5) = 128,
            // which is alpha 0x80. The border and texts stay opaque.
            int bgFaded = (alpha << 24) | (bg & 0x00ffffff);
            context.batcher.box(dx, dy, dx + dw, dy + dh, bgFaded);
            int border = BBSToolsAnim.lerpColor(0xff2e3137, 0xff4d9cff, hoverEase);
            context.batcher.outline(dx, dy, dx + dw, dy + dh, border);

            // Thumbnail placeholder panel (a flat dark square).
            int thumbBottom = dy + dh - 36;
            context.batcher.box(dx + 8, dy + 8, dx + dw - 8, thumbBottom, 0xff0e0f11);
            String placeholder = "WORLD";
            int phW = context.batcher.getFont().getWidth(placeholder);
            // Centred horizontally; the text's top sits halfway down the thumbnail area.
            context.batcher.text(placeholder, dx + (dw - phW) / 2, dy + (thumbBottom - dy) / 2, 0xff5f656d);

            String name = folder.getName();
            int textColor = hovered ? 0xffe2e5ea : 0xff8a9099;
            context.batcher.text(name, dx + 10, dy + dh - 28, textColor);

            String when = DATE_FMT.format(new Date(folder.lastModified()));
            context.batcher.text(when, dx + 10, dy + dh - 16, 0xff5f656d);
        }

        private record Rect(int x, int y, int w, int h) {
            boolean contains(int px, int py) {
                // Half-open bounds leave the right and bottom edges outside, the same as the hover
                // test in render.
                return px >= this.x && px < this.x + this.w && py >= this.y && py < this.y + this.h;
            }
        }
    }
}
