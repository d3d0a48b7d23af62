// Library members under the release build's short names (Kotlin function types), handing on to the real library.
package o2

typealias a_2 = () -> Any?
typealias e_2 = (Any?, Any?) -> Any?
typealias f_2 = (Any?, Any?, Any?) -> Any?

/** a_2 { ... }: the function itself, as an a_2. */
fun a_2(block: () -> Any?): a_2 = block
