/*
 * Tests DebManager by binding each instance to its own ControllerStandIn, swapping its dpkg and
 * daemon check commands for fixed ones, then checking what the controller recorded: admin
 * requests, event listeners and health monitors, plus the alerts the notification lambda collects.
 * Each test calls activate and then reads the requests, listeners and monitors that activate left
 * registered, or fires app events or calls deactivate and reads them again. Every controller made
 * through controller() is tracked so that stopControllers can shut its scheduler down after the
 * test.
 */
package com.hp.sdn.app.sentinel.debmgr.impl;

import com.hp.sdn.app.Application.State;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.misc.ResponseData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/* Each job of DebManager, wired through the stand-in controller as the start does */

public class DebManagerTest {

    private static final String DEB = "np-service_1.5.4.30_amd64.deb";
    /**
     * ControllerStandIn records an upload as the file name plus the byte count, and shipDeb writes
     * exactly 3 bytes.
     */
    private static final String UPLOAD = DEB + " (3 bytes)";
    /**
     * These are the exact JSON bodies the controller must record, so the text DebManager sends has
     * to match them character for character, spaces included.
     */
    private static final String INSTALL = "{\"action\": \"install\", \"name\": \"" + DEB + "\"}";
    private static final String EXEC = "{\"action\": \"exec\", \"name\": \"startDaemon\"}";
    private static final String UNINSTALL = "{\"action\": \"uninstall\", \"name\": \"np-service\"}";
    /**
     * The first names dpkg itself, which any host with dpkg has installed; the second names a
     * package taken to be absent, so the package check passes or fails on such a host.
     */
    private static final String PACKAGE_PRESENT = "dpkg -l dpkg";
    private static final String PACKAGE_MISSING = "dpkg -l no-such-package-anywhere";
    /**
     * The first prints a number and the second exits with no output; the tests use them as daemon
     * up and daemon down.
     */
    private static final String[] DAEMON_UP = {"echo", "4242"};
    private static final String[] DAEMON_DOWN = {"true"};

    /**
     * The folder root is both the apps folder, holding each app's unzip folder, and the parent of
     * the controller's uploads folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The install monitor adds alerts from the executor thread while the test thread reads them,
     * so the list must be thread-safe.
     */
    private final List<String> alerts = new CopyOnWriteArrayList<>();
    private final List<ControllerStandIn> controllers = new CopyOnWriteArrayList<>();

    private ControllerStandIn controller(State state) {
        ControllerStandIn controller = new ControllerStandIn(state, tmp.getRoot());
        controllers.add(controller);
        return controller;
    }

    /* binds DebManager with no sleep before dpkg, and the given package and daemon checks */
    private DebManager load(ControllerStandIn controller, String dpkgCmd, String[] daemonCmd) {
        // The lambda stands for the notification service and records each alert as "SEVERITY
        // message", for example "CRITICAL Attempt 1 ...".
        DebManager debManager = controller.load((message, severity) -> alerts.add(severity + " " + message));
        // These fields must be set before activate, which starts the work that reads them.
        debManager.SLEEP_VAL = 0;
        debManager.DPKG_APP_LIST_CMD = dpkgCmd;
        debManager.PKT_DMN_CMD = daemonCmd;
        return debManager;
    }

    /* where the app's unzip folder holds the .deb */
    private File deb() {
        // This matches getAppUnzipDir in ControllerStandIn, apps folder / app id / version, with
        // the version taken from the .deb name.
        return new File(tmp.getRoot(), DebManager.APP_ID + "/1.5.4.30/" + DEB);
    }

    private void shipDeb() throws IOException {
        deb().getParentFile().mkdirs();
        Files.write(deb().toPath(), new byte[]{1, 2, 3});
    }

