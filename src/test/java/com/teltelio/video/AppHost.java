package com.teltelio.video;

import android.content.Intent;

import com.teltelio.video.components.DomainManager;
import com.teltelio.video.server.AppServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * Each test's app host: a server stand-in named by the A-domain setting, serving a front-end whose
 * index.html says "new", and DomainManager's memory cleared, as in a new process.
 */
public class AppHost extends ExternalResource {
    public AppServer server;

    @Override
    protected void before() throws Throwable {
        File web = Files.createTempDirectory("web").toFile();
        Files.write(new File(web, "index.html").toPath(), "<html><body>new</body></html>".getBytes());
        server = new AppServer(web);
        System.setProperty("teltelio.a_domains", server.base());
        forgetDomains();
    }

    @Override
    protected void after() {
        try {
            Host.join("html-update");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.close();
        System.clearProperty("teltelio.a_domains");
    }

    /** Opens MainActivity as SplashActivity starts it, and lets the update it starts end. */
    public MainActivity openMain() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("uri", "/index.html");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.join("html-update");
        return main;
    }

    /** Clears what DomainManager keeps in memory, as a new process would. */
    public void forgetDomains() throws Exception {
        ((Map<?, ?>) field("sCheckCache").get(null)).clear();
        field("sCachedBDomain").set(null, null);
        expireDomainChecks();
    }

    /** Lets DomainManager's cached checks, detection cooldown and revive interval run out. */
    public void expireDomainChecks() throws Exception {
        field("sLastDetectAt").setLong(null, 0);
        field("sLastDisabledRecheckAt").setLong(null, 0);
        for (Object state : ((Map<?, ?>) field("sCheckCache").get(null)).values()) {
            Field lastCheckAt = state.getClass().getDeclaredField("lastCheckAt");
            lastCheckAt.setAccessible(true);
            lastCheckAt.setLong(state, 0);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = DomainManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
