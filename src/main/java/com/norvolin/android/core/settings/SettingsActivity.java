/*
 * PreferenceActivity with a single header that opens ConnectionPreferenceFragment, which inflates
 * R.xml.pref_connection. The fragment's class name is the one value the header and the fragment
 * check both use.
 */
package com.norvolin.android.core.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.norvolin.android.core.R;

import java.util.List;

/**
 * Settings screen holding the connection preference (server base URL).
 */
public class SettingsActivity extends PreferenceActivity {

    public static String getConnectionPreferenceClassName() {
        return ConnectionPreferenceFragment.class.getName();
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        Header header = new Header();
        header.fragment = getConnectionPreferenceClassName();
        header.title = getString(R.string.core_ui_pref_header_connection);
        target.add(header);
    }

    /**
     * Only this fragment may be opened through the activity; any other fragment name handed to it,
     * for example in the launching intent, is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return getConnectionPreferenceClassName().equals(fragmentName);
    }

    public static class ConnectionPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_connection);
        }
    }
}
