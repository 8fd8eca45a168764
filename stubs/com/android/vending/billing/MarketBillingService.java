/*
 * Stand-in for the Play Store's billing service, which is not in this repo and is not rebuilt. It
 * answers as a store where nothing is paid: billing is supported; a purchase is accepted (a request
 * id and a checkout intent), then broadcast as RESULT_USER_CANCELED; a restore is accepted, then
 * broadcast as RESULT_OK, with nothing owned. Routing bindService to it is Android's part, done by
 * the run or the test that creates it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub
{
  private static final int RESULT_OK = 0;
  private static final int RESULT_USER_CANCELED = 1;

  private final Context m_context;
  private long m_last_request_id = 0;

  public MarketBillingService(Context context)
  {
    m_context = context;
  }

  public Bundle sendBillingRequest(Bundle request)
  {
    Bundle response = new Bundle();
    response.putInt("RESPONSE_CODE", RESULT_OK);
    String method = request.getString("BILLING_REQUEST");
    if (!"CHECK_BILLING_SUPPORTED".equals(method))
    {
      int code = RESULT_OK;
      if ("REQUEST_PURCHASE".equals(method))
      {
        Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").putExtra("ITEM_ID", request.getString("ITEM_ID"));
        response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        code = RESULT_USER_CANCELED;
      }
      response.putLong("REQUEST_ID", ++m_last_request_id);
      Intent answer = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(request.getString("PACKAGE_NAME"));
      m_context.sendBroadcast(answer.putExtra("request_id", m_last_request_id).putExtra("response_code", code));
    }
    return(response);
  }
}
