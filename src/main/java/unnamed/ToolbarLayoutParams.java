/*
 * Layout params of a toolbar child: margin layout params with the same constructors.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ToolbarLayoutParams extends ViewGroup.MarginLayoutParams {
    public ToolbarLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public ToolbarLayoutParams(int width, int height) {
        super(width, height);
    }

    public ToolbarLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    public ToolbarLayoutParams(ViewGroup.MarginLayoutParams source) {
        super(source);
    }
}
