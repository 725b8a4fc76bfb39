package com.pridevia.app.ui.director;

/**
 * Hilt key of DirectorViewModel: the class name under which the activity component lists it and
 * the ViewModel component maps its provider.
 */
public final class DirectorViewModel_HiltModules$KeyModule {
    private DirectorViewModel_HiltModules$KeyModule() {
    }

    public static String provide() {
        return "com.pridevia.app.ui.director.DirectorViewModel";
    }
}
