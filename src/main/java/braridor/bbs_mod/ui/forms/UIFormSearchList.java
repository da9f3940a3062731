/*
 * Lists forms from every library category not disabled in the settings, and uses the first entry
 * of the list's current selection as a keyboard highlight that arrow-key deltas move while focus
 * stays elsewhere. getVisibleCount derives a row count from the scroll size divided by the row
 * height, and getVisibleRow searches only those rows. Both getHighlighted and moveHighlight
 * therefore work within that count. After each filter the selection is cleared and the scroll
 * reset, so getHighlighted falls back to the first row until the highlight is moved.
 */
package braridor.bbs_mod.ui.forms;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.categories.FormCategory;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.utils.MathUtils;

/**
 * List of forms that knows which row is "keyboard highlighted", so the highlight can be moved
 * with the arrow keys while the search textbox keeps focus.
 */
public class UIFormSearchList extends UIList<Form>
{
    public static final int ROW_HEIGHT = 24;

    public UIFormSearchList(Consumer<List<Form>> callback)
    {
        super(callback);

        // Row height drives the row count, the scroll-into-view offsets and the preview size in
        // rendering, so all of them change together.
        this.scroll.scrollItemSize = ROW_HEIGHT;
    }

    /**
     * Add the forms of every category that isn't disabled in the settings
     */
    public void addLibraryForms()
    {
        List<FormCategory> categories = BBSModClient.getFormCategories().getAllCategories();

        for (FormCategory category : categories)
        {
            // A category is skipped when the id of its visible value is listed in the
            // disabled-categories setting.
            if (BBSSettings.disabledMorphFormCategories.get().contains(category.visible.getId()))
            {
                continue;
            }

            this.add(category.getForms());
        }
    }

    /**
     * @return The keyboard-highlighted row when it is visible, otherwise the first visible row
     */
    public Form getHighlighted()
    {
        Form current = this.getCurrentFirst();

        // When nothing is selected, or the selection lies outside the counted rows, the first row
        // is reported instead.
        return this.getVisibleRow(current) >= 0 ? current : this.getElementAt(0);
    }

    /**
     * Move the keyboard highlight by {@code delta} rows (typically -1/+1 on arrow keys)
     */
    public void moveHighlight(int delta)
    {
        int count = this.getVisibleCount();

        if (count <= 0)
        {
            return;
        }

        // With no highlight getVisibleRow gives -1, so +1 lands on row 0 and -1 clamps to row 0.
        // With 10 rows and the highlight on row 9, +1 gives clamp(10, 0, 9) = 9 and the highlight
        // stays put.
        int row = MathUtils.clamp(this.getVisibleRow(this.getCurrentFirst()) + delta, 0, count - 1);
        Form form = this.getElementAt(row);

        if (form != null)
        {
            this.setCurrentDirect(form);
            // The offset is the row index times the row height, e.g. row 3 with 24-pixel rows
            // scrolls the range starting at 72 and 24 high into view.
            this.scroll.scrollIntoView(row * this.scroll.scrollItemSize, this.scroll.scrollItemSize);
        }
    }

    public int getVisibleCount()
    {
        int size = this.scroll.scrollItemSize;

        // For example, a scroll size of 240 with 24-pixel rows gives 10 rows. A non-positive row
        // height yields 0, which avoids dividing by zero.
        return size <= 0 ? 0 : this.scroll.scrollSize / size;
    }

    private int getVisibleRow(Form form)
    {
        if (form == null)
        {
            return -1;
        }

        for (int i = 0, c = this.getVisibleCount(); i < c; i++)
        {
            // Rows are matched by reference, so an equal but distinct form is not found.
            if (this.getElementAt(i) == form)
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void filter(String filter)
    {
        /* Don't select the top form */
        super.filter(filter);
        // The selection is cleared after the superclass filter, so no form stays selected once the
        // filter text changes.
        this.current.clear();
        this.scroll.scrollTo(0);
    }

    @Override
    protected String elementToString(UIContext context, int i, Form element)
    {
        return element.getDisplayName() + " " + element.getFormId();
    }

    @Override
    protected void renderElementPart(UIContext context, Form element, int i, int x, int y, boolean hover, boolean selected)
    {
        int offset = 4;

        if (BBSSettings.listModelPreview.get())
        {
            // With 24-pixel rows the preview is a 20-pixel square inset by 2, and the name then
            // starts at offset 26.
            int size = this.scroll.scrollItemSize - 4;
            int px = x + 2;
            int py = y + 2;

            // Pending batched drawing is flushed before the form is rendered directly.
            context.batcher.flush();
            FormUtilsClient.renderUI(element, context, px, py, px + size, py + size);

            offset = size + 6;
        }

        // The name is centred vertically as (row height minus font height) / 2, and hovered rows
        // get a tinted colour.
        context.batcher.textShadow(element.getDisplayName(), x + offset, y + (this.scroll.scrollItemSize - context.batcher.getFont().getHeight()) / 2, hover ? 0xffddddff : 0xffffffff);
    }
}
