/*
 * Builds an alert dialog whose layout is wired up in onCreate from the state held by
 * DialogController. The constructor resolves a theme and creates the controller. onCreate inflates
 * the controller's layout and shows or hides the title, message, list and button panels, then
 * reads back which panels are visible to decide spacers, dividers, padding and scroll indicators.
 * Key events go to the scroll view first, and setTitle keeps the controller's title and any
 * created title view in step.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertController.RecycleListView;

import com.talsatra.www.R;

public final class AlertDialogWrapper extends BaseAppDialog implements DialogInterface {

    public final DialogController controller;

    /**
     * The theme must be resolved before super because it is a constructor argument; the controller
     * is created after it, so getContext and getWindow return the dialog's own.
     */
    public AlertDialogWrapper(Context context, int themeResId) {
        super(context, resolveThemeResId(context, themeResId));
        controller = new DialogController(getContext(), this, getWindow());
    }

    /**
     * A resource id carries its package in the top byte, so 0x7f0e0001 gives 0x7f and is returned
     * as is; 0, or any id with a zero top byte, is replaced by the theme's alertDialogTheme
     * attribute.
     */
    public static int resolveThemeResId(Context context, int themeResId) {
        if (((themeResId >>> 24) & 0xff) >= 1) {
            return themeResId;
        } else {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.alertDialogTheme, outValue, true);
            return outValue.resourceId;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogController c = controller;
        c.dialog.setContentView(c.layoutResId);
        Window window = c.window;
        View parentPanel = window.findViewById(R.id.parentPanel);
        View defaultTopPanel = parentPanel.findViewById(R.id.topPanel);
        View defaultContentPanel = parentPanel.findViewById(R.id.contentPanel);
        View defaultButtonPanel = parentPanel.findViewById(R.id.buttonPanel);
        ViewGroup customPanel = parentPanel.findViewById(R.id.customPanel);
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        customPanel.setVisibility(View.GONE);
        View customTopPanel = customPanel.findViewById(R.id.topPanel);
        View customContentPanel = customPanel.findViewById(R.id.contentPanel);
        View customButtonPanel = customPanel.findViewById(R.id.buttonPanel);
        // The merged panels are what the rest of onCreate fills and hides; the raw default and
        // custom panels are not used again.
        ViewGroup topPanel = DialogController.mergePanels(customTopPanel, defaultTopPanel);
        ViewGroup contentPanel = DialogController.mergePanels(customContentPanel, defaultContentPanel);
        ViewGroup buttonPanel = DialogController.mergePanels(customButtonPanel, defaultButtonPanel);
        c.scrollView = window.findViewById(R.id.scrollView);
        c.scrollView.setFocusable(false);
        c.scrollView.setNestedScrollingEnabled(false);
        // The message view is always hidden and removed. With a list, the list takes the scroll
        // view's index in its parent and fills it; otherwise the whole content panel is hidden.
        // Nothing changes if the layout has no message view.
        c.messageView = contentPanel.findViewById(android.R.id.message);
        if (c.messageView != null) {
            c.messageView.setVisibility(View.GONE);
            c.scrollView.removeView(c.messageView);
            if (c.listView != null) {
                ViewGroup scrollParent = (ViewGroup) c.scrollView.getParent();
                int childIndex = scrollParent.indexOfChild(c.scrollView);
                scrollParent.removeViewAt(childIndex);
                scrollParent.addView(c.listView, childIndex, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                contentPanel.setVisibility(View.GONE);
            }
        }
        // The button texts are always null here, so every button stays hidden
        c.positiveButton = buttonPanel.findViewById(android.R.id.button1);
        DialogButtonListener listener = c.listener;
        c.positiveButton.setOnClickListener(listener);
        // buttonFlags records visible buttons as bits: 1 positive, 2 negative, 4 neutral. The
        // shared listener is attached even to hidden buttons.
        int buttonFlags = 0;
        if (TextUtils.isEmpty(null)) {
            c.positiveButton.setVisibility(View.GONE);
        } else {
            c.positiveButton.setText(null);
            c.positiveButton.setVisibility(View.VISIBLE);
            buttonFlags |= 1;
        }
        c.negativeButton = buttonPanel.findViewById(android.R.id.button2);
        c.negativeButton.setOnClickListener(listener);
        if (TextUtils.isEmpty(null)) {
            c.negativeButton.setVisibility(View.GONE);
        } else {
            c.negativeButton.setText(null);
            c.negativeButton.setVisibility(View.VISIBLE);
            buttonFlags |= 2;
        }
        c.neutralButton = buttonPanel.findViewById(android.R.id.button3);
        c.neutralButton.setOnClickListener(listener);
        if (TextUtils.isEmpty(null)) {
            c.neutralButton.setVisibility(View.GONE);
        } else {
            c.neutralButton.setText(null);
            c.neutralButton.setVisibility(View.VISIBLE);
            buttonFlags |= 4;
        }
        TypedValue outValue = new TypedValue();
        c.context.getTheme().resolveAttribute(R.attr.alertDialogCenterButtons, outValue, true);
        // Centering needs the theme attribute and exactly one visible button, so a mix such as 1|2
        // = 3 matches no case. The cast assumes the button sits in a LinearLayout.
        if (outValue.data != 0) {
            View target = null;
            if (buttonFlags == 1) {
                target = c.positiveButton;
            } else if (buttonFlags == 2) {
                target = c.negativeButton;
            } else if (buttonFlags == 4) {
                target = c.neutralButton;
            }
            if (target != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.weight = 0.5f;
                target.setLayoutParams(params);
            }
        }
        // With no visible button the whole panel is hidden, which buttonsExist reads below.
        if (buttonFlags == 0) {
            buttonPanel.setVisibility(View.GONE);
        }
        // A custom title view goes first in the top panel and replaces the default title template.
        if (c.customView != null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            topPanel.addView(c.customView, 0, layoutParams);
            window.findViewById(R.id.title_template).setVisibility(View.GONE);
        } else {
            c.iconView = window.findViewById(android.R.id.icon);
            // The title shows only when it is non-empty and showTitle is set. An icon resource id
            // wins over a drawable, and with neither the icon is hidden and its padding moves onto
            // the title.
            if (!TextUtils.isEmpty(c.title) && c.showTitle) {
                c.titleView = window.findViewById(R.id.alertTitle);
                c.titleView.setText(c.title);
                if (c.iconId != 0) {
                    c.iconView.setImageResource(c.iconId);
                } else if (c.iconDrawable != null) {
                    c.iconView.setImageDrawable(c.iconDrawable);
                } else {
                    c.titleView.setPadding(c.iconView.getPaddingLeft(),
                                    c.iconView.getPaddingTop(),
                                    c.iconView.getPaddingRight(),
                                    c.iconView.getPaddingBottom());
                    c.iconView.setVisibility(View.GONE);
                }
            } else {
                // With no title the whole top panel is hidden, so topPanelSet below is false.
                window.findViewById(R.id.title_template).setVisibility(View.GONE);
                c.iconView.setVisibility(View.GONE);
                topPanel.setVisibility(View.GONE);
            }
        }
        // These read visibility after all the steps above, so they must stay after them; moving
        // them up would see the layout's default visibility.
        boolean customPanelSet = customPanel.getVisibility() != View.GONE;
        boolean topPanelSet = (topPanel != null && topPanel.getVisibility() != View.GONE);
        boolean buttonsExist = buttonPanel.getVisibility() != View.GONE;
        if (!buttonsExist) {
            View spacer = contentPanel.findViewById(R.id.textSpacerNoButtons);
            if (spacer != null) {
                spacer.setVisibility(View.VISIBLE);
            }
        }
        // With a title, the divider is shown only over list content; without one, the no-title
        // spacer is shown instead.
        if (topPanelSet) {
            if (c.scrollView != null) {
                c.scrollView.setClipToPadding(true);
            }
            View divider = null;
            if (c.listView != null) {
                divider = topPanel.findViewById(R.id.titleDividerNoCustom);
            }
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        } else {
            View spacer = contentPanel.findViewById(R.id.textSpacerNoTitle);
            if (spacer != null) {
                spacer.setVisibility(View.VISIBLE);
            }
        }
        // List padding changes only when a title or buttons are missing: a missing title swaps the
        // top padding for mPaddingTopNoTitle, and missing buttons swap the bottom for
        // mPaddingBottomNoButtons.
        if (c.listView instanceof RecycleListView) {
            RecycleListView listView = (RecycleListView) c.listView;
            if (!buttonsExist || !topPanelSet) {
                listView.setPadding(listView.getPaddingLeft(),
                                topPanelSet ? listView.getPaddingTop() : listView.mPaddingTopNoTitle,
                                listView.getPaddingRight(),
                                buttonsExist ? listView.getPaddingBottom() : listView.mPaddingBottomNoButtons);
            }
        }
        if (!customPanelSet) {
            final ViewGroup content = c.listView != null ? c.listView : c.scrollView;
            if (content != null) {
                // A top indicator is asked for when there is a title and a bottom one when there
                // are buttons, under a mask of both; the separate indicator views are then
                // removed from the content panel.
                final int indicators = (topPanelSet ? View.SCROLL_INDICATOR_TOP : 0)
                        | (buttonsExist ? View.SCROLL_INDICATOR_BOTTOM : 0);
                final View indicatorUp = window.findViewById(R.id.scrollIndicatorUp);
                final View indicatorDown = window.findViewById(R.id.scrollIndicatorDown);
                ScrollIndicatorHelper.setScrollIndicators(content, indicators,
                        View.SCROLL_INDICATOR_TOP | View.SCROLL_INDICATOR_BOTTOM);
                if (indicatorUp != null) {
                    contentPanel.removeView(indicatorUp);
                }
                if (indicatorDown != null) {
                    contentPanel.removeView(indicatorDown);
                }
            }
        }
        if (c.listView != null) {
            ListAdapter adapter = c.listAdapter;
            if (adapter != null) {
                c.listView.setAdapter(adapter);
                int checkedItem = c.checkedItem;
                // A checkedItem of -1 means nothing is checked; otherwise the item is checked and
                // scrolled to.
                if (checkedItem > -1) {
                    c.listView.setItemChecked(checkedItem, true);
                    c.listView.setSelection(checkedItem);
                }
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scroll view gets the key first, so keys it consumes never reach the dialog's default
        // handling.
        return (controller.scrollView != null && controller.scrollView.executeKeyEvent(event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        return (controller.scrollView != null && controller.scrollView.executeKeyEvent(event))
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Before onCreate titleView is null, so the title is only stored and is applied when the
        // layout is built.
        super.setTitle(title);
        controller.title = title;
        if (controller.titleView != null) {
            controller.titleView.setText(title);
        }
    }
}
