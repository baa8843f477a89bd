/*
 * Renders a back-arrow icon button that sends each tap to the onBack callback given at
 * construction, so the caller decides what going back does.
 */
package com.valbetia.admin.ledger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class ProfitEstimatorNavIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
        }
    }
}
