/*
 * A final concrete SearchViewBase that adds no members of its own.
 */
package unnamed;

public final class SearchViewImpl extends SearchViewBase {
}
