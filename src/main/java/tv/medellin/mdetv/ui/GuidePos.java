/*
 * Immutable value pairing a group index with a channel index. equals compares both fields and
 * hashCode mixes the same two, so equal positions can serve as map keys or set members. Neither
 * index is range-checked.
 */
package tv.medellin.mdetv.ui;

/** (group, channel) guide position. */
public final class GuidePos {
    public final int groupIndex;
    public final int channelIndex;

    public GuidePos(int groupIndex, int channelIndex) {
        this.groupIndex = groupIndex;
        this.channelIndex = channelIndex;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GuidePos)) {
            return false;
        }
        GuidePos pos = (GuidePos) o;
        if (groupIndex != pos.groupIndex) {
            return false;
        }
        return channelIndex == pos.channelIndex;
    }

    @Override
    public final int hashCode() {
        // Computes groupIndex*31+channelIndex, so (2,5) gives 67. Distinct pairs can share a hash,
        // such as (0,31) and (1,0), and equals still tells them apart.
        return groupIndex * 31 + channelIndex;
    }

    @Override
    public final String toString() {
        return "GuidePos(groupIndex=" + groupIndex + ", channelIndex=" + channelIndex + ")";
    }
}
