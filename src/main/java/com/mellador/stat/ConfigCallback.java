/*
 * Receives the merged OtherConfig when SdkConfigManager reports that loading is done.
 */
package com.mellador.stat;

import com.mellador.common.bean.OtherConfig;

public interface ConfigCallback {

    void onConfigLoaded(OtherConfig otherConfig);
}
