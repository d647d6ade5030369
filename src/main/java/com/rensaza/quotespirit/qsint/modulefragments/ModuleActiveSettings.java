/*
 * Hosts a settings fragment in an activity pinned to Simplified Chinese and a fixed light theme,
 * and keeps the intent extras that the fragment can read back. onCreate forces the locale,
 * inflates the layout, copies the mid, launch and actions extras into fields, then commits the
 * fragment. The actions extra holds entries split on "#", each "type|action", and the two getters
 * return the halves in the same order.
 */
package com.rensaza.quotespirit.qsint.modulefragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import java.util.Locale;

import quotespirit.net800t.com.quotespirit.R;

public class ModuleActiveSettings extends AppCompatActivity {
    private static final String FRAGMENT_TAG = ModuleActiveSettings.class.getSimpleName() + "::fragmentTag";

    private String actionsStr;
    private String launch;
    private String mid = "";

    public String[] getActionTypes() {
        String[] actionTypes = null;
        // For "a|x#b|y" this gives {"a", "b"}; an entry with no pipe yields the whole entry as its
        // type. actionsStr is null if the actions extra was not supplied, and then this split
        // throws.
        String[] items = actionsStr.split("#");
        actionTypes = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            actionTypes[i] = items[i].split("\\|")[0];
        }
        return actionTypes;
    }

    public String[] getActions() {
        String[] actions = null;
        String[] items = actionsStr.split("#");
        actions = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Unlike the types, index 1 needs a pipe in every entry, so "a|x#b" throws here.
            actions[i] = items[i].split("\\|")[1];
        }
        return actions;
    }

    public String getLaunch() {
        return launch;
    }

    public String getMid() {
        return mid;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is changed before setContentView so the layout and strings resolved
        // afterwards come from the Chinese resources.
        Locale myLocale = new Locale("zh");
        Locale.setDefault(myLocale);
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        config.locale = Locale.SIMPLIFIED_CHINESE;
        getResources().updateConfiguration(config, dm);

        setContentView(R.layout.settings);

        mid = getIntent().getStringExtra("mid");
        launch = getIntent().getStringExtra("launch");
        actionsStr = getIntent().getStringExtra("actions");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A fragment already registered under FRAGMENT_TAG is reused; otherwise PreferenceFragment
        // is created through its no-argument constructor.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, PreferenceFragment.class.getName());
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.commit();
    }

    @Override
    public final void setTheme(int resid) {
        super.setTheme(R.style.LightTheme);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
