// Stand-in for the Flutter engine's MethodCall: a method name and its arguments, a map for named ones.
package io.flutter.plugin.common

/**
 * Non-map arguments give null here, where Flutter's MethodCall throws ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
