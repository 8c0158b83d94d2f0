package polaris.downloader.view.webrtc;

import javax.inject.Provider;

public final class WebRtcPermissionsModelFactory implements Provider<WebRtcPermissionsModel> {
    private static final WebRtcPermissionsModelFactory INSTANCE = new WebRtcPermissionsModelFactory();

    public static WebRtcPermissionsModelFactory create() {
        return INSTANCE;
    }

    @Override
    public WebRtcPermissionsModel get() {
        return new WebRtcPermissionsModel();
    }
}
