// Stand-in for the SumUp payment service's checkout screen: "Pay" (android.R.id.button1) charges the amount.
package sumup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pay answers RESULT_OK with the transaction code when SumUpService approves, else RESULT_FIRST_USER with a message;
 * Cancel answers RESULT_CANCELED. The foreign transaction id goes back in both answers.
 */
public class SumUpCheckoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final double amount = getIntent().getDoubleExtra(SumUpService.EXTRA_AMOUNT, 0);
        final String currency = getIntent().getStringExtra(SumUpService.EXTRA_CURRENCY);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView total = new TextView(this);
        total.setText(String.format("%.2f %s", amount, currency));
        layout.addView(total);
        Button pay = new Button(this);
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        pay.setOnClickListener(v -> {
            Intent result = answer();
            String code = SumUpService.charge(amount);
            if (code != null) {
                result.putExtra(SumUpService.EXTRA_TRANSACTION_CODE, code);
                setResult(RESULT_OK, result);
            } else {
                setResult(RESULT_FIRST_USER, result);
            }
            finish();
        });
        layout.addView(pay);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, answer());
            finish();
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private Intent answer() {
        return new Intent().putExtra(SumUpService.EXTRA_FOREIGN_TRANSACTION_ID,
            getIntent().getStringExtra(SumUpService.EXTRA_FOREIGN_TRANSACTION_ID));
    }
}