    /**
     * A failed activate must leave no listener and no health monitor registered.
     */
    private void assertActivateFails(ControllerStandIn controller, String message) {
        try {
            load(controller, PACKAGE_MISSING, DAEMON_DOWN).activate();
            // fail throws AssertionError, an Error, so the catch below does not swallow it.
            fail("activated");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
        assertTrue(controller.listeners.isEmpty());
        assertTrue(controller.monitors.isEmpty());
    }

    @After
    public void stopControllers() {
        // shutdownNow stops pending monitor runs so they cannot alert into a later test.
        for (ControllerStandIn controller : controllers)
            controller.executor.shutdownNow();
    }

    @Test
    public void installingEnablingAndUpgradingUploadAndInstallThenMonitor() throws Exception {
        shipDeb();
        // All three controllers share the temporary root, so each upload overwrites the same file
        // in uploads.
        for (State state : new State[]{State.INSTALLING, State.ENABLING, State.UPGRADING}) {
            ControllerStandIn controller = controller(state);
            DebManager debManager = load(controller, PACKAGE_MISSING, DAEMON_DOWN);
            debManager.activate();
            assertEquals(state.name(), Arrays.asList(UPLOAD, INSTALL), controller.requests);
            // With the default delays, the monitor has not finished by the time activate returns.
            assertFalse(debManager.installMonitorTask.isDone());
            assertEquals(Collections.singletonList(debManager.listener), controller.listeners);
            assertTrue(controller.monitors.containsKey(DebManager.HEALTH_ID));
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(tmp.getRoot(), "uploads/" + DEB).toPath()));
    }

    @Test
    public void activateFailsOnMissingDebRefusedUploadOrInstallAndIllegalState() throws Exception {
        // The .deb has not been shipped yet, so activate must fail before any request.
        assertActivateFails(controller(State.INSTALLING), "Missing debian package at " + deb().getAbsolutePath());
        shipDeb();
        ControllerStandIn refusesUpload = new ControllerStandIn(State.INSTALLING, tmp.getRoot()) {
            @Override
            public ResponseData post(String token, URI uri, Header[] headers, InputStream body) {
                return new ResponseData(500, "Internal Server Error");
            }
        };
        assertActivateFails(refusesUpload, "File Upload failed with response status 500");
        // The overriding post never reaches answer, and the empty list also shows no install
        // followed the refused upload.
        assertTrue(refusesUpload.requests.isEmpty());
        // This upload answers OK but stores nothing, so the install post finds no uploaded file
        // and the controller answers 404.
        ControllerStandIn losesUpload = new ControllerStandIn(State.INSTALLING, tmp.getRoot()) {
            @Override
            public ResponseData post(String token, URI uri, Header[] headers, InputStream body) {
                return new ResponseData(200, "OK");
            }
        };
        assertActivateFails(losesUpload, "Debian install failed with response status 404");
        assertActivateFails(controller(State.DISABLING), "Illegal application state at start: DISABLING");
    }

    @Test
    public void resolvedOrActiveValidatesPackageAndDaemon() throws Exception {
        // A present package with a running daemon needs no request and no install monitor, only
        // the event listener.
        ControllerStandIn running = controller(State.RESOLVED);
        DebManager debManager = load(running, PACKAGE_PRESENT, DAEMON_UP);
        debManager.activate();
        assertTrue(running.requests.isEmpty());
        assertNull(debManager.installMonitorTask);
        assertEquals(1, running.listeners.size());

        ControllerStandIn daemonDown = controller(State.ACTIVE);
        load(daemonDown, PACKAGE_PRESENT, DAEMON_DOWN).activate();
        // The package is present but the daemon is down, so the only request is the exec that
        // starts it.
        assertEquals(Collections.singletonList(EXEC), daemonDown.requests);

        shipDeb();
        ControllerStandIn missing = controller(State.ACTIVE);
        debManager = load(missing, PACKAGE_MISSING, DAEMON_DOWN);
        debManager.activate();
        // An ACTIVE app whose package is missing is reinstalled just as at install time.
        assertEquals(Arrays.asList(UPLOAD, INSTALL), missing.requests);
        assertFalse(debManager.installMonitorTask.isDone());
    }

