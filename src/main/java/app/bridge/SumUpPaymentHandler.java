/*
 * Runs a card payment through two screens of the payment service: a login screen when needed, then
 * the checkout. pay stores the request and payment data on the shared instance, so makePayment can
 * build the checkout from them whether it is called right away or after login. handleResult then
 * turns the checkout's result into the answer for the page. Because this state lives on one
 * instance, a second pay before the first finishes replaces the first's request.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sumup.SumUpCheckoutActivity;
import sumup.SumUpLoginActivity;
import sumup.SumUpService;

/**
 * Pays through the SumUp service: its login screen first when no merchant is logged in (result
 * 8149359, after which PaymentPlugin calls makePayment), then its checkout screen (result 8149358).
 */
public class SumUpPaymentHandler extends PaymentHandler {

  /**
   * Request codes the caller matches against activity results to tell the login result from the
   * checkout result.
   */
  static final int LOGIN_REQUEST_CODE = 8149359;
  static final int CHECKOUT_REQUEST_CODE = 8149358;

  /**
   * Shared, so the state kept by pay survives until the login result arrives and makePayment runs.
   */
  private static SumUpPaymentHandler instance;

  private PaymentRequest request;
  private Map<String, String> payData;

  private SumUpPaymentHandler(Activity activity) {
    super(activity);
  }

  /**
   * One handler for the app; it keeps the activity of the latest call to start the screens from.
   */
  public static synchronized SumUpPaymentHandler getInstance(Activity activity) {
    if (instance == null) {
      instance = new SumUpPaymentHandler(activity);
    } else {
      // The activity is replaced on every call, so later screens start from the activity passed
      // last.
      instance.activity = activity;
    }
    return instance;
  }

  @Override
  public boolean pay(PaymentRequest request, Map<String, String> payData) {
    // A card payment needs an amount above zero.
    if (request.getPrice() == null || request.getPrice() <= 0) {
      // false tells the caller nothing was started; request and payData keep their earlier values.
      return false;
    }
    this.request = request;
    this.payData = payData;
    if (!SumUpService.isLoggedIn()) {
      activity.startActivityForResult(new Intent(activity, SumUpLoginActivity.class), LOGIN_REQUEST_CODE);
    } else {
      makePayment();
    }
    // true means a screen was started; the outcome comes later through handleResult.
    return true;
  }

  /**
   * Opens the checkout for the kept request; the payment data goes along as additional info.
   */
  public void makePayment() {
    Intent intent = new Intent(activity, SumUpCheckoutActivity.class);
    // getPrice is not null here as long as makePayment follows a pay that returned true, since pay
    // returns early otherwise.
    intent.putExtra(SumUpService.EXTRA_AMOUNT, request.getPrice().doubleValue());
    intent.putExtra(SumUpService.EXTRA_CURRENCY, request.getCurrency());
    // The payment id travels as the foreign transaction id, which ties the checkout to this
    // request.
    intent.putExtra(SumUpService.EXTRA_FOREIGN_TRANSACTION_ID, request.getPaymentId());
    Bundle info = new Bundle();
    // Null payment data still sends an empty info bundle.
    if (payData != null) {
      for (Map.Entry<String, String> entry : payData.entrySet()) {
        info.putString(entry.getKey(), entry.getValue());
      }
    }
    intent.putExtra(SumUpService.EXTRA_ADDITIONAL_INFO, info);
    activity.startActivityForResult(intent, CHECKOUT_REQUEST_CODE);
  }

  /**
   * {"C":1,"T":transaction code} for an approved payment, else {"C":-1}.
   */
  public JSONObject handleResult(int resultCode, Intent data) {
    JSONObject result = new JSONObject();
    // A missing intent or a missing transaction code counts as failure, even with RESULT_OK.
    String transactionCode = data == null ? null : data.getStringExtra(SumUpService.EXTRA_TRANSACTION_CODE);
    try {
      if (resultCode == Activity.RESULT_OK && transactionCode != null) {
        result.put("C", 1);
        result.put("T", transactionCode);
      } else {
        result.put("C", -1);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }
}
