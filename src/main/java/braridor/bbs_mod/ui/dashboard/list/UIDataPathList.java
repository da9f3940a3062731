package braridor.bbs_mod.ui.dashboard.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.utils.icons.Icon;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.DataPath;

/**
 * A list of data paths: the folders and entries at the top of a hierarchy of ids like
 * "folder/name", folders first, each group in name order.
 */
public class UIDataPathList extends UIList<DataPath>
{
    /** The icon drawn for entries that are not folders. */
    public Icon fileIcon = Icons.BULLET;

    public UIDataPathList(Consumer<List<DataPath>> callback)
    {
        super(callback);
    }

    /** Shows the top-level folders and entries of the hierarchy. */
    public void fill(Collection<String> hierarchie)
    {
        TreeSet<String> ordner = new TreeSet<>();
        TreeSet<String> eintraege = new TreeSet<>();

        for (String id : hierarchie)
        {
            DataPath pfad = new DataPath(id);

            if (pfad.strings.size() > 1)
            {
                ordner.add(pfad.strings.get(0));
            }
            else if (!pfad.strings.isEmpty())
            {
                eintraege.add(pfad.getLast());
            }
        }

        List<DataPath> liste = new ArrayList<>();

        for (String name : ordner)
        {
            DataPath pfad = new DataPath(name);

            pfad.folder = true;
            liste.add(pfad);
        }

        for (String name : eintraege)
        {
            liste.add(new DataPath(name));
        }

        this.setList(liste);
    }
}
