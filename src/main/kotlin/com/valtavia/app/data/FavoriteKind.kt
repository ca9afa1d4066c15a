/*
 * Names the kinds of item a user can mark as a favorite.
 */
package com.valtavia.app.data

/**
 * Renaming an entry changes the lowercased prefix that Favorite.keyOf builds into each key.
 */
enum class FavoriteKind { Channel, Movie, Series }
