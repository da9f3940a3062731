package braridor.bbs_mod.ui.framework.elements.input.list;

/**
 * Gemeinsamer Filter fuer Listen.
 * <p>
 * Drei Dinge machen ihn brauchbar:
 * <p>
 * 1. Mehrere Worte ohne Reihenfolge: {@code krabbeltest ha} findet
 * {@code krabbeltest happy}. Jedes Wort muss irgendwo im Namen stehen.
 * <p>
 * 2. Entschaerfen: alles, was kein Buchstabe und keine Ziffer ist, wird ein
 * Leerzeichen. Buchstaben bleiben erhalten: {@code katz} findet
 * {@code katze}, Stamm-Suche geht also.
 * <p>
 * 3. Apostrophe werden ganz entfernt.
 */
public final class ListFilterText
{
    private ListFilterText()
    {}

    /**
     * Aerger raus aus dem Text: Apostrophe entfallen, alles was weder
     * Buchstabe noch Ziffer ist, wird Leerraum. Grossschreibung unberuehrt.
     */
    public static String entschaerfe(String text)
    {
        // The builder is sized to the input because the output can only shrink: apostrophes drop
        // out and every other character maps to one character.
        StringBuilder sb = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            /* Apostroph-Formen ' ´ ` ‘ ’ entfallen ohne Leerzeichen */
            if (c == '\'' || c == '´' || c == '`' || c == '‘' || c == '’')
            {
                continue;
            }

            // Any other non-letter, non-digit becomes a space instead of vanishing, so "a-b"
            // splits into the two words "a" and "b".
            sb.append(Character.isLetterOrDigit(c) ? c : ' ');
        }

        return sb.toString();
    }

    /**
     * Filter in trennbare Worte zerlegen. Das Ergebnis ist nie ein leeres
     * Array, kann aber ein leeres Wort enthalten.
     */
    public static String[] worte(String filter)
    {
        // A blank or all-punctuation filter trims to "", and split returns [""], one empty word.
        // enthaeltAlle then rejects every target.
        return entschaerfe(filter).trim().split("\\s+");
    }

    /**
     * Enthaelt das Ziel alle Filter-Worte? (Ziel und Worte bitte schon
     * kleingeschrieben uebergeben.)
     */
    public static boolean enthaeltAlle(String ziel, String[] worte)
    {
        if (worte.length == 0)
        {
            return false;
        }

        for (String wort : worte)
        {
            // An empty word counts as a miss, so a blank filter matches nothing.
            if (wort.isEmpty() || !ziel.contains(wort))
            {
                return false;
            }
        }

        return true;
    }
}
