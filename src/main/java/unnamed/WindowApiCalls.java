/*
 * Static wrappers that each make a single API 29 framework call on a given Window, view or
 * WindowInsets.Builder, with no logic of their own.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.www.R;

/** Direct calls to Window, WindowInsets.Builder and view attribute APIs. */
public abstract class WindowApiCalls {
    public static void disableStatusBarContrast(Window window) {
        // Passing false turns off the system contrast scrim behind the status bar.
        window.setStatusBarContrastEnforced(false);
    }

    public static void saveCoordinatorLayoutAttributes(
            CoordinatorLayout layout,
            Context context,
            int[] styleable,
            AttributeSet attrs,
            TypedArray array) {
        // The default style attribute is fixed to coordinatorLayoutStyle, while the RecyclerView
        // wrapper takes it from the caller; both pass 0 as the default style resource.
        layout.saveAttributeDataForStyleable(context, styleable, attrs, array, R.attr.coordinatorLayoutStyle, 0);
    }

    public static void saveRecyclerViewAttributes(
            RecyclerView recyclerView,
            Context context,
            int[] styleable,
            AttributeSet attrs,
            TypedArray array,
            int defStyleAttr) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, array, defStyleAttr, 0);
    }

    public static void setGestureInsets(WindowInsets.Builder builder, Insets insets) {
        // Each setter replaces only its own inset type on the builder; the other types keep their
        // values.
        builder.setSystemGestureInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }
}
