// Library members under the release build's short names (Compose foundation layout), handing on to the real library.
package u

/** throwIllegalArgumentException(message), internal to foundation-layout. */
object a_2 {
    fun a(message: String): Nothing = throw IllegalArgumentException(message)
}
