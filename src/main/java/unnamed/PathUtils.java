/*
 * Copies path segment arrays and tells whether two have the same shape.
 */
package unnamed;

public final class PathUtils {
    public static PathSegment[] deepCopy(PathSegment[] source) {
        if (source == null) {
            return null;
        }
        PathSegment[] copy = new PathSegment[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = new PathSegment(source[i].type, source[i].points.clone());
        }
        return copy;
    }

    /** True when both arrays hold as many segments, each of the same type and point count. */
    public static boolean canMorph(PathSegment[] nodesFrom, PathSegment[] nodesTo) {
        if (nodesFrom == null || nodesTo == null || nodesFrom.length != nodesTo.length) {
            return false;
        }
        for (int i = 0; i < nodesFrom.length; i++) {
            if (nodesFrom[i].type != nodesTo[i].type || nodesFrom[i].points.length != nodesTo[i].points.length) {
                return false;
            }
        }
        return true;
    }
}
