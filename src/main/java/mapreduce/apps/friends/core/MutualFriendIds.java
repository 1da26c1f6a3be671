/*
 * Result value of the mutual-friends reduction, compared and hashed by its id set.
 */
package mapreduce.apps.friends.core;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The ids of the friends that two accounts share.
 */
public final class MutualFriendIds {
    /**
     * Shared empty result. Because equals compares sets, any instance built with an empty set
     * equals it.
     */
    private static final MutualFriendIds NULL_INSTANCE = new MutualFriendIds(Collections.emptySet());

    private final Set<AccountId> ids;

    public MutualFriendIds(final Set<AccountId> ids) {
        this.ids = ids;
    }

    /**
     * @return the one value for "no mutual friends"
     */
    public static MutualFriendIds getNullInstance() {
        return NULL_INSTANCE;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof MutualFriendIds && ((MutualFriendIds) other).ids.equals(this.ids);
    }

    @Override
    public int hashCode() {
        return this.ids.hashCode();
    }

    @Override
    public String toString() {
        // Copies the ids into a TreeSet so they print in ascending order whatever kind of set was
        // given, keeping the output stable from run to run.
        return new TreeSet<>(this.ids).toString();
    }
}
