package app.adconfig

class AdConstants {
    enum class MediaType {
        ALL, VIDEO, IMAGE
    }

    companion object {
        /**
         * JvmStatic also exposes retryDelays as a static getter to Java callers.
         */
        @JvmStatic
        val retryDelays: IntArray = intArrayOf(20, 40, 90, 150)
    }
}
