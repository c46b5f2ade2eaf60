// Stand-in for the SDN controller's API: the controller's application service.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;

import java.io.File;

public interface AppService {

    Application.State state(String appId);

    File getAppUnzipDir(String appId, String version);

    void addAppEventListener(AppEventListener listener);

    void removeAppEventListener(AppEventListener listener);
}
