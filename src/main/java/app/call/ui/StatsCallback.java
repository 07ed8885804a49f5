/*
 * Forwards each collected WebRTC stats report, as received, to the owning CallManager's
 * statsListener.
 */
package app.call.ui;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class StatsCallback implements StatsObserver 
{
    public final CallManager owner;

    public StatsCallback(CallManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void onComplete(StatsReport[] stats)
    {
        owner.statsListener.onStatsReady(stats);
    }
}
