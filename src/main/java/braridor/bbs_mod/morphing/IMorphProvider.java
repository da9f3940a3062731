/*
 * Implemented by objects that carry a Morph; Morph.getMorph reads it through this interface and
 * returns null for anything else.
 */
package braridor.bbs_mod.morphing;

public interface IMorphProvider
{
    Morph getMorph();
}
