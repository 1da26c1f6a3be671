/*
 * Gathers every id named anywhere in the accounts, in first-seen order, as one array.
 */
package mapreduce.apps.friends.util;

import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;

import java.util.LinkedHashSet;
import java.util.Set;

import mapreduce.apps.friends.core.Account;
import mapreduce.apps.friends.core.AccountId;

public final class MutualFriendsTestUtils {
    private MutualFriendsTestUtils() {
        throw new IntendedForStaticAccessOnlyError();
    }

    /**
     * @return every account's id and every friend id, each once
     */
    public static AccountId[] getUniverseOfIds(final Account[] accounts) {
        // The LinkedHashSet drops duplicates but keeps first-seen order, so an id listed as a
        // friend by many accounts appears once, at the position where it was first met.
        final Set<AccountId> universe = new LinkedHashSet<>();
        for (final Account account : accounts) {
            universe.add(account.getId());
            universe.addAll(account.getFriendIds());
        }
        return universe.toArray(new AccountId[0]);
    }
}
