// Stand-in for the game's lazily computed crash report value (host; not rebuilt).
package net.minecraft;

import java.util.concurrent.Callable;

@FunctionalInterface
public interface CrashReportDetail<V> extends Callable<V>
{}
