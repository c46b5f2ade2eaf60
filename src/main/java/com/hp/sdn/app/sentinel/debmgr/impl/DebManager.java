/*
 * Keeps a Debian package installed and running alongside the application it ships with. On
 * activation it reads the app's lifecycle state and either uploads and installs the .deb through
 * the loopback admin REST service, or checks with dpkg that the package is present and that the
 * packet daemon process runs. After any install it schedules an InstallMonitor that rechecks
 * package and daemon on a fixed delay and raises critical alerts; after the third run that does
 * not pass both checks it sets the health it reports to critical and cancels itself. An app event
 * listener requests an uninstall when the app is disabled or uninstalled, and deactivate cancels
 * the monitor and removes the listener and the health monitor.
 */
package com.hp.sdn.app.sentinel.debmgr.impl;

import com.google.common.base.Strings;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.TaskExecutorService;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.debmgr.DebStatus;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.utils.UnixShell;
import com.hp.sdn.misc.AdminRest;
import com.hp.sdn.misc.ResponseData;
import com.hp.util.ip.IpAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ScheduledFuture;

import javax.measure.Measure;
import javax.measure.unit.SI;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class DebManager implements DebStatus {

    private static final Logger log = LoggerFactory.getLogger(DebManager.class);
    //health
    static final String HEALTH_ID = DebManager.class.getCanonicalName();
    /**
     * The app whose state is read at activate and deactivate, and the only app whose events the
     * listener acts on.
     */
    static final String APP_ID = "com.hp.sdn.app.networkprotector";
    //deb file
    private static final String DEB_VERSION = "1.5.4.30";
    private static final String APP_VERSION = "1.5.4.30";
    /**
     * Not final, but APP_DEBIAN_FILE and DPKG_APP_LIST_CMD are instance fields built from it when
     * the object is constructed, so a later change to this value does not reach them.
     */
    static String APP_DEBIAN_NAME = "np-service";

    String APP_DEBIAN_FILE = (APP_DEBIAN_NAME + "_" + DEB_VERSION + "_amd64.deb");
    private static final String E_START_STATE = "Illegal application state at start: ";
    private static final String E_UPLOAD = "File Upload failed with response status ";
    private static final String E_INSTALL = "Debian install failed with response status ";


    private static final String ROOT_PATH = "/";
    private static final String UPLOAD_PATH = "/upload";
    private static final String ESC_QUOTE = "\"";
    private static final String ACTION = "action";
    private static final String INSTALL = "install";

    private static final String NAME = "name";
    private static final String UNINSTALL = "uninstall";

    private static final String EXECUTE = "exec";
    private static final String SCRIPT_FILE = "startDaemon";

    /**
     * Passed as one string to Runtime.exec, which splits it on whitespace into "dpkg", "-l" and
     * the package name.
     */
    String DPKG_APP_LIST_CMD = "dpkg -l "+APP_DEBIAN_NAME;
    /**
     * pgrep -f matches against the full command line of each process; its output is what the
     * daemon checks treat as the pid.
     */
    String [] PKT_DMN_CMD = {"pgrep", "-f", "sentunneld"};
    /**
     * Written by activate, validateDebian and deactivate and read from the monitor's thread, hence
     * volatile; InstallMonitor copies it to a local before cancelling because deactivate may set
     * it to null meanwhile.
     */
    volatile ScheduledFuture<?> installMonitorTask;

    /**
     * Reported by DebianHealthMonitor; the only assignment here is InstallMonitor's switch to
     * critical.
     */
    private volatile Health DEB_HEALTH = Health.healthy();

    @Reference
    private volatile AppService appService;

    @Reference
    private volatile TaskExecutorService taskExecutorService;

    @Reference
    private volatile AdminRest adminRest;

    @Reference
    private volatile NotificationService notifSvc;

    @Reference
    private volatile HealthService healthSvc;


    /**
     * One instance kept in a field so the listener removed at deactivate is the same object that
     * activate added.
     */
    final AppEventListener listener = new AppListener();

    HealthMonitorable DEB_HEALTH_MONITOR = new DebianHealthMonitor();

    /**
     * With fixed-delay scheduling and the SLEEP_VAL pause inside debExists, the first dpkg check
     * starts about 75 s after scheduling and later checks about 20 s apart plus dpkg's run time.
     */
    int INIT_DELAY = 65;   // sec to wait before starting monitor
    int DELAY = 10;
    int SLEEP_VAL = 10000; //10 sec

    /**
     * Injects collaborators directly, including the monitor future, so the component can run
     * without the SCR container binding its references.
     */
    protected void setAllMockServices(AppService appsvc, TaskExecutorService tesvc, AdminRest admrs,
                                      NotificationService notifsvc, HealthService healthSvc, ScheduledFuture<?> sfMock) {

        appService = appsvc;
        taskExecutorService = tesvc;
        adminRest = admrs;
        notifSvc = notifsvc;
        this.healthSvc = healthSvc;
        installMonitorTask = sfMock;
    }


    /**
     * Any state outside the listed cases throws, so activation fails and neither the health
     * monitor nor the listener is registered.
     */
    @Activate
    protected void activate()
            throws Exception {
        // we're only interested in the state of the app we're in!
        Application.State state = appService.state(APP_ID);
        log.info("App state at activate - {}", state);
        switch (state) {
            case INSTALLING:
                // deb not installed yet, so install!
                installDebian();
                installMonitorTask = taskExecutorService.scheduleWithFixedDelay(new InstallMonitor(), Measure.valueOf(INIT_DELAY, SI.SECOND), Measure
                        .valueOf(DELAY, SI.SECOND));
                break;
            case ENABLING:
                // deb not installed yet, so install!
                installDebian();
                installMonitorTask = taskExecutorService.scheduleWithFixedDelay(new InstallMonitor(), Measure.valueOf(INIT_DELAY, SI.SECOND), Measure
                        .valueOf(DELAY, SI.SECOND));
                break;
            case UPGRADING:
                // deb post upgrade, verify we're installed
                upgradeDebian();
                installMonitorTask = taskExecutorService.scheduleWithFixedDelay(new InstallMonitor(), Measure.valueOf(INIT_DELAY, SI.SECOND), Measure
                        .valueOf(DELAY, SI.SECOND));
                break;
            // Package should already be present here; validateDebian may still install it and
            // schedule the monitor if dpkg does not report it.
            case RESOLVED:
            case ACTIVE:
                validateDebian();
                break;
            default:
                throw new Exception(E_START_STATE + state);
        }
        // The monitor and listener are added last, so a failed install or upgrade above leaves
        // neither behind: no stale health and no listener to uninstall the package.
        healthSvc.addHealthMonitor(DEB_HEALTH_MONITOR);
        appService.addAppEventListener(listener);
        log.info("activated");
    }


    /**
     * Callers treat a null result (the command failed) and an empty one alike, as the daemon not
     * running.
     */
    private String packetDaemonStatus()
    {
        try {
            return UnixShell.execCmd(PKT_DMN_CMD);
        } catch (IOException e)
        {
            return null;
        }
    }

    @Deactivate
    protected void deactivate() {
        // Removed by id, which matches the id DebianHealthMonitor returns, since the monitor
        // object itself is not passed.
        healthSvc.removeHealthMonitor(HEALTH_ID);
        // we're only interested in the state of the app we're in!
        Application.State state = appService.state(APP_ID);
        log.info("App state at deactivate - {}", state);
        // cancel(true) interrupts a run in progress; InstallMonitor checks the interrupt flag
        // after its blocking calls so a cancel is not reported as a failure.
        if (installMonitorTask != null && !installMonitorTask.isDone() )
            installMonitorTask.cancel(true);
        // This is cleared even if cancel could not stop a run already in progress. That run then
        // finds it null and skips its own cancel.
        installMonitorTask = null;
        appService.removeAppEventListener(listener);
        log.info("deactivated");
    }

    /**
     * Two loopback POSTs with a fresh login each: the .deb bytes to /upload, then a JSON install
     * request naming the same file. A missing file or any non-200 status throws
     * IllegalStateException to the caller; the file stream is closed by try-with-resources in
     * every case.
     */
    private void installDebian()
            throws IOException {
        File unzipDir = appService.getAppUnzipDir(APP_ID, APP_VERSION);
        File deb = new File(unzipDir, APP_DEBIAN_FILE);
        if (!deb.exists()) {
            log.error("missing debian package {} at {} ", APP_DEBIAN_FILE, deb.getAbsolutePath());
            throw new IllegalStateException("Missing debian package at " + deb.getAbsolutePath());
        }

        // The upload header carries the file name that installRequestBytes later sends as "name",
        // so the two must stay in step.
        BasicHeader fileHeader = new BasicHeader("filename", APP_DEBIAN_FILE);
        Header[] headers = new Header[]{fileHeader};
        try (InputStream stream = Files.newInputStream(Paths.get(deb.toURI()))) {
            URI uri = adminRest.uri(IpAddress.LOOPBACK_IPv4, UPLOAD_PATH);
            ResponseData resp = adminRest.post(adminRest.login(), uri, headers, stream);
            if (resp.status() != Response.Status.OK.getStatusCode()) {
                throw new IllegalStateException(E_UPLOAD + resp.status());
            }
            log.info("{} - Upload response status {}", APP_DEBIAN_FILE, resp.statusPhrase());

            uri = adminRest.uri(IpAddress.LOOPBACK_IPv4, ROOT_PATH);
            resp = adminRest.post(adminRest.login(), uri, installRequestBytes());
            if (resp.status() != Response.Status.OK.getStatusCode()) {
                throw new IllegalStateException(E_INSTALL + resp.status());
            }
            log.info("{} - Install response status {}", APP_DEBIAN_NAME, resp.statusPhrase());
        }
    }

    /**
     * Waits SLEEP_VAL ms first, then runs dpkg -l on the package and waits for it to exit. Any
     * non-blank stderr line yields false; otherwise the result is true only if a stdout line
     * starts with "ii". Exceptions are logged and also yield false.
     */
    private boolean debExists() {
        BufferedReader errReader = null;
        BufferedReader stdReader = null;
        boolean debStatus = false;
        try {
            // Both this sleep and waitFor throw InterruptedException when the monitor is cancelled
            // with interruption.
            Thread.sleep(SLEEP_VAL);
            Process dpkgProcess = Runtime.getRuntime().exec(DPKG_APP_LIST_CMD);
            dpkgProcess.waitFor();

            {
                InputStream stderr = dpkgProcess.getErrorStream();
                errReader = new BufferedReader(new InputStreamReader(stderr, Charset.forName("US-ASCII")));

                // Blank stderr lines are skipped, so stderr holding only empty lines still lets
                // the stdout check run.
                for (String line; (line = errReader.readLine()) != null; ) {
                    if (line.isEmpty())
                        continue; // blank line, keep reading
                    else {
                        // Returns false; the finally block still closes whichever readers were
                        // opened.
                        return debStatus; //we need to retry more ...
                    }
                }

                InputStream stdout = dpkgProcess.getInputStream();
                stdReader = new BufferedReader(new InputStreamReader(stdout, Charset.forName("US-ASCII")));
                for (String line; (line = stdReader.readLine()) != null; ) {
                    // "ii" marks an installed package
                    if (line.startsWith("ii")) {
                        debStatus = true;
                        break;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {

            log.error("Exception occurred running {}", DPKG_APP_LIST_CMD, e);
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt(); // cancelled: the caller must see it
        } finally {
            IOUtils.closeQuietly(errReader);
            IOUtils.closeQuietly(stdReader);
        }
        return debStatus;
    }

    /**
     * A missing package takes the same path as the INSTALLING case, install plus monitor; a
     * present one only checks the daemon and makes a single restart attempt, with no monitor
     * scheduled.
     */
    private void validateDebian()
                throws IOException
        {
            boolean debStatus = debExists();
            if (!debStatus) {

                log.error("Debian verification error: Failed to list the Debian " + APP_DEBIAN_FILE);
                log.info("Trying to install the debian " + APP_DEBIAN_FILE);
                installDebian();
                installMonitorTask = taskExecutorService.scheduleWithFixedDelay(new InstallMonitor(), Measure.valueOf(INIT_DELAY, SI.SECOND), Measure.valueOf(DELAY, SI.SECOND));
            }
            else
            {
                // also check for packet daemon service
                String status = packetDaemonStatus();
                if (!Strings.isNullOrEmpty(status)) {
                    log.info("Packet daemon service verification - success, pid {}", status);
                }
                else
                {
                    log.error("Packet daemon service verification - failed");
                    log.info("attempting to start packet daemon");
                    // The result is checked by running pgrep again straight after the request
                    // returns, with no wait in between, and a second failure is only logged.
                    executeScript();
                    status = packetDaemonStatus();
                    if (Strings.isNullOrEmpty(status))
                    {
                        log.error("attempt to packet daemon - failed");
                    }
                    else
                    {
                        log.info("Packet daemon service verification - success, pid {}", status);
                    }
                }
            }
        }

        /* asks the admin REST service to uninstall the debian package */
        private void removeDebian () {
            // Errors are logged and not rethrown, so the event listener calling this never fails
            // on them; the response status is logged but not checked.
            try {
                URI uri = adminRest.uri(IpAddress.LOOPBACK_IPv4, ROOT_PATH);
                ResponseData response = adminRest.post(adminRest.login(), uri, uninstallRequestBytes());
                log.info("{} - Uninstall response status {}", APP_DEBIAN_NAME, response.statusPhrase());
            } catch (IOException e) {
                log.error("{} - Uninstall failed {}", APP_DEBIAN_NAME, e.getMessage());
            }
        }

        /**
         * Asks the admin service to execute SCRIPT_FILE; like removeDebian, it only logs failures
         * and status.
         */
        private void executeScript () {
            try {
                URI uri = adminRest.uri(IpAddress.LOOPBACK_IPv4, ROOT_PATH);
                ResponseData response = adminRest.post(adminRest.login(), uri, execRequestBytes());
                log.info("{} - Execute Result Code {} ", SCRIPT_FILE, response.statusPhrase());
            } catch (IOException e) {
                log.error("{} - Execute failed:  {} ", SCRIPT_FILE, e.getMessage());
            }
        }

        /**
         * Upgrade reinstalls the package from the new unzip dir; activate then schedules the
         * monitor to verify it.
         */
        private void upgradeDebian ()
                throws Exception
        {
            installDebian();
        }

        private byte[] installRequestBytes ()
                throws UnsupportedEncodingException
        {
            String install = new StringBuilder("{" + ESC_QUOTE + ACTION + ESC_QUOTE).append(": ").append(ESC_QUOTE).append(INSTALL).append(ESC_QUOTE).append(", ").append(ESC_QUOTE).append(NAME).append(ESC_QUOTE).append
                    (": ").append(ESC_QUOTE).append(APP_DEBIAN_FILE).append(ESC_QUOTE).append("}").toString();
            return install.getBytes("UTF-8");
        }

        /**
         * Uses the package name, not the file name: {"action": "uninstall", "name": "np-service"}.
         */
        private byte[] uninstallRequestBytes ()
                throws UnsupportedEncodingException
        {
            String uninstall = new StringBuilder("{" + ESC_QUOTE + ACTION + ESC_QUOTE).append(": ").append(ESC_QUOTE).append(UNINSTALL).append(ESC_QUOTE).append(", ").append(ESC_QUOTE).append(NAME).append
                    (ESC_QUOTE).append(": ").append(ESC_QUOTE).append(APP_DEBIAN_NAME).append(ESC_QUOTE).append("}").toString();
            return uninstall.getBytes("UTF-8");
        }

        /**
         * Builds {"action": "exec", "name": "startDaemon"}, which executeScript sends to start the
         * packet daemon.
         */
        private byte[] execRequestBytes ()
                throws UnsupportedEncodingException
        {
            String execRequest = new StringBuilder("{").append(ESC_QUOTE).append(ACTION).append(ESC_QUOTE).append(": ").append(ESC_QUOTE).append(EXECUTE).append(ESC_QUOTE).append(", ").append(ESC_QUOTE).append
                    (NAME).append(ESC_QUOTE).append(": ").append(ESC_QUOTE).append(SCRIPT_FILE).append(ESC_QUOTE).append("}").toString();
            return execRequest.getBytes("UTF-8");
        }


        /**
         * SCR reference binders; each unbind below clears the field only when handed the instance
         * currently held, so unbinding an old service after a new one is bound leaves the new one
         * in place.
         */
        protected void bindAppService (AppService appService){
            this.appService = appService;
        }

        protected void unbindAppService (AppService service){
            if (appService == service) {
                appService = null;
            }
        }

        protected void bindTaskExecutorService (TaskExecutorService taskExecutorService){
            this.taskExecutorService = taskExecutorService;
        }

        protected void unbindTaskExecutorService (TaskExecutorService service){
            if (taskExecutorService == service) {
                taskExecutorService = null;
            }
        }

        protected void bindAdminRest (AdminRest adminRest){
            this.adminRest = adminRest;
        }

        protected void unbindAdminRest (AdminRest rest){
            if (adminRest == rest) {
                adminRest = null;
            }
        }

        protected void bindNotifSvc (NotificationService notifSvc){
            this.notifSvc = notifSvc;
        }

        protected void unbindNotifSvc (NotificationService service){
            if (notifSvc == service) {
                notifSvc = null;
            }
        }

        protected void bindHealthSvc (HealthService healthSvc){
            this.healthSvc = healthSvc;
        }

        protected void unbindHealthSvc (HealthService service){
            if (healthSvc == service) {
                healthSvc = null;
            }
        }


        /**
         * Ignores events for other apps and any event other than UNINSTALLING or DISABLING for
         * this app.
         */
        class AppListener implements AppEventListener {

            @Override
            public void handleAppEvent (ApplicationEventType event, Application app){
                if (app.id().equals(APP_ID)) {
                    if (event.equals(ApplicationEventType.UNINSTALLING) || event.equals(ApplicationEventType.DISABLING)) {
                        removeDebian();
                    }
                }
            }
        }

        /**
         * A new instance is created each time the monitor is scheduled, so runCount starts at zero
         * for every install attempt.
         */
        class InstallMonitor implements Runnable {
            int runCount;
            private boolean debStatus;

            public void run () {
                // Incremented before the checks, so the first run logs and alerts as attempt 1.
                runCount++;
                // Blocks for at least SLEEP_VAL ms, which is where a cancel(true) from deactivate
                // is most likely to interrupt.
                debStatus = debExists();
                if (Thread.currentThread().isInterrupted())
                    return; // cancelled by deactivate, not a missing package
                if (!debStatus) {

                    log.error("InstallMonitor :: Attempt {}, Debian verification error. Failed to list the Debian {}", runCount, APP_DEBIAN_FILE);
                    notifSvc.alertLog("Attempt " + runCount + " Debian verification error: " + "Failed to list the Debian " + APP_DEBIAN_FILE, Severity.CRITICAL);
                    // we let task run until pass or until reaches peak and app is notified
                } else {
                    log.info("InstallMonitor :: Debian verification successful");
                    String status = packetDaemonStatus();
                    if (Thread.currentThread().isInterrupted())
                        return; // cancelled by deactivate, not a stopped daemon
                    if (Strings.isNullOrEmpty(status) )
                    {
                        log.error("InstallMonitor :: Packet daemon service verification failed");
                        notifSvc.alertLog("Packet daemon service verification failed", Severity.CRITICAL);
                    }
                    else {
                        log.info("InstallMonitor :: Packet daemon service verification success, pid {}", status);
                        // Cancelling from inside the task interrupts this thread, so the method
                        // returns at once after it.
                        ScheduledFuture<?> task = installMonitorTask; // null once deactivated
                        if (task != null)
                            task.cancel(true);
                        return;
                    }
                }
                // Reached only when either check failed. Example: runs 1 and 2 only log and alert,
                // run 3 sets health to critical, sends one more alert and stops the schedule.
                if (runCount > 2) {
                    String badHealthReason = "Debian package " + APP_DEBIAN_NAME + " verification failed after " + runCount + " attempts";
                    log.error(badHealthReason + ", changing app health to critical");
                    DEB_HEALTH = Health.critical(badHealthReason);
                    notifSvc.alertLog("Debian package " + APP_DEBIAN_NAME + " Not installed after " + runCount + " monitored intervals", Severity.CRITICAL);
                    ScheduledFuture<?> task = installMonitorTask; // null once deactivated
                    if (task != null)
                        task.cancel(true);
                }
            }
        }

        /**
         * Lets the health service poll DEB_HEALTH under HEALTH_ID; it stays healthy unless
         * InstallMonitor gives up.
         */
        class DebianHealthMonitor implements HealthMonitorable {

            @Override
            public String id () {
                return HEALTH_ID;
            }

            @Override
            public Health health () {
                return DEB_HEALTH;
            }
        }
    }
