// Stand-in for the support library's ContextCompat (served only as an AAR, which Maven puts on no
// class path). Only the colour getter the app calls; it hands on to Context.getColor.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Always Context.getColor; the library uses it only from API 23.
        return context.getColor(id);
    }
}
