package braridor.bbs_mod.ui.utils.pose;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The pose editor's marked bones, kept per pose group (the models that share one set of pose
 * bones), so that picking can be held to them.
 */
public class UIPoseEditor
{
    private static final Map<String, Set<String>> MARKED = new HashMap<>();

    public static boolean hasMarkedBones(String poseGroup)
    {
        return !getMarkedBones(poseGroup).isEmpty();
    }

    public static Set<String> getMarkedBones(String poseGroup)
    {
        return MARKED.getOrDefault(poseGroup, Collections.emptySet());
    }
}
