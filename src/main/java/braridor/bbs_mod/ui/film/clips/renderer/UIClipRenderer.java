/*
 * Paints one clip box on the timeline. It looks up the clip's type and that type's factory data
 * for the fill colour, fades disabled clips, outlines selected ones, and writes the title cut to
 * fit the box width.
 */
package braridor.bbs_mod.ui.film.clips.renderer;

import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.film.UIClips;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.Clips;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * The default clip look: a box in the colour of the clip's type (faded when disabled), outlined
 * when selected (orange for the edited clip), with the title or else the type's name.
 */
public class UIClipRenderer implements IUIClipRenderer
{
    @Override
    public void renderClip(UIContext context, UIClips clips, Clip clip, Area area, boolean selected, boolean current)
    {
        Clips list = clips.getClips();
        Link type = list == null ? null : list.getType(clip);
        ClipFactoryData data = type == null || list.getFactory() == null ? null : list.getFactory().getData(type);
        // The factory colour carries no alpha, so it is forced opaque; without a clip list, type
        // or factory data, 0x607d8b is used.
        int color = 0xff000000 | (data == null ? 0x607d8b : data.color);

        if (!clip.enabled.get())
        {
            color = Colors.setA(color, 0.35F);
        }

        context.batcher.box(area.x, area.y, area.ex(), area.ey(), color);

        if (selected)
        {
            context.batcher.outline(area.x, area.y, area.ex(), area.ey(), current ? 0xffffa500 : 0xffffffff);
        }

        FontRenderer font = context.batcher.getFont();
        String title = clip.title.get().isEmpty() ? (type == null ? "" : type.path) : clip.title.get();
        // Six pixels narrower than the box: three of padding on each side, matching the x + 3
        // start.
        String shown = font.limitToWidth(title, area.w - 6);

        // Centres the text vertically: a 20 high box with a 9 high font puts it at y + 5 + 1 = y +
        // 6.
        context.batcher.text(shown, area.x + 3, area.y + (area.h - font.getHeight()) / 2 + 1, 0xffffffff);
    }
}
