/*
 * Turns each friendship into a key that both friends produce. The account and the friend go into
 * an OrderedPair, which sorts them. When both accounts list each other, the key therefore receives
 * exactly two friend sets, which the collector intersects.
 */
package mapreduce.apps.friends.studio;

import edu.dalremex.cse231s.util.OrderedPair;

import java.util.Set;
import java.util.function.BiConsumer;

import mapreduce.apps.friends.core.Account;
import mapreduce.apps.friends.core.AccountId;
import mapreduce.framework.core.Mapper;

/**
 * Emits (the pair of the account and the friend, the account's friends) for each friend.
 */
public class MutualFriendsMapper implements Mapper<Account, OrderedPair<AccountId>, Set<AccountId>> {
    @Override
    public void map(final Account account, final BiConsumer<OrderedPair<AccountId>, Set<AccountId>> keyValuePairConsumer) {
        for (final AccountId friendId : account.getFriendIds()) {
            // Example: account 1 with friends {2, 3} emits ((1, 2), {2, 3}) and ((1, 3), {2, 3}).
            keyValuePairConsumer.accept(new OrderedPair<>(account.getId(), friendId), account.getFriendIds());
        }
    }
}
