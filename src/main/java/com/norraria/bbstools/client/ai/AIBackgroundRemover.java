package com.norraria.bbstools.client.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.function.Consumer;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.utils.resources.Pixels;
import braridor.bbs_mod.utils.resources.PixelsImageBridge;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Submits an image to Replicate's API and returns the background-removed PNG
 * as a BBS {@link Pixels}.
 *
 * <p>API: Replicate Predictions endpoint. The {@code Prefer: wait=30} header
 * asks Replicate to hold the connection up to 30 s, returning the prediction
 * inline if it completes in that window. If the prediction is still
 * processing we fall back to polling {@code GET /v1/predictions/{id}} at
 * 1.5 s intervals until status reaches
 * {@code succeeded}/{@code failed}/{@code canceled}.</p>
 *
 * <p>Threading: the network round-trip happens off the main thread. Both
 * {@code onSuccess} and {@code onError} are dispatched back via
 * {@code Minecraft.execute} so they are safe to mutate UI state.</p>
 */
public final class AIBackgroundRemover
{
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String API_BASE = "https://api.replicate.com/v1";
    /**
     * 80 polls with a 1500 ms sleep each gives at least 120 s of polling after the create call.
     * Each poll's own round-trip, up to 20 s, comes on top of that.
     */
    private static final int POLL_INTERVAL_MS = 1500;
    private static final int MAX_POLL_ATTEMPTS = 80;
    /**
     * The client is shared by all requests. This 20 s bound covers connecting only; each request
     * sets its own response timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .build();

    private AIBackgroundRemover() {}

    /**
     * True iff a Replicate API key is configured. Cheap synchronous read.
     */
    public static boolean isConfigured()
    {
        // The setting object itself can be null, so it is checked before get().
        if (BBSSettings.aiApiKey == null) return false;
        String key = BBSSettings.aiApiKey.get();
        return key != null && !key.isBlank();
    }

