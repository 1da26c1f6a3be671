/*
 * The four suits, which CardMapper uses as map keys.
 */
package mapreduce.apps.cards.core;

public enum Suit {
    CLUBS, DIAMONDS, HEARTS, SPADES
}
