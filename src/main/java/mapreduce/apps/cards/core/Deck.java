/*
 * Wraps an unmodifiable copy of the given cards, so later changes to the caller's list do not
 * reach the deck. List.copyOf rejects null cards.
 */
package mapreduce.apps.cards.core;

import java.util.Iterator;
import java.util.List;

/**
 * The cards it is made from, in their order.
 */
public final class Deck implements Iterable<Card> {
    private final List<Card> cards;

    public Deck(final List<Card> cards) {
        this.cards = List.copyOf(cards);
    }

    @Override
    public Iterator<Card> iterator() {
        return this.cards.iterator();
    }
}