    /**
     * Kicks off the round-trip in a daemon thread; callbacks are invoked on
     * the main thread when a client instance is available.
     */
    public static void removeBackground(Pixels source, Consumer<Pixels> onSuccess, Consumer<String> onError)
    {
        if (!isConfigured())
        {
            // Even this immediate error goes through dispatch, so onError runs on the same thread
            // as in the async path.
            dispatch(() -> onError.accept("Replicate API key not configured. Set ai.api_key in cml.json."));
            return;
        }

        Thread worker = new Thread(() ->
        {
            // Catches Throwable so that every failure inside the worker reaches onError instead of
            // ending the thread silently.
            try
            {
                Pixels result = removeBackgroundSync(source);
                dispatch(() -> onSuccess.accept(result));
            }
            catch (Throwable t)
            {
                LOGGER.error("[AIBackgroundRemover] failed", t);
                dispatch(() -> onError.accept(t.getClass().getSimpleName() + ": " + t.getMessage()));
            }
        }, "BBS-AIBackgroundRemover");
        // Daemon, so a pending request does not keep the JVM alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    private static Pixels removeBackgroundSync(Pixels source) throws Exception
    {
        String apiKey = BBSSettings.aiApiKey.get();
        String modelVersion = BBSSettings.aiBgRemoveModel.get();

        /* Replicate endpoint takes the bare version hash. If the user pasted
         * "owner/model:hash" we strip everything up to and including the colon. */
        String version = modelVersion;
        // lastIndexOf keeps only the text after the final colon, e.g. "owner/model:abc123" becomes
        // "abc123". A value with no colon passes through unchanged.
        int colon = version.lastIndexOf(':');
        if (colon >= 0) version = version.substring(colon + 1);

        /* Encode source as a PNG data URI for the model's `image` field. */
        byte[] pngBytes = PixelsImageBridge.toPNGBytes(source);
        // Base64 grows the payload by about 4/3, e.g. a 300 KB PNG becomes a 400 KB field. The 60
        // s timeout below covers this upload plus the server's wait of up to 30 s.
        String dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(pngBytes);

        JsonObject input = new JsonObject();
        input.addProperty("image", dataUri);

        JsonObject body = new JsonObject();
        body.addProperty("version", version);
        body.add("input", input);

        HttpRequest createReq = HttpRequest.newBuilder()
            .uri(URI.create(API_BASE + "/predictions"))
            .header("Authorization", "Token " + apiKey)
            .header("Content-Type", "application/json")
            .header("Prefer", "wait=30")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .timeout(Duration.ofSeconds(60))
            .build();

        HttpResponse<String> createResp = HTTP.send(createReq, HttpResponse.BodyHandlers.ofString());
        // Any 2xx counts as success. The response body goes into the exception text.
        if (createResp.statusCode() / 100 != 2)
        {
            throw new RuntimeException("Replicate predictions create failed (HTTP " + createResp.statusCode() + "): " + createResp.body());
        }

        JsonObject prediction = JsonParser.parseString(createResp.body()).getAsJsonObject();
        String id = prediction.get("id").getAsString();
        // A missing status is treated as "starting", which is non-terminal, so the poll loop runs.
        String status = prediction.has("status") ? prediction.get("status").getAsString() : "starting";

        /* Poll fallback for predictions that didn't finish inside the
         * Prefer: wait=30 window. */
        int attempts = 0;
        while (!isTerminalStatus(status))
        {
            // Post-increment allows exactly MAX_POLL_ATTEMPTS polls before throwing.
            if (attempts++ >= MAX_POLL_ATTEMPTS)
            {
                throw new RuntimeException("Replicate poll timeout after " + MAX_POLL_ATTEMPTS + " attempts (id=" + id + ")");
            }
            // Sleeps before every poll, including the first, because the create call just returned
            // a non-terminal status.
            Thread.sleep(POLL_INTERVAL_MS);

            HttpRequest pollReq = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + "/predictions/" + id))
                .header("Authorization", "Token " + apiKey)
                .GET()
                .timeout(Duration.ofSeconds(20))
                .build();

            HttpResponse<String> pollResp = HTTP.send(pollReq, HttpResponse.BodyHandlers.ofString());
            if (pollResp.statusCode() / 100 != 2)
            {
                throw new RuntimeException("Replicate poll failed (HTTP " + pollResp.statusCode() + "): " + pollResp.body());
            }
            prediction = JsonParser.parseString(pollResp.body()).getAsJsonObject();
            // A missing status maps to "unknown", which is non-terminal, so polling continues
            // until the attempt cap.
            status = prediction.has("status") ? prediction.get("status").getAsString() : "unknown";
        }

        if (!"succeeded".equals(status))
        {
            // Falls back to the status text when error is absent or JSON null.
            String error = prediction.has("error") && !prediction.get("error").isJsonNull()
                ? prediction.get("error").getAsString()
                : status;
            throw new RuntimeException("Replicate prediction " + status + ": " + error);
        }

        /* `output` may be a single URL string or an array of URLs. Handle both. */
        String outputUrl;
        if (prediction.get("output").isJsonArray())
        {
            // Only the first URL of an array output is used.
            outputUrl = prediction.getAsJsonArray("output").get(0).getAsString();
        }
        else
        {
            outputUrl = prediction.get("output").getAsString();
        }

        HttpRequest dlReq = HttpRequest.newBuilder()
            .uri(URI.create(outputUrl))
            .GET()
            .timeout(Duration.ofSeconds(60))
            .build();

        HttpResponse<byte[]> dlResp = HTTP.send(dlReq, HttpResponse.BodyHandlers.ofByteArray());
        if (dlResp.statusCode() / 100 != 2)
        {
            throw new RuntimeException("Output download failed (HTTP " + dlResp.statusCode() + "): " + outputUrl);
        }

        return PixelsImageBridge.fromPNGBytes(dlResp.body());
    }

    private static boolean isTerminalStatus(String status)
    {
        return "succeeded".equals(status) || "failed".equals(status) || "canceled".equals(status);
    }

    private static void dispatch(Runnable r)
    {
        // Without a client instance the callback runs on the calling thread, not the main thread.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) mc.execute(r);
        else r.run();
    }
}
