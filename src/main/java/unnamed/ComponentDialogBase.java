/*
 * Parent of the result launchers: launch2 starts the launcher's contract with an input.
 */
package unnamed;

public abstract class ComponentDialogBase {
    public abstract void launch2(Object input);
}
