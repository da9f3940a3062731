package com.selladex.nano;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.UIUtils;
import braridor.bbs_mod.ui.utils.keys.KeyAction;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.opengl.GL33C;

/**
 * ui-element, das seinen {@link Inhalt} mit NanoVG ausserhalb des batchers in ein eigenes FBO malt und
 * die textur danach in {@code area} blittet. die FBO-aufloesung folgt der GUI-skala; zonen, maus- und
 * klick-koordinaten liegen im flaechen-pixel-raum (oben links).
 */
public class NanoFlaeche extends UIElement
{
    /** inhalt: malt in absoluten pixeln auf eine flaeche {@code pw x ph}. wird nur bei einem neubau aufgerufen. */
    public interface Inhalt
    {
        /**
         * called only from the client tick, with the NanoVG frame already begun. pw/ph are surface
         * pixels (logical size times GUI scale), and mausX/mausY are -1 when the mouse is outside.
         * zones reported through zonen.zone(...) during this call become the hit targets
         * afterwards.
         */
        void zeichnen(long vg, int pw, int ph, float mausX, float mausY, NanoFlaeche zonen);
    }

    private final Inhalt inhalt;
    /** klick-zonen, die beim letzten malen gemeldet wurden. */
    private final NanoZonen zonen = new NanoZonen();

    /** flaechen, die im naechsten client-tick neu gemalt werden. */
    private static final List<NanoFlaeche> ANSTEHEND = new ArrayList<>();

    private static boolean tickAngemeldet;

