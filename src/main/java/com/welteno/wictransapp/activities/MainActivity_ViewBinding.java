/*
 * Copies five views from the inflated layout into the matching fields of a MainActivity. Each view
 * is looked up by resource id and its type is checked. The quoted string names the field in the
 * error that ButterKnife's Utils raises when a view is absent or of another class.
 */
package com.welteno.wictransapp.activities;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.google.android.material.navigation.NavigationView;
import com.welteno.wictransapp.R;

public class MainActivity_ViewBinding implements Unbinder {

    public MainActivity_ViewBinding(MainActivity target, View source) {
        target.layout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'layout'", CoordinatorLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
        target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_main , "field 'emptyView'", ImageView.class);

    }

    /**
     * Nothing is cleared here, so the target's fields stay set after unbinding.
     */
    @Override
    public void unbind() {
    }
}
