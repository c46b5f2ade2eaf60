// Stand-in for the SDN controller's API: the controller's shared task scheduler.
package com.hp.sdn.adm;

import java.util.concurrent.ScheduledFuture;

import javax.measure.Measure;
import javax.measure.quantity.Duration;

public interface TaskExecutorService {

    ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Measure<Duration> initialDelay, Measure<Duration> delay);
}
