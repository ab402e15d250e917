/*
 * Base RequestOptions for image loads; a chained call such as PopupDispatcher's
 * override(Target.SIZE_ORIGINAL) gets its own copy.
 */
package util;

import com.bumptech.glide.request.RequestOptions;

/**
 * Shared Glide options. autoClone makes each chained call return a copy, so callers never change
 * the shared instance.
 */
public final class GlideOptions {
    public static final RequestOptions DEFAULT_OPTIONS = new RequestOptions().autoClone();
}
