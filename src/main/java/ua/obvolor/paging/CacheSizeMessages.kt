package ua.obvolor.paging

object CacheSizeMessages {
    /**
     * Builds the message reported when [cacheSize] is smaller than the [minimum] required by [name].
     */
    fun cacheSizeMessage(
        cacheSize: Int,
        name: String,
        minimum: Int,
    ): String =
        "cacheSize ($cacheSize) must be >= $name ($minimum): the pager retains only " +
            "+/-cacheSize items around the last accessed key, so a wider preload radius " +
            "fetches data that is discarded on arrival"
}
