package com.hp.sdn.app.sentinel.notif.impl;

import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.notif.NotificationService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component that raises the app's alerts by writing them, with their severity, to the log.
 */
@Component
@Service
public class NotificationManager implements NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

    @Override
    public void alertLog(String message, Severity severity) {
        // Only CRITICAL goes to error level; every other severity, and null, is logged as a
        // warning.
        if (severity == Severity.CRITICAL)
            log.error("Alert {}: {}", severity, message);
        else
            log.warn("Alert {}: {}", severity, message);
    }
}
