package app.media.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Shows one image in a zoomable view.
 */
public class ImageZoomFragment extends Fragment {
    public ImageViewTouch imageView; // Custom ImageView for touch/zoom
    public Uri uri; // Uri of the image to be displayed

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve the uri from the fragment arguments
        uri = this.getArguments().getParcelable("uri");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.image_zoom_fragment, container, false);

        // Find and initialize the ImageViewTouch for the image
        imageView = (ImageViewTouch) v.findViewById(R.id.image);

        // Set the display type and enable quick scale
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setQuickScaleEnabled(true);

        // Load and display the image using ImageLoader
        AppImageLoader.getInstance().displayImage(uri.toString(), imageView, AppImageLoader.thumbnailOptions, new ImageLoadListener(this));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
