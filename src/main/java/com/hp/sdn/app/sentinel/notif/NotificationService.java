package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.Severity;

/* Raises the app's alerts */

public interface NotificationService {

    /**
     * Raises one alert; how each severity is shown is left to the implementation.
     */
    void alertLog(String message, Severity severity);
}
