// Stand-in for the SDN controller: binds, activates and deactivates DebManager as the component
// runtime does, hands it app events, reads its health, and stands in for the services it calls.
// The admin REST service is not rebuilt: it stores uploads and answers, and runs no dpkg.
package com.hp.sdn.app.sentinel.debmgr.impl;

import com.hp.sdn.adm.TaskExecutorService;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.notif.impl.NotificationManager;
import com.hp.sdn.misc.AdminRest;
import com.hp.sdn.misc.ResponseData;
import com.hp.util.ip.IpAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;
import javax.ws.rs.core.Response;

import org.apache.http.Header;

public class ControllerStandIn implements AppService, TaskExecutorService, HealthService, AdminRest {

    private static final Pattern JSON_FIELD = Pattern.compile("\"(action|name)\"\\s*:\\s*\"([^\"]*)\"");

    private final Application.State state;
    private final File appsDir;
    private final File uploads;
    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    final List<AppEventListener> listeners = new CopyOnWriteArrayList<>();
    final Map<String, HealthMonitorable> monitors = new ConcurrentHashMap<>();
    /* what each admin request asked: the uploaded file and its size, or the JSON body */
    final List<String> requests = new CopyOnWriteArrayList<>();

    ControllerStandIn(Application.State state, File appsDir) {
        this.state = state;
        this.appsDir = appsDir;
        this.uploads = new File(appsDir, "uploads");
    }

    /* creates DebManager and binds its services, as the component runtime does */
    DebManager load(NotificationService notifSvc) {
        DebManager debManager = new DebManager();
        debManager.bindAppService(this);
        debManager.bindTaskExecutorService(this);
        debManager.bindAdminRest(this);
        debManager.bindNotifSvc(notifSvc);
        debManager.bindHealthSvc(this);
        return debManager;
    }

    /* hands an app event for appId to the registered listeners */
    void fire(ApplicationEventType event, String appId) {
        Application app = () -> appId;
        for (AppEventListener listener : listeners)
            listener.handleAppEvent(event, app);
    }

    @Override
    public Application.State state(String appId) {
        // Answers the one state given to the constructor whatever appId is asked, unlike the
        // controller, which reports the state of the app asked for.
        return state;
    }

    @Override
    public File getAppUnzipDir(String appId, String version) {
        return new File(new File(appsDir, appId), version);
    }

    @Override
    public void addAppEventListener(AppEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAppEventListener(AppEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Measure<Duration> initialDelay, Measure<Duration> delay) {
        return executor.scheduleWithFixedDelay(task, initialDelay.longValue(SI.MILLI(SI.SECOND)),
                delay.longValue(SI.MILLI(SI.SECOND)), TimeUnit.MILLISECONDS);
    }

    @Override
    public void addHealthMonitor(HealthMonitorable monitor) {
        monitors.put(monitor.id(), monitor);
    }

    @Override
    public void removeHealthMonitor(String id) {
        monitors.remove(id);
    }

    @Override
    public URI uri(IpAddress address, String path) {
        return URI.create("http://" + address + path);
    }

    @Override
    public String login() {
        return UUID.randomUUID().toString();
    }

    @Override
    public ResponseData post(String token, URI uri, Header[] headers, InputStream body) throws IOException {
        String name = null;
        for (Header header : headers) {
            if (header.getName().equals("filename"))
                name = header.getValue();
        }
        uploads.mkdirs();
        long size = Files.copy(body, new File(uploads, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return answer(uri, name + " (" + size + " bytes)", Response.Status.OK);
    }

    @Override
    public ResponseData post(String token, URI uri, byte[] body) {
        String json = new String(body, StandardCharsets.UTF_8);
        String action = null;
        String name = null;
        for (Matcher field = JSON_FIELD.matcher(json); field.find(); ) {
            if (field.group(1).equals("action"))
                action = field.group(2);
            else
                name = field.group(2);
        }
        // installs only a file that was uploaded
        boolean notUploaded = "install".equals(action) && (name == null || !new File(uploads, name).isFile());
        return answer(uri, json, notUploaded ? Response.Status.NOT_FOUND : Response.Status.OK);
    }

    private ResponseData answer(URI uri, String request, Response.Status status) {
        requests.add(request);
        System.out.println("POST " + uri + " " + request + " -> " + status.getStatusCode() + " " + status.getReasonPhrase());
        return new ResponseData(status.getStatusCode(), status.getReasonPhrase());
    }

    /**
     * Arguments: the app's state at activate, and the apps folder. Reads lines from standard
     * input: "health", or an app event type with an optional app id.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: STATE APPS_DIR");
            System.exit(2);
        }
        ControllerStandIn controller = new ControllerStandIn(Application.State.valueOf(args[0]), new File(args[1]));
        DebManager debManager = controller.load(new NotificationManager());
        try {
            debManager.activate();
        } catch (Exception e) {
            System.err.println("activate failed: " + e.getMessage());
            controller.executor.shutdownNow();
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("health")) {
                for (HealthMonitorable monitor : controller.monitors.values())
                    System.out.println(monitor.id() + ": " + monitor.health());
            } else if (isEventType(words[0])) {
                controller.fire(ApplicationEventType.valueOf(words[0]), words.length > 1 ? words[1] : DebManager.APP_ID);
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown line: " + line);
            }
        }
        debManager.deactivate();
        controller.executor.shutdownNow();
        System.exit(0);
    }

    private static boolean isEventType(String word) {
        for (ApplicationEventType type : ApplicationEventType.values()) {
            if (type.name().equals(word))
                return true;
        }
        return false;
    }
}
