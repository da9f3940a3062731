package braridor.bbs_mod.film.replays;

import braridor.bbs_mod.settings.values.core.ValueList;

/**
 * Die Replays eines Films; die Kennung jedes Replays ist sein Index.
 */
public class Replays extends ValueList<Replay>
{
    public Replays(String id)
    {
        super(id);
    }

    /**
     * Haengt ein neues Replay an (mit Aenderungsmeldung).
     */
    public Replay addReplay()
    {
        Replay replay = this.create(String.valueOf(this.list.size()));

        this.preNotify();
        this.add(replay);
        this.sync();
        this.postNotify();

        return replay;
    }

    /**
     * Entfernt ein Replay (mit Aenderungsmeldung); fremde Replays aendern nichts.
     */
    public void remove(Replay replay)
    {
        if (!this.list.contains(replay))
        {
            return;
        }

        this.preNotify();
        this.list.remove(replay);
        this.sync();
        this.postNotify();
    }

    @Override
    protected Replay create(String id)
    {
        return new Replay(id);
    }
}
