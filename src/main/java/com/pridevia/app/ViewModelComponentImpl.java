package com.pridevia.app;

import collect.FixedMap;

import java.util.Map;

import util.AppUtils;

public final class ViewModelComponentImpl extends AppViewModelComponent {

    public final DirectorViewModelProvider viewModelProvider;

    public ViewModelComponentImpl(ApplicationComponentImpl applicationComponentImpl, RetainedComponentImpl retainedComponentImpl) {
        this.viewModelProvider = new DirectorViewModelProvider(applicationComponentImpl);
    }

    @Override
    public Map getHiltViewModelMap() {
        // The map's single key string must stay in step with DirectorViewModel's fully qualified
        // name.
        Object[] entries = new Object[]{"com.pridevia.app.ui.director.DirectorViewModel", this.viewModelProvider};
        AppUtils.checkEntryNotNull("com.pridevia.app.ui.director.DirectorViewModel", this.viewModelProvider);
        return FixedMap.create(1, entries, null);
    }

    @Override
    public Map getHiltViewModelAssistedMap() {
        // No view model here uses assisted injection.
        return FixedMap.EMPTY;
    }
}
