/*
 * Immutable pairing of a Rank and a Suit; CardMapper reads both to decide what each card
 * contributes.
 */
package mapreduce.apps.cards.core;

public final class Card {
    private final Rank rank;
    private final Suit suit;

    public Card(final Rank rank, final Suit suit) {
        this.rank = rank;
        this.suit = suit;
    }

    public Rank getRank() {
        return this.rank;
    }

    public Suit getSuit() {
        return this.suit;
    }
}
