package com.valtavia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.LicenseState
import com.valtavia.app.platform.BackHandler
import com.valtavia.app.platform.PlatformActions
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.horizontal.HorizontalScale
import com.valtavia.app.ui.onboarding.LayoutChoiceScreen
import com.valtavia.app.ui.onboarding.ListSetupScreen
import com.valtavia.app.ui.onboarding.TermsScreen
import com.valtavia.app.update.UpdateDialog

@Composable
fun ValtaViaApp(vm: AppViewModel, platform: PlatformActions) {
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    // This when must cover every AppRoute, so any new AppRoute value needs its own Route branch
    // here.
    val route = when (uiState.route) {
        AppRoute.Loading -> Route.Loading
        AppRoute.LayoutChoice -> Route.LayoutChoice
        AppRoute.Terms -> Route.Terms
        AppRoute.ListSetup -> Route.ListSetup
        AppRoute.Home -> Route.Home
    }

    // Keyed on the request, so each new request opens the player once. It is consumed right away
    // so a later relaunch of this effect does not open the player again. When it resets to null
    // the effect reruns, and the let does nothing.
    LaunchedEffect(uiState.playerRequest) {
        uiState.playerRequest?.let { req ->
            vm.openPlayer(req.client, req.content)
            vm.consumePlayerRequest()
        }
    }

    // On assombrit légèrement le fond uniquement quand un mode (fenêtre réduite/mini-player) est actif
    val dimension by animateFloatAsState(
        targetValue = if (uiState.isWindowed) 0.4f else 0f,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing),
        label = "dimension",
    )

    Box(Modifier.fillMaxSize().background(FpColors.background)) {
        FpBackground()

        // animateContentSize : quand la fenêtre se réduit, le contenu se remonte/se centre en douceur
        // au lieu d'être brutalement tronqué (on garde la même Box, on ne transite QUE quand une
        // fenêtre apparaît/disparaît).
        AnimatedContent(
            targetState = route,
            transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(200)) },
            label = "route",
            modifier = Modifier.animateContentSize(spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow)),
        ) { screen ->
            when (screen) {
                // While loading, only the background is shown.
                Route.Loading -> FpBackground {}

                Route.LayoutChoice -> {
                    // « ← Retour » n’apparaît qu’en changement de mode depuis l’accueil,
                    // pas au premier démarrage.
                    if (uiState.changingLayout) {
                        // Back is only handled here when changing mode. On first launch this
                        // screen gets no back handling of its own.
                        BackHandler { vm.backFromLayout() }
                    }
                    LayoutChoiceScreen(
                        selected = uiState.layoutMode,
                        changing = uiState.changingLayout,
                        onSelect = vm::selectLayout,
                        onConfirm = vm::confirmLayout,
                    )
                }

                Route.Terms -> TermsScreen(onAccept = vm::acceptTerms)

                Route.ListSetup -> {
                    val setup by vm.listSetup.collectAsStateWithLifecycle()
                    val form = uiState.listForm
                    // « Retour » n’est géré qu’en mode formulaire (ajout/édition) ;
                    // au premier démarrage (pas de formulaire) Retour n’a pas d’objet.
                    if (form != null) BackHandler { vm.backFromListForm() }
                    ListSetupScreen(
                        state = setup,
                        onSubmit = vm::validateList,
                        onSaveDraft = vm::saveListDraft,
                        onClear = { vm.clearList(setup) },
                        accessCodeAvailable = vm.accessCodeAvailable,
                        onOpenAccessCode = if (form != null) vm::openAccessCode else null,
                        existing = (form as? ListForm.Edit)?.list,
                        prefilledAccessCode = (form as? ListForm.Add)?.withCode ?: false,
                        siteUrl = vm.siteUrl,
                        deviceIdentity = vm.deviceIdentity.collectAsStateWithLifecycle().value,
                    )
                }

                Route.Home -> {
                    val license by vm.license.collectAsStateWithLifecycle()
                    val locked = license as? LicenseState.Locked
                    // While the license is locked, the whole home branch is left out of the
                    // composition. That includes the sync, the offline load and the update dialog
                    // below.
                    if (locked != null) {
                        // Licence verrouillée : écran de blocage à la place de l’accueil.
                        val identity by vm.deviceIdentity.collectAsStateWithLifecycle()
                        LockedScreen(
                            reason = locked,
                            identity = identity,
                            siteUrl = vm.siteUrl,
                            accessCodeAvailable = vm.accessCodeAvailable,
                            onUnlock = vm::openUnlock,
                            onAccessCode = vm::openAccessCode,
                            onClose = platform::closeApp,
                        )
                    } else {
                    val overlays by vm.overlays.collectAsStateWithLifecycle()
                    // Préserve l’état (positions de défilement) des écrans de l’accueil
                    val saveable = rememberSaveableStateHolder()

                    // Runs when Home is first shown and again each time savedList changes, so the
                    // license follows the saved list.
                    LaunchedEffect(uiState.savedList) { vm.syncLicense() }

                    // Keyed on Unit, so it runs each time this branch enters the composition. That
                    // includes returning from the locked screen, not only app start.
                    LaunchedEffect(Unit) { vm.loadOffline() }

                    // Modale « mise à jour disponible / installation » — commune aux deux modes.
                    UpdateDialog(vm.updater)

                    // With no layout chosen yet, Horizontal is used.
                    val layout = uiState.layoutMode ?: LayoutMode.Horizontal
                    // The last overlay is the top of the stack. An empty stack gives null, which
                    // shows the home screens.
                    val currentOverlay = overlays.lastOrNull()

                    // ====================================================================
                    // ROUTAGE STRICT : Le Player a la priorité totale sur toute l'interface
                    // ====================================================================
                    if (currentOverlay is Overlay.Player) {
                        // The player is drawn outside HorizontalScale and ahead of the layout
                        // check, so it replaces everything in both layouts.
                        OverlayContent(vm, currentOverlay, layout)
                    } else if (layout == LayoutMode.Vertical) {
                        // Verticale : Home ou Overlays (sauf Player traité au-dessus)
                        if (currentOverlay != null) {
                            OverlayContent(vm, currentOverlay, layout)
                        } else {
                            // Uses a separate key from the horizontal catalog, so the two layouts
                            // never share saved scroll state.
                            saveable.SaveableStateProvider("vertical-home") {
                                VerticalHome(vm)
                            }
                        }
                    } else {
                        HorizontalScale {
                            Box(Modifier.fillMaxSize()) {
                                // Le Catalogue sert de fond persistant (Home for Horizontal).
                                if (currentOverlay == null) {
                                    // While an overlay is shown, the catalog leaves the
                                    // composition. The holder keeps its saved state under this key
                                    // and restores it once the overlay stack is empty again.
                                    saveable.SaveableStateProvider("horizontal-catalog") {
                                        Row(
                                            Modifier
                                                .fillMaxSize()
                                                .padding(FpDimens.HorizontalContentPaddingH),
                                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            MinimalCatalog(vm)
                                            Carousel(vm)
                                            SideList(vm)
                                            SideNews(vm)
                                            CentersInfluence(vm)
                                        }
                                    }
                                }
                                // On affiche TOUT OverlayContent (Player, Station, etc.)
                                // Le cas Player est déjà filtré plus haut.
                                if (currentOverlay != null) {
                                    OverlayContent(vm, currentOverlay, layout)
                                }
                            }
                        }
                    }
                    }
                }
            }
        }

        // Voile final pour la profondeur
        if (dimension > 0f) {
            // Drawn last so the veil covers every route and overlay. It fades from 0 to 0.4 over
            // 800 ms when windowed, and is left out entirely at 0.
            Box(Modifier.fillMaxSize().background(FpColors.background.copy(alpha = dimension)))
        }
    }
}
