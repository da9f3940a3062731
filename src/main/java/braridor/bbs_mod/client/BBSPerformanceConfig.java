package braridor.bbs_mod.client;

public class BBSPerformanceConfig
{
    /** Distance culling of forms; the maximum distance is stored squared. */
    public static boolean ENABLE_DISTANCE_CULLING = true;
    /**
     * 65536 is 256 blocks squared.
     */
    public static double MAX_RENDER_DISTANCE_SQ = 65536.0;

    /** Squared culling distance for shadow passes. */
    public static double SHADOW_CULLING_DISTANCE_SQ = 16384.0;

    public static boolean SKIP_ALL_SHADOW_PASSES = false;

    /**
     * When enabled, full detail is rendered only within LOD_DETAIL_RADIUS_SQ; 4096 is 64 blocks
     * squared.
     */
    public static boolean ENABLE_LOD = false;

    /** Squared radius within which full detail is rendered when LOD is enabled. */
    public static double LOD_DETAIL_RADIUS_SQ = 4096.0;

    /** Detailed chat logging, off by default. */
    public static boolean VERBOSE_DESTRUCTION_CHAT = false;

    // Performance counters, cleared by resetCounters()
    public static long formRendererCallCount = 0;
    public static long formRendererSkipCount = 0;
    public static long shadowPassDetectedCount = 0;
    public static long distanceCullCount = 0;
    public static long shadowCullCount = 0;
    public static long lodBodyPartSkipCount = 0;

    public static void resetCounters()
    {
        formRendererCallCount = 0;
        formRendererSkipCount = 0;
        shadowPassDetectedCount = 0;
        distanceCullCount = 0;
        shadowCullCount = 0;
        lodBodyPartSkipCount = 0;
    }

    /**
     * Prints distances as square roots, so 65536 shows as 256 blocks.
     */
    public static String dump()
    {
        return String.format(
            "distance_cull=%s  max=%.0f blocks  shadow_cull=%.0f blocks  skip_all_shadow=%s  lod=%s  lod_radius=%.0f blocks",
            ENABLE_DISTANCE_CULLING,
            Math.sqrt(MAX_RENDER_DISTANCE_SQ),
            Math.sqrt(SHADOW_CULLING_DISTANCE_SQ),
            SKIP_ALL_SHADOW_PASSES,
            ENABLE_LOD,
            Math.sqrt(LOD_DETAIL_RADIUS_SQ)
        );
    }

    public static String stats()
    {
        // formRendererSkipCount is printed under the label shadow_skip.
        return String.format(
            "form_calls=%d  shadow_detected=%d  shadow_skip=%d  dist_cull=%d  shadow_cull=%d  lod_bp_skip=%d  campreview=%s",
            formRendererCallCount,
            shadowPassDetectedCount,
            formRendererSkipCount,
            distanceCullCount,
            shadowCullCount,
            lodBodyPartSkipCount,
            camPreviewDump()
        );
    }

    /**
     * Dump of the camera preview stats from BBSTools, looked up by reflection since it may not be installed.
     */
    private static String camPreviewDump()
    {
        // Any failure, including a missing class or method, yields the fallback text instead of
        // breaking stats().
        try
        {
            // invoke(null) calls a static, no-argument dump method.
            return String.valueOf(Class.forName("com.norraria.bbstools.client.campreview.CameraPreviewPerf").getMethod("dump").invoke(null));
        }
        catch (Throwable ohneBBSTools)
        {
            return "campreview=n/a";
        }
    }

    public static void setMaxRenderDistance(double blocks)
    {
        // Stored squared; for example, 128 blocks becomes 16384.
        MAX_RENDER_DISTANCE_SQ = blocks * blocks;
    }

    public static void setShadowCullingDistance(double blocks)
    {
        SHADOW_CULLING_DISTANCE_SQ = blocks * blocks;
    }

    private BBSPerformanceConfig()
    {}
}
