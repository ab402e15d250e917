package util;

import android.widget.ImageView;

/**
 * The target for a downloaded GIF; it behaves as GifTarget.
 */
public final class GifTargetAlt extends GifTarget {

    public GifTargetAlt(ImageView view) {
        super(view);
    }
}
