/*
 * Distinguishes movie from episode progress entries.
 */
package com.valtavia.app.data

/**
 * WatchProgress keys embed these names lowercased, so renaming a constant changes saved keys.
 */
enum class WatchKind { Movie, Episode }
