package braridor.bbs_mod.utils;

public class StringUtils
{
    /** Formatcodes des Spiels, die hinter einem {@code &} zu einem {@code §} werden. */
    private static final String FORMAT_CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    /**
     * Verbindet zwei Pfadteile mit genau einem "/".
     */
    public static String combinePaths(String a, String b)
    {
        if (a == null || a.isEmpty())
        {
            return b;
        }

        if (b == null || b.isEmpty())
        {
            return a;
        }

        return (a.endsWith("/") ? a.substring(0, a.length() - 1) : a) + "/" + (b.startsWith("/") ? b.substring(1) : b);
    }

    /**
     * Letzter Teil eines Pfads (nach dem letzten "/" oder "\").
     */
    public static String fileName(String path)
    {
        if (path == null)
        {
            return "";
        }

        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * Entfernt die letzte Dateiendung ("model.bobj" wird "model").
     */
    public static String removeExtension(String path)
    {
        if (path == null)
        {
            return "";
        }

        int dot = path.lastIndexOf('.');
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

        return dot > slash + 1 ? path.substring(0, dot) : path;
    }

    /**
     * Ersetzt Zeichen, die in Dateinamen nicht erlaubt sind, durch "_".
     */
    public static String sanitizeFilename(String name)
    {
        if (name == null)
        {
            return "";
        }

        StringBuilder builder = new StringBuilder(name.length());

        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);

            builder.append(c < 0x20 || "<>:\"/\\|?*".indexOf(c) >= 0 ? '_' : c);
        }

        return builder.toString();
    }

    /**
     * Fuellt links mit {@code pad} auf, bis die Laenge {@code length} erreicht ist.
     */
    public static String leftPad(String string, int length, String pad)
    {
        if (pad == null || pad.isEmpty())
        {
            return string;
        }

        StringBuilder builder = new StringBuilder();

        while (builder.length() + string.length() < length)
        {
            builder.append(pad);
        }

        return builder + string;
    }

    /**
     * Macht aus {@code &} vor einem Formatcode das Formatzeichen {@code §}; {@code \&} bleibt ein {@code &}.
     */
    public static String processColoredText(String text)
    {
        if (text == null)
        {
            return "";
        }

        StringBuilder builder = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            boolean next = i + 1 < text.length();

            if (c == '\\' && next && text.charAt(i + 1) == '&')
            {
                builder.append('&');
                i += 1;
            }
            else if (c == '&' && next && FORMAT_CODES.indexOf(text.charAt(i + 1)) >= 0)
            {
                builder.append('\u00a7');
            }
            else
            {
                builder.append(c);
            }
        }

        return builder.toString();
    }
}
