/*
 * An account's id and the ids of its friends. The set is kept as given, not copied, and
 * MutualFriendsMapper emits it as the value for each friendship.
 */
package mapreduce.apps.friends.core;

import java.util.Set;

public final class Account {
    private final AccountId id;
    private final Set<AccountId> friendIds;

    public Account(final AccountId id, final Set<AccountId> friendIds) {
        this.id = id;
        this.friendIds = friendIds;
    }

    public AccountId getId() {
        return this.id;
    }

    public Set<AccountId> getFriendIds() {
        return this.friendIds;
    }
}
