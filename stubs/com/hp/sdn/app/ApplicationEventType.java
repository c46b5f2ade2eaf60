// Stand-in for the SDN controller's API: application lifecycle event types.
package com.hp.sdn.app;

public enum ApplicationEventType {
    INSTALLING, ENABLING, UPGRADING, DISABLING, UNINSTALLING
}
