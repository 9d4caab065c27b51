// Stand-in for the support library's Fragment, which the app calls under its obfuscated name
// android.support.v4.app.g. It hands each lifecycle step on to the platform's android.app.Fragment.
package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends Fragment {

    /** Unchecked exception the support Fragment throws. */
    public static class b extends RuntimeException {
        public b(String message, Exception cause) {
            super(message, cause);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        f(savedInstanceState);
    }

    /** onCreate */
    public void f(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    /** onViewCreated */
    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onResume() {
        n();
    }

    /** onResume */
    public void n() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        q();
    }

    /** onPause */
    public void q() {
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        r();
    }

    /** onDestroyView */
    public void r() {
        super.onDestroyView();
    }

    /** getActivity */
    public final Activity f() {
        return getActivity();
    }

    /** getView */
    public final View m() {
        return getView();
    }

    /** getContext */
    public final Context d() {
        return getContext();
    }

    /** setHasOptionsMenu */
    public final void b(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }
}
