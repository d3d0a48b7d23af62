// Library members under the release build's short names (Compose foundation's lazy layout), handing on to the real
// library.
package w

/** IntervalList.Interval(startIndex, size, value), whose constructor is internal to foundation. */
class i_2(val startIndex: Int, val size: Int, val value: A.l0_2)
