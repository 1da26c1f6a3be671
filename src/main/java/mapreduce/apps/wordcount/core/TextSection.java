/*
 * Holds one piece of text and splits it into words at runs of other characters.
 */
package mapreduce.apps.wordcount.core;

/**
 * A line of text.
 */
public final class TextSection {
    private final String text;

    public TextSection(final String text) {
        this.text = text;
    }

    /**
     * @return the words, split where a character is not a letter, digit or apostrophe; the first
     *         is empty when the text starts with such a character
     */
    public String[] getWords() {
        // Example: "Don't stop" gives ["Don't", "stop"]. split drops trailing empty strings.
        return this.text.split("[^\\p{L}\\p{Nd}']+");
    }
}
