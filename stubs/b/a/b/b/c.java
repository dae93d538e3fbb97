/*
 * Stand-in for the one-item immutable list that MainActivity hands to the Google Play Billing
 * params (see com.android.billingclient.api.BillingClient), under the name it calls.
 */
package b.a.b.b;

import java.util.AbstractList;

public final class c<E> extends AbstractList<E> {
    private final E element;

    private c(E element) {
        this.element = element;
    }

    /** A list of the one element. */
    public static <E> c<E> r(E element) {
        return new c<>(element);
    }

    @Override
    public E get(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return element;
    }

    @Override
    public int size() {
        return 1;
    }
}
