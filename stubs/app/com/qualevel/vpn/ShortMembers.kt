// Library members under the release build's short names, handing on to the real library: the members the app's
// files call on library objects (K.p_2 = the composer, v.g_2 = the lazy list scope). Kotlin cannot add members
// to library classes, so they are extensions here, in the app's package, where its files see them.
@file:JvmName("ShortMembersKt")

package com.qualevel.vpn

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.InternalComposeApi

// Composer (ComposerImpl)

/** skipping */
internal fun Composer.x(): Boolean = skipping

/** skipToGroupEnd() */
internal fun Composer.N() = skipToGroupEnd()

/** startReplaceGroup(key) */
internal fun Composer.S(key: Int) = startReplaceGroup(key)

/** end(isNode): endNode() for a node, endReplaceGroup() for a group opened by S. */
internal fun Composer.p(isNode: Boolean) = if (isNode) endNode() else endReplaceGroup()

/** rememberedValue() */
internal fun Composer.H(): Any? = rememberedValue()

/** updateRememberedValue(value) */
internal fun Composer.c0(value: Any?) = updateRememberedValue(value)

/** changedInstance(value) */
internal fun Composer.i(value: Any?): Boolean = changedInstance(value)

/** changed(value) */
internal fun Composer.g(value: Any?): Boolean = changed(value)

/** compoundKeyHash */
@OptIn(InternalComposeApi::class)
internal val Composer.P: Int get() = compoundKeyHash

/** currentCompositionLocalMap */
internal fun Composer.m(): CompositionLocalMap = currentCompositionLocalMap

/** startReusableNode() */
internal fun Composer.V() = startReusableNode()

/** inserting */
internal val Composer.O: Boolean get() = inserting

/** createNode(factory) */
internal fun <T> Composer.l(factory: () -> T) = createNode(factory)

/** useNode() */
internal fun Composer.f0() = useNode()

/** applier */
internal val Composer.a: Applier<*> get() = applier

// LazyListScope (LazyListIntervalContent): a = its interval list

internal val LazyListScope.a: v.IntervalList get() = v.IntervalList(this)
