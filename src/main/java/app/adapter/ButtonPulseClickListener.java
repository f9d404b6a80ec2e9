/*
 * Click handler that flashes the clicked view yellow with FlashAnimator and then, after the delay
 * that call returns, has a PulseRunnable open the participant popup for the porra this listener
 * was built with.
 */
package app.adapter;

import android.os.Handler;
import android.view.View;

import com.zalbetec.R;

import app.model.PorraMatch;
import app.util.FlashAnimator;

class ButtonPulseClickListener implements View.OnClickListener {

    final PorraListAdapter adapter;
    final PorraMatch porra;

    ButtonPulseClickListener(final PorraListAdapter adapter, final PorraMatch porra) {
        this.adapter = adapter;
        this.porra = porra;
    }

    @Override
    public void onClick(final View v) {
        int delay = FlashAnimator.flashColor(adapter.activity, v, 500, 3, R.color.yellow);
        new Handler().postDelayed(new PulseRunnable(this), delay);
    }
}
