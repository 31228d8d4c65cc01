/*
 * Drives the navigation drawer and the billing behaviour shared by MainActivity and
 * WheelsetsActivity. Tests open the drawer through the toolbar, follow its items to help, about,
 * invite and the calculator, and check the ad view and the no-ads item against the purchases
 * BillingClient reports. Those owned purchases are static and set per test, so nothingOwned resets
 * them after each one. The last test signs data with a fresh RSA key to check Security directly.
 */
package org.quavedex.wheeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawer's items, help, about, invite, and the billing and ads that BillingBaseActivity runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerBillingTest extends AppTest {

    @After
    public void nothingOwned() {
        // Without this reset, a test that owns a purchase would make the next test's activities
        // start without ads.
        BillingClient.setOwnedPurchases(Collections.<Purchase>emptyList());
    }

    private static void navigate(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static boolean hasNoAdsItem(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_no_ads) != null;
    }

    /** Plays the drawer's animation to its end, as the frames the host draws would. */
    private static void settle(DrawerLayout drawer) {
        // Runs 60 frames of 16 ms, about one second of clock time, so the open or close animation
        // can finish. computeScroll advances the drawer's scroller on each frame.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static Purchase purchase(String sku) throws Exception {
        // Only productId is set in the purchase JSON, and the same fixed signature string is used
        // for every sku.
        return new Purchase("{\"productId\":\"" + sku + "\"}", "c2lnbmF0dXJl");
    }

    @Test
    public void drawerOpensFromTheToolbarAndBackClosesItFirst() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked, and the drawer toggle is among them.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back with the drawer open closes the drawer instead of finishing the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());

        // The wheelsets screen is built from the intent that the drawer actually started.
        WheelsetsActivity wheelsets = Robolectric.buildActivity(WheelsetsActivity.class, openWheelsets()).setup().get();
        navigate(wheelsets, R.id.nav_calculator);
        Intent calculator = shadowOf(wheelsets).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), calculator.getComponent().getClassName());
        // CLEAR_TOP brings back the existing MainActivity instead of stacking a new one on top.
        assertTrue((calculator.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void helpAndAboutShowTheirText() {
        navigate(main, R.id.nav_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The content view holds the ScrollView, which holds the text view, as HelpActivity builds
        // them.
        View helpView = helpActivity.findViewById(android.R.id.content);
        assertEquals(main.getString(R.string.help_text),
                ((TextView) ((ViewGroup) ((ViewGroup) helpView).getChildAt(0)).getChildAt(0))
                        .getText().toString());

        navigate(main, R.id.nav_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView aboutText = (TextView) ((ViewGroup) aboutActivity.findViewById(android.R.id.content))
                .getChildAt(0);
        // The about text starts with the app name, then a newline and the version line.
        assertTrue(aboutText.getText().toString().startsWith("Wheeler\nVersion 1.0"));
    }

    @Test
    public void inviteSendsTheAppsInvitation() {
        navigate(main, R.id.nav_invite);
        // Invite starts its send intent for a result, so it is read from the for-result queue.
        Intent invite = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(main.getString(R.string.invite_title), invite.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = invite.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(main.getString(R.string.invite_default_message)));
        assertTrue(text.contains(main.getString(R.string.invite_action_install)));
    }

    @Test
    public void unpaidShowsAdsAndAPurchaseThatEndsUnpaidKeepsThem() {
        View ad = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Here the ad view is a TextView whose text is "Ad".
        assertEquals("Ad", ((TextView) ad).getText().toString());
        assertTrue(hasNoAdsItem(main));

        // Starting the no-ads purchase when nothing ends up bought leaves the ads shown and the
        // item still offered.
        navigate(main, R.id.nav_no_ads);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(hasNoAdsItem(main));
    }

    @Test
    public void restoredPurchasesRemoveAds() throws Exception {
        BillingClient.setOwnedPurchases(Arrays.asList(purchase("wheeler.noads")));
        // A new MainActivity is built after the owned list is set, so its start already sees the
        // purchase.
        MainActivity paid = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, paid.findViewById(R.id.adView).getVisibility());
        assertFalse(hasNoAdsItem(paid));

        // Owning only the storage product also hides the ads and the no-ads item.
        BillingClient.setOwnedPurchases(Arrays.asList(purchase("wheeler.storage")));
        WheelsetsActivity wheelsets = Robolectric.buildActivity(WheelsetsActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, wheelsets.findViewById(R.id.adView).getVisibility());
        assertFalse(hasNoAdsItem(wheelsets));
    }

    @Test
    public void purchaseUpdatesNeedAValidSignature() throws Exception {
        // the app's key is a placeholder, so no update is accepted
        main.onPurchasesUpdated(BillingClient.BillingResponse.OK, Arrays.asList(purchase("wheeler.noads")));
        idle();
        // The unverified update changes nothing: the ads and the no-ads item both remain.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertTrue(hasNoAdsItem(main));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick. getEncoded gives the X.509 bytes that
        // verifyPurchase decodes, and the data is signed with SHA1withRSA over its UTF-8 bytes, as
        // verifyPurchase checks.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"wheeler.noads\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing the product id in the data makes the same signature fail.
        assertFalse(Security.verifyPurchase(key, data.replace("noads", "storage"), signature));
        try {
            // A key that is not readable Base64 X.509 must raise IOException. If the call returns
            // normally, the assertNull fails because key is not null.
            Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature);
            assertNull("an unreadable key was read", key);
        } catch (IOException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
