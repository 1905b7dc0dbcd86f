/*
 * Holds a volatile integer counter that starts at zero.
 */
package ua.obvolor.paging

internal class Generation {
    @Volatile
    var value: Int = 0
}
