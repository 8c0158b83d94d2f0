/*
 * Provider that builds a new AllowListModel from the current Application on every get(), so each
 * call returns a separate instance.
 */
package repository;

import android.app.Application;

import javax.inject.Provider;

import adblock.AllowListModel;

public final class AllowListModelFactory implements Provider<AllowListModel> {
    private final Provider<Application> applicationProvider;

    public AllowListModelFactory(Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public AllowListModel get() {
        return new AllowListModel(applicationProvider.get());
    }
}
