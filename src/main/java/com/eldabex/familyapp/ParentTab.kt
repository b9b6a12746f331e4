/*
 * Lists the four parent tabs, each carrying its Arabic display label.
 */
package com.eldabex.familyapp

internal enum class ParentTab(val label: String) {
    Home("الرئيسية"),
    Children("أبنائي"),
    Transport("النقل"),
    Settings("الملف الشخصي"),
}
