// Stand-in for the SDN controller's API: a source of health that the health service polls.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

public interface HealthMonitorable {

    String id();

    Health health();
}
