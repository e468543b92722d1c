/*
 * Stand-in for Checkout's org.solovyev.android.checkout.Check (package-private in the served
 * org.solovyev.android:checkout 1.2.1, whose API differs from the one this app was written
 * against). The app calls its assertions under the names g (isTrue) and f (isNull).
 */
package org.solovyev.android.checkout;

public final class Check {

    private Check() {
    }

    /** Throws when expression is false. */
    public static void g(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /** Throws when object is not null. */
    public static void f(Object object, String message) {
        if (object != null) {
            throw new IllegalStateException(message);
        }
    }
}
