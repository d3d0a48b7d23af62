// Library members under the release build's short names (Compose foundation's lazy list), handing on to the real
// library.
package A

/** LazyListInterval(key, type, item), internal to foundation: the arguments of one LazyListScope.items(...) call. */
class l0_2(val key: ((Int) -> Any?)?, val type: (Int) -> Any?, val item: Any)
