// Stand-in for the support library's colour getter under its obfuscated name
// android.support.v4.a.a_2: the same call as ContextCompat.getColor, to which it hands on.
package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class a_2 {

    public static int c(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
