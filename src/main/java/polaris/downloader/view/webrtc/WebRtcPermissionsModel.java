package polaris.downloader.view.webrtc;

/**
 * The WebRTC permissions a page has been given; handed to each tab's chrome client.
 */
public final class WebRtcPermissionsModel {
}
