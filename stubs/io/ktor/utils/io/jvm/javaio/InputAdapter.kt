// Stand-in for ktor's InputStream over a byte channel.
package io.ktor.utils.io.jvm.javaio

import io.ktor.utils.io.ByteReadChannel
import java.io.InputStream

class InputAdapter(channel: ByteReadChannel) : InputStream() {
    private val input = channel.toInputStream()
    override fun read() = input.read()
    override fun read(b: ByteArray, off: Int, len: Int) = input.read(b, off, len)
    override fun close() = input.close()
}
