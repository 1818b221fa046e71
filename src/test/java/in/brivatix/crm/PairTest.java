/*
 * Runs pairing end to end against a local CrmServer that knows one pair code. pair() opens a pair
 * link in BridgeActivity and feeds the intent it starts into SetupActivity. It then waits until
 * the status no longer begins with "Connecting", after which the tests check the stored token,
 * server and API path.
 */
package in.brivatix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import crm.CrmServer;

public class PairTest extends PhoneTest {
    CrmServer server;

    @Before
    public void server() throws Exception {
        server = CrmServer.start();
        server.pairCodes.put("482913", "Asha");
    }

    // The CRM's pair link, as the browser hands it on
    SetupActivity pair(String link) throws Exception {
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(bridge).getNextStartedActivity()).setup().get();
        // The pairing request finishes off the main thread, so the status has to be polled.
        waitFor(() -> !setup.statusMessage.startsWith("Connecting"));
        return setup;
    }

    @Test
    public void pairLinkConnectsThePhoneAndStartsTheSync() throws Exception {
        SetupActivity setup = pair("nxtcrm://pair?code=482913&server=https://crm.example/&api=/franchise_crm/app_api/");
        assertTrue(texts(setup.content).contains("Connected as Asha"));
        assertEquals(server.token, prefs().getString("token", ""));
        // The link gave the server with a trailing slash, and it is expected to be stored without
        // one.
        assertEquals("https://crm.example", prefs().getString("server", ""));
        assertEquals("/franchise_crm/app_api/", prefs().getString("api_path", ""));
        assertFalse(work("nxtcrm-sync-periodic").isEmpty());
        // After pairing, a first sync upload should reach the server.
        waitFor(() -> !server.syncBodies.isEmpty());
    }

    @Test
    public void badCodeSaysWhyAndStoresNothing() throws Exception {
        // An unknown code gives the server's reason in the status, shows Not connected and leaves
        // the token empty.
        SetupActivity setup = pair("nxtcrm://pair?code=000000&server=https://crm.example");
        assertTrue(setup.statusMessage, setup.statusMessage.contains("This pair code is not valid"));
        assertTrue(texts(setup.content).contains("Not connected"));
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void serverOffTheKnownDomainFallsBackToTheDefault() throws Exception {
        // A host outside the expected domain is not stored: the default server and API path are
        // saved instead.
        pair("nxtcrm://pair?code=482913&server=https://crm.evil.example");
        assertEquals("https://crm.example", prefs().getString("server", ""));
        assertEquals("/franchise_crm/app_api/", prefs().getString("api_path", ""));
    }
}
