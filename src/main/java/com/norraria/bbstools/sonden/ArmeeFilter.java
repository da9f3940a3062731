package com.norraria.bbstools.sonden;

import java.util.UUID;
import java.util.function.Predicate;

/** Entscheidet, ob eine UUID zur Armee gehoert; standardmaessig nie. */
public final class ArmeeFilter
{
    /**
     * Volatile, so a predicate swapped from another thread is seen without locking.
     */
    public static volatile Predicate<UUID> istArmee = u -> false;

    private ArmeeFilter() {}
}
