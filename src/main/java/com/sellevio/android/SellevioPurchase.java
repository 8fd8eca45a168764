/*
 * Runs in-app purchases. Init, Close, Purchase and RestorePurchases post their work to the UI
 * thread, where a billing service is created and queried. The static on* callbacks take its
 * answers. Shared static flags tie the two halves together: m_initialized and m_supported come
 * from the first onBillingSupported or are forced by CheckInitialization. m_restoring tells
 * onPurchaseStateChange which kind of notification to send. Results reach the native renderer
 * through PurchaseNotification and RestoreNotification, and a bought item is remembered as a
 * preference key made by ConvertID. Init must come before the other calls, because their runnables
 * use m_service.
 */
package com.sellevio.android;

import com.sellevio.android.SellevioConsts.PurchaseState;
import com.sellevio.android.SellevioConsts.ResponseCode;

public class SellevioPurchase 
{
  public static final int NOTIFY_NOT_SUPPORTED = 0;
  public static final int NOTIFY_PURCHASE_USER_CANCELED = 1;
  public static final int NOTIFY_PURCHASE_ERROR = 2;
  public static final int NOTIFY_PURCHASE_REFUND = 3;
  public static final int NOTIFY_PURCHASE_NOT_SIGNED = 4;
  public static final int NOTIFY_PURCHASE_DONE = 5;

  /**
   * The restore codes reuse the values 1 and 2 of the purchase codes, and RestorePurchases also
   * sends NOTIFY_NOT_SUPPORTED (0). A receiver must therefore know which notification it got.
   */
  public static final int NOTIFY_RESTORE_CANCELED = 1;
  public static final int NOTIFY_RESTORE_ERROR = 2;
  public static final int NOTIFY_RESTORE_DONE = 3;


  static boolean m_restoring = false;
  static boolean m_supported = false;
  static boolean m_initialized = false;

  static SellevioBillingService m_service = null;

