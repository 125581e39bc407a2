package com.obrevik.kumpulanlagufilmindia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the app's screens: it sets the screen's content view and toolbar, offers up
 * navigation to the screen's parent, reports the toolbar's colours and asks for the ad to load a
 * moment after start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 2000L;

    /**
     * Tells, once per key, whether any of an activity's parent classes is an activity of this app.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String key) {
            Boolean known = reachable.get(key);
            if (known == null) {
                known = false;
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        known = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not declared: try the next one
                    }
                }
                reachable.put(key, known);
            }
            return known;
        }
    }

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * Tells the screen its toolbar's colours once its views exist: the theme's primary colour
     * behind the toolbar and its text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int fontColor = toolbarTheme != 0
                ? ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme)) : android.graphics.Color.WHITE;
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), fontColor);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Colours the toolbar; screens override this to colour their own views too.
     */
    protected void onToolbarSwatchReady(int backdropColor, int fontColor) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(backdropColor);
            toolbar.setTitleTextColor(fontColor);
        }
    }

    /**
     * Runs once, a moment after the screen was created; screens load their ad here.
     */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(delayedAdLoad);
    }

    /**
     * Finishes a screen's menu: it is shown only when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * The toolbar's up arrow returns to the first parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
