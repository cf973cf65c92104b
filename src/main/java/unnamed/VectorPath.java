/*
 * Holds a vector path's name, flags and segments, passing segments through PathUtils.deepCopy on
 * construction and on incompatible updates.
 */
package unnamed;

public abstract class VectorPath extends VectorDrawableBase {
    public int changingConfigurations;
    public String pathName;
    public PathSegment[] pathData = null;
    public int fillRule = 0;

    public VectorPath() {
    }

    public VectorPath(VectorPath vectorPath) {
        this.pathName = vectorPath.pathName;
        this.changingConfigurations = vectorPath.changingConfigurations;
        this.pathData = PathUtils.deepCopy(vectorPath.pathData);
    }

    public PathSegment[] getPathData() {
        return this.pathData;
    }

    public String getPathName() {
        return this.pathName;
    }

    /**
     * When canMorph accepts both arrays, types and points are copied index by index into the
     * existing segments, which must be at least as many and as long as the new ones; otherwise a
     * deep copy replaces the array.
     */
    public void setPathData(PathSegment[] segments) {
        if (PathUtils.canMorph(this.pathData, segments)) {
            PathSegment[] current = this.pathData;
            for (int i = 0; i < segments.length; i++) {
                current[i].type = segments[i].type;
                for (int j = 0; j < segments[i].points.length; j++) {
                    current[i].points[j] = segments[i].points[j];
                }
            }
            return;
        }
        this.pathData = PathUtils.deepCopy(segments);
    }
}
