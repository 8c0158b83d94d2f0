package adblock

/**
 * One site on the ad-block allow list.
 */
data class AllowListEntry(val domain: String)
