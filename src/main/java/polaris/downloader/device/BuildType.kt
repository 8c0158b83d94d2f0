/*
 * Two-constant enum that names a build as either debug or release.
 */
package polaris.downloader.device

enum class BuildType {
    DEBUG,
    RELEASE
}
