/*
 * Base type for payment providers: a subclass gets the Activity at construction, and its pay
 * method receives a PaymentRequest (price, currency, payment id) and a string map of
 * provider-specific data.
 */
package app.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class PaymentHandler {

  protected Activity activity = null;

  public PaymentHandler(Activity activity) {
    this.activity = activity;
  }

  /**
   * Returns false when the payment cannot be started; PaymentPlugin then reports status -4 and
   * finishes.
   */
  public abstract boolean pay(PaymentRequest request, Map<String, String> payData);

  public static class PaymentRequest {

    private Double price;
    private String currency;
    private String paymentId;

    public Double getPrice() {
      return price;
    }

    public String getCurrency() {
      return currency;
    }

    public String getPaymentId() {
      return paymentId;
    }

    public void setPrice(Double price) {
      this.price = price;
    }

    public void setCurrency(String currency) {
      this.currency = currency;
    }

    public void setPaymentId(String paymentId) {
      this.paymentId = paymentId;
    }

  }
}
