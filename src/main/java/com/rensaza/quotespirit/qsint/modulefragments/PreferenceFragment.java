/*
 * Builds a one-item settings screen in code instead of XML, taking every value from the hosting
 * activity, so it only works inside ModuleActiveSettings.
 */
package com.rensaza.quotespirit.qsint.modulefragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

/**
 * One ListPreference for the host's module: key mid, title launch, entries the action types.
 */
public class PreferenceFragment extends android.preference.PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if this fragment is attached to any other activity.
        ModuleActiveSettings host = (ModuleActiveSettings) getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(host);
        ListPreference pref = new ListPreference(host);
        // Keying on the module id stores each module's choice separately, and lets the preference
        // be found by that id.
        pref.setKey(host.getMid());
        pref.setTitle(host.getLaunch());
        pref.setEntries(host.getActionTypes());
        // ListPreference pairs entries with entry values by index, so both arrays must have the
        // same length.
        pref.setEntryValues(host.getActions());
        screen.addPreference(pref);
        setPreferenceScreen(screen);
    }
}
