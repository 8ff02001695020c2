/*
 * Sorts users by the string key that orderMap holds for each id.
 */
package com.veltevik.canteen.ui.screens

import com.veltevik.canteen.data.model.User

class UserOrderComparatorA<T>(private val orderMap: Map<String, String>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val oa = orderMap[(a as User).id] ?: "z"
        val ob = orderMap[(b as User).id] ?: "z"
        // Equal keys, including two missing ones, return 0.
        return compareValues(oa, ob)
    }
}
