// Library members under the release build's short names (Kotlin standard library), handing on to the real library.
// The member a of Unit is in stubs/app/com/qualevel/vpn/ShortMembers.kt.
package a2

typealias n_2 = Unit