  public static void Init()
  {
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Create the billing service and check if supported
        m_supported = false;
        m_initialized = false;
        m_service = new SellevioBillingService();
        m_service.setContext(SellevioActivity.s_activity);
        m_service.checkBillingSupported("inapp");
      }
    });
  }

  public static void Close()
  {
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Close expects an earlier Init. It clears m_service, so Purchase or RestorePurchases
        // after it need Init to run again.
        m_service.unbind();
        m_service = null;
      }
    });
  }

  public static void Purchase(final String item_id)
  {
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // This runs on the UI thread, so the wait inside CheckInitialization blocks that thread
        // for up to about 3 seconds.
        CheckInitialization();  // Check EACH time since the call is done asynchronously!

        // Check support for in app purchases
        if (!m_supported)
        {
          PurchaseNotification(NOTIFY_NOT_SUPPORTED, item_id);
          return;
        }

        // Purchase the item
        m_restoring = false;
        // m_restoring is cleared first so that the resulting state change is reported as a
        // purchase, not as a restore.
        m_service.requestPurchase(item_id, "inapp", null);
      }
    });
  }

  public static void RestorePurchases()
  {
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        CheckInitialization();  // Check EACH time since the call is done asynchronously!

        // Check support for in app purchases
        if (!m_supported)
        {
          RestoreNotification(NOTIFY_NOT_SUPPORTED);
          return;
        }

        // Restore previous purchases
        m_restoring = true;
        m_service.restoreTransactions();
      }
    });
  }

  public static boolean IsItemPurchased(String item)
  {
    // Only the presence of the converted key counts. onPurchaseStateChange stores "0" under it on
    // PURCHASED, and a refund does not remove it.
    return(SellevioJavaInterface.HasUserData(ConvertID(item)));
  }

  // Notify the current activity about purchases events
  public static void PurchaseNotification(final int notification, final String item)
  {
    SellevioActivity.s_activity.m_gl_view.RunOnRendererThread(new Runnable()
    {
      public void run() 
      {
        SellevioActivity.s_activity.m_gl_view.GetRenderer().SellevioPurchaseNotification(notification, item);
      }
    });
  }

  public static void RestoreNotification(final int notification)
  {
    SellevioActivity.s_activity.m_gl_view.RunOnRendererThread(new Runnable()
    {
      public void run() 
      {
        SellevioActivity.s_activity.m_gl_view.GetRenderer().SellevioRestoreNotification(notification);
      }
    });
  }

  public static void onBillingSupported(boolean supported, String type)
  {
    // Keep the first initialization status
    if (!m_initialized)
    {
      m_supported = supported;
      m_initialized = true;
    }
  }

  public static void onRequestPurchaseResponse(SellevioBillingService.RequestPurchase request, ResponseCode r_code)
  {
    if (r_code == ResponseCode.RESULT_USER_CANCELED)
      PurchaseNotification(NOTIFY_PURCHASE_USER_CANCELED, request.mProductId);
    else
    {
      // RESULT_OK sends nothing here; success is reported only when onPurchaseStateChange sees
      // PURCHASED.
      if (r_code != ResponseCode.RESULT_OK)
        PurchaseNotification(NOTIFY_PURCHASE_ERROR, request.mProductId);
    }
  }

  public static void onRestoreTransactionsResponse(SellevioBillingService.RestoreTransactions request, ResponseCode r_code)
  {
    if (r_code == ResponseCode.RESULT_USER_CANCELED)
      RestoreNotification(NOTIFY_RESTORE_CANCELED);
    else
    {
      if (r_code != ResponseCode.RESULT_OK)
        RestoreNotification(NOTIFY_RESTORE_ERROR);
    }
  }

  public static void onPurchaseStateChange(PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload)
  {
    if (purchaseState == PurchaseState.PURCHASED)
    {
      // Set the user data for this purchased product
      SellevioJavaInterface.SetUserData(ConvertID(itemId), "0");
      // The reset at the end clears m_restoring after the first state change. During a restore,
      // only the first purchased item yields NOTIFY_RESTORE_DONE, and later items are reported as
      // purchases.
      if (m_restoring)
        RestoreNotification(NOTIFY_RESTORE_DONE);
      else
        PurchaseNotification(NOTIFY_PURCHASE_DONE, itemId);
    }
    else
    {
      if (m_restoring)
      {
        if (purchaseState == PurchaseState.CANCELED)
          RestoreNotification(NOTIFY_RESTORE_CANCELED);
        else
          RestoreNotification(NOTIFY_RESTORE_ERROR);
      }
      else
      {
        if (purchaseState == PurchaseState.CANCELED)
          PurchaseNotification(NOTIFY_PURCHASE_USER_CANCELED, itemId);
        else
        {
          if (purchaseState == PurchaseState.REFUNDED)
            PurchaseNotification(NOTIFY_PURCHASE_REFUND, itemId);
          else
            PurchaseNotification(NOTIFY_PURCHASE_ERROR, itemId);
        }
      }
    }

    // No longer restoring
    m_restoring = false;
  }

  private static void CheckInitialization()
  {
    // Make sure that the library has been initialized since it takes some time
    int nb = 0;
    // Polls every 100 ms for at most 30 tries, about 3 seconds. If no answer came, m_initialized
    // is forced true while m_supported stays false, so the request is reported as not supported
    // and a late onBillingSupported is ignored.
    while (!m_initialized && nb < 30)
    {
      try { Thread.sleep(100); } catch (InterruptedException ignore) {}
      nb++;
    }
    
    // Final default value if it didn't work
    m_initialized = true;
  }  
  
  /**
   * The native call gets the item id with "android_id" appended, so "coins" is sent as
   * "coinsandroid_id". The string it returns becomes the preference key.
   */
  public static String ConvertID(String itemId)
  {
    // Convert the product id through the native side
    return(SellevioActivity.s_activity.m_gl_view.GetRenderer().SellevioUpdateFrame(itemId+"android_id"));
  }
}
