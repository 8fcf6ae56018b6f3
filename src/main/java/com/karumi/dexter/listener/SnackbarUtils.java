package com.karumi.dexter.listener;

import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.karumi.dexter.R;

import d.d.a.c.y.o;
import d.d.a.c.y.p;

import java.util.ArrayList;

public class SnackbarUtils {

    /**
     * Shows a Snackbar under the nearest suitable parent of view. Throws IllegalArgumentException
     * when no parent qualifies, including when view is null.
     */
    public static void show(View view, String message, int duration, String buttonTitle, final View.OnClickListener onClickListener, BaseTransientBottomBar.f_2<Snackbar> callback) {
        ViewGroup viewGroup = getParentView(view);
        if (viewGroup == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        TypedArray typedArray = viewGroup.getContext().obtainStyledAttributes(Snackbar.t);
        boolean hasAnimation;
        // The mtrl layout is used only when both styled attributes at indexes 0 and 1 resolve to a
        // resource. Otherwise the design layout is used.
        hasAnimation = (typedArray.getResourceId(0, -1) != -1
                && typedArray.getResourceId(1, -1) != -1);
        View snackView;
        if (hasAnimation) {
            snackView = inflater.inflate(R.layout.mtrl_layout_snackbar_include, viewGroup, false);

        } else
            snackView = inflater.inflate(R.layout.design_layout_snackbar_include, viewGroup, false);
        // Recycled right after the last read from the array.
        typedArray.recycle();
        SnackbarContentLayout contentLayout = (SnackbarContentLayout) snackView;
        final Snackbar snackbar = new Snackbar(viewGroup.getContext(), viewGroup, snackView, contentLayout); // 2.이 레이아웃 파일을 Snackbar의 인자로 전달한다.
        final SnackbarContentLayout content = (SnackbarContentLayout) snackbar.g.getChildAt(0);
        content.getMessageView().setText(message);
        snackbar.i = duration;
        // The action button is changed only when both title and listener are non-null. An empty
        // title hides the button and drops its listener.
        if (buttonTitle != null && onClickListener != null) {
            TextView button = ((SnackbarContentLayout)snackbar.g.getChildAt(0)).getActionView();
            if (!TextUtils.isEmpty(buttonTitle)) {
                snackbar.v = true;
                button.setVisibility(View.VISIBLE);
                button.setText(buttonTitle);
                button.setOnClickListener(new o(snackbar, onClickListener));
            } else {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
                snackbar.v = false;
            }
        }
        if (callback != null) {
            // The list is created only when the first callback is added.
            if (snackbar.q_2 == null) {
                snackbar.q_2 = new ArrayList();
            }
            snackbar.q_2.add(callback);
        }
        p manager = p.b();
        int duration1 = snackbar.i();
        p.b_2 callback1 = snackbar.s;
        // Every check and update below runs under this single lock. Splitting the block would let
        // another thread holding the same lock interleave between them.
        synchronized (manager.b) {
            if (manager.c(callback1)) {
                p.c_2 record = manager.d;
                record.b = duration1;
                manager.c.removeCallbacksAndMessages(record);
                manager.g(manager.d);
            } else {
                if (manager.d(callback1)) {
                    manager.e.b = duration1;
                } else {
                    manager.e = new p.c_2(duration1, callback1);
                }

                if (manager.d == null || !manager.a(manager.d, 4)) {
                    manager.d = null;
                    manager.h();
                }
            }
        }


    }

    /**
     * Walks up from view. It returns the first CoordinatorLayout or the android.R.id.content
     * FrameLayout. Otherwise it returns the outermost other FrameLayout passed on the way, or null
     * if there was none.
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
                view = parent instanceof View ? (View)parent : null;
            }

        } while (view != null);
        return parentCandiate;
    }
}
