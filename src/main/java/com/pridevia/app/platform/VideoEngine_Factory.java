package com.pridevia.app.platform;

/**
 * Factory for {@link VideoEngine}. Zero-arg ctor; {@link #create()} returns
 * the shared instance kept in {@link InstanceHolder}.
 */
public final class VideoEngine_Factory implements dagger.internal.Factory<VideoEngine> {

    public static VideoEngine_Factory create() {
        // The factory is shared, but get still returns a new VideoEngine on every call.
        return InstanceHolder.getInstance();
    }

    public static VideoEngine newInstance() {
        return new VideoEngine();
    }

    @Override
    public VideoEngine get() {
        return newInstance();
    }

    public static final class InstanceHolder {
        private static final VideoEngine_Factory INSTANCE = new VideoEngine_Factory();

        public static VideoEngine_Factory getInstance() {
            return INSTANCE;
        }

        private InstanceHolder() {
        }
    }
}
