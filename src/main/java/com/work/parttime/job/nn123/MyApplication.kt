/*
 * Initialises xUtils, which every x.app(), x.http() and x.image() call depends on.
 */
package com.work.parttime.job.nn123

import android.app.Application
import org.xutils.x

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        x.Ext.init(this)
    }
}
