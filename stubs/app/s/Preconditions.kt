// Library members under the release build's short names (Compose foundation), handing on to the real library.
package s

/** throwIllegalArgumentException(message), internal to foundation. */
object a_2 {
    fun a(message: String): Nothing = throw IllegalArgumentException(message)
}
