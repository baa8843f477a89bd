package com.valbetia.admin

import android.app.Application
import com.valbetia.admin.ledger.AppState

/** Gives the stores their context, whichever screen starts first. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppState.appContext = applicationContext
    }
}
