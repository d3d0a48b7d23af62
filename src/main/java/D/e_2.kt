package D

import androidx.compose.runtime.Composer

/** Helpers the release build made out of code that the compiled screens repeat. */
object e_2 {
    /** Writes a layout node's compound key hash: stored in the slot, then applied to the node. */
    fun <T> q(value: Int, composer: Composer, hash: Int, block: T.(Int) -> Unit) {
        composer.updateRememberedValue(value)
        composer.apply(hash, block)
    }

    /** Closes the node (or group) just ended, opens the group with key, and returns the value remembered there. */
    fun g(composer: Composer, isNode: Boolean, key: Int): Any? {
        if (isNode) composer.endNode() else composer.endReplaceGroup()
        composer.startReplaceGroup(key)
        return composer.rememberedValue()
    }

    /** "$s1$a$s2$b", e.g. "設備 1/3". */
    fun h(a: Int, b: Int, s1: String, s2: String): String = s1 + a + s2 + b

    /** "$s$n", e.g. "可用節點 · 5". */
    fun j(s: String, n: Int): String = s + n
}
