/*
 * Parent of VectorPath; it has no members.
 */
package unnamed;

public abstract class VectorDrawableBase {
}
