/*
 * Shows a data-path list as a grid of cards. resize picks the card height and column count and
 * hands them to a RasterScroll. renderElement places and culls each card, and kachel paints one
 * card with a preview, name and meta label. The preview uses a static picture if bild gives one,
 * else the synchronous vorschau factory, else the asynchronous nachlader. Results and meta labels
 * are cached by path string, and these caches are emptied on every fill or setList. Setters return
 * this for chaining.
 */
package braridor.bbs_mod.ui.dashboard.list;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.colors.Colors;

public class UIKachelListe extends UIDataPathList
{
    /**
     * Pixel limits: card height stays within 46..110, and 96 is the narrowest width used when
     * counting columns.
     */
    public static final int KACHEL_MIN_H = 46;
    public static final int KACHEL_MAX_H = 110;
    public static final int KACHEL_MIN_B = 96;

    private int kachelH = KACHEL_MIN_H;
    private final RasterScroll raster;

    private Function<DataPath, Form> vorschau;

    /**
     * On reaching 64 entries the whole form cache is emptied rather than evicting single entries.
     */
    private static final int FORMEN_DECKEL = 64;

    public UIKachelListe(Consumer<List<DataPath>> callback)
    {
        super(callback);
        // The raster shares this list's area and replaces the base scroll, so scrolling and
        // hit-testing follow grid rows.
        this.raster = new RasterScroll(this.area, KACHEL_MIN_H);
        this.scroll = this.raster;
    }

    private final Map<String, Form> formen = new HashMap<>();
    private BiConsumer<DataPath, Consumer<Form>> nachlader;
    private static final int GLEICHZEITIG = 3;
    /**
     * Keys of loads that have started but not yet called back; a key leaves only when its callback
     * runs.
     */
    private final Set<String> laeuft = new HashSet<>();
    private Consumer<Form> auffrischen;
    private Function<DataPath, Link> bild;

    /**
     * Lazy preview loader: it is asked for a kachel's form when the kachel is
     * first drawn and hands the result back through the given consumer. At most
     * {@link #GLEICHZEITIG} loads run at once; results are cached per path.
     */
    public UIKachelListe nachlader(BiConsumer<DataPath, Consumer<Form>> nachlader)
    {
        this.nachlader = nachlader;
        return this;
    }

    private final Map<String, Link> bilder = new HashMap<>();

    /**
     * Optional static picture. Used instead of a form preview when present.
     */
    public UIKachelListe bild(Function<DataPath, Link> bild)
    {
        this.bild = bild;
        return this;
    }

    private Texture standbild(DataPath pfad)
    {
        if (this.bild == null || pfad.folder)
        {
            return null;
        }

        String key = pfad.toString();

        // containsKey lets a null result be cached too, so bild is asked once per path until the
        // next fill.
        if (!this.bilder.containsKey(key))
        {
            this.bilder.put(key, this.bild.apply(pfad));
        }

        Link link = this.bilder.get(key);

        return link == null ? null : BBSModClient.getTextures().getTexture(link);
    }

    public UIKachelListe auffrischen(Consumer<Form> auffrischen)
    {
        this.auffrischen = auffrischen;

        return this;
    }

    public UIKachelListe vorschau(Function<DataPath, Form> vorschau)
    {
        this.vorschau = vorschau;

        return this;
    }

    private Form formHolen(DataPath pfad)
    {
        if (pfad.folder)
        {
            return null;
        }

        String key = pfad.toString();

        // vorschau takes priority; nachlader is consulted only when no factory is set.
        if (this.vorschau == null)
        {
            return this.nachlader == null ? null : this.nachgeladen(pfad, key);
        }

        Form form = this.formen.get(key);

        // The containsKey check caches null forms as well, so the factory is not re-run every
        // frame for paths without a preview.
        if (form == null && !this.formen.containsKey(key))
        {
            if (this.formen.size() >= FORMEN_DECKEL)
            {
                this.formen.clear();
            }

            form = this.vorschau.apply(pfad);
            this.formen.put(key, form);
        }

        return form;
    }

    /** Path -> meta label (folder item count / file modified), rebuilt per fill. */
    private final Map<String, String> meta = new HashMap<>();
    private Supplier<File> wurzel;

    public UIKachelListe wurzel(Supplier<File> wurzel)
    {
        this.wurzel = wurzel;

        return this;
    }

    @Override
    public void fill(Collection<String> hierarchie)
    {
        super.fill(hierarchie);
        this.metaAufbauen(this.getList());
    }

    @Override
    public void setList(List<DataPath> list)
    {
        super.setList(list);
        this.metaAufbauen(list);
    }

