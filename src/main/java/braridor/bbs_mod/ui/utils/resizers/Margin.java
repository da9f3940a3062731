/*
 * Holds four pixel insets whose setters change them in place and return this, so calls chain;
 * horizontal and vertical give the totals a layout takes away from its room.
 */
package braridor.bbs_mod.ui.utils.resizers;

/**
 * Space around an element that the row, column and grid layouts keep free.
 */
public class Margin
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Margin all(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        return this;
    }

    public Margin left(int left)
    {
        this.left = left;

        return this;
    }

    public Margin top(int top)
    {
        this.top = top;

        return this;
    }

    public Margin right(int right)
    {
        this.right = right;

        return this;
    }

    public Margin bottom(int bottom)
    {
        this.bottom = bottom;

        return this;
    }

    /**
     * Example: left 2 and right 3 give 5, so a stretched child in a column is 5 pixels narrower
     * than the inner width.
     */
    public int horizontal()
    {
        return this.left + this.right;
    }

    public int vertical()
    {
        return this.top + this.bottom;
    }
}
