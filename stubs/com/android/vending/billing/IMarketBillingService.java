/*
 * Stand-in for the Play Store's billing interface, which is not in this repo: its one call, as a
 * Binder interface that a store in this process serves (see MarketBillingService).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
  Bundle sendBillingRequest(Bundle request) throws RemoteException;

  abstract class Stub extends Binder implements IMarketBillingService
  {
    private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IMarketBillingService asInterface(IBinder binder)
    {
      return(binder == null ? null : (IMarketBillingService)binder.queryLocalInterface(DESCRIPTOR));
    }

    public IBinder asBinder()
    {
      return(this);
    }
  }
}
