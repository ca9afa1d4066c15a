package com.valtavia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.AppLanguage
import com.valtavia.app.i18n.I18n
import com.valtavia.app.player.Playable
import com.valtavia.core.catalog.LiveChannel

@Composable
private fun recomposeValtaViaApp(vm: AppViewModel) {
    ValtaViaApp(vm = vm)
}

private fun playLiveChannel(vm: AppViewModel, channel: LiveChannel) {
    vm.play(Playable.Live(channel))
}

// Marks the site as waiting while the effect is active and clears it on dispose.
private fun siteWaitingEffect(vm: AppViewModel, scope: DisposableEffectScope): DisposableEffectResult {
    vm.setSiteWaiting(true)
    // Its result is what the effect returns; the cleanup also runs before a restart, so every true
    // is paired with a false.
    return scope.onDispose {
        vm.setSiteWaiting(false)
    }
}

private fun activateSavedList(vm: AppViewModel, list: SavedList) {
    // Only the list id reaches the view model.
    vm.activateList(list.id)
}

private fun renameSavedList(vm: AppViewModel, list: SavedList, name: String) {
    vm.renameList(list.id, name)
}

private fun setAppLanguage(language: AppLanguage) {
    // Language goes to the I18n object, not the view model, so no vm is needed.
    I18n.set(language)
}

@Composable
private fun recomposeOverlayContent(vm: AppViewModel, overlay: Overlay, layout: LayoutMode) {
    OverlayContent(vm = vm, overlay = overlay, layout = layout)
}
