/*
 * Tests how DomainManager.getAvailableBDomain chooses a B-domain. AppHost's server serves as a
 * working domain and a second AppServer on src/main/assets as another. The cases cover a failing
 * A-domain that is passed over only on the third call, a slow probe of the cached B-domain that
 * must not hold up other callers, a disabled B-domain skipped until its stored time passes, and a
 * disabled B-domain revived when no A-domain answers. Calling expireDomainChecks between calls
 * clears cached checks and cooldowns, so each call probes again.
 */
package com.teltelio.video.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.teltelio.video.AppHost;
import com.teltelio.video.server.AppServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {
    @Rule
    public final AppHost host = new AppHost();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own second server. Tests that
     * need a dead domain close it and keep its base URL.
     */
    private final AppServer other = newServer();

    private static AppServer newServer() {
        try {
            return new AppServer(new File("src/main/assets"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void closeOther() {
        other.close();
    }

    @Test
    public void aFailingADomainGivesWayToTheNextAtItsFailureThreshold() throws Exception {
        String closed = other.base();
        other.close();
        // The closed server comes first in the list, so the working one is reached only after the
        // first is given up.
        System.setProperty("teltelio.a_domains", closed + "," + host.server.base());

        // The first two calls, each made after the checks expire, still give null; only the third
        // gives the working domain.
        assertNull(DomainManager.getAvailableBDomain(app));
        host.expireDomainChecks();
        assertNull(DomainManager.getAvailableBDomain(app));
        host.expireDomainChecks();
        assertEquals(host.server.base(), DomainManager.getAvailableBDomain(app));
    }

    @Test
    public void aSlowProbeOfTheCachedBDomainHoldsUpNoOtherCaller() throws Exception {
        assertEquals(host.server.base(), DomainManager.getAvailableBDomain(app));
        host.expireDomainChecks();
        // Makes the next ping take 5 s, so the thread below sits inside its probe of the cached
        // B-domain.
        host.server.nextPingDelayMs = 5000;
        Thread slow = new Thread(() -> DomainManager.getAvailableBDomain(app));
        slow.start();
        // Gives the slow thread time to begin its probe before the timed call.
        Thread.sleep(500);

        long start = System.currentTimeMillis();
        assertEquals(host.server.base(), DomainManager.getAvailableBDomain(app));
        // Taking under 2 s shows this call did not wait for the 5 s probe.
        assertTrue(System.currentTimeMillis() - start < 2000);
        slow.join();
    }

    @Test
    public void aDisabledBDomainIsSkippedUntilItsDisableExpires() throws Exception {
        // The server now lists the second server as another B-domain, which gives a fallback once
        // the first is disabled.
        host.server.otherBDomains.add(other.base());
        assertEquals(host.server.base(), DomainManager.getAvailableBDomain(app));

        DomainManager.disableBDomain(app, host.server.base());
        host.expireDomainChecks();
        assertEquals(other.base(), DomainManager.getAvailableBDomain(app));

        // Half an hour later.
        SharedPreferences prefs = app.getSharedPreferences("domain_prefs", 0);
        Set<String> aged = new HashSet<>();
        for (String entry : prefs.getStringSet("disabled_b_domain", new HashSet<>())) {
            // Each stored entry is "domain,time". Rewriting the time to one millisecond ago makes
            // the disable look expired.
            aged.add(entry.split(",")[0] + "," + (System.currentTimeMillis() - 1));
        }
        prefs.edit().putStringSet("disabled_b_domain", aged).commit();
        assertFalse(DomainManager.isBDomainDisabled(app, host.server.base()));
    }

    @Test
    public void withNoADomainADisabledBDomainThatAnswersIsRevived() {
        DomainManager.disableBDomain(app, host.server.base());
        String closed = other.base();
        other.close();
        // With only the closed server as A-domain, no A-domain answers, and the disabled B-domain
        // is the one left to try.
        System.setProperty("teltelio.a_domains", closed);

        assertEquals(host.server.base(), DomainManager.getAvailableBDomain(app));
        assertFalse(DomainManager.isBDomainDisabled(app, host.server.base()));
    }
}
