/*
 * Works out which armature bones must be re-evaluated when named properties change, from the rig
 * data's evaluation order ("auswertung"), constraint cards ("mechanik"), channel and bbone
 * drivers, IK joints and IK groups. The constructor builds a graph where dependents[i] holds the
 * indices of bones that read bone i, plus a map from each (bone, property) pair to the bones whose
 * drivers read it. Any construct the graph cannot account for clears the safe flag. affected()
 * then seeds from the changed properties, follows the graph to its closure, and returns null
 * whenever the plan is unsafe or the closure reaches a bone that reads something evaluated after
 * it.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Plans selective propagation of changed properties only when the full value-flow graph is provable.
 */
public final class RigDependencyPlan
{
    /**
     * Constraint types the graph knows how to model; any other "typ" in "mechanik" makes the whole
     * plan unsafe.
     */
    private static final Set<String> CONSTRAINTS = Set.of(
        "COPY_TRANSFORMS", "COPY_LOCATION", "COPY_ROTATION", "COPY_SCALE", "STRETCH_TO", "ARMATURE", "DAMPED_TRACK",
        "TRACK_TO", "LOCKED_TRACK", "LIMIT_ROTATION", "LIMIT_LOCATION", "LIMIT_SCALE", "LIMIT_DISTANCE",
        "MAINTAIN_VOLUME", "PIVOT", "ACTION", "TRANSFORM", "FLOOR", "CHILD_OF", "IK");

    private final BOBJArmature armature;
    /**
     * Indexed by bone index: dependents[i] marks every bone that must be re-evaluated when bone i
     * changes.
     */
    private final BitSet[] dependents;
    /**
     * Maps a driven property to the bones whose SINGLE_PROP driver variables read it; these are
     * the seeds of affected().
     */
    private final Map<Property, BitSet> properties = new HashMap<>();
    /**
     * Bone name to its position in the evaluation order, used by edge() to detect reads against
     * that order.
     */
    private final Map<String, Integer> order = new HashMap<>();
    /**
     * Bones that read a value from a bone evaluated later; if a propagation reaches one of them,
     * affected() gives up.
     */
    private final BitSet backwardReaders = new BitSet();
    /**
     * Once false it never returns to true, and affected() then always answers null.
     */
    private boolean safe = true;

    public RigDependencyPlan(BOBJArmature armature, MapType data)
    {
        this.armature = armature;
        this.dependents = new BitSet[armature.orderedBones.size()];
        for (int i = 0; i < this.dependents.length; i++)
        {
            this.dependents[i] = new BitSet();
        }

        ListType evaluation = data.getList("auswertung");
        for (int i = 0; evaluation != null && i < evaluation.size(); i++)
        {
            this.order.put(evaluation.getString(i), i);
        }
        for (BOBJBone bone : armature.orderedBones)
        {
            // Every bone needs a valid index and a place in the evaluation order, otherwise the
            // bit sets and the order check would be meaningless.
            if (bone.index < 0 || bone.index >= this.dependents.length || !this.order.containsKey(bone.name))
            {
                this.safe = false;
            }
            if (bone.parentBone != null)
            {
                // Parent-to-child links are unordered: a child always follows its parent, so no
                // backward check is needed.
                this.edge(bone.parentBone.name, bone.name, false);
            }
        }

        ListType constraints = data.getList("mechanik");
        Map<String, List<MapType>> ik = new HashMap<>();
        for (int i = 0; constraints != null && i < constraints.size(); i++)
        {
            MapType c = constraints.getMap(i);
            String owner = c.getString("bone");
            String type = c.getString("typ");
            if (!CONSTRAINTS.contains(type))
            {
                this.safe = false;
            }
            if ("IK".equals(type))
            {
                ik.computeIfAbsent(owner, key -> new ArrayList<>()).add(c);
            }
            // IK cards are scanned without the order check, because their solving is covered by
            // the group cliques built below.
            this.scan(c, owner, !"IK".equals(type));
        }

        for (String channel : List.of("kanal_treiber", "bbone_treiber"))
        {
            ListType entries = data.getList(channel);
            for (int i = 0; entries != null && i < entries.size(); i++)
            {
                MapType entry = entries.getMap(i);
                this.scan(entry, entry.getString("bone"), true);
            }
        }
        MapType joints = data.getMap("ik_gelenke");
        for (String bone : joints == null ? List.<String>of() : joints.keys())
        {
            this.scan(joints.getMap(bone), bone, false);
        }

        ListType groups = data.getList("ik_gruppen");
        // IK constraints without any group to describe their solve cannot be modelled, so the plan
        // is marked unsafe.
        if (!ik.isEmpty() && (groups == null || groups.size() == 0))
        {
            this.safe = false;
        }
        for (int i = 0; groups != null && i < groups.size(); i++)
        {
            this.group(groups.getMap(i), ik);
        }
    }

    private void edge(String source, String destination, boolean ordered)
    {
        BOBJBone from = this.armature.bones.get(source);
        BOBJBone to = this.armature.bones.get(destination);
        if (from == null || to == null)
        {
            return;
        }

        this.dependents[from.index].set(to.index);

        // A missing source counts as evaluated last and a missing destination as first, so an
        // unknown order is always treated as backward. Example: source at position 5 and
        // destination at 3 marks the destination.
        if (ordered && this.order.getOrDefault(source, Integer.MAX_VALUE) > this.order.getOrDefault(destination, -1))
        {
            this.backwardReaders.set(to.index);
        }
    }

