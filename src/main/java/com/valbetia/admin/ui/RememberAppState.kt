package com.valbetia.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valbetia.admin.MainActivity
import com.valbetia.admin.ledger.AppState

/** The app-wide state, shared by every screen. */
@Composable
fun rememberAppState(): AppState = remember { MainActivity.appState }
