/*
 * Holds two comparable values in ascending order, so pairs built from (x, y) and from (y, x) have
 * the same fields and compare, hash and print alike. This lets either account of a friendship
 * produce the same map key.
 */
package edu.dalremex.cse231s.util;

import java.util.Objects;

/**
 * An unordered pair: the two values are held sorted, so (x, y) equals (y, x).
 */
public final class OrderedPair<T extends Comparable<T>> implements Comparable<OrderedPair<T>> {
    private final T a;
    private final T b;

    public OrderedPair(final T a, final T b) {
        // Equal values keep their argument order, and either way a <= b afterwards. Example: (7,
        // 3) stores a = 3, b = 7.
        if (a.compareTo(b) <= 0) {
            this.a = a;
            this.b = b;
        } else {
            this.a = b;
            this.b = a;
        }
    }

    @Override
    public int compareTo(final OrderedPair<T> other) {
        // Orders by the smaller value, then by the larger: (1, 9) sorts before (2, 3).
        final int comparison = this.a.compareTo(other.a);
        return comparison != 0 ? comparison : this.b.compareTo(other.b);
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof OrderedPair)) {
            return false;
        }
        final OrderedPair<?> that = (OrderedPair<?>) other;
        return this.a.equals(that.a) && this.b.equals(that.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.a, this.b);
    }

    @Override
    public String toString() {
        return "(" + this.a + ", " + this.b + ")";
    }
}
