// Stand-in for the SDN controller's API: an installed application.
package com.hp.sdn.app;

public interface Application {

    String id();

    enum State {
        INSTALLING, ENABLING, UPGRADING, RESOLVED, ACTIVE, DISABLING, UNINSTALLING
    }
}
