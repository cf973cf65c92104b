/*
 * Parent of the result launchers: launch starts the launcher's contract with an input.
 */
package unnamed;

public abstract class ComponentDialogBase {
    public abstract void launch(Object input);
}
