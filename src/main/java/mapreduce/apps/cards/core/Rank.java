package mapreduce.apps.cards.core;

/**
 * Card ranks with ACE first, so ordinals run from 0 for ACE to 12 for KING.
 */
public enum Rank {
    ACE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING;

    /**
     * @return true for TWO to TEN
     */
    public boolean isNumeric() {
        return this.compareTo(TWO) >= 0 && this.compareTo(TEN) <= 0;
    }

    /**
     * @return 2 to 10 for the numeric ranks
     */
    public int getNumericValue() {
        // Relies on declaration order: TWO has ordinal 1, so it gives 1 + 1 = 2, and TEN gives 9 +
        // 1 = 10.
        return this.ordinal() + 1;
    }
}
