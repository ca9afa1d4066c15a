/*
 * Declares seven font resources, four Inter and three Sora, each built once on first access by a
 * lazy delegate and exposed as an extension property on Res.font. Each resource holds one item
 * with an empty qualifier set and a path under composeResources, and its id is "font:" plus the
 * file's base name. The file-level opt-in is needed because FontResource and ResourceItem are
 * built through an internal resource API.
 */
@file:OptIn(InternalResourceApi::class)

package com.valtavia.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Lazy, so each resource is created only when its property is first read, and every later read
 * gets that same instance.
 */
private val inter_400Resource by lazy {
      FontResource(id = "font:inter_400", items = setOf(ResourceItem(setOf(), "composeResources/com.valtavia.app.resources/font/inter_400.ttf", -1, -1)))
}

/**
 * Hangs off the empty Res.font object, so callers write Res.font.inter_400.
 */
internal val Res.font.inter_400: FontResource
    get() = inter_400Resource

private val inter_500Resource by lazy {
      FontResource(id = "font:inter_500", items = setOf(ResourceItem(setOf(), "composeResources/com.valtavia.app.resources/font/inter_500.ttf", -1, -1)))
}

internal val Res.font.inter_500: FontResource
    get() = inter_500Resource

private val inter_600Resource by lazy {
      FontResource(id = "font:inter_600", items = setOf(ResourceItem(setOf(), "composeResources/com.valtavia.app.resources/font/inter_600.ttf", -1, -1)))
}

internal val Res.font.inter_600: FontResource
    get() = inter_600Resource

private val inter_700Resource by lazy {
      FontResource(id = "font:inter_700", items = setOf(ResourceItem(setOf(), "composeResources/com.valtavia.app.resources/font/inter_700.ttf", -1, -1)))
}

internal val Res.font.inter_700: FontResource
    get() = inter_700Resource

private val sora_600Resource by lazy {
      FontResource(id = "font:sora_600", items = setOf(ResourceItem(setOf(), "composeResources/com.valtavia.app.resources/font/sora_600.ttf", -1, -1)))
}

internal val Res.font.sora_600: FontResource
    get() = sora_600Resource

private val sora_700Resource by lazy {
      FontResource(id = "font:sora_700", items = setOf(ResourceItem(setOf(), "composeResources/com.valtavia.app.resources/font/sora_700.ttf", -1, -1)))
}

internal val Res.font.sora_700: FontResource
    get() = sora_700Resource

private val sora_800Resource by lazy {
      FontResource(id = "font:sora_800", items = setOf(ResourceItem(setOf(), "composeResources/com.valtavia.app.resources/font/sora_800.ttf", -1, -1)))
}

internal val Res.font.sora_800: FontResource
    get() = sora_800Resource