    private void variable(MapType variable, String owner, boolean ordered)
    {
        String type = variable.getString("typ", "SINGLE_PROP");
        ListType targets = variable.getList("ziele");
        if (!Set.of("SINGLE_PROP", "TRANSFORMS", "ROTATION_DIFF", "LOC_DIFF").contains(type))
        {
            this.safe = false;
        }

        // A variable with no "ziele" list is treated as its own single target, so the loop runs
        // once over the variable map.
        int count = targets == null || targets.size() == 0 ? 1 : targets.size();
        for (int i = 0; i < count; i++)
        {
            MapType target = targets == null || targets.size() == 0 ? variable : targets.getMap(i);
            String property = target.getString("prop");
            // A SINGLE_PROP with a property name records a property read; every other variable
            // type reads the target bone's transform and becomes an edge.
            if ("SINGLE_PROP".equals(type) && property != null && !property.isEmpty())
            {
                BOBJBone bone = this.armature.bones.get(owner);
                if (bone != null)
                {
                    this.properties.computeIfAbsent(new Property(target.getString("bone"), property), key -> new BitSet()).set(bone.index);
                }
            }
            else
            {
                this.edge(target.getString("bone"), owner, ordered);
            }
        }
    }

    private void scan(MapType data, String owner, boolean ordered)
    {
        if (data == null)
        {
            return;
        }
        if (data.getBool("use_bbone_shape", false))
        {
            this.safe = false;
        }
        // Driver variables are handled here, and the key loop below skips "vars" so they are not
        // scanned a second time.
        if (data.has("vars"))
        {
            String expression = data.getString("ausdruck", "");
            // An expression mentioning "frame" depends on time rather than on bones, which no
            // dependency graph can capture.
            if (expression != null && expression.contains("frame"))
            {
                this.safe = false;
            }
            ListType variables = data.getList("vars");
            for (int i = 0; variables != null && i < variables.size(); i++)
            {
                this.variable(variables.getMap(i), owner, ordered);
            }
        }
        for (String key : data.keys())
        {
            if (key.equals("vars"))
            {
                continue;
            }
            // These keys name bones whose values the owner reads, so each adds an edge from that
            // bone to the owner.
            if (Set.of("ziel", "pol", "raum_bone", "bone").contains(key))
            {
                this.edge(data.getString(key), owner, ordered);
            }
            Object value = data.get(key);
            // Nested maps and lists of maps are scanned recursively, so references buried at any
            // depth are still found.
            if (value instanceof MapType map)
            {
                this.scan(map, owner, ordered);
            }
            if (value instanceof ListType list)
            {
                for (int i = 0; i < list.size(); i++)
                {
                    if (list.get(i) instanceof MapType map)
                    {
                        this.scan(map, owner, ordered);
                    }
                }
            }
        }
    }

    private void group(MapType group, Map<String, List<MapType>> constraints)
    {
        BitSet members = new BitSet();
        String trigger = group.getString("loese_bei");
        BOBJBone triggerBone = this.armature.bones.get(trigger);
        if (triggerBone == null)
        {
            this.safe = false;
            return;
        }
        members.set(triggerBone.index);
        ListType tips = group.getList("tips");
        for (int i = 0; tips != null && i < tips.size(); i++)
        {
            String name = tips.getString(i);
            BOBJBone tip = this.armature.bones.get(name);
            if (tip == null)
            {
                this.safe = false;
                continue;
            }
            members.set(tip.index);
            for (MapType constraint : constraints.getOrDefault(name, List.of()))
            {
                BOBJBone bone = tip;
                // Without use_tail the chain starts at the tip's parent rather than at the tip
                // itself.
                if (!RigZwangBasis.flag(constraint, "use_tail", null, true) && tip.parentBone != null)
                {
                    bone = tip.parentBone;
                }
                // The chain walks upward through parents. A length of 0 never equals count, so the
                // walk goes to the root but stops after 256 bones. Example: length 2 takes the
                // start bone and its parent.
                int length = Math.round(constraint.getFloat("kette", RigZwangBasis.zahl(constraint, "chain_count", null, 0f)));
                int count = 0;
                while (bone != null)
                {
                    members.set(bone.index);
                    count++;
                    if (count == length || count > 255)
                    {
                        break;
                    }
                    bone = bone.parentBone;
                }
            }
        }
        ListType exported = group.getList("knochen");
        for (int i = 0; exported != null && i < exported.size(); i++)
        {
            BOBJBone bone = this.armature.bones.get(exported.getString(i));
            if (bone != null)
            {
                members.set(bone.index);
            }
        }
        // Every member becomes a dependent of every other member, since solving the group can move
        // any bone in it.
        for (int bone = members.nextSetBit(0); bone >= 0; bone = members.nextSetBit(bone + 1))
        {
            this.dependents[bone].or(members);
        }
    }

    public BitSet affected(List<Property> changed)
    {
        if (!this.safe)
        {
            return null;
        }
        // Starts with the owners of drivers that read one of the changed properties; changes
        // nobody reads give an empty result.
        BitSet result = new BitSet();
        for (Property property : changed)
        {
            BitSet users = this.properties.get(property);
            if (users != null)
            {
                result.or(users);
            }
        }

        BitSet pending = (BitSet) result.clone();
        // Worklist closure: each bone's dependents that are not yet in the result are added both
        // to the result and to the queue, so each bone is expanded only once.
        while (!pending.isEmpty())
        {
            int bone = pending.nextSetBit(0);
            pending.clear(bone);
            BitSet next = (BitSet) this.dependents[bone].clone();
            next.andNot(result);
            result.or(next);
            pending.or(next);
        }
        // Reaching a bone that reads against the evaluation order means a single pass cannot
        // produce correct values, so no selective set is returned.
        if (result.intersects(this.backwardReaders))
        {
            return null;
        }

        return result;
    }

    /**
     * Key for a driven property: the bone name as written in the driver target together with the
     * property name.
     */
    public record Property(String bone, String name)
    {}
}