    /**
     * one END_CLIENT_TICK listener serves all surfaces. the flag stops every further constructor
     * from registering again, which would run tickAbarbeiten several times per tick.
     */
    private static void tickAnmelden()
    {
        if (tickAngemeldet)
        {
            return;
        }
        tickAngemeldet = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> tickAbarbeiten());
    }

    /** offscreen-ziel: flaechengroesse mal GUI-skala. */
    private Texture textur;
    private int fbo;
    private int rbo;
    /**
     * texBreite/texHoehe start at 0 while the desired size is at least 1, so the first paint
     * always allocates storage.
     */
    private int texBreite;
    private int texHoehe;
    /** GUI-skala des letzten render-aufrufs. */
    private float skala = 1;

    /** aktueller vertikaler rollversatz und seine obergrenze. */
    private float rollen;

    private float rollGrenze;

    /** letzter linksklick im flaechen-pixel-raum, {@code -1} = nie geklickt. */
    private float klickX = -1;

    private float klickY = -1;

    /** beim linksklick getroffene zone, solange die taste gehalten wird (sonst null). */
    private NanoZonen.Zone zieheZone;

    /** letzte x-position beim ziehen, fuer das delta pro frame (flaechen-pixel). */
    private float zieheStartX;

    /** mittelmaus-schwenk-handler; siehe {@link #beimSchwenken}. */
    private java.util.function.BiConsumer<Float, Float> schwenkHandler;

    /** mausrad-zoom-handler {@code (faktor)}; siehe {@link #beimZoomen}. */
    private java.util.function.Consumer<Float> zoomHandler;

    /** rechtsklick-handler {@code (zonen-id, [px, py])}; siehe {@link #beimRechtsklick}. */
    private java.util.function.BiConsumer<String, float[]> rechtsHandler;

    /** bereich {@code [x, y, b, h]} in logischen pixeln, der maus-eingaben annimmt; null = ganze flaeche. */
    private float[] eingabeFeld;

    /** zieh-handler {@code (zonen-id, delta-px)}; siehe {@link #beimZiehen}. */
    private java.util.function.BiConsumer<String, Float> zieheHandler;

    /** tasten-handler {@code (feld, zeichen)}; siehe {@link #beimTippen}. */
    private java.util.function.BiConsumer<String, Character> tastenHandler;

    /** flaeche, die gerade den tastatur-fokus haelt. */
    private static NanoFlaeche fokusBesitzer;

    /** id des tippfelds mit fokus, sonst leer; siehe {@link #setzeFokus}. */
    private String fokus = "";

    /** mausposition beim start des mittelmaus-schwenks ({@code schwenkY > 0} = schwenk aktiv). */
    private float schwenkX;

    private float schwenkY;

    /**
     * schwenkRollen is rollen at pan start; the vertical pan is measured from it rather than added
     * up per frame.
     */
    private float schwenkRollen, mausX = -1, mausY = -1;

    /** gesetzt bei jeder zustandsaenderung; der tick-pass leert es. */
    private boolean dirty = true;

    /** id der zone unter der maus, sonst leer. */
    private String hover = "";

    /** zeitpunkt, seit dem {@link #hover} unveraendert ist. */
    private long hoverSeit;

    /** ob beim letzten frame ein tooltip faellig war. */
    private boolean tooltipStand;

    public NanoFlaeche(Inhalt inhalt)
    {
        this.inhalt = inhalt;
        tickAnmelden();
    }

    /** das offscreen-ziel im naechsten tick neu malen. */
    public void neuMalen()
    {
        this.dirty = true;
    }

    /**
     * gibt textur, FBO und renderbuffer frei, wenn die flaeche aus der oberflaeche genommen wird;
     * kommt sie wieder, legt das naechste malen sie neu an.
     */
    public void freigeben()
    {
        ANSTEHEND.remove(this);

        if (this.textur != null)
        {
            this.textur.delete();
            GL33C.glDeleteFramebuffers(this.fbo);
            GL33C.glDeleteRenderbuffers(this.rbo);
            this.textur = null;
            this.texBreite = 0;
            this.texHoehe = 0;
        }
    }

    /** x des letzten linksklicks im flaechen-pixel-raum, oder {@code -1}. */
    public float letzterKlickX()
    {
        return klickX;
    }

    /** y des letzten linksklicks im flaechen-pixel-raum, oder {@code -1}. */
    public float letzterKlickY()
    {
        return klickY;
    }

    /** aktuelle maus-x im flaechen-pixel-raum, oder {@code -1} ausserhalb. */
    public float mausPositionX()
    {
        return mausX;
    }

    /** handler {@code (zonen-id, delta-px)}, der beim ziehen einer angeklickten zone gefeuert wird. */
    public void beimZiehen(java.util.function.BiConsumer<String, Float> handler)
    {
        this.zieheHandler = handler;
    }

    /** handler {@code (dx-pixel, flaechen-pixel-breite)}, der beim schwenken mit der mittleren maustaste gefeuert wird. */
    public void beimSchwenken(java.util.function.BiConsumer<Float, Float> handler)
    {
        this.schwenkHandler = handler;
    }

    /** handler {@code (faktor)} fuer das mausrad; ist er gesetzt, zoomt das rad statt zu rollen. */
    public void beimZoomen(java.util.function.Consumer<Float> handler)
    {
        this.zoomHandler = handler;
    }

    /** handler {@code (zonen-id, [px, py])}, der beim rechtsklick gefeuert wird. */
    public void beimRechtsklick(java.util.function.BiConsumer<String, float[]> handler)
    {
        this.rechtsHandler = handler;
    }

    /** beschraenkt maus-eingaben auf einen bereich in logischen pixeln relativ zur flaeche. */
    public void eingabeFeld(float x, float y, float b, float h)
    {
        this.eingabeFeld = new float[]{x, y, b, h};
    }

    /**
     * eingabeFeld is in logical pixels, unlike zones. the ranges are half-open, so x=10, b=20
     * accepts rx from 10 up to below 30.
     */
    private boolean nimmtEingabe(UIContext context)
    {
        if (!this.area.isInside(context))
        {
            return false;
        }
        if (this.eingabeFeld == null)
        {
            return true;
        }
        float rx = context.mouseX() - this.area.x;
        float ry = context.mouseY() - this.area.y;
        return rx >= this.eingabeFeld[0] && rx < this.eingabeFeld[0] + this.eingabeFeld[2]
            && ry >= this.eingabeFeld[1] && ry < this.eingabeFeld[1] + this.eingabeFeld[3];
    }

    /** handler {@code (feld, zeichen)} fuer texteingaben ins fokussierte feld; {@code '\b'} loescht. */
    public void beimTippen(java.util.function.BiConsumer<String, Character> handler)
    {
        this.tastenHandler = handler;
    }

    /** id des fokussierten tippfelds, oder leer. */
    public String fokus()
    {
        return fokus;
    }

    /** setzt den fokus auf das feld {@code id}; leer oder null loest den fokus. */
    public void setzeFokus(String id)
    {
        this.fokus = id == null ? "" : id;
        neuMalen();
        if (this.fokus.isEmpty())
        {
            if (fokusBesitzer == this)
            {
                fokusBesitzer = null;
            }
        }
        else
        {
            // only one surface holds keyboard focus at a time; taking it clears the previous
            // owner's field and repaints that surface.
            fremdenFokusLoesen(this);
            fokusBesitzer = this;
        }
    }

    private static void fremdenFokusLoesen(NanoFlaeche ausser)
    {
        if (fokusBesitzer != null && fokusBesitzer != ausser)
        {
            fokusBesitzer.fokus = "";
            fokusBesitzer.neuMalen();
            fokusBesitzer = null;
        }
    }

    /** GUI-skala, mit der flaechen-pixel aus logischen pixeln entstehen. */
    public float skala()
    {
        return skala;
    }

    /** wahr, wenn die maus gerade ueber der zone {@code id} steht. */
    public boolean istHover(String id)
    {
        return id.equals(hover);
    }

    /** masse {@code [x, y, w, h]} aller zonen des letzten malens. */
    public List<float[]> zonenMasse()
    {
        List<float[]> aus = new ArrayList<>();

        for (NanoZonen.Zone z : this.zonen.alle())
        {
            aus.add(new float[]{z.x(), z.y(), z.w(), z.h()});
        }

        return aus;
    }

    /** ids aller zonen des letzten malens. */
    public List<String> zonenNamen()
    {
        List<String> aus = new ArrayList<>();

        for (NanoZonen.Zone z : this.zonen.alle())
        {
            aus.add(z.id());
        }

        return aus;
    }

    /** meldet eine klickbare zone im flaechen-pixel-raum; {@code aktion} laeuft beim linksklick. */
    public void zone(String id, float x, float y, float w, float h, Runnable aktion)
    {
        if (draussen(x, y, w, h)) return;
        this.zonen.melden(id, x, y, w, h, aktion);
    }

    /** wie {@link #zone(String, float, float, float, float, Runnable)}, mit tooltip-text und tastenhinweis. */
    public void zone(String id, float x, float y, float w, float h, Runnable aktion, String hinweis, String taste)
    {
        if (draussen(x, y, w, h)) return;
        this.zonen.melden(id, x, y, w, h, aktion, hinweis, taste);
    }

    /** wahr, wenn die box ganz ausserhalb der flaeche liegt. */
    private boolean draussen(float x, float y, float w, float h)
    {
        // zones lying fully outside are not reported. example: area.w 100 at scale 2 gives a limit
        // of 200, so a zone starting at x=200 or ending exactly at x=0 is dropped.
        float grenzeB = this.area.w * skala();
        float grenzeH = this.area.h * skala();
        return x >= grenzeB || y >= grenzeH || x + w <= 0 || y + h <= 0;
    }

    @Override
    public void render(UIContext context)
    {
        // scale is read every frame; a new scale or area size changes the desired size and forces
        // a repaint at the new FBO size.
        this.skala = Minecraft.getInstance().getWindow().getGuiScale();

        // example: area 150 x 40 at scale 2 gives 300 x 80; max(1, ...) keeps a zero-sized area
        // from asking for an empty FBO.
        int wunschB = Math.max(1, Math.round(this.area.w * this.skala));
        int wunschH = Math.max(1, Math.round(this.area.h * this.skala));

        if (wunschB != this.texBreite || wunschH != this.texHoehe)
        {
            neuMalen();
        }

        // mausposition im flaechen-pixel-raum; ausserhalb negativ
        float mx = -1, my = -1;
        if (this.area.isInside(context))
        {
            mx = (context.mouseX() - this.area.x) * this.skala;
            my = (context.mouseY() - this.area.y) * this.skala;
        }
        this.mausX = mx;
        this.mausY = my;

        // 36 logical px of upward movement adds 2 to rollen (36 / 18), clamped to 0..rollGrenze.
        if (this.schwenkY > 0)
        {
            if (this.rollGrenze > 0)
            {
                float dy = (this.schwenkY - context.mouseY()) / 18F;
                this.rollen = Math.max(0, Math.min(this.rollGrenze, this.schwenkRollen + dy));
            }

            // schwenkX only moves on when the handler fires, so slow sub-pixel movement
            // accumulates until it reaches a full surface pixel.
            float dx = (this.schwenkX - context.mouseX()) * this.skala;

            if (this.schwenkHandler != null && Math.abs(dx) >= 1F)
            {
                this.schwenkHandler.accept(dx, this.area.w * this.skala);
                this.schwenkX = context.mouseX();
            }

            neuMalen();
        }

        // drag only reports while the mouse is inside the area (mx >= 0); leaving the area pauses
        // it without ending it. each delta is measured from the last fired position, so the deltas
        // add up to the total movement.
        if (this.zieheZone != null && this.zieheHandler != null && mx >= 0)
        {
            float d = mx - this.zieheStartX;
            if (Math.abs(d) >= 1F)
            {
                this.zieheStartX = mx;
                this.zieheHandler.accept(this.zieheZone.id(), d);
                neuMalen();
            }
        }

        // nur neu malen, wenn die zone unter der maus wechselt oder der tooltip faellig wird
        String neuerHover = zoneBei(mx, my);
        if (!neuerHover.equals(this.hover))
        {
            this.hover = neuerHover;
            this.hoverSeit = System.currentTimeMillis();
            this.tooltipStand = false;
            neuMalen();
        }
        else if (!this.hover.isEmpty())
        {
            // once the hover has lasted TOOLTIP_VERZOEGERUNG, faellig flips and triggers a single
            // repaint instead of one per frame.
            boolean faellig = tooltipFaellig() != null;
            if (faellig != this.tooltipStand)
            {
                this.tooltipStand = faellig;
                neuMalen();
            }
        }

        // the contains check keeps a surface from being queued twice before the tick. painting
        // happens in the tick, so the texture blitted below can lag one tick behind.
        if (this.dirty && !ANSTEHEND.contains(this))
        {
            ANSTEHEND.add(this);
        }

        // nothing is drawn before the first successful paint.
        if (this.textur != null)
        {
            // v vertauscht, da die FBO-textur unten links beginnt
            context.batcher.texturedBox(this.textur, -1, this.area.x, this.area.y, this.area.w, this.area.h, 0, this.texHoehe, this.texBreite, 0, this.texBreite, this.texHoehe);
        }

        super.render(context);
    }

    /** aktueller vertikaler rollversatz. */
    public float rollVersatz()
    {
        return this.rollen;
    }

    /** setzt den hoechsten rollversatz (nicht negativ) und kuerzt den aktuellen versatz darauf. */
    public void rollGrenze(float grenze)
    {
        this.rollGrenze = Math.max(0, grenze);
        if (this.rollen > this.rollGrenze)
        {
            this.rollen = this.rollGrenze;
        }
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        // with a zoom handler the wheel never scrolls. 0.8 and 1.25 are reciprocal, so one notch
        // in and one out return to the same zoom.
        if (this.zoomHandler != null && nimmtEingabe(context))
        {
            this.zoomHandler.accept(context.mouseWheel > 0 ? 0.8F : 1.25F);
            neuMalen();
            return true;
        }
        if (nimmtEingabe(context) && this.rollGrenze > 0)
        {
            float vorher = this.rollen;
            // one notch moves 3 units, and a positive wheel lowers rollen. at the limits no
            // repaint happens, but the event is still consumed.
            this.rollen = Math.max(0, Math.min(this.rollGrenze, this.rollen - (float) context.mouseWheel * 3F));
            if (this.rollen != vorher)
            {
                neuMalen();
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        // mittlere taste: schwenken starten
        if (nimmtEingabe(context) && context.mouseButton == 2)
        {
            // schwenkY > 0 marks an active pan, so a press at mouseY 0 is stored as 1 to still
            // count.
            this.schwenkY = Math.max(1, context.mouseY());
            this.schwenkX = context.mouseX();
            this.schwenkRollen = this.rollen;
            return true;
        }

        // the zone id is "" when nothing is hit; the position is in surface pixels.
        if (nimmtEingabe(context) && context.mouseButton == 1 && this.rechtsHandler != null)
        {
            float rx = (context.mouseX() - this.area.x) * this.skala;
            float ry = (context.mouseY() - this.area.y) * this.skala;
            NanoZonen.Zone treffer = this.zonen.treffe(rx, ry);
            this.rechtsHandler.accept(treffer == null ? "" : treffer.id(), new float[]{rx, ry});
            return true;
        }

        if (nimmtEingabe(context) && context.mouseButton == 0)
        {
            float mx = (context.mouseX() - this.area.x) * this.skala;
            float my = (context.mouseY() - this.area.y) * this.skala;

            // the click position is recorded even when no zone is hit.
            this.klickX = mx;
            this.klickY = my;

            NanoZonen.Zone zone = this.zonen.treffe(mx, my);

            if (zone != null)
            {
                UIUtils.playClick();
                this.zieheZone = zone;
                this.zieheStartX = mx;

                // fokus vor der aktion loesen, damit die aktion ihn neu setzen kann
                setzeFokus("");
                // setzeFokus("") only releases the global owner if it is this surface;
                // fremdenFokusLoesen also drops focus held by another surface.
                fremdenFokusLoesen(this);
                zone.aktion().run();
                neuMalen();
                return true;
            }
            setzeFokus("");
            fremdenFokusLoesen(this);
        }
        return super.subMouseClicked(context);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        // releasing any button ends both drag and pan.
        this.zieheZone = null;
        this.schwenkY = 0F;
        return super.subMouseReleased(context);
    }

    /** backspace geht als {@code '\b'} an den tasten-handler; enter und escape loesen den fokus. */
    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        // press and repeat both act, so a held backspace keeps deleting; release is ignored.
        if (!this.fokus.isEmpty() && this.tastenHandler != null && context.getKeyAction() != KeyAction.RELEASED)
        {
            int taste = context.getKeyCode();
            if (taste == GLFW.GLFW_KEY_BACKSPACE)
            {
                this.tastenHandler.accept(this.fokus, '\b');
                neuMalen();
                return true;
            }
            if (taste == GLFW.GLFW_KEY_ENTER || taste == GLFW.GLFW_KEY_ESCAPE)
            {
                this.fokus = "";
                neuMalen();
                return true;
            }
        }
        return super.subKeyPressed(context);
    }

    /** druckbare zeichen gehen an den tasten-handler des fokussierten felds. */
    @Override
    protected boolean subTextInput(UIContext context)
    {
        if (!this.fokus.isEmpty() && this.tastenHandler != null)
        {
            char c = context.getInputCharacter();
            // control characters below space are dropped, so '\b' reaches the handler only through
            // backspace in subKeyPressed.
            if (c >= ' ')
            {
                this.tastenHandler.accept(this.fokus, c);
                neuMalen();
                return true;
            }
        }
        return super.subTextInput(context);
    }

    /** id der zone an der position, oder leer. */
    private String zoneBei(float mx, float my)
    {
        NanoZonen.Zone zone = this.zonen.treffe(mx, my);
        return zone == null ? "" : zone.id();
    }

    /** hover-dauer in ms, ab der ein tooltip erscheint. */
    private static final long TOOLTIP_VERZOEGERUNG = 500L;

    /** {@code [x, y, hinweis, taste]} fuer den tooltip der zone unter der maus, sobald sie lange genug
     * gehalten wurde und einen hinweis hat, sonst {@code null}. */
    public Object[] tooltipFaellig()
    {
        if (this.hover.isEmpty() || System.currentTimeMillis() - this.hoverSeit < TOOLTIP_VERZOEGERUNG)
        {
            return null;
        }

        // an empty hinweis means the zone has no tooltip.
        NanoZonen.Zone z = this.zonen.treffe(this.mausX, this.mausY);
        if (z == null || z.hinweis().isEmpty())
        {
            return null;
        }

        // tooltip unter der unterkante der zone
        return new Object[]{z.x(), z.y() + z.h(), z.hinweis(), z.taste()};
    }

    /** malt alle anstehenden flaechen neu; laeuft am ende jedes client-ticks. */
    public static void tickAbarbeiten()
    {
        if (ANSTEHEND.isEmpty())
        {
            return;
        }
        // the loop runs over a copy of the queue. surfaces whose paint failed or was skipped are
        // removed as well but keep dirty set, so their next render queues them again.
        for (NanoFlaeche flaeche : new ArrayList<>(ANSTEHEND))
        {
            flaeche.offscreenMalen();
        }
        ANSTEHEND.clear();
    }

    /** baut das FBO bei bedarf neu auf und malt den inhalt hinein; der GL-zustand wird danach zurueckgesetzt. */
    private void offscreenMalen()
    {
        long vg = NanoKontext.holen();
        // without a context nothing is painted and dirty stays set.
        if (vg == 0L) return;

        int wunschB = Math.max(1, Math.round(this.area.w * this.skala));
        int wunschH = Math.max(1, Math.round(this.area.h * this.skala));

        NanoGlKlammer klammer = NanoGlKlammer.sichern();
        try
        {
            // texture, FBO and renderbuffer are created once (again after freigeben) and reused; a
            // size change only reallocates storage.
            if (this.textur == null)
            {
                this.textur = new Texture();
                this.fbo = GL33C.glGenFramebuffers();
                this.rbo = GL33C.glGenRenderbuffers();
            }

            if (wunschB != this.texBreite || wunschH != this.texHoehe)
            {
                this.textur.setSize(wunschB, wunschH);
                this.texBreite = wunschB;
                this.texHoehe = wunschH;

                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, this.rbo);
                // the depth/stencil renderbuffer supplies the stencil NanoVG needs for fills and
                // NVG_STENCIL_STROKES. it has the colour texture's size, as a complete FBO
                // requires.
                GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_DEPTH24_STENCIL8, wunschB, wunschH);
            }

            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, this.fbo);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, this.textur.id, 0);
            GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT, GL33C.GL_RENDERBUFFER, this.rbo);

            if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE)
            {
                System.out.println("[nano] flaechen-FBO unvollstaendig (" + wunschB + "x" + wunschH + ")");
                // this return comes before dirty is cleared; the finally block still restores the
                // GL state.
                return;
            }

            // the saved viewport belongs to the previous target; NanoVG needs the full FBO.
            GL33C.glViewport(0, 0, wunschB, wunschH);
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_DEPTH_TEST);
            GL33C.glDisable(GL33C.GL_CULL_FACE);
            GL33C.glClearColor(0, 0, 0, 0);
            // stencil is cleared because NanoVG fills depend on it; depth is left alone since the
            // depth test is off. the clear colour is transparent.
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_STENCIL_BUFFER_BIT);

            // zonen werden waehrend des zeichnens neu gemeldet und danach uebernommen
            this.zonen.bauBeginnen();

            // pixel ratio 1, because wunschB/wunschH already include the GUI scale.
            NanoVG.nvgBeginFrame(vg, wunschB, wunschH, 1.0f);
            this.inhalt.zeichnen(vg, wunschB, wunschH, this.mausX, this.mausY, this);
            NanoVG.nvgEndFrame(vg);

            this.zonen.uebernehmen();
            // dirty is cleared only after a complete paint; an exception above leaves it set.
            this.dirty = false;
        }
        catch (Throwable t)
        {
            System.out.println("[nano] flaechen-malen fehlgeschlagen: " + t);
        }
        finally
        {
            klammer.zurueck();
        }
    }

}
