/*
 * Type of ContentLayoutParams.anchorView; nothing of it is used.
 */
package unnamed;

public abstract class ToolbarWidget {
}
