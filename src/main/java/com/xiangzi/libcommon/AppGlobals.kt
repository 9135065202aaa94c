/*
 * Gives library code the process's Application through reflection, so it can be called from
 * anywhere without being handed a Context.
 */
package com.xiangzi.libcommon

import android.app.Application

object AppGlobals {

    /**
     * The running process's Application, read from the framework's ActivityThread, so no set-up
     * call is needed.
     */
    fun getApplication(): Application {
        return Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
    }

}
