/*
 * Registers a client command that downloads an image from a URL and stores its bytes as an asset
 * file named after the given name. fetch reports the start, then runs the download and the image
 * check on a daemon thread so the client thread doesn't wait on the network. The outcome message
 * is posted back to the client thread through execute. The file is written only when ImageIO can
 * decode the bytes.
 */
package com.norraria.bbstools.client.skin;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.resources.Link;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * /bbstools skin &lt;name&gt; &lt;url&gt;: downloads a skin image into the editor's assets as
 * skins/&lt;name&gt;.png, so forms can use it as the texture assets:skins/&lt;name&gt;.png. The download runs
 * off the client thread; the result is reported back on it.
 */
public final class SkinFetchCommand
{
    private SkinFetchCommand()
    {}

    public static void register()
    {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
        {
            // word() ends the name at the first space, while greedyString takes the rest of the
            // input, so the URL has to come last.
            dispatcher.register(ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("skin")
                    .then(ClientCommands.argument("name", StringArgumentType.word())
                        .then(ClientCommands.argument("url", StringArgumentType.greedyString())
                            .executes((c) -> fetch(c.getSource(), StringArgumentType.getString(c, "name"), StringArgumentType.getString(c, "url")))))));
        });
    }

    private static int fetch(FabricClientCommandSource source, String name, String url)
    {
        // The file path and the link come from the same name, e.g. "steve" gives skins/steve.png
        // and assets:skins/steve.png.
        File file = BBSMod.getAssetsPath("skins/" + name + ".png");
        Link link = Link.create("assets:skins/" + name + ".png");

        source.sendFeedback(Component.literal("§7[skin] fetching " + url));

        Thread thread = new Thread(() ->
        {
            String result;

            try
            {
                byte[] bytes = download(url);
                // Decoding only checks the bytes and supplies the size for the message; the
                // downloaded bytes themselves are saved, so any format ImageIO reads is stored
                // byte for byte under the .png name.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));

                if (image == null)
                {
                    result = "§c[skin] " + url + " is not an image";
                }
                else
                {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), bytes);
                    result = "§a[skin] " + name + " (" + image.getWidth() + "x" + image.getHeight() + ") saved as " + link;
                }
            }
            catch (IOException | IllegalArgumentException e)
            {
                result = "§c[skin] download failed: " + e.getMessage();
            }

            // result is assigned in several branches, so it is not effectively final; this copy
            // lets the lambda capture it.
            String message = result;

            source.getClient().execute(() -> source.sendFeedback(Component.literal(message)));
        }, "bbstools-skin-fetch");

        // A daemon thread doesn't keep the JVM alive at exit while a download is still pending.
        thread.setDaemon(true);
        thread.start();

        // 1 only means the command was accepted; success or failure is reported later from the
        // thread.
        return 1;
    }

    private static byte[] download(String url) throws IOException
    {
        URLConnection connection = URI.create(url).toURL().openConnection();

        // Connecting and each blocking read may take up to 10,000 ms; the read timeout applies per
        // read, not to the whole download.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        try (InputStream stream = connection.getInputStream())
        {
            return stream.readAllBytes();
        }
    }
}
