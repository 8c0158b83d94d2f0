/*
 * Shares one factory instance through create, while get makes a new DownloadHandler on every call.
 */
package handler;

import javax.inject.Provider;

public final class DownloadHandlerFactory implements Provider<DownloadHandler> {
    private static final DownloadHandlerFactory INSTANCE =
            new DownloadHandlerFactory();

    public static DownloadHandlerFactory create() {
        return INSTANCE;
    }

    @Override
    public DownloadHandler get() {
        return new DownloadHandler();
    }
}
