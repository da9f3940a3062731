/*
 * Interface with three bbstools$ hooks for pending entity creation and client ticks.
 */
package com.norraria.bbstools.client.bbs.fastpath;

public interface IIncrementalEntities
{
    boolean bbstools$entitiesPending();

    void bbstools$drainEntityCreation();

    boolean bbstools$onClientTick();
}
