// Stand-in for the SDN controller's API: alert severities.
package com.hp.sdn;

public enum Severity {
    CRITICAL
}
