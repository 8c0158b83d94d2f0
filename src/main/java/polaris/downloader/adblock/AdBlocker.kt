/*
 * Marker interface with no members, implemented by HostsAdBlocker and NoOpAdBlocker.
 */
package polaris.downloader.adblock

interface AdBlocker
