/*
 * Toolbar layout params with an extra anchorView reference. Each constructor only delegates to the
 * matching superclass constructor.
 */
package unnamed;

import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ContentLayoutParams extends ToolbarLayoutParams {

    /**
     * No constructor sets this field, so it stays null until assigned.
     */
    public ToolbarWidget anchorView;

    public ContentLayoutParams(android.content.Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public ContentLayoutParams(int width, int height) {
        super(width, height);
    }

    public ContentLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    public ContentLayoutParams(ViewGroup.MarginLayoutParams source) {
        super(source);
    }
}
