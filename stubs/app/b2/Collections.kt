// Library members under the release build's short names (Kotlin standard library), handing on to the real library.
package b2

/** CollectionsKt: B(elements) = listOf(elements). */
object p_2 {
    fun <T> B(vararg elements: T): List<T> = listOf(*elements)
}
