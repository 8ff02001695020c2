/*
 * Sorts users by their orderMap key, exactly as UserOrderComparatorA does.
 */
package com.veltevik.canteen.ui.screens

import com.veltevik.canteen.data.model.User

// 按orderMap中的排序键比较用户，缺失时按"z"处理
class UserOrderComparatorB<T>(private val orderMap: Map<String, String>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val oa = orderMap[(a as User).id] ?: "z"
        val ob = orderMap[(b as User).id] ?: "z"
        // Keys compare as strings: key "b" precedes a missing user, and key "zz" follows one.
        return compareValues(oa, ob)
    }
}
