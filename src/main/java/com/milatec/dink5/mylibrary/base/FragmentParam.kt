/*
 * Mutable settings BaseActivity reads to show a fragment; by default it adds without a back stack
 * and leaves the other fields unset.
 */
package com.milatec.dink5.mylibrary.base

/**
 * What BaseActivity needs to show a fragment: ADD adds it once and then hides/shows it, REPLACE
 * replaces the container content.
 */
class FragmentParam {
    var cls: Class<*>? = null
    var data: Any? = null
    var tag: String? = null
    var Id: String? = null
    var addToBackStack = false
    var type = TYPE.ADD

    enum class TYPE { ADD, REPLACE }
}
