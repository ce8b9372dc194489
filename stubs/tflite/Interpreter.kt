// Stand-in for TensorFlow Lite's Interpreter (served only as an Android AAR whose native library
// does not load on the JVM). It runs no model: each output is the mean of one equal slice of the
// input, so one picture always gives one embedding and different pictures differ.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer, options: Options) {
    class Options {
        fun setNumThreads(n: Int) = this
    }

    /** input: a buffer of floats; output: Array<FloatArray> whose first row is filled. */
    fun run(input: Any, output: Any) {
        val inp = input as ByteBuffer
        @Suppress("UNCHECKED_CAST") val out = (output as Array<FloatArray>)[0]
        val per = inp.capacity() / 4 / out.size
        for (k in out.indices) {
            var sum = 0f
            for (i in 0 until per) sum += inp.getFloat((k * per + i) * 4)
            out[k] = sum / per
        }
    }
}
