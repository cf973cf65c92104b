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
    public static boolean nodesEqual(PathSegment[] a, PathSegment[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i].type != b[i].type || a[i].points.length != b[i].points.length) {
                return false;
            }
        }
        return true;
    }
}
