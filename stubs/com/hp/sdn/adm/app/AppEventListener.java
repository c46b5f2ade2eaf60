// Stand-in for the SDN controller's API: receives application lifecycle events.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;

public interface AppEventListener {

    void handleAppEvent(ApplicationEventType event, Application app);
}