    private void metaAufbauen(List<DataPath> list)
    {
        this.meta.clear();
        this.formen.clear();
        this.bilder.clear();

        File wurzel = this.wurzel == null ? null : this.wurzel.get();

        if (wurzel == null || list == null)
        {
            return;
        }

        for (DataPath pfad : list)
        {
            // Looks up the path as given, then with ".dat" appended; paths found neither way get
            // no meta label.
            File f = new File(wurzel, pfad.toString());

            if (!f.exists())
            {
                f = new File(wurzel, pfad.toString() + ".dat");

                if (!f.exists())
                {
                    continue;
                }
            }

            if (pfad.folder)
            {
                File[] kinder = f.listFiles();
                // One child gives "1 item" and three give "3 items"; a folder that cannot be
                // listed gets an empty label.
                this.meta.put(pfad.toString(), kinder == null ? "" : kinder.length + (kinder.length == 1 ? " item" : " items"));
            }
            else
            {
                this.meta.put(pfad.toString(), alter(f.lastModified()));
            }
        }
    }

    private static String alter(long stand)
    {
        // Whole minutes since modification, floored at 0 for future timestamps. 1 gives "just
        // now", 45 gives "45 min ago", 90 gives "1 hour ago", 1500 is 25 hours and gives
        // "yesterday", and 3000 gives "2 days ago".
        long min = Math.max(0, (System.currentTimeMillis() - stand) / 60000L);

        if (min < 60)
        {
            return min <= 1 ? "just now" : min + " min ago";
        }

        long std = min / 60;

        if (std < 24)
        {
            return std + (std == 1 ? " hour ago" : " hours ago");
        }

        long tage = std / 24;

        return tage == 1 ? "yesterday" : tage + " days ago";
    }

    @Override
    public void resize()
    {
        super.resize();

        // Height is half the area height within 46..110, and columns fit the width at that size
        // but never narrower than 96. For example, area 400×300 gives height 110 and 400/110 = 3
        // columns.
        int hoehe = Math.max(KACHEL_MIN_H, Math.min(KACHEL_MAX_H, this.area.h / 2));
        int spalten = Math.max(1, this.area.w / Math.max(KACHEL_MIN_B, hoehe));

        // Only a change rebuilds the scroll length; clamp pulls the offset back inside the new
        // length.
        if (spalten != this.raster.spalten || hoehe != this.kachelH)
        {
            this.kachelH = hoehe;
            this.raster.spalten = spalten;
            this.raster.scrollItemSize = hoehe;
            this.raster.setSize(this.getList().size());
            this.raster.clamp();
        }
    }

    @Override
    public int getHoveredIndex(UIContext context)
    {
        if (!this.area.isInside(context))
        {
            return -1;
        }

        return this.raster.getIndex(context.mouseX, context.mouseY);
    }

    @Override
    public int renderElement(UIContext context, DataPath element, int i, int index, boolean postDraw)
    {
        // The card's grid cell comes from the running position i, so with 3 columns i = 4 lands in
        // column 1, row 1, shifted up by the scroll offset.
        int s = Math.max(1, this.raster.spalten);
        int breite = this.area.w / s;
        int x = this.area.x + (i % s) * breite;
        int y = this.area.y + (i / s) * this.kachelH - (int) this.raster.getScroll();

        // A card wholly above the area is skipped but still counted, so later cards keep their
        // cells.
        if (y + this.kachelH < this.area.y)
        {
            return i + 1;
        }
        else if (y >= this.area.ey())
        {
            // Once a card starts at or below the bottom edge, every later card is at least as low,
            // so drawing stops.
            return -1;
        }

        if (!postDraw)
        {
            // Hover tests this card's own rectangle directly.
            boolean ueber = context.mouseX >= x && context.mouseY >= y && context.mouseX < x + breite && context.mouseY < y + this.kachelH;
            boolean gewaehlt = this.current.contains(index);

            this.kachel(context, element, x, y, breite, ueber, gewaehlt);
        }

        return i + 1;
    }

