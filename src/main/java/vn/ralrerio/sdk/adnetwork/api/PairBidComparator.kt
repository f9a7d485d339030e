/*
 * Orders endpoint-bid pairs by bid price in descending order, so the highest bid sorts first.
 */
package vn.ralrerio.sdk.adnetwork.api

import vn.ralrerio.sdk.adnetwork.models.bid.Bid

class PairBidComparator : Comparator<Pair<String, Bid>> {
    override fun compare(left: Pair<String, Bid>, right: Pair<String, Bid>): Int {
        return compareValues(right.second.price, left.second.price)
    }
}
