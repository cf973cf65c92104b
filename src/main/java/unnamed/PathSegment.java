/*
 * One command of a vector path: its type letter and its points.
 */
package unnamed;

public final class PathSegment {
    public char type;
    public float[] points;

    public PathSegment(char type, float[] points) {
        this.type = type;
        this.points = points;
    }
}
