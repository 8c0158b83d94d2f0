/*
 * A Provider that builds a new AdBlockAllowListStore on every get(). It uses whatever its model,
 * scheduler and logger providers return at that moment, so any reuse must come from a wrapper
 * around it, such as DoubleCheck.
 */
package allowlist;

import javax.inject.Provider;

import adblock.AllowListModel;
import ads.allowlist.AdBlockAllowListStore;
import io.reactivex.Scheduler;
import logging.Logger;

public final class AdBlockAllowListStoreFactory implements Provider<AdBlockAllowListStore> {
    private final Provider<AllowListModel> modelProvider;
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<Logger> loggerProvider;

    public AdBlockAllowListStoreFactory(Provider<AllowListModel> modelProvider, Provider<Scheduler> schedulerProvider, Provider<Logger> loggerProvider) {
        this.modelProvider = modelProvider;
        this.schedulerProvider = schedulerProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public AdBlockAllowListStore get() {
        // The three dependencies are requested in argument order: model, then scheduler, then
        // logger.
        return new AdBlockAllowListStore(modelProvider.get(), schedulerProvider.get(), loggerProvider.get());
    }
}
