/*
 * Robolectric tests of in-app billing from start to finish. A binder is set as the answer to
 * bindService, the public key is set, and the main looper is idled so that the billing service
 * connects and runs its queued requests. Test stores built on IMarketBillingService.Stub answer
 * synchronously and send their broadcasts through the application; notified then idles the looper
 * again so those broadcasts arrive, and it returns only the engine calls caused by that step. Each
 * test gets a fresh RSA key pair.
 */
package com.sellevio.android;

import static com.sellevio.android.TestEngine.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SellevioPurchaseTest
{
  Application m_application;
  KeyPair m_key;

  @Before
  public void setUp() throws Exception
  {
    m_application = RuntimeEnvironment.getApplication();
    TestEngine.start();
    m_key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
  }

  // Android's part: bindService connects to this store; then the engine starts billing
  private void startBilling(IBinder store)
  {
    // Any bindService for this component connects to the given binder.
    shadowOf(m_application).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "MarketBillingService"), store);
    // The key is passed as Base64 of its X.509 encoding, the form that verify decodes.
    SellevioJavaInterface.SetPublicKey(Base64.encodeToString(m_key.getPublic().getEncoded(), Base64.DEFAULT));
    // Runs the queued connection and the first requests on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  // A paid store, in test code only: it accepts each request, then sends a gem order in the given state signed with the given key
  private IBinder paidStore(int purchase_state, KeyPair signer)
  {
    return(new IMarketBillingService.Stub()
    {
      public Bundle sendBillingRequest(Bundle request)
      {
        Bundle response = new Bundle();
        // Code 0 is RESULT_OK, and request id 7 is what the RESPONSE_CODE broadcast below refers
        // to.
        response.putInt("RESPONSE_CODE", 0);
        response.putLong("REQUEST_ID", 7);
        // The support check is answered only by the returned bundle; every other request also gets
        // both broadcasts.
        if (!request.getString("BILLING_REQUEST").equals("CHECK_BILLING_SUPPORTED"))
        {
          // Broadcasts are delivered when the looper idles, after responseReceived has filed
          // request 7, so the lookup finds it.
          m_application.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 0));
          // One gem order with no developerPayload, so the payload passed on is null.
          String data = "{\"orders\":[{\"productId\":\"gem\",\"purchaseState\":" + purchase_state + ",\"purchaseTime\":1}]}";
          try
          {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signer.getPrivate());
            signature.update(data.getBytes());
            m_application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
                .putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.DEFAULT)));
          }
          catch (Exception e)
          {
            throw new AssertionError(e);
          }
        }
        return(response);
      }
    });
  }

  // What the engine receives from the call
  private List<String> notified(Runnable call) throws Exception
  {
    int before = calls().size();
    call.run();
    shadowOf(Looper.getMainLooper()).idle();
    List<String> calls = calls();
    // The engine calls made before the step are cut off the front of the list.
    return(calls.subList(before, calls.size()));
  }

  @Test
  public void theStandInStoreSupportsBillingButSellsNothing() throws Exception
  {
    startBilling(new MarketBillingService(m_application));
    assertTrue(SellevioPurchase.m_supported);
    assertEquals(Arrays.asList("PurchaseNotification 1 gem"), notified(() -> SellevioPurchase.Purchase("gem")));
    // The store's answer carries a checkout, and sending it starts an activity with this action.
    assertEquals("com.android.vending.billing.CHECKOUT", shadowOf(m_application).getNextStartedActivity().getAction());
    assertFalse(SellevioPurchase.IsItemPurchased("gem"));
    assertEquals(Arrays.asList(), notified(SellevioPurchase::RestorePurchases));

    SellevioPurchase.Close();
    // Close unbinds the one connection and leaves nothing bound.
    assertEquals(1, shadowOf(m_application).getUnboundServiceConnections().size());
    assertTrue(shadowOf(m_application).getBoundServiceConnections().isEmpty());
  }

  @Test
  public void aStoreWithoutBillingIsNotSupported() throws Exception
  {
    startBilling(new IMarketBillingService.Stub()
    {
      public Bundle sendBillingRequest(Bundle request)
      {
        Bundle response = new Bundle();
        // 3 reads as RESULT_BILLING_UNAVAILABLE, so the support check fails and purchases and
        // restores are refused.
        response.putInt("RESPONSE_CODE", 3);
        return(response);
      }
    });
    assertEquals(Arrays.asList("PurchaseNotification 0 gem"), notified(() -> SellevioPurchase.Purchase("gem")));
    assertEquals(Arrays.asList("RestoreNotification 0"), notified(SellevioPurchase::RestorePurchases));
  }

  @Test
  public void signedOrdersOfAPaidStoreReachTheEngine() throws Exception
  {
    // Purchase state 0 is PURCHASED in SellevioConsts.
    startBilling(paidStore(0, m_key));
    assertEquals(Arrays.asList("UpdateFrame gemandroid_id", "PurchaseNotification 5 gem"), notified(() -> SellevioPurchase.Purchase("gem")));
    assertTrue(SellevioPurchase.IsItemPurchased("gem"));
    assertEquals(Arrays.asList("UpdateFrame gemandroid_id", "RestoreNotification 3"), notified(SellevioPurchase::RestorePurchases));

    SellevioPurchase.Close();
    // Closing first lets the next startBilling bind again to a store that sends state 2, REFUNDED,
    // and then state 1, CANCELED.
    startBilling(paidStore(2, m_key));
    assertEquals(Arrays.asList("PurchaseNotification 3 gem"), notified(() -> SellevioPurchase.Purchase("gem")));
    SellevioPurchase.Close();
    startBilling(paidStore(1, m_key));
    assertEquals(Arrays.asList("PurchaseNotification 1 gem"), notified(() -> SellevioPurchase.Purchase("gem")));
  }

  @Test
  public void ordersWithAWrongSignatureAreNotSigned() throws Exception
  {
    // The orders are signed with a second key, so verify fails against the public key that was
    // set.
    startBilling(paidStore(0, KeyPairGenerator.getInstance("RSA").generateKeyPair()));
    assertEquals(Arrays.asList("PurchaseNotification 4 gem"), notified(() -> SellevioPurchase.Purchase("gem")));
    // Unverified orders are reported only as not signed and never mark the item as bought.
    assertFalse(SellevioPurchase.IsItemPurchased("gem"));
  }
}
