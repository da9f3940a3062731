package braridor.bbs_mod.film.replays;

/**
 * Per-bone pose channels: a channel id {@code [prefix/]pose/<bone>} (or {@code pose_overlay})
 * names one bone of the pose channel {@code [prefix/]pose}.
 */
public final class PerLimbService
{
    private PerLimbService()
    {}

    /**
     * The pose channel and bone that the id names, or null if the id is not a pose bone channel.
     * The bone keeps the prefix of the form path, e.g. "model/pose/arm" gives bone "model/arm".
     */
    public static PoseBonePath parsePoseBonePath(String id)
    {
        if (id == null)
        {
            return null;
        }

        int slash = id.lastIndexOf('/');

        if (slash <= 0 || slash == id.length() - 1)
        {
            return null;
        }

        String channel = id.substring(0, slash);
        String name = id.substring(slash + 1);
        int before = channel.lastIndexOf('/');
        String pose = channel.substring(before + 1);

        if (!pose.equals("pose") && !pose.equals("pose_overlay"))
        {
            return null;
        }

        return new PoseBonePath(channel, before < 0 ? name : channel.substring(0, before + 1) + name);
    }

    /**
     * @param channel id of the pose channel the bone belongs to
     * @param bone    bone name with the form path prefix
     */
    public record PoseBonePath(String channel, String bone)
    {}
}
