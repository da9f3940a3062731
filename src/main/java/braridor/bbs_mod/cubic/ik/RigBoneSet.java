package braridor.bbs_mod.cubic.ik;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;

/**
 * HashSet&lt;BOBJBone&gt; with an index-based fast path for contains().
 * <p>
 * Every bone of the armature gets a slot at its index. A bone whose slot holds
 * exactly that bone is looked up in a BitSet instead of being hashed; everything
 * else falls back to the regular HashSet.
 * <p>
 * The index is dropped (and the set behaves like a plain HashSet) when:
 * - remove() or iterator() is called, since removal through the iterator would
 *   otherwise leave the BitSet out of sync;
 * - a bone is added that is not an exact BOBJBone or does not match its slot.
 * <p>
 * clone() shares the slots but copies the membership bits.
 * <p>
 * Not thread-safe, the same as HashSet.
 */
@SuppressWarnings ("NullableProblems")
final class RigBoneSet extends HashSet<BOBJBone>
{
    /** bones[bone.index] == bone is the membership criterion. */
    private transient BOBJBone[] slots;

    /** Membership bits of the indexed bones. */
    private transient BitSet membership;

    /** The evaluation marker of a rig: RigBoneSet normally, a plain HashSet
     * when the system property "bbs.rig.hashsets" is set. */
    static Set<BOBJBone> processed(BOBJArmature armature)
    {
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case; any
        // other value keeps RigBoneSet.
        return Boolean.getBoolean("bbs.rig.hashsets") ? new HashSet<>() : new RigBoneSet(armature);
    }

    /** Set for a chain that shares the index of {@code processed} when it has
     * one, otherwise a plain HashSet. */
    static Set<BOBJBone> chain(Set<BOBJBone> processed, Collection<BOBJBone> initial)
    {
        // The chain reuses the slot array of processed but gets its own membership bits; if
        // processed is a plain HashSet, so is the chain.
        return processed instanceof RigBoneSet ps ? new RigBoneSet(ps, initial) : new HashSet<>(initial);
    }

    RigBoneSet(BOBJArmature armature)
    {
        // Bones whose index is at or past the bone count never get a slot and are only ever found
        // through the HashSet.
        this.slots = new BOBJBone[armature.bones.size()];
        this.membership = new BitSet(this.slots.length);

        for (BOBJBone bone : armature.bones.values())
        {
            /* Only exact BOBJBone instances with an in-range index get a slot. */
            if (bone != null && bone.getClass() == BOBJBone.class
                && bone.index >= 0 && bone.index < this.slots.length)
            {
                this.slots[bone.index] = bone;
            }
        }
    }

    RigBoneSet(RigBoneSet basis, Collection<BOBJBone> initial)
    {
        this.slots = basis.slots;
        // Both fields must be set before addAll, because add() writes membership bits; a basis
        // that already dropped its index yields a chain without one.
        this.membership = this.slots == null ? null : new BitSet(this.slots.length);
        this.addAll(initial);
    }

    /** Indexed bones are answered from the BitSet, everything else by HashSet. */
    @Override
    public boolean contains(Object object)
    {
        if (this.slots != null && object != null && object.getClass() == BOBJBone.class)
        {
            BOBJBone bone = (BOBJBone) object;
            int index = bone.index;

            if (index >= 0 && index < this.slots.length && this.slots[index] == bone)
            {
                // The HashSet is not consulted here; this holds because add() always stores the
                // bone in the HashSet too, so both agree while slots is non-null.
                return this.membership.get(index);
            }
        }

        return super.contains(object);
    }

    @Override
    public boolean add(BOBJBone bone)
    {
        // Always stored in the HashSet as well, so it can take over whenever slots becomes null.
        boolean added = super.add(bone);

        if (this.slots != null && bone != null && bone.getClass() == BOBJBone.class)
        {
            int index = bone.index;

            if (index >= 0 && index < this.slots.length && this.slots[index] == bone)
            {
                this.membership.set(index);
            }
            else
            {
                // The index is never rebuilt; from here on contains() uses the HashSet only.
                this.slots = null; /* a bone that doesn't match its slot is in here */
            }
        }

        return added;
    }

    @Override
    public boolean remove(Object object)
    {
        this.slots = null;

        return super.remove(object);
    }

    @Override
    public void clear()
    {
        // slots is kept, so the bits must be cleared to match the now-empty HashSet.
        super.clear();

        if (this.membership != null)
        {
            this.membership.clear();
        }
    }

    /** Removal through iterator().remove() bypasses remove(), so the index is
     * dropped up front. */
    @Override
    public Iterator<BOBJBone> iterator()
    {
        // This covers every iteration, including for-each and AbstractSet.hashCode, so even
        // read-only iteration ends the fast path.
        this.slots = null;

        return super.iterator();
    }

    @Override
    public Object clone()
    {
        // Object.clone copies the membership reference too, which is why it is replaced right
        // after.
        RigBoneSet copy = (RigBoneSet) super.clone();

        /* The slots are shared, but the members are not, so that mutating one
         * copy doesn't show up in the other. */
        copy.membership = this.membership == null ? null : (BitSet) this.membership.clone();

        return copy;
    }
}
