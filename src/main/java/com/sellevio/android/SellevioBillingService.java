/*
 * Connects SellevioPurchase to the store's billing service through a bound IMarketBillingService.
 * Each public call wraps its arguments in a BillingRequest and queues it. The first call registers
 * a receiver for the store's two broadcasts and binds; onServiceConnected then drains the queue,
 * sends each request as a Bundle and hands the store's immediate answer back to that request.
 * Accepted requests wait in m_sent_requests for their RESPONSE_CODE broadcast, while
 * purchase-state broadcasts are checked against the public key and passed on one order at a time.
 * setContext must be called before the first request, and all of this state is used without locks.
 */
package com.sellevio.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.sellevio.android.SellevioConsts.PurchaseState;
import com.sellevio.android.SellevioConsts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the store's billing service for SellevioPurchase: binds to it when first needed, holds the
 * requests until it is connected, and hands the store's answers and broadcasts back to SellevioPurchase.
 * Runs on the UI thread.
 */
public class SellevioBillingService implements ServiceConnection
{
  /**
   * Both actions go into the receiver's filter in run, and onReceive treats any action other than
   * the first as a purchase-state change.
   */
  private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
  private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

  /**
   * Used by run, unbind, checkout and the package name, so it must be set before any request is
   * made.
   */
  private Context m_context;
  private IMarketBillingService m_service = null;
  /**
   * Becomes true when binding starts, before the service is connected, so requests made while
   * connecting only queue and never bind a second time.
   */
  private boolean m_bound = false;
  /**
   * Requests leave this list in first-in, first-out order, and only while a service is connected.
   */
  private final LinkedList<BillingRequest> m_pending_requests = new LinkedList<BillingRequest>();
  /**
   * Keyed by the REQUEST_ID the store returned; a request sits here from an accepted answer until
   * its RESPONSE_CODE broadcast arrives.
   */
  private final HashMap<Long, BillingRequest> m_sent_requests = new HashMap<Long, BillingRequest>();

