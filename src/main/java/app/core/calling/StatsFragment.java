/*
 * Shows the call statistics HUD. onCreateView inflates fragment_hud and connects the five detail
 * views and the debug toggle. onStart reads the video and HUD flags from the arguments and starts
 * with the details hidden. onStop clears running. getReportMap flattens a WebRTC StatsReport into
 * pairs of name and value, so single entries can be looked up by name.
 */
package app.core.calling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * The call statistics HUD. The call screen fills the text views from the peer connection's stats
 * while running and displayHud are set; the toggle button shows or hides the detail views.
 */
public class StatsFragment extends Fragment {
    public boolean running;
    public boolean displayHud;
    public boolean videoEnabled;
    public CpuMonitor cpuMonitor;
    public TextView statsView;
    public TextView bandwidthView;
    public TextView connectionView;
    public TextView videoSendView;
    public TextView videoReceiveView;
    public ImageButton toggleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hud, container, false);
        statsView = (TextView) view.findViewById(R.id.encoder_stat_call);
        bandwidthView = (TextView) view.findViewById(R.id.hud_stat_bwe);
        connectionView = (TextView) view.findViewById(R.id.hud_stat_connection);
        videoSendView = (TextView) view.findViewById(R.id.hud_stat_video_send);
        videoReceiveView = (TextView) view.findViewById(R.id.hud_stat_video_recv);
        toggleButton = (ImageButton) view.findViewById(R.id.button_toggle_debug);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing unless the HUD is enabled. Otherwise the stats view's
                // visibility decides the new state for all five views, so they always switch
                // together.
                if (displayHud) {
                    showDetails(statsView.getVisibility() != View.VISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null) {
            // A missing key keeps the field's current value, so a fragment without these arguments
            // keeps false.
            videoEnabled = args.getBoolean("EXTRA_CALL_VIDEO", videoEnabled);
            displayHud = args.getBoolean("org.appspot.apprtc.DISPLAY_HUD", displayHud);
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout when the HUD is off.
        toggleButton.setVisibility(displayHud ? View.VISIBLE : View.INVISIBLE);
        // Each start begins with the details hidden, whatever was showing before the last stop.
        showDetails(false);
        running = true;
    }

    @Override
    public void onStop() {
        // running is cleared before super.onStop, so a check of running made during the stop
        // already sees false.
        running = false;
        super.onStop();
    }

    public void showDetails(boolean visible) {
        int v = visible ? View.VISIBLE : View.INVISIBLE;
        statsView.setVisibility(v);
        bandwidthView.setVisibility(v);
        connectionView.setVisibility(v);
        videoSendView.setVisibility(v);
        videoReceiveView.setVisibility(v);
    }

    public Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            // If a name repeats, the last value in the report's order wins.
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }
}
