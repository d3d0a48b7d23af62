// Library members under the release build's short names (Kotlin standard library), handing on to the real library.
package w2

/** StringsKt: B0(s, n) = s.take(n), p0(s) = s.isBlank(). */
object f_2 {
    fun B0(s: String, n: Int): String = s.take(n)

    fun p0(s: CharSequence): Boolean = s.isBlank()
}
