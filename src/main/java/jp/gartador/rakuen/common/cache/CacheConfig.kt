/*
 * Heap-based cache limits in kilobytes, fixed once when the class loads.
 */
package jp.gartador.rakuen.common.cache

abstract class CacheConfig {

    companion object {
        private val MAX_MEMORY: Long = Runtime.getRuntime().maxMemory() / 1024
        /**
         * A quarter of the heap, so a 262144 KB heap gives 65536.
         */
        private val CACHE_SIZE: Int = (MAX_MEMORY / 4).toInt()

        fun getCacheSizeKb(): Int {
            return CACHE_SIZE
        }

        fun getMaxMemoryKb(): Long {
            return MAX_MEMORY
        }
    }
}
