/*
 * Parent of SearchViewImpl; it has no members.
 */
package unnamed;

public abstract class SearchViewBase {
}
