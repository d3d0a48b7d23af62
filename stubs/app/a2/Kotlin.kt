// Library members under the release build's short names (Kotlin standard library), handing on to the real library.
// The members a of Unit and d, e of Pair are in stubs/app/com/qualevel/vpn/ShortMembers.kt.
package a2

typealias n_2 = Unit

/** Pair, as the app uses it: a route mode's key and label. */
typealias h_2 = Pair<String, String>
