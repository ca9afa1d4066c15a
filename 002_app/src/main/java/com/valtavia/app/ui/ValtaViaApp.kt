package com.valtavia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtavia.app.platform.LocalPlatformActions

@Composable
@Suppress("LongMethod")
fun ValtaViaApp(vm: AppViewModel) {
    // Collection pauses while the lifecycle is below STARTED.
    val state = vm.uiState.collectAsStateWithLifecycle()

    // Runs on every lifecycle start and disposes on stop; keying on vm restarts it when the view
    // model changes.
    LifecycleStartEffect(vm) {
        startEffectResult(vm, this)
    }

    // Site messages from the view model are handed to the platform actions.
    val platform = LocalPlatformActions.current
    LaunchedEffect(vm) {
        vm.siteMessages.collect(SiteMessageCollector(platform))
    }

    // Switches the screen content by route.
    AnimatedContent(
        targetState = state.value.route,
        transitionSpec = { contentTransform(this) },
        label = "route",
    ) { route ->
        routeContent(vm, platform, state, this, route)
    }
}
