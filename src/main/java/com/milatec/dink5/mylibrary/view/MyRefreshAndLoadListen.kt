/*
 * Callbacks that MySmoothRefreshLayout fires when a refresh or load-more begins.
 */
package com.milatec.dink5.mylibrary.view

abstract class MyRefreshAndLoadListen {
    abstract fun refreshStart()

    abstract fun loadMoreStart()
}
