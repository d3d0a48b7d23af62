// Library members under the release build's short names (Kotlin standard library), handing on to the real library.
package B0

typealias e_2 = NoWhenBranchMatchedException
