package com.valtavia.app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Synchroniser les stores et remettre la session à zéro au changement de liste.
internal class ActiveListCollector(private val vm: AppViewModel, private val prev: Ref.ObjectRef<String?>) :
    FlowCollector<String?> {
    override suspend fun emit(id: String?) {
        // Both stores switch before any reset, so the reset sees the new list.
        vm.progressStore.switchTo(id); vm.favoritesStore.switchTo(id)
        // The first id after null never resets; only a change between lists does.
        if (prev.element != null && id != prev.element) vm.resetSession()
        prev.element = id
    }
}
