package com.norraria.bbstools.kernel.logik;

import com.norraria.bbstools.audio.MASFlacReader;
import com.norraria.bbstools.audio.MASMp3Reader;

import java.io.InputStream;

import braridor.bbs_mod.audio.Wave;
import braridor.bbs_mod.resources.AssetProvider;
import braridor.bbs_mod.resources.Link;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leitet MP3- und FLAC-Dateien an die eigenen Dekoder weiter.
 */
public final class AudioReaderLogik
{
    private AudioReaderLogik()
    {}

    private static final Logger BBSTOOLS_AUDIO_LOG = LoggerFactory
        .getLogger("bbstools/audio/reader-mixin");

    /**
     * @return den dekodierten {@link Wave}, wenn die Endung MP3 oder
     *     FLAC ist, andernfalls <code>null</code>.
     * @throws Exception Dekoder- oder I/O-Fehler werden weitergereicht.
     */
    public static Wave read(AssetProvider provider, Link link) throws Exception
    {
        // Lowercasing makes the extension check case-insensitive, so "Song.MP3" is routed like
        // "song.mp3", while the log keeps the original path.
        String pathLower = link.path.toLowerCase();

        if (pathLower.endsWith(".mp3"))
        {
            BBSTOOLS_AUDIO_LOG.info("Routing {} to MP3 decoder", link.path);

            // try-with-resources closes the asset stream whether the decoder returns or throws;
            // the exception still reaches the caller.
            try (InputStream asset = provider.getAsset(link))
            {
                return MASMp3Reader.read(asset);
            }
        }

        if (pathLower.endsWith(".flac"))
        {
            BBSTOOLS_AUDIO_LOG.info("Routing {} to FLAC decoder", link.path);

            try (InputStream asset = provider.getAsset(link))
            {
                return MASFlacReader.read(asset);
            }
        }

        // null means this extension is not handled here.
        return null;
    }
}
