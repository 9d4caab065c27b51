// Stand-in for the preference fragment library class the app calls under its obfuscated name
// com.a.a.a.a_2. It hands on to the platform's android.preference.PreferenceFragment.
package com.a.a.a;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class a_2 extends PreferenceFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        f(savedInstanceState);
    }

    /** onCreate */
    public void f(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** addPreferencesFromResource */
    public final void c(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }
}
