package ads.allowlist

/**
 * The ad-block allow list, as the web client is given it.
 */
interface AllowListRepository
