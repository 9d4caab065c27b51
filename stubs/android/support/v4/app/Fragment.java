// Stand-in for the support library's Fragment (served only as an AAR, which Maven puts on no class
// path). It is the platform's android.app.Fragment under the support name, with its lifecycle,
// getters and InstantiationException.
package android.support.v4.app;

/**
 * Subclasses android.app.Fragment, unlike the support one.
 */
public class Fragment extends android.app.Fragment {
}