    /* runs the install monitor at 1 s delays until it stops */
    private ControllerStandIn monitor(String dpkgCmd, String[] daemonCmd) throws Exception {
        shipDeb();
        ControllerStandIn controller = controller(State.INSTALLING);
        DebManager debManager = load(controller, dpkgCmd, daemonCmd);
        // With a 100 ms poll tried up to 100 times, the loop waits at most about 10 s.
        debManager.INIT_DELAY = 1;
        debManager.DELAY = 1;
        debManager.activate();
        ScheduledFuture<?> task = debManager.installMonitorTask;
        for (int i = 0; i < 100 && !task.isDone(); i++)
            Thread.sleep(100);
        // isCancelled, not just isDone, shows the monitor stopped by cancellation and not by
        // throwing.
        assertTrue(task.isCancelled());
        return controller;
    }

    @Test
    public void installMonitorGivesUpAfterThreeFailedRuns() throws Exception {
        ControllerStandIn controller = monitor(PACKAGE_MISSING, DAEMON_UP);
        // Three attempt alerts plus one give-up alert make four.
        assertEquals(4, alerts.size());
        for (int run = 1; run <= 3; run++)
            assertTrue(alerts.get(run - 1).startsWith("CRITICAL Attempt " + run + " Debian verification error"));
        assertEquals("CRITICAL Debian package np-service Not installed after 3 monitored intervals", alerts.get(3));
        assertEquals("CRITICAL: Debian package np-service verification failed after 3 attempts",
                controller.monitors.get(DebManager.HEALTH_ID).health().toString());
    }

    @Test
    public void installMonitorStopsOnPassingRun() throws Exception {
        ControllerStandIn controller = monitor(PACKAGE_PRESENT, DAEMON_UP);
        assertTrue(alerts.isEmpty());
        assertEquals("HEALTHY", controller.monitors.get(DebManager.HEALTH_ID).health().toString());
    }

    @Test
    public void ownDisablingOrUninstallingUninstallsThePackage() throws Exception {
        ControllerStandIn controller = controller(State.ACTIVE);
        // Activating as ACTIVE with the package present and the daemon up sends nothing, so the
        // requests hold only what the events cause.
        load(controller, PACKAGE_PRESENT, DAEMON_UP).activate();
        controller.fire(ApplicationEventType.DISABLING, DebManager.APP_ID);
        controller.fire(ApplicationEventType.UNINSTALLING, DebManager.APP_ID);
        controller.fire(ApplicationEventType.UNINSTALLING, "com.example.other");
        controller.fire(ApplicationEventType.ENABLING, DebManager.APP_ID);
        // Only DISABLING and UNINSTALLING for this app's own id send an uninstall; another app's
        // event and ENABLING send none.
        assertEquals(Arrays.asList(UNINSTALL, UNINSTALL), controller.requests);
    }

    @Test
    public void deactivateRemovesMonitorTaskAndListener() throws Exception {
        shipDeb();
        ControllerStandIn controller = controller(State.INSTALLING);
        DebManager debManager = load(controller, PACKAGE_MISSING, DAEMON_DOWN);
        // The first run starts at once and then blocks in its long sleep, so deactivate meets a
        // run still in progress.
        debManager.INIT_DELAY = 0;
        debManager.SLEEP_VAL = 60000;
        debManager.activate();
        ScheduledFuture<?> task = debManager.installMonitorTask;
        Thread.sleep(300); // the first run is now asleep before dpkg
        debManager.deactivate();
        assertTrue(task.isCancelled());
        assertTrue(controller.monitors.isEmpty());
        assertTrue(controller.listeners.isEmpty());
        controller.executor.shutdown();
        // Termination within 5 s means the sleeping run ended long before its sleep would have.
        assertTrue(controller.executor.awaitTermination(5, TimeUnit.SECONDS));
        // The cut-off run never reached dpkg, so it raised no alert.
        assertEquals(Collections.emptyList(), alerts);
    }
}
