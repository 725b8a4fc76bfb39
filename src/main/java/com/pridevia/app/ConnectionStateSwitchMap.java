/*
 * Maps each AndroidActionCamera.ConnectionState ordinal to a fixed case number from 1 to 4. A
 * switch can then index this array with state.ordinal() and still work if the enum's declaration
 * order changes. Each entry is set in its own try, so a constant absent at run time
 * (NoSuchFieldError) is skipped. Its slot, like that of any unlisted state, stays 0.
 */
package com.pridevia.app;

import com.pridevia.app.platform.AndroidActionCamera;

public abstract class ConnectionStateSwitchMap {
    public static final int[] $SwitchMap$com$pridevia$app$platform$AndroidActionCamera$ConnectionState = new int[AndroidActionCamera.ConnectionState.values().length];
    
    static {
        try {
            $SwitchMap$com$pridevia$app$platform$AndroidActionCamera$ConnectionState[AndroidActionCamera.ConnectionState.CONNECTING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pridevia$app$platform$AndroidActionCamera$ConnectionState[AndroidActionCamera.ConnectionState.CONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pridevia$app$platform$AndroidActionCamera$ConnectionState[AndroidActionCamera.ConnectionState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pridevia$app$platform$AndroidActionCamera$ConnectionState[AndroidActionCamera.ConnectionState.DISCONNECTED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
