/*
 * Click handler that finishes the activity hosting the given media fragment, which closes the
 * viewer; it keeps the fragment only to reach that activity.
 */
package app.media.viewer;

import android.view.View;

public class CloseClickListener implements View.OnClickListener {
    public final MediaPlayerFragment fragment;

    public CloseClickListener(MediaPlayerFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(View v) {
        //finish the activity
        fragment.getActivity().finish();
    }
}
