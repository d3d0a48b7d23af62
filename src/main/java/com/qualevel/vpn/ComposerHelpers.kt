package com.qualevel.vpn

import androidx.compose.runtime.Composer

/** Writes a layout node's compound key hash: stored in the slot, then applied to the node. */
fun <T> setCompositeKeyHash(composer: Composer, hash: Int, block: T.(Int) -> Unit) {
    composer.updateRememberedValue(hash)
    composer.apply(hash, block)
}

/** Closes the node (or group) just ended, opens the group with key, and returns the value remembered there. */
fun endThenRememberedValue(composer: Composer, isNode: Boolean, key: Int): Any? {
    if (isNode) composer.endNode() else composer.endReplaceGroup()
    composer.startReplaceGroup(key)
    return composer.rememberedValue()
}
