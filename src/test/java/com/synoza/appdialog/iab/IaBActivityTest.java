/*
 * Drives the in-app purchase path from end to end. A WebViewActivity's JavaScript interface starts
 * IaBActivity, which asks InAppBillingService's buyer for a purchase and finishes whether or not
 * it is paid. If the buyer gives no token, the screen just closes. If the buyer pays, the purchase
 * token is sent to a local SyncServer, which info.xml is rewritten to point at before the
 * application rereads it. The @After hook resets the static buyer so that one test's payer cannot
 * leak into the next.
 */
package com.synoza.appdialog.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.server.SyncServer;

/** J21: launchPurchase opens IaBActivity, which ends unpaid unless the store's buyer pays. */
@RunWith(RobolectricTestRunner.class)
public class IaBActivityTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();

    @After
    public void buyerBacksOutAgain() {
        InAppBillingService.setBuyer((sku, itemType) -> null);
    }

    private IaBActivity launchPurchase(String sku) {
        WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        new WebViewJavaScriptInterface(main, main.getResources()).launchPurchase(sku);
        // launchPurchase only issues an intent, so the activity is built from that intent here,
        // because Robolectric records started activities without creating them.
        Intent started = shadowOf(main).getNextStartedActivity();
        IaBActivity purchase = Robolectric.buildActivity(IaBActivity.class, started).setup().get();
        // Idling the main looper runs the work the activity posted, so the purchase result and
        // finish() happen before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        return purchase;
    }

    @Test
    public void unpaidPurchaseClosesTheScreen() {
        assertTrue(launchPurchase("employee_monthly").isFinishing());
    }

    @Test
    public void paidPurchaseSendsItsTokenToTheServer() throws Exception {
        SyncServer server = new SyncServer(new File("src/main/assets/app"), 0);
        server.start();
        try {
            File info = new File(app.getOperationFileHelper().getFileFolder(), "info.xml");
            Files.copy(new File("src/main/assets/app/info.xml").toPath(), info.toPath());
            OperationFileHelper.updateXMLFile(info, "servername", "127.0.0.1:" + server.getListeningPort());
            app.readServerXMLInfo();
            // The buyer pays only for the subs item type and returns a token built from the sku,
            // so employee_monthly gives token-employee_monthly. Any other type gets null and stays
            // unpaid.
            InAppBillingService.setBuyer((sku, itemType) -> "subs".equals(itemType) ? "token-" + sku : null);

            assertTrue(launchPurchase("employee_monthly").isFinishing());
            // The token reaches the server from another thread, so this polls up to 500 times at
            // 10 ms, about 5 s, until the server has recorded one.
            for (int i = 0; i < 500 && server.getPurchaseTokens().isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(Collections.singletonList("token-employee_monthly"), server.getPurchaseTokens());
        } finally {
            server.stop();
        }
    }
}
