package com.eldabex.familyapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each property holds one composable lambda as a singleton, so the same instance is reused on
 * every composition.
 */
internal object ComposableSingletons {
    internal object SelectLocationScreenKt {
        /**
         * Placeholder text for the search field; the visible string passes through parentCopy
         * before display.
         */
        internal val lambda613359457: @Composable () -> Unit = {
            Text(com.eldabex.familyapp.parentCopy("ابحث عن مكان أو عنوان"))
        }

        internal val lambda1376100584: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = com.eldabex.familyapp.parentCopy("رجوع"),
            )
        }

        /**
         * The clear button announces itself to accessibility services through this description,
         * unlike the decorative search icon.
         */
        internal val lambda1616842878: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = com.eldabex.familyapp.parentCopy("مسح البحث"),
            )
        }

        /**
         * A null contentDescription makes accessibility services skip this icon.
         */
        internal val lambda1870040638: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.Search, contentDescription = null)
        }
    }

    internal object TransportPointComponentsKt {
        /**
         * Declared with a RowScope receiver, so it can only be invoked as content inside a
         * Row-based slot.
         */
        internal val lambda64966176: @Composable RowScope.() -> Unit = {
            Text(com.eldabex.familyapp.parentCopy("طلب تعديل الموقع"))
        }
    }
}
