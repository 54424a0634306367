// Empty compile-only stand-in: javac needs this type to choose between Glide 3's Glide.with
// overloads; the support library itself is not used. Left out of the jar.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
