package com.valtavia.app.platform

// Pila global LIFO de handlers de "atrás", fuera de la composición.
object DesktopBack {

    class Entry(
        var enabled: Boolean,
        val onBack: () -> Unit,
    )

    /**
     * Insertion order is stack order; disabled entries are skipped, not removed.
     */
    private val handlers = mutableListOf<Entry>()

    internal fun add(entry: Entry) { synchronized(handlers) { handlers.add(entry) } }
    internal fun remove(entry: Entry) { synchronized(handlers) { handlers.remove(entry) } }

    /** ¿Existe al menos un handler habilitado? */
    fun hasHandler(): Boolean = synchronized(handlers) { handlers.any { it.enabled } }

    /**
     * Invoca el último handler habilitado (el más reciente). `false` si no hay ninguno.
     */
    fun dispatch(): Boolean {
        // onBack runs after the lock is released, so it may add or remove entries.
        val top = synchronized(handlers) { handlers.lastOrNull { it.enabled } } ?: return false
        top.onBack()
        return true
    }
}
