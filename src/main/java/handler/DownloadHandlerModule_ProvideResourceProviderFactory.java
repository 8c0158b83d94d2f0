package handler;

import javax.inject.Provider;

public final class DownloadHandlerModule_ProvideResourceProviderFactory implements Provider<DownloadHandler> {
    private static final DownloadHandlerModule_ProvideResourceProviderFactory INSTANCE =
            new DownloadHandlerModule_ProvideResourceProviderFactory();

    public static DownloadHandlerModule_ProvideResourceProviderFactory create() {
        return INSTANCE;
    }

    @Override
    public DownloadHandler get() {
        return new DownloadHandler();
    }
}
