/*
 * Base activity that connects to the Play Billing client, restores or records the no-ads purchase,
 * and tells subclasses whether to hide or load ads through the onAdsRemoved and onAdsRequired
 * hooks. onCreate builds the client with this activity as the purchase listener, then runs
 * restorePurchases once setup succeeds. Later billing work goes through runWhenConnected, which
 * connects first when the service is not ready. The showAds flag is shared state: the purchase
 * callback and the restore query both clear it, and restore skips its work once it is false. It
 * also logs analytics events and launches an app invite, whose result it ignores.
 */
package org.quavedex.wheeler;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.util.List;

@SuppressLint("Registered")
public class BillingBaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Request code for the invitation activity; onActivityResult matches the same value, 1337, as
     * a literal, so the two must change together.
     */
    private final int requestCode = 1337;

    private BillingClient billingClient;
    /**
     * True only between a successful setup callback and a disconnect; runWhenConnected reads it to
     * decide whether to connect first.
     */
    private boolean billingReady = false;
    /**
     * Starts true and is only ever set to false in this class; subclasses read it when deciding on
     * ads.
     */
    protected boolean showAds = true;
    protected FirebaseAnalytics analytics;

    private boolean verifyPurchase(String signedData, String signature) {
        // Stays false unless Security.verifyPurchase accepts the signature over the purchase JSON
        // with the embedded key; an IOException is sent to crash reporting and also yields false.
        boolean valid = false;
        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            valid = Security.verifyPurchase(base64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            FirebaseCrash.report(e);
        }

        return valid;
    }

    private void runWhenConnected(final Runnable runnable) {
        // When connected the task runs at once; otherwise it goes to connectBilling and runs only
        // if setup returns OK, so a failed setup drops the task without notice.
        if(billingReady) {
            runnable.run();
        } else {
            connectBilling(runnable);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A null list or any non-OK code, such as a user cancel, is ignored. Each purchase whose
        // signature checks out logs an event and calls onAdsRemoved; showAds is cleared only when
        // its SKU is the no-ads one.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    if ("wheeler.noads".equals(purchase.getSku())) {
                        showAds = false;
                    }

                    analytics.logEvent("purchase_fullfiled", null);
                    onAdsRemoved();
                }
            }
        }
    }

    /**
     * Each call starts a new connection with its own listener; runnable may be null, and then
     * nothing runs after setup.
     */
    public void connectBilling(final Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                billingReady = false;
            }

            @Override
            public void onBillingSetupFinished(int result) {
                // On a non-OK setup result billingReady is left unchanged and the runnable is not
                // run.
                if (result == BillingClient.BillingResponse.OK) {
                    billingReady = true;

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        });
    }

    protected void sendInvitation() {
        analytics.logEvent("wheeler_invitation", null);

        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invite_title))
                .setMessage(getString(R.string.invite_default_message))
                .setCallToActionText(getString(R.string.invite_action_install))
                .build();
        // The result returns under requestCode and onActivityResult discards it.
        startActivityForResult(intent, requestCode);
    }

    public void purchaseNoAds() {
        // Captured because inside the Runnable "this" is the Runnable, and launchBillingFlow needs
        // the activity.
        final BillingBaseActivity activity = this;

        Runnable purchaseRunnable = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku("wheeler.noads")
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        };

        // Logged before any connection attempt, so the event is recorded even if setup then fails
        // and the flow never opens.
        analytics.logEvent("purchase_started", null);
        runWhenConnected(purchaseRunnable);
    }

    /**
     * Hook for a verified purchase or a restored no-ads or storage purchase; empty here so
     * subclasses override only what they need.
     */
    protected void onAdsRemoved() {

    }

    /**
     * Hook called from restorePurchases only when a successful query found neither SKU.
     */
    protected void onAdsRequired() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1337:
                // Invitation results are not processed.
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        // The client must exist before connectBilling runs, and purchase updates reach this
        // activity through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .build();
        // Inside this callback billingReady is already true, so restorePurchases runs its query
        // directly without reconnecting.
        connectBilling(new Runnable() {
            @Override
            public void run() {
                restorePurchases();
            }
        });
    }

    public void restorePurchases() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Queries the cached in-app purchases; both the no-ads and the storage SKU count
                // as removing ads.
                Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                // Skipped entirely once ads are already off; a non-OK response fires neither hook.
                if (showAds && billingClient != null && result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    List<Purchase> purchases  = result.getPurchasesList();

                    if(purchases != null && purchases.size() > 0) {
                        for (Purchase purchase : purchases) {
                            String sku = purchase.getSku();
                            if (sku.equals("wheeler.noads") || sku.equals("wheeler.storage")) {
                                showAds = false;
                                onAdsRemoved();
                            }
                        }
                    }

                    // Reached with showAds still true only when no listed SKU matched, including a
                    // null or empty list.
                    if (showAds) {
                        onAdsRequired();
                    }
                }
            }
        };

        runWhenConnected(runnable);
    }
}
