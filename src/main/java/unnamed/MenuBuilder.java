/*
 * Menu type named by MenuActionListener; nothing of it is used.
 */
package unnamed;

public abstract class MenuBuilder {
}
