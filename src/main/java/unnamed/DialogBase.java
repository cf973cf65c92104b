/*
 * Abstract extension of ComponentDialogBase that adds no members.
 */
package unnamed;

public abstract class DialogBase extends ComponentDialogBase {}