    private void kachel(UIContext context, DataPath element, int x, int y, int breite, boolean ueber, boolean gewaehlt)
    {
        // A 3-pixel margin on every side, with 13 pixels at the bottom for the text row.
        int rand = 3;
        int kx = x + rand;
        int ky = y + rand;
        int kb = breite - rand * 2;
        int kh = this.kachelH - rand * 2;
        int textZeile = 13;

        /* Card surface, brighter on hover. */
        int flaeche = 0xff000000 | (ueber ? 0x353535 : 0x2f2f2f);

        /* Rounded card. */
        context.batcher.rundeck(kx, ky, kb, kh, 6F, flaeche);

        /* Preview area. */
        int vx = kx + 3;
        int vy = ky + 3;
        int vex = kx + kb - 3;
        int vey = ky + kh - textZeile;

        context.batcher.box(vx, vy, vex, vey, 0xff1d1d1d);

        Texture standbild = this.standbild(element);
        /* A static picture overrides the form. */
        Form form = standbild != null ? null : this.formHolen(element);

        if (standbild != null)
        {
            /* Center-crop the picture to the preview area's aspect ratio. */
            float tb = standbild.width;
            float th = standbild.height;
            // Crops the picture's centre to the preview's aspect ratio. A 90×60 preview has ratio
            // 1.5, so a 200×100 picture (ratio 2) keeps the 150 middle columns, u from 25 to 175.
            // A 100×200 picture instead keeps a band about 67 pixels high, starting near v 67.
            float kachelSeite = (vex - vx) / Math.max(1F, vey - vy);
            float bildSeite = tb / Math.max(1F, th);
            float u1 = 0F;
            float v1 = 0F;
            float u2 = tb;
            float v2 = th;

            if (bildSeite > kachelSeite)
            {
                float ausschnittB = th * kachelSeite;
                u1 = (tb - ausschnittB) * 0.5F;
                u2 = u1 + ausschnittB;
            }
            else
            {
                float ausschnittH = tb / kachelSeite;
                v1 = (th - ausschnittH) * 0.5F;
                v2 = v1 + ausschnittH;
            }

            context.batcher.texturedBox(standbild, -1, vx, vy, vex - vx, vey - vy, u1, v1, u2, v2, standbild.width, standbild.height);
        }
        else if (form == null)
        {
            context.batcher.icon(
                element.folder ? Icons.FOLDER : this.fileIcon,
                Colors.setA(element.folder ? 0xffc24d : 0x9c9c9c, element.folder ? 0.85F : 0.34F),
                kx + kb / 2, ky + (kh - textZeile) / 2 + 2, 0.5F, 0.5F
            );
        }
        else
        {
            // Called every frame just before the form is drawn.
            if (this.auffrischen != null)
            {
                this.auffrischen.accept(form);
            }

            FormUtilsClient.renderUI(form, context, vx, vy, vex, vey);
        }

        /* Compact meta (right): item count / modified. */
        String metaText = this.meta.getOrDefault(element.toString(), "");
        // The meta width is reserved on the right so the shortened name never runs under it.
        int metaB = metaText.isEmpty() ? 0 : context.batcher.getFont().getWidth(metaText);
        int textY = ky + kh - textZeile + 3;

        /* Name, shortened to fit beside the meta. */
        context.batcher.text(
            this.kuerzen(context, element.getLast() + (element.folder ? "/" : ""), kb - 12 - metaB),
            kx + 5, textY, 0xff000000 | (gewaehlt ? 0xffffff : 0xe0e0e0)
        );

        if (metaB > 0)
        {
            context.batcher.text(metaText, kx + kb - 5 - metaB, textY, 0xff616161);
        }

        if (gewaehlt)
        {
            context.batcher.outline(kx, ky, kx + kb, ky + kh, 0xff4772b3);
        }
    }

    private Form nachgeladen(DataPath pfad, String key)
    {
        // A cached null also returns here, so a load that produced no form is not retried until
        // the caches are next emptied.
        if (this.formen.containsKey(key))
        {
            return this.formen.get(key);
        }

        // The size check caps pending loads at 3, and add returns false for a key already pending,
        // so a path is never requested twice at once.
        if (this.laeuft.size() < GLEICHZEITIG && this.laeuft.add(key))
        {
            this.nachlader.accept(pfad, form ->
            {
                // May run later than this call; it caches the result and frees the slot for
                // another load.
                if (this.formen.size() >= FORMEN_DECKEL)
                {
                    this.formen.clear();
                }

                this.formen.put(key, form);
                this.laeuft.remove(key);
            });
        }

        // Until the callback has run the card shows its icon. A result delivered synchronously is
        // still picked up only on the next frame.
        return null;
    }

    private String kuerzen(UIContext context, String text, int platz)
    {
        if (context.batcher.getFont().getWidth(text) <= platz)
        {
            return text;
        }

        // Drops one character at a time until text plus ellipsis fits, but stops at one character,
        // so a very small space can still overflow.
        while (text.length() > 1 && context.batcher.getFont().getWidth(text + "\u2026") > platz)
        {
            text = text.substring(0, text.length() - 1);
        }

        return text + "\u2026";
    }
}
