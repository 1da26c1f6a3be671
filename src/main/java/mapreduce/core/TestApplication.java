/*
 * Names the applications that the mapper and collector factories switch on.
 */
package mapreduce.core;

public enum TestApplication {
    CARDS, CHOLERA, TWELVE_MER, WORD_COUNT, MUTUAL_FRIENDS
}
