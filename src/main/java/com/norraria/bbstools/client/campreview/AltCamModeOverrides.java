package com.norraria.bbstools.client.campreview;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys are the UUIDs ActiveCameraClipRegistry assigns per clip instance.
 */
public final class AltCamModeOverrides {
	/* Per-clip free-look poses, keyed by clip UUID. */
	public static final ConcurrentHashMap<UUID, double[]> FREE_POSES = new ConcurrentHashMap<>();

	private AltCamModeOverrides() {}
}
