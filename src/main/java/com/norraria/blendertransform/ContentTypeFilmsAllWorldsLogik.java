/*
 * Gives the film editor a single global film repository when the client is on a remote server that
 * lacks the mod. Otherwise it returns null, which keeps the normal repository.
 */
package com.norraria.blendertransform;

import java.io.File;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.FilmManager;
import braridor.bbs_mod.network.ClientNetwork;
import braridor.bbs_mod.utils.repos.FolderManagerRepository;
import braridor.bbs_mod.utils.repos.IRepository;

import net.minecraft.client.Minecraft;

public final class ContentTypeFilmsAllWorldsLogik
{
    private ContentTypeFilmsAllWorldsLogik()
    {}

    private static IRepository<Film> globalRepo;

    public static IRepository<Film> forceGlobalEditor()
    {
        Minecraft mc = Minecraft.getInstance();
        // Singleplayer has an integrated server, so no override is needed.
        if (mc.hasSingleplayerServer()) return null;

        if (ClientNetwork.isIsBBSModOnServer()) return null;

        return getOrCreateGlobalRepo();
    }

    private static IRepository<Film> getOrCreateGlobalRepo()
    {
        // Created on first use and cached after that. The folder is a sibling of the assets
        // folder, so it is shared across all worlds.
        if (globalRepo == null)
        {
            File root = BBSMod.getAssetsFolder().getParentFile();
            File globalFilms = new File(root, "films-global");
            // If the directory cannot be created, the repository is still built on that path.
            if (!globalFilms.exists()) globalFilms.mkdirs();
            globalRepo = new FolderManagerRepository<>(new FilmManager(() -> globalFilms));
        }

        return globalRepo;
    }
}
