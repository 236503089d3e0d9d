/*
 * A mutable box for any nullable value, read back with a cast.
 */
package app.util

class ValueHolder(var value: Any?)
