/*
 * Stand-in for Checkout's org.solovyev.android.checkout.RequestListener (the served 1.2.1 has
 * another API): the answer to a billing request, a result or a Play Billing response code.
 */
package org.solovyev.android.checkout;

public interface RequestListener<R> {

    void onSuccess(R result);

    void onError(int response, Exception e);
}