  private final BroadcastReceiver m_receiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      if (ACTION_RESPONSE_CODE.equals(intent.getAction()))
      {
        // Removing the entry lets each id be answered once; a missing extra reads as -1, finds
        // nothing and is ignored.
        BillingRequest request = m_sent_requests.remove(intent.getLongExtra("request_id", -1));
        if (request != null)
          request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
      }
      else
        purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
    }
  };

  /**
   * m_method becomes BILLING_REQUEST in the bundle, and m_type becomes ITEM_TYPE when it is not
   * null.
   */
  abstract class BillingRequest
  {
    final String m_method;
    final String m_type;

    BillingRequest(String method, String type)
    {
      m_method = method;
      m_type = type;
    }

    /**
     * Hook for request-specific keys; it is called after the common keys are set, so a subclass
     * could overwrite them.
     */
    void addParams(Bundle request)
    {
    }

    // The store's immediate answer; one that it refuses gets no later broadcast
    void responseReceived(Bundle response)
    {
      // A missing code reads as -1, which ResponseCode.valueOf turns into RESULT_ERROR.
      ResponseCode r_code = ResponseCode.valueOf(response.getInt("RESPONSE_CODE", -1));
      if (r_code == ResponseCode.RESULT_OK)
        m_sent_requests.put(response.getLong("REQUEST_ID"), this);
      else
        responseCodeReceived(r_code);
    }

    void responseCodeReceived(ResponseCode r_code)
    {
    }
  }

  /**
   * Answered at once from the bundle; its override never files itself in m_sent_requests, so no
   * broadcast is awaited.
   */
  class CheckBillingSupported extends BillingRequest
  {
    CheckBillingSupported(String type)
    {
      super("CHECK_BILLING_SUPPORTED", type);
    }

    @Override void responseReceived(Bundle response)
    {
      SellevioPurchase.onBillingSupported(ResponseCode.valueOf(response.getInt("RESPONSE_CODE", -1)) == ResponseCode.RESULT_OK, m_type);
    }
  }

  public class RequestPurchase extends BillingRequest
  {
    public final String mProductId;
    public final String mDeveloperPayload;

    RequestPurchase(String productId, String type, String developerPayload)
    {
      super("REQUEST_PURCHASE", type);
      mProductId = productId;
      mDeveloperPayload = developerPayload;
    }

    /**
     * DEVELOPER_PAYLOAD is put in the bundle only when a payload was given.
     */
    @Override void addParams(Bundle request)
    {
      request.putString("ITEM_ID", mProductId);
      if (mDeveloperPayload != null)
        request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
    }

    @Override void responseReceived(Bundle response)
    {
      // The base either files the request for its broadcast or reports the refusal through
      // responseCodeReceived; the checkout below is still sent whenever the answer carries
      // PURCHASE_INTENT.
      super.responseReceived(response);
      // Show the store's checkout
      PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
      if (checkout != null)
      {
        try
        {
          // Fires the store's pending intent with request code 0 and no fill-in intent.
          checkout.send(m_context, 0, null);
        }
        catch (PendingIntent.CanceledException e)
        {
          Log.d("Sellevio", String.format("Error starting the checkout (%s)", e.getMessage()));
        }
      }
    }

    @Override void responseCodeReceived(ResponseCode r_code)
    {
      SellevioPurchase.onRequestPurchaseResponse(this, r_code);
    }
  }

  public class RestoreTransactions extends BillingRequest
  {
    RestoreTransactions()
    {
      // A null type leaves ITEM_TYPE out of the bundle.
      super("RESTORE_TRANSACTIONS", null);
    }

    @Override void responseCodeReceived(ResponseCode r_code)
    {
      SellevioPurchase.onRestoreTransactionsResponse(this, r_code);
    }
  }

  public void setContext(Context context)
  {
    m_context = context;
  }

  public void checkBillingSupported(String type)
  {
    run(new CheckBillingSupported(type));
  }

  public void requestPurchase(String productId, String type, String developerPayload)
  {
    run(new RequestPurchase(productId, type, developerPayload));
  }

  public void restoreTransactions()
  {
    run(new RestoreTransactions());
  }

  public void unbind()
  {
    // The receiver and binding exist only after run has set m_bound, so both are undone together;
    // queued requests stay in m_pending_requests.
    if (m_bound)
    {
      m_context.unregisterReceiver(m_receiver);
      m_context.unbindService(this);
      m_bound = false;
    }
    m_service = null;
  }

  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    // Turns the raw binder into the AIDL interface, then sends every request that queued up while
    // binding.
    m_service = IMarketBillingService.Stub.asInterface(binder);
    runPendingRequests();
  }

  public void onServiceDisconnected(ComponentName name)
  {
    // m_bound stays true here, so later requests only queue until onServiceConnected runs again.
    m_service = null;
  }

  // Sends the request now when connected, else binds to the store first
  private void run(BillingRequest request)
  {
    // Queuing before the connection check keeps requests in call order, including those that
    // arrive while binding.
    m_pending_requests.add(request);
    if (m_service != null)
      runPendingRequests();
    else if (!m_bound)
    {
      m_bound = true;
      IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
      filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
      // The receiver is registered before binding, so a broadcast answering the first requests
      // cannot arrive before anything listens for it.
      m_context.registerReceiver(m_receiver, filter);
      Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
      m_context.bindService(bind, this, Context.BIND_AUTO_CREATE);
    }
  }

  private void runPendingRequests()
  {
    // Checking m_service on each pass stops the drain if the connection drops partway through.
    while (m_service != null && !m_pending_requests.isEmpty())
    {
      BillingRequest request = m_pending_requests.removeFirst();
      Bundle bundle = new Bundle();
      bundle.putString("BILLING_REQUEST", request.m_method);
      bundle.putInt("API_VERSION", 2);
      bundle.putString("PACKAGE_NAME", m_context.getPackageName());
      if (request.m_type != null)
        bundle.putString("ITEM_TYPE", request.m_type);
      request.addParams(bundle);
      try
      {
        // The store answers synchronously; a failing call is logged and that request is dropped,
        // and the loop goes on with the next one.
        request.responseReceived(m_service.sendBillingRequest(bundle));
      }
      catch (Exception e)
      {
        Log.d("Sellevio", String.format("Error sending %s to the store (%s)", request.m_method, e.getMessage()));
      }
    }
  }

  // Each order of data that the public key verifies goes to SellevioPurchase; unverified data is reported as not signed
  private void purchaseStateChanged(String signed_data, String signature)
  {
    // One signature covers the whole signed_data string, so every order in it shares the same
    // verdict.
    boolean verified = verify(signed_data, signature);
    try
    {
      // A malformed document, or an order missing productId, purchaseState or purchaseTime, throws
      // and skips the orders that follow it.
      JSONArray orders = new JSONObject(signed_data).getJSONArray("orders");
      for (int i = 0; i < orders.length(); ++i)
      {
        JSONObject order = orders.getJSONObject(i);
        String product_id = order.getString("productId");
        if (verified)
          SellevioPurchase.onPurchaseStateChange(PurchaseState.valueOf(order.getInt("purchaseState")), product_id, order.getLong("purchaseTime"), order.optString("developerPayload", null));
        else
          SellevioPurchase.PurchaseNotification(SellevioPurchase.NOTIFY_PURCHASE_NOT_SIGNED, product_id);
      }
    }
    catch (JSONException e)
    {
      Log.d("Sellevio", String.format("Error reading the purchases (%s)", e.getMessage()));
    }
  }

  /**
   * Decodes the Base64 X.509 public key and checks a SHA1withRSA signature over the data's bytes;
   * any failure, including null input or a bad key, gives false.
   */
  private static boolean verify(String signed_data, String signature)
  {
    try
    {
      byte[] key = Base64.decode(SellevioJavaInterface.m_public_key, Base64.DEFAULT);
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
      sig.update(signed_data.getBytes());
      return(sig.verify(Base64.decode(signature, Base64.DEFAULT)));
    }
    catch (Exception e)
    {
      return(false);
    }
  }
}
