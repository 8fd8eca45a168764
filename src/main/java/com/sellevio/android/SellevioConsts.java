package com.sellevio.android;

/**
 * The store's answer codes and purchase states, in the order of the store's numbers.
 */
public class SellevioConsts
{
  public enum ResponseCode
  {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    // A number that the store does not define reads as RESULT_ERROR
    public static ResponseCode valueOf(int index)
    {
      ResponseCode[] values = ResponseCode.values();
      if (index < 0 || index >= values.length)
        return(RESULT_ERROR);
      return(values[index]);
    }
  }

  public enum PurchaseState
  {
    PURCHASED,
    CANCELED,
    REFUNDED;

    public static PurchaseState valueOf(int index)
    {
      return(PurchaseState.values()[index]);
    }
  }
}
