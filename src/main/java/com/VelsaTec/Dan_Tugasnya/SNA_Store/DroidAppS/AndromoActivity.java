/*
 * Base for the app's screens. onCreate has the subclass lay itself out, then installs the toolbar,
 * shows the up button and colours the status bar. onPostCreate derives the toolbar colours from
 * the toolbar theme, hands them to onToolbarSwatchReady, defers the ad load and logs the opening.
 * The up button goes through getParentIntent, which turns getParentClassNamesArray into an intent,
 * and NavigationHelper uses the same lookup to judge from outside whether a screen has a parent.
 * Subclasses steer all of this by overriding the boolean hooks, which default to false.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen through the setContentView() hook, sets up
 * its toolbar with the title and the up button, tells the screen the toolbar's colours, and
 * navigates up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to a parent.
     */
    public static class NavigationHelper {

        /**
         * True when the activity names a parent screen of this app. The navigation style names
         * how the app navigates; in the "material" style every screen with a parent shows the
         * toolbar's up button.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // All three must hold, and the instanceof check comes before the cast, so any other
            // kind of activity just gives false.
            return "material".equals(navigationStyle) && activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place here, before findViewById looks for R.id.toolbar; otherwise
        // the toolbar is not found.
        setContentView();
        // Only screens that enable the toolbar use R.id.toolbar as their action bar; otherwise
        // getSupportActionBar below returns whatever the theme supplies, which may be null.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A detail screen, or one with a reachable parent, gets the up arrow, which
            // onOptionsItemSelected answers.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // Window.setStatusBarColor exists from Lollipop on, so older devices keep the theme's
        // status bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours come from the toolbar theme; -1 tells the screen there are none.
        int backgroundColor = -1;
        int textColor = -1;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (isToolbarEnabled() && toolbarThemeId != 0) {
            backgroundColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
            textColor = ThemeUtils.getContrastColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, textColor);
        // Posting to the decor view runs the ad load after the current pass of the main thread,
        // once the screen is set up; a screen that is already finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    /**
     * Lays out the screen.
     */
    protected abstract void setContentView();

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * True when the screen colours the window's status bar itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A detail screen always has the up button, which closes it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The class names of the screens that this one goes up to, the first one found wins.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Adds the screen's menu, tinting the icons with the toolbar's text colour when asked, and
     * returns showMenu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // This is not an override of the one-argument framework method: a subclass calls it after
        // inflating its menu. The icons take the colour that contrasts with the toolbar theme's
        // primary colour, computed the same way onPostCreate computes the text colour.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
            for (int index = 0; index < menu.size(); index++) {
                Drawable icon = menu.getItem(index).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own state, so the filter does not tint other
                    // users of the same drawable.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return showMenu;
    }

    /**
     * Called once the screen is laid out, to load its ads.
     */
    public void onDelayedAdLoad() {
        AdLoader.refresh();
    }

    /**
     * Called once the toolbar's colours are known; -1 for a colour that is not. By default the
     * toolbar's title takes the text colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && textColor != -1) {
            toolbar.setTitleTextColor(textColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent screen to the front and
                // closes the screens above it, instead of stacking a new copy.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
            }
            // The screen closes even when no parent class loads, so up then just closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Intent getParentIntent() {
        // Tries the names in order and returns at the first that loads. A missing class is printed
        // and skipped, and null comes back when none loads or the array is empty.
        for (String className : getParentClassNamesArray()) {
            try {
                return new Intent(this, Class.forName(className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
