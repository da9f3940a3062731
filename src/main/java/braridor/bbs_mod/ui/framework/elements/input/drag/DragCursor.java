package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.graphics.window.Window;

/**
 * Zeigerzustand waehrend eines Ziehens. Mit gedruecktem Shift wird ein Teil der
 * Mausbewegung als Versatz abgezogen, um feiner zu ziehen.
 */
public class DragCursor
{
    /** Akkumulierter Shift-Versatz. */
    private float offsetX;
    private float offsetY;

    /** Letzter bekannter Zeiger, Anker fuer das Delta des naechsten Schritts. */
    private int lastX;
    private int lastY;
    private boolean hasLast;

    /** Vormerkung: bei der naechsten gueltigen Mausposition den Anker neu setzen. */
    private boolean reanchor;

    /** Zugende: Anker und Vormerkung vergessen. */
    public void forget()
    {
        // The accumulated offset stays; only anchor clears it.
        this.hasLast = false;
        this.reanchor = false;
    }

    /** Anker an der gegebenen Position setzen und den Versatz zuruecksetzen. */
    public void anchor(int mouseX, int mouseY)
    {
        this.offsetX = 0F;
        this.offsetY = 0F;
        this.lastX = mouseX;
        this.lastY = mouseY;
        this.hasLast = true;
    }

    /** Vormerkung setzen, wenn die aktuelle Mausposition ungueltig ist. */
    public void armReanchor(int mouseX, int mouseY)
    {
        // A negative coordinate counts as invalid. Each call overwrites the earlier flag,
        // including back to false.
        this.reanchor = mouseX < 0 || mouseY < 0;
    }

    /** Verbraucht die Vormerkung bei gueltiger Maus und setzt den Anker neu. */
    public boolean claimReanchor(int mouseX, int mouseY)
    {
        if (!this.reanchor || mouseX < 0 || mouseY < 0)
        {
            return false;
        }

        this.reanchor = false;
        this.anchor(mouseX, mouseY);

        return true;
    }

    /**
     * Mausbewegung eines Schritts einbringen. Ohne Anker wird nur verankert;
     * mit Shift waechst der Versatz um den nicht feinen Anteil der Bewegung.
     */
    public void advance(int mouseX, int mouseY, float fineFactor)
    {
        if (!this.hasLast)
        {
            // The first step only anchors, so it produces no offset.
            this.anchor(mouseX, mouseY);

            return;
        }

        if (Window.isShiftPressed())
        {
            // With fineFactor 0.25, keep is 0.75. An 8 px move while Shift is held adds 6 to the
            // offset, so x() moves by only 2. The offset stays after Shift is released.
            float keep = 1F - fineFactor;

            this.offsetX += (mouseX - lastX) * keep;
            this.offsetY += (mouseY - lastY) * keep;
        }

        this.lastX = mouseX;
        this.lastY = mouseY;
    }

    public int x(int mouseX)
    {
        return Math.round(mouseX - this.offsetX);
    }

    public int y(int mouseY)
    {
        return Math.round(mouseY - this.offsetY);
    }
}
