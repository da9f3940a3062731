package com.selladex.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Утилита для выполнения кода на рендер-потоке.
 *
 * Паттерн: submit() ставит Callable в очередь и ждёт результата. Рендер-цикл
 * должен вызывать drain(), чтобы выполнить накопившиеся задачи.
 *
 * Если очередь не обрабатывается — таймаут через 5 сек возвращает ошибку
 * вместо повисания.
 */
public final class RenderThread
{
    /**
     * Each queued task runs exactly once, on whichever thread calls drain(); submitters only wait
     * on the future.
     */
    private static final ConcurrentLinkedQueue<FutureTask<String>> QUEUE = new ConcurrentLinkedQueue<>();
    private static final long TIMEOUT_MS = 5000;

    private RenderThread()
    {
    }

    /**
     * Поставить Callable в очередь на рендер-поток и дождаться результата.
     */
    public static String submit(Callable<String> task)
    {
        FutureTask<String> future = new FutureTask<>(task);

        QUEUE.add(future);

        try
        {
            // Blocks the caller. If this runs on the render thread, nothing drains the queue, so
            // it waits out the full timeout.
            return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            // The task stays queued and may still run later. Its result is then discarded.
            return "{\"error\":\"render thread did not run within " + TIMEOUT_MS + "ms (frozen?)\"}";
        }
        catch (Exception e)
        {
            // A failing task arrives wrapped in ExecutionException, whose message is the cause's
            // toString(). A null message becomes "null".
            return "{\"error\":\"" + escape(String.valueOf(e.getMessage())) + "\"}";
        }
    }

    /**
     * Выполнить все задачи из очереди. Вызывать на рендер-потоке.
     */
    public static void drain()
    {
        FutureTask<String> future;

        // Tasks added while draining are picked up in the same call.
        while ((future = QUEUE.poll()) != null)
        {
            future.run();
        }
    }

    /** Escapes s for a JSON string: backslashes, quotes and control characters. */
    public static String escape(String s)
    {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled.
        String quoted = s.replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder sb = new StringBuilder(quoted.length());
        for (char c : quoted.toCharArray())
        {
            if (c < 0x20)
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
