package com.hp.sdn.app.sentinel.debmgr;

/* Debian Manager Runtime Status */

public interface DebStatus {
}
