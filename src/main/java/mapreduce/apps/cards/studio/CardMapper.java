/*
 * Reduces a deck to values keyed by suit for a map-reduce run. Aces and face cards are skipped, so
 * summing each key's values gives each suit's total over its numeric ranks.
 */
package mapreduce.apps.cards.studio;

import java.util.function.BiConsumer;

import mapreduce.apps.cards.core.Card;
import mapreduce.apps.cards.core.Deck;
import mapreduce.apps.cards.core.Suit;
import mapreduce.framework.core.Mapper;

/**
 * Emits (suit, numeric value) for each card of numeric rank.
 */
public class CardMapper implements Mapper<Deck, Suit, Integer> {
    @Override
    public void map(final Deck deck, final BiConsumer<Suit, Integer> keyValuePairConsumer) {
        for (final Card card : deck) {
            if (card.getRank().isNumeric()) {
                keyValuePairConsumer.accept(card.getSuit(), card.getRank().getNumericValue());
            }
        }
    }
}
