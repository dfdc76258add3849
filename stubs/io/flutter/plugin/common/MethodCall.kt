/*
 * Stand-in for Flutter's embedding (not served here): a method name and its arguments, a map or a
 * single value.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
