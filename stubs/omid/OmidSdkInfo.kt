// Stand-in for the Open Measurement SDK's version info (the SDK is not available).
package omid

object OmidSdkInfo {
    const val version = "none"
}
