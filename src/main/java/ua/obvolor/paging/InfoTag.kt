/*
 * Singleton object exposing one fixed tag string through its tag property.
 */
package ua.obvolor.paging

object InfoTag {
    val tag: String = "Info"
}
