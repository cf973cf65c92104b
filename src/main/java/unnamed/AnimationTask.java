/*
 * Callbacks run when an animation begins and when it finishes.
 */
package unnamed;

public abstract class AnimationTask {
    public abstract void begin();

    public abstract void finish();
}
