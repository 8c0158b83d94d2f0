// Stand-in for the ad SDK's marker interface of its utility objects (the SDK is not available).
package utility

interface Utility
