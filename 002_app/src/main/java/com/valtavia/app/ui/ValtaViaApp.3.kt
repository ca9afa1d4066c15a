package com.valtavia.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.data.CatalogState
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.Favorite
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.LicenseState
import com.valtavia.app.data.WatchProgress
import com.valtavia.app.ui.horizontal.HorizontalHome
import com.valtavia.app.ui.vertical.VerticalHome

/**
 * True when any of the five setup error fields is set. A blank error string still counts as an
 * error here.
 */
private fun getHasErrors(setup: ListSetupState): Boolean =
    setup.serverError != null ||
        setup.codeError != null ||
        setup.usernameError != null ||
        setup.passwordError != null ||
        setup.generalError != null

private fun setupStateOf(
    state: State<ListSetupState>,
): ListSetupState = state.value

private fun licenseStateOf(
    state: State<LicenseState>,
): LicenseState = state.value

private fun overlaysOf(
    state: State<List<Overlay>>,
): List<Overlay> = state.value

private fun appUiStateOf(
    state: State<AppUiState>,
): AppUiState = state.value

private fun overlayProgressOf(
    state: State<Map<String, WatchProgress>>,
): Map<String, WatchProgress> = state.value

private fun overlayFavoritesOf(
    state: State<Map<String, Favorite>>,
): Map<String, Favorite> = state.value

private fun overlayIndexOf(
    state: State<CatalogIndex>,
) = state.value

private fun overlayAccountOf(
    state: State<AccountState>,
) = state.value

private fun overlayUiStateOf(
    state: State<AppUiState>,
) = state.value

private fun overlayMovieDetailsOf(
    state: State<Map<Long, MovieDetailsState>>,
) = state.value

private fun overlaySeriesDetailsOf(
    state: State<Map<Long, SeriesDetailsState>>,
) = state.value

private fun overlayIdentity(
    state: State<DeviceIdentity>,
) = state.value

private fun overlayIdentityState(
    state: State<DeviceIdentity>,
) = state.value

private fun overlayCatalogOf(
    state: State<CatalogState>,
) = state.value

private fun overlayEpgOf(
    state: State<Map<Long, EpgState>>,
) = state.value

// Starts site polling while the lifecycle is started; stops it again on stop or dispose.
private fun startSitePollingOnStart(
    vm: AppViewModel,
    scope: LifecycleStartStopEffectScope,
): LifecycleStopOrDisposeEffectResult {
    // This runs on every start, and the stop callback below runs on every stop. Each start/stop
    // cycle therefore makes one start call and one stop call.
    vm.startSitePolling()
    return scope.onStopOrDispose { vm.stopSitePolling() }
}

/**
 * The same crossfade is used for every page change, whatever the initial and target states.
 */
@Suppress("UNUSED_PARAMETER")
private fun pageTransition(
    scope: AnimatedContentTransitionScope<*>,
): ContentTransform = fadeIn().togetherWith(fadeOut())

private fun clearListErrorsIfAny(
    vm: AppViewModel,
    setup: State<ListSetupState>,
) {
    // clearListErrors is only called when at least one error is present. Otherwise nothing is sent
    // to the view model.
    if (getHasErrors(setupStateOf(setup))) {
        vm.clearListErrors()
    }
}

@Composable
private fun verticalHomeContent(vm: AppViewModel) {
    VerticalHome(vm)
}

@Composable
private fun horizontalHomeContent(vm: AppViewModel) {
    HorizontalHome(vm)
}

@Composable
private fun homeContent(
    top: Overlay?,
    vm: AppViewModel,
    layout: LayoutMode,
    saveable: SaveableStateHolder,
) {
    // The top overlay replaces the home screen entirely, so home leaves composition while an
    // overlay is shown.
    if (top != null) {
        OverlayContent(vm, top, layout)
    } else {
        // The fixed key lets the home screen's saved UI state be restored when it returns after
        // the overlay is closed.
        saveable.SaveableStateProvider("horizontal-home") {
            horizontalHomeContent(vm)
        }
    }
}
