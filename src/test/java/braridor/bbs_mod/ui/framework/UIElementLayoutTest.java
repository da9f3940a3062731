/*
 * Checks the layout rules of the element tree and how clicks are delivered. The layout rules
 * covered are sizes relative to the parent, anchors, vertical columns with gaps, and a column
 * clamped by maxH inside another. The layout tests build bare trees and call resize() on the root.
 * The click test puts two overlapping Klickbar elements on the dashboard overlay, clicks through
 * Bedienung and removes them again.
 */
package braridor.bbs_mod.ui.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.Bedienung;

import org.junit.jupiter.api.Test;

/**
 * The layout and hit-test rules the dashboard rests on.
 */
class UIElementLayoutTest
{
    static class Klickbar extends UIElement
    {
        final List<String> log;
        final String name;

        Klickbar(List<String> log, String name)
        {
            this.log = log;
            this.name = name;
        }

        /**
         * Logs the name only when the click lies in this element's area and returns true then; the
         * single log entry per click below shows no element behind it also handles the click.
         */
        @Override
        protected boolean subMouseClicked(UIContext context)
        {
            if (this.area.isInside(context.mouseX, context.mouseY))
            {
                this.log.add(this.name);

                return true;
            }

            return false;
        }
    }

    @Test
    void relativeSizesAnchorsAndColumnsFollowTheParent()
    {
        UIElement root = new UIElement();
        UIElement half = new UIElement();
        UIElement corner = new UIElement();
        UIElement column = new UIElement();
        UIElement a = new UIElement();
        UIElement b = new UIElement();

        root.add(half, corner, column);
        half.relative(root).x(10).y(0.5F).w(0.5F).h(0.5F, -4);
        corner.relative(root).x(1F, -20).y(1F, -10).w(20).h(10);
        column.relative(root).x(0).y(0).w(100).column(5).vertical().stretch();
        a.h(20);
        b.h(30);
        column.add(a, b);

        // On a 200×100 root: half is at x 10, y 0.5×100 = 50, w 0.5×200 = 100, h 0.5×100 − 4 = 46.
        // Corner sits at 200 − 20 = 180, 100 − 10 = 90. In the column, a is at 0 and b at 20 + 5
        // gap = 25, stretched to 100 wide.
        root.x(0).y(0).w(200).h(100);
        root.resize();

        assertEquals(List.of(10, 50, 100, 46), List.of(half.area.x, half.area.y, half.area.w, half.area.h));
        assertEquals(List.of(180, 90), List.of(corner.area.x, corner.area.y));
        assertEquals(List.of(0, 25, 100), List.of(a.area.y, b.area.y, b.area.w));
        assertEquals(55, column.area.h, "a vertical column is as tall as its content");
    }

    @Test
    void aNestedColumnTakesItsClampedHeightInItsParent()
    {
        UIElement column = new UIElement();
        UIElement inner = new UIElement();
        UIElement below = new UIElement();
        UIElement a = new UIElement();
        UIElement b = new UIElement();

        column.x(0).y(0).w(100).column(0).vertical().stretch();
        inner.column(0).vertical().stretch();
        inner.maxH(30);
        a.h(20);
        b.h(20);
        below.h(10);
        inner.add(a, b);
        column.add(inner, below);
        // inner's children add up to 20 + 20 = 40, but maxH caps it at 30, so below starts at 30
        // and the outer column is 30 + 10 = 40 tall.
        column.resize();

        assertEquals(30, inner.area.h);
        assertEquals(30, below.area.y, "the next sibling starts where the clamped column ends");
        assertEquals(40, column.area.h);
    }

    @Test
    void clicksGoToTheFrontMostVisibleElement()
    {
        UIDashboard dashboard = Bedienung.dashboard();
        List<String> log = new ArrayList<>();
        Klickbar back = new Klickbar(log, "back");
        Klickbar front = new Klickbar(log, "front");

        back.relative(dashboard.overlay).x(300).y(200).w(40).h(40);
        front.relative(dashboard.overlay).x(310).y(210).w(40).h(40);
        dashboard.overlay.add(back, front);
        dashboard.overlay.resize();

        // (315, 215) is in both boxes, back 300..340 × 200..240 and front 310..350 × 210..250, and
        // front, added last, takes it. (302, 202) is only in back. Once front is hidden, the first
        // point reaches back.
        Bedienung.klick(315, 215);
        Bedienung.klick(302, 202);
        front.setVisible(false);
        Bedienung.klick(315, 215);

        assertEquals(List.of("front", "back", "back"), log);
        dashboard.overlay.remove(back);
        dashboard.overlay.remove(front);
        assertNull(back.getParent());
        assertSame(dashboard, UIScreen.getCurrentMenu());
    }
}
