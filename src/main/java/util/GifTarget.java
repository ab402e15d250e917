/*
 * Glide target that places a decoded GifDrawable on the view as it is, with no transition of its
 * own; null clears the image.
 */
package util;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Puts a GIF on an ImageView; ImageViewTarget starts it once it is set.
 */
public final class GifTarget extends ImageViewTarget<GifDrawable> {

    public GifTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(@Nullable GifDrawable resource) {
        view.setImageDrawable(resource);
    }
}
