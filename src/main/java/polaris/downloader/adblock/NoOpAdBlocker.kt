/*
 * AdBlocker implementation that holds no state and has no behaviour.
 */
package polaris.downloader.adblock

class NoOpAdBlocker : AdBlocker
