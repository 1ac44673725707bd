package com.obsatro.lbs.sdk.traffic;

import android.util.Log;

/**
 * Acts as the listener of its own TMIOperation, so each response schedules the next poll. If the
 * operation cannot be created or started, nothing is reposted and polling stops.
 */
class TMITimer implements Runnable, TrafficModelIDListener {

    private TrafficModelIDListener listener;
    private long interval;

    public TMITimer(TrafficModelIDListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
    }

    /**
     * The TMITimer run method performs the actual TMI Operation. When the TMIOperation
     * is done the {@link TMITimer#handleTrafficModelIDChanged(long)} is called
     * with the requested id. If the Traffic model ID was modified the
     * {@link TrafficModelIDListener#handleTrafficModelIDChanged(long)}
     * method of the listener assigned to the TMITimer is called. Afterwards the
     * TMITimer sends itself to the traffic handler and is called again after
     * the configured interval.
     */
    public void run() {
        try {
            TMIOperation tmiOp = new TMIOperation(this);
            tmiOp.start();
        } catch (Exception e) {
            Log.d("TMI ERROR", e.toString());
        }
    }

    @Override
    public void handleTrafficModelIDChanged(long trafficModelID) {
        // A response that arrives after this timer was stopped or replaced ends its polling.
        if (Traffic.tmiTimer != this) {
            return;
        }
        // Only changes are forwarded. The shared value is updated before the listener runs, so
        // Traffic.getCurrentTMI already returns the new ID inside the callback.
        if (trafficModelID != Traffic.currentTMI) {
            Traffic.currentTMI = trafficModelID;
            if (listener != null) {
                listener.handleTrafficModelIDChanged(trafficModelID);
            }
        }
        // Reposted after each response, so the interval is counted from the last response, not
        // from the previous request.
        if (!Traffic.tmiHandler.postDelayed(this, interval)) {
            Log.d("TMI ERROR", "TMI HANDLER POST NOT PLACED. ");
        }
    }
}
