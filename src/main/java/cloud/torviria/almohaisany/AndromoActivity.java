package cloud.torviria.almohaisany;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), installs
 * R.id.toolbar as the action bar when the screen wants a toolbar, and shows Up on a detail screen
 * whose parent can be reached. Once the screen's own onCreate is done, the toolbar theme's
 * background and text colours are handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: the parent exists when a class of the
     * screen's getParentClassNamesArray() other than the screen itself is in the app. The answer
     * is worked out once and kept, so each screen keeps one checker.
     */
    public static class ParentChecker {

        private Boolean reachable;

        /**
         * @param activity        The screen asking.
         * @param navigationStyle The screen's navigation style ("material"); every style reaches
         *                        the parent the same way.
         * @return True when another class of the screen's parent class names exists.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null) {
                boolean found = false;
                String ownName = activity.getClass().getName();
                for (String name : activity.getParentClassNamesArray()) {
                    String className = activity.getPackageName() + "." + name;
                    if (!className.equals(ownName)) {
                        try {
                            Class.forName(className, false, activity.getClassLoader());
                            found = true;
                            break;
                        }
                        catch (ClassNotFoundException e) {
                            // Not in this app; try the next name.
                        }
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }

    /**
     * The screen's kind, as reported to analytics (this build sends none).
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * The screen's title, as reported to analytics (this build sends none).
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when the screen's parent exists, so Up can lead to it.
     */
    protected abstract boolean isParentReachable();

    /**
     * True for a detail screen, which offers Up to its parent.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the status bar takes the toolbar theme's background colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True when the layout's R.id.toolbar is to be the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Simple names of the classes in the screen's class list; see ParentChecker.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Receives the toolbar theme's colours after the screen's onCreate.
     * @param backgroundColor The toolbar theme's background colour, or -1 when it has none.
     * @param textColor       The toolbar theme's text colour, or -1 when it has none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Sets the screen's layout; called at the start of onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null &&
            isDetailActivity() &&
            isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's whole onCreate, so views the screen inflates there exist when
     * onToolbarSwatchReady colours them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        int textColor = -1;
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            int styleId = ThemeUtils.resolveStyle(this, toolbarThemeAttr);
            backgroundColor = ThemeUtils.getStyleColor(this, styleId, android.R.attr.colorBackground, -1);
            textColor = ThemeUtils.getStyleColor(this, styleId, android.R.attr.textColorPrimary, -1);
        }
        if (getHandleCustomWindowColor() &&
            backgroundColor != -1 &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, textColor);
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its menu with the inflater.
     * @return showMenu: true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Up on a detail screen returns to its parent (the manifest's parentActivityName), bringing
     * the parent's existing instance to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home &&
            isDetailActivity() &&
            isParentReachable()) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the ad network asks for the banner to be loaded again later. The stand-in ad
     * network (ActivityLifecycleHelper) never asks; screens that show a banner reload it here.
     */
    public void onDelayedAdLoad() {
    }
}
