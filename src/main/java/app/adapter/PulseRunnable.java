/*
 * Delayed step of ButtonPulseClickListener that asks that listener's adapter to open the
 * participant popup for its porra.
 */
package app.adapter;

class PulseRunnable implements Runnable {

    final ButtonPulseClickListener listener;

    PulseRunnable(final ButtonPulseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.openParticipantPopup(listener.porra);
    }
}
