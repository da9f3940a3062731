/*
 * Raises the sharing buffer's initial size to at least one mebibyte: smaller requested sizes are
 * lifted to that floor, larger ones pass through, and only the first raise is logged.
 */
package com.norraria.blendertransform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AccelRender: sharingBuffer-Pre-Allokation auf mindestens 1 MB, damit der
 * Puffer beim Kameraschwenk nicht stufenweise verdoppelt wird.
 */
public final class AcceleratedRingBuffersInitialSizeLogik
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/accelrender/buffer-presize");

    private AcceleratedRingBuffersInitialSizeLogik()
    {
    }

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final long SHARING_INITIAL_BYTES = 1024L * 1024L;

    private static volatile boolean logged = false;

    /**
     * Gibt die vergroesserte Anfangsgroesse zurueck; meldet das einmalig.
     */
    public static long enlargeSharingBuffer(long originalSize)
    {
        // Sizes at or above the floor come back untouched and are not logged; for example,
        // 2,097,152 stays 2,097,152.
        if (originalSize >= SHARING_INITIAL_BYTES)
        {
            return originalSize;
        }

        // Only the first raise is logged; later raises, such as 4096 to 1,048,576, return without
        // logging.
        if (!logged)
        {
            logged = true;

            LOG.info(
                    "AccelRender sharingBuffer pre-sized: {} B → {} B ({} MB). Prevents power-of-2 cascade resize on camera-pan.",
                    originalSize,
                    SHARING_INITIAL_BYTES,
                    SHARING_INITIAL_BYTES / (1024L * 1024L)
            );
        }

        return SHARING_INITIAL_BYTES;
    }
}
