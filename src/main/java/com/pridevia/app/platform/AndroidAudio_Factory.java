package com.pridevia.app.platform;

/**
 * Factory for {@link AndroidAudio}. Holds no dependencies; {@link #create()}
 * returns the shared instance kept in {@link InstanceHolder}.
 */
public final class AndroidAudio_Factory implements dagger.internal.Factory<AndroidAudio> {

    public static AndroidAudio_Factory create() {
        // Always the same factory instance, yet get still builds a new AndroidAudio on every call.
        return InstanceHolder.getInstance();
    }

    public static AndroidAudio newInstance() {
        return new AndroidAudio();
    }

    @Override
    public AndroidAudio get() {
        return newInstance();
    }

    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, which happens on the first getInstance
         * call.
         */
        private static final AndroidAudio_Factory INSTANCE = new AndroidAudio_Factory();

        public static AndroidAudio_Factory getInstance() {
            return INSTANCE;
        }

        private InstanceHolder() {
        }
    }
}
