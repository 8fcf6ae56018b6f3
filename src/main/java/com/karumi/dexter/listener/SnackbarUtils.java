/*
 * Shows a Snackbar anchored to a container found by walking up from a given view. An action and a
 * callback are added only when they are supplied.
 */
package com.karumi.dexter.listener;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;



public class SnackbarUtils {

    public static void show(View view, String message, int duration, String buttonTitle, final View.OnClickListener onClickListener, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        // With no CoordinatorLayout or FrameLayout above the view there is nothing to host the
        // Snackbar, so the call fails.
        ViewGroup viewGroup = getParentView(view);
        if (viewGroup == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        final Snackbar snackbar = Snackbar.make(viewGroup, message, duration);
        // An action needs both a title and a listener; if either is missing, neither is set.
        if (buttonTitle != null && onClickListener != null) {
            snackbar.setAction(buttonTitle, onClickListener);
        }
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    /**
     * Climbs the parent chain and returns the first CoordinatorLayout, or the FrameLayout whose id
     * is android.R.id.content. Failing both, it returns the last FrameLayout passed, which is the
     * outermost one, or null if there was none.
     */
    private static ViewGroup getParentView(View view) {
        ViewGroup parentCandiate = null;
        do {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup)view;
            }

            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {

                    return (ViewGroup)view;
                } else {

                    parentCandiate = (ViewGroup)view;
                }
            }

            if (view != null) {
                ViewParent parent = view.getParent();
                // A parent that is not a View, such as the view root, ends the walk.
                view = parent instanceof View ? (View)parent : null;
            }

        } while (view != null);
        return parentCandiate;
    }
}
