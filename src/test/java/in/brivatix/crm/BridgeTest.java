package in.brivatix.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import crm.CrmServer;

public class BridgeTest extends PhoneTest {
    /**
     * Only creates the activity, without starting or resuming it, so each test sees what onCreate
     * does with the link.
     */
    BridgeActivity open(String link) {
        return Robolectric.buildActivity(BridgeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
    }

    @Test
    public void callToAKnownLeadGoesStraightThroughAndIsRemembered() throws Exception {
        knownLead();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        // A direct call here needs three things together: the number in the saved lead list, the
        // CALL_PHONE grant and a uuid of 32 hex digits. The encoded tel "+91 98765 43210" must
        // reach the call intent without spaces, as +919876543210.
        open("nxtcrm://call?tel=%2B91%2098765%2043210&uuid=0123456789abcdef0123456789abcdef");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+919876543210", call.getData().getSchemeSpecificPart());
        // The empty default makes a missing pending_call fail in the JSON parse rather than pass.
        JSONObject pending = new JSONObject(prefs().getString("pending_call", ""));
        assertEquals("0123456789abcdef0123456789abcdef", pending.getString("uuid"));
        assertEquals("+919876543210", pending.getString("tel"));
    }

    @Test
    public void unknownNumberOrNoCallPermissionOpensTheDialerFilledIn() throws Exception {
        knownLead();
        // There is no CALL_PHONE grant and the uuid is not hex, so the dialer is expected with the
        // dash removed, and no pending call is saved.
        open("nxtcrm://call?tel=98765-43210&uuid=not-a-uuid");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("9876543210", dial.getData().getSchemeSpecificPart());
        assertEquals("", prefs().getString("pending_call", ""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        // The grant is now given but the link has no uuid, and the dialer still opens, so the
        // grant alone does not lead to a direct call.
        open("nxtcrm://call?tel=91234%2056780");
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
    }

    @Test
    public void tooShortNumbersAreRefused() {
        // Five digits are too few: the call link and the chat link each answer with their own
        // toast and start nothing.
        open("nxtcrm://call?tel=12345");
        assertEquals("No valid phone number", ShadowToast.getTextOfLatestToast());
        open("nxtcrm://wa?phone=12345&text=Hi");
        assertEquals("This lead has no valid phone number", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void whatsAppChatOpensPinnedToWhatsApp() {
        install("com.whatsapp");
        // From the input "098765 43210" the expected chat number drops the leading 0 and gains 91,
        // giving 919876543210. The text keeps its percent-encoding, including %26 for the
        // ampersand.
        BridgeActivity bridge = open("nxtcrm://wa?phone=098765%2043210&text=Hi%20there%20%26%20bye");
        Intent chat = nextStarted();
        assertEquals("https://wa.me/919876543210?text=Hi%20there%20%26%20bye", chat.getData().toString());
        assertEquals("com.whatsapp", chat.getPackage());
        // The bridge finishes itself once it has handed the link on.
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void mediaIsDownloadedAndSentThroughTheFileProvider() throws Exception {
        CrmServer server = CrmServer.start();
        server.files.put("brochure.png", new byte[]{1, 2, 3});
        install("com.whatsapp");
        open("nxtcrm://wa?phone=9876543210&text=Our%20brochure"
                + "&media=https://crm.example/files/brochure.png&mime=image/png");
        // Polls rather than reading at once, because the file is fetched from the server before
        // the send intent starts.
        Intent send = awaitStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/png", send.getType());
        assertEquals("Our brochure", send.getStringExtra(Intent.EXTRA_TEXT));
        // The jid extra is the international number, 919876543210, followed by a fixed suffix.
        assertEquals("919876543210@s.whatsapp.net", send.getStringExtra("jid"));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.brivatix.crm.fileprovider", stream.getAuthority());
        // The downloaded file lands in the cache's wa_share folder: exactly one file whose bytes
        // match what the server held.
        File[] shared = new File(ctx.getCacheDir(), "wa_share").listFiles();
        assertEquals(1, shared.length);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(shared[0].toPath()));
    }

    @Test
    public void mediaThatFailsSendsTheTextAndTheLink() throws Exception {
        // The server has no gone.png, so the download fails. The fallback text is the message, a
        // newline and the media link, or the link alone when the link gives no text.
        CrmServer.start();
        open("nxtcrm://wa?phone=9876543210&text=Hi&media=https://crm.example/files/gone.png");
        assertEquals("https://wa.me/919876543210?text=" + Uri.encode("Hi\nhttps://crm.example/files/gone.png"),
                awaitStarted().getData().toString());
        open("nxtcrm://wa?phone=9876543210&media=https://crm.example/files/gone.png");
        assertEquals("https://wa.me/919876543210?text=" + Uri.encode("https://crm.example/files/gone.png"),
                awaitStarted().getData().toString());
    }

    @Test
    public void syncLinkSyncsWhenPairedElseOpensSetup() throws Exception {
        // With no token, the sync link opens SetupActivity and queues no nxtcrm-sync work. Once a
        // token is stored, the same link queues the sync and starts no activity.
        open("nxtcrm://sync");
        assertEquals(SetupActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(work("nxtcrm-sync").isEmpty());
        prefs().edit().putString("token", "t0k").commit();
        open("nxtcrm://sync");
        assertFalse(work("nxtcrm-sync").isEmpty());
        assertNull(nextStarted());
        // The setup link opens SetupActivity even though a token is now stored.
        open("nxtcrm://setup");
        assertEquals(SetupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
