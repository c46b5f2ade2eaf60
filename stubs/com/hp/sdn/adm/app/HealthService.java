// Stand-in for the SDN controller's API: the controller's health service.
package com.hp.sdn.adm.app;

public interface HealthService {

    void addHealthMonitor(HealthMonitorable monitor);

    void removeHealthMonitor(String id);
}
