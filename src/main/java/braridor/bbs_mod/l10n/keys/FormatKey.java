package braridor.bbs_mod.l10n.keys;

/**
 * A key whose "{n}" placeholders are filled with arguments when the text is read.
 */
public class FormatKey implements IKey
{
    public final IKey key;
    private final Object[] args;

    public FormatKey(IKey key, Object... args)
    {
        this.key = key;
        this.args = args;
    }

    @Override
    public String get()
    {
        String text = this.key.get();

        for (int i = 0; i < this.args.length; i++)
        {
            Object arg = this.args[i];

            text = text.replace("{" + i + "}", String.valueOf(arg instanceof IKey k ? k.get() : arg));
        }

        return text;
    }

    @Override
    public String toString()
    {
        return this.get();
    }
}
