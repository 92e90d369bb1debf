/*
 * Base PreferenceActivity that gains an AppCompat action bar. It forwards content-view, menu,
 * title and lifecycle calls to a lazily created AppCompatDelegate. After the framework builds the
 * preference list, initToolbar inserts an inflated Toolbar at the top of the list's container and
 * makes it the support action bar. Nested PreferenceScreens that open as dialogs receive their own
 * toolbar, showing the screen title and a back icon that dismisses the dialog.
 */
package io.mellevex.iotool.library.base;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public abstract class ToolbarPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    private void initToolbar(){
        // Climbs three parents up from the framework's list view, so this depends on the
        // platform's layout nesting. It must run after super.onCreate, when the list exists.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();

        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(LayoutIds.toolbarLayout, root, false);
        root.addView(bar, 0); // insert at top
        this.setSupportActionBar(bar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private AppCompatDelegate getDelegate(){

        // The delegate is created on first use with no callback; every forwarding method below
        // shares this one instance.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }

    private void addDialogToolbar(PreferenceScreen preferenceScreen){

        final Dialog dialog = preferenceScreen.getDialog();

        // On API levels above M, the dialog's list sits one level deeper, so the grandparent is
        // used instead.
        ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.list).getParent();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            root = (ViewGroup) dialog.findViewById(android.R.id.list).getParent().getParent();
        }

        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(LayoutIds.toolbarLayout, root, false);
        root.addView(bar, 0); // insert at top
        bar.setTitle(preferenceScreen.getTitle());

        // The back icon closes only the dialog, not the activity.
        bar.setNavigationIcon(getResources().getDrawable(ResourceIdHolder.navigationBackIcon));
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory is installed and the delegate's onCreate runs before super.onCreate, so
        // views inflated afterwards get AppCompat handling.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        initToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // super runs first because it opens the nested screen's dialog, which must exist before a
        // toolbar can be added. Only screens with children get one, and false is returned whatever
        // super reported.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {

            if (((PreferenceScreen) preference).getPreferenceCount() > 0) {
                addDialogToolbar((PreferenceScreen)preference);
            }

        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarded so the toolbar shows title changes.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
