/*
 * Holds a UI snapshot as one immutable value; with all defaults it starts on Route.Loading, with
 * no saved lists and no layout chosen.
 */
package com.valtavia.app.ui

import com.valtavia.app.data.AppPrefs
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.SavedList
import com.valtavia.app.device.DeviceKind

/**
 * deviceKind is private, yet it still counts in equals and copy.
 */
data class AppUiState(
    val route: Route = Route.Loading,
    private val deviceKind: DeviceKind = DeviceKind.Phone,
    val layoutMode: LayoutMode? = null,
    val changingLayout: Boolean = false,
    val savedList: SavedList? = null,
    val lists: List<SavedList> = emptyList(),
    val listForm: ListForm? = null,
    val prefs: AppPrefs = AppPrefs(),
    val parentalUnlocked: Boolean = false,
)
