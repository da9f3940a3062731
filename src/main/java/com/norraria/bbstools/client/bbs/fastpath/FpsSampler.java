/*
 * Keeps the last 600 FPS readings in a fixed ring buffer and reports their count, average, minimum
 * and maximum.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import net.minecraft.client.Minecraft;

public final class FpsSampler
{
    private static final int CAPACITY = 600;
    private static final int[] BUFFER = new int[CAPACITY];
    private static int writeIdx = 0;
    private static int count = 0;

    private FpsSampler() {}

    public static void recordCurrentFps()
    {
        int fps = Minecraft.getInstance().getFps();
        BUFFER[writeIdx] = fps;
        // The index wraps to 0 after slot 599; after 601 calls, count stays at 600 and writeIdx is
        // 1.
        writeIdx = (writeIdx + 1) % CAPACITY;
        if (count < CAPACITY)
        {
            count++;
        }
    }

    public static String snapshot()
    {
        if (count == 0)
        {
            return "no samples yet";
        }

        int min = Integer.MAX_VALUE;
        int max = 0;
        long sum = 0L;
        // Once the buffer is full this covers all 600 slots, and slot order does not matter for
        // min, max or the average.
        for (int i = 0; i < count; i++)
        {
            int v = BUFFER[i];
            sum += v;
            if (v < min) min = v;
            if (v > max) max = v;
        }

        int avg = (int) (sum / count);
        return String.format("samples=%d  avg=%d  min=%d  max=%d",
            count, avg, min, max);
    }

    public static void reset()
    {
        // Old values stay in the array but are not read, since snapshot only reads the first count
        // slots and writing restarts at slot 0.
        writeIdx = 0;
        count = 0;
    }
}
