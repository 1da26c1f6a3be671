/*
 * Wraps an int id with value equality, numeric ordering and a "#"-prefixed text form. Ids can
 * therefore serve as set members, as sorted keys and as the parts of an OrderedPair.
 */
package mapreduce.apps.friends.core;

public final class AccountId implements Comparable<AccountId> {
    private final int id;

    public AccountId(final int id) {
        this.id = id;
    }

    @Override
    public int compareTo(final AccountId other) {
        return Integer.compare(this.id, other.id);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof AccountId && ((AccountId) other).id == this.id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.id);
    }

    @Override
    public String toString() {
        return "#" + this.id;
    }
}
