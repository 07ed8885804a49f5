/*
 * Extends the Universal Image Loader singleton to show contact and group avatars. A static block
 * prepares shared display presets, while displayPhoto and loadBitmap choose per-shape options
 * through buildOptions, which asks buildPlaceholder for an initials drawable, a framed drawable or
 * a stock icon to show on empty or failed loads. The displayImage and loadImage overrides pass
 * every URI through toFileUri, so bare paths and cache keys match. initContactsObserver must run
 * with a configuration before any load. Its observer schedules a delayed purge of contact-photo
 * memory entries, which the next displayImage call carries out.
 */
package unique.packagename.util.imageloader;

import androidx.core.content.ContextCompat;
import app.photo.frame.ContactPhotoFramer;
import app.util.StringBuilders;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.netlive.pbx.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class AppImageLoader extends ImageLoader {
    public static final DisplayImageOptions defaultOptions;
    public static final DisplayImageOptions listOptions;
    public static final DisplayImageOptions exactlyOptions;
    public static final DisplayImageOptions noDiskCacheOptions;
    public static final DisplayImageOptions avatarOptions;
    public static final DisplayImageOptions groupAvatarOptions;
    public static final DisplayImageOptions groupChatOptions;
    public static final DisplayImageOptions contactOptions;
    public static final DisplayImageOptions transparentOptions;
    public static final DisplayImageOptions thumbnailOptions;
    public static final DisplayImageOptions contactListOptions;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile AppImageLoader instance;
    /**
     * Maps a dimension resource id to its pixel size, so getAvatarSize resolves each dimension
     * only once per process.
     */
    public static HashMap<Integer, Integer> sizeCache = new HashMap();
    /**
     * Deadline in epoch milliseconds after which displayImage purges contact photos from the
     * memory cache; 0 means no purge is pending.
     */
    public static long nextContactsRefresh = 0l;
    /**
     * Created and registered at most once, and only when both contact permissions are granted;
     * while it stays null, contact edits never trigger a purge.
     */
    public ContactsObserver contactsObserver;

    static {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Keeps decoded bitmaps in memory only; an empty URI shows the generic list-contact icon.
        builder.cacheInMemory(true);
        builder.showImageForEmptyUri(R.drawable.ic_list_contact);
        builder.considerExifParams(true);
        defaultOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel, so list images
        // cannot keep transparent areas.
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        // Decodes at a power-of-two subsample of the source (1/2, 1/4, …), which is cheap but may
        // leave the bitmap larger than the view.
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.resetViewBeforeLoading(true);
        listOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        // EXACTLY scales the decoded image to the target size, and the result is kept only on
        // disk, not in memory.
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.cacheOnDisk(true);
        builder.cacheInMemory(false);
        builder.considerExifParams(true);
        exactlyOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        // Despite the field's name, these options write to the disk cache and skip the memory
        // cache.
        builder.cacheOnDisk(true);
        builder.cacheInMemory(false);
        builder.considerExifParams(true);
        builder.resetViewBeforeLoading(false);
        noDiskCacheOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.resetViewBeforeLoading(true);
        avatarOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.displayer(new RoundedBitmapDisplayer(30)); // displayer
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.resetViewBeforeLoading(true);
        builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.resetViewBeforeLoading(true);
        groupAvatarOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.showImageForEmptyUri(R.drawable.ic_avatar_groupchat);
        builder.showImageOnFail(R.drawable.ic_avatar_groupchat);
        groupChatOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.showImageForEmptyUri(R.drawable.ic_avatar_contact);
        builder.showImageOnFail(R.drawable.ic_avatar_contact);
        builder.considerExifParams(true);
        contactOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.background_attachments);
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheInMemory(true);
        builder.resetViewBeforeLoading(true);
        builder.cacheOnDisk(true);
        builder.build();

        builder = new DisplayImageOptions.Builder();
        // Corners are rounded with a 90 px radius; nothing is cached, and a transparent drawable
        // shows while loading or for an empty URI.
        builder.displayer(new RoundedBitmapDisplayer(90)); // displayer
        builder.showImageOnLoading(android.R.color.transparent);
        builder.showImageForEmptyUri(R.drawable.transparent_bg);
        builder.cacheInMemory(false);
        builder.cacheOnDisk(false);
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        transparentOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.cacheInMemory(true);
        builder.resetViewBeforeLoading(true);
        builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.resetViewBeforeLoading(false);
        builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.resetViewBeforeLoading(false);
        // Keeps thumbnails in both caches and leaves the view's previous image in place until the
        // new one arrives.
        thumbnailOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.resetViewBeforeLoading(false);
        // Like thumbnailOptions, but shows the list-contact icon when the URI is empty.
        builder.showImageForEmptyUri(R.drawable.ic_list_contact);
        contactListOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.build();
    }

    /**
     * Lazily creates the shared loader. The second null check inside the lock stops two racing
     * threads from each building an instance.
     */
    public static AppImageLoader getInstance() {
        if (instance == null) {
            synchronized (AppImageLoader.class) {
                if (instance == null)
                    instance = new AppImageLoader();
            }
        }
        return instance;
    }

    /**
     * Initialises the base loader and then watches the Contacts provider so that changed photos
     * get purged. new Handler() binds to the calling thread's Looper, so this must be called from
     * a Looper thread such as the main thread, or the Handler constructor throws.
     */
    public synchronized void initContactsObserver(ImageLoaderConfiguration configuration, Context ctx) {
        super.init(configuration);

        // The observer is registered only when both read and write contact permissions are
        // granted; without them, no later purge is scheduled.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (contactsObserver == null) {
                contactsObserver = new ContactsObserver(new Handler());
                try {
                    // Passing false for notifyForDescendants limits callbacks to changes reported
                    // on the Contacts content URI itself.
                    ctx.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);
                } catch (SecurityException e) {
                    // A SecurityException is logged and swallowed, leaving the observer assigned
                    // but unregistered.
                    Log.e("d", "", e);
                }
            }
        }
    }

    /**
     * Builds up to two letters for an avatar. It takes the first character plus the character
     * after the first space, or the first two characters when there is no usable space. "John
     * Smith" gives "JS", "Anna" gives "An", "A" gives "A", and "Bob " gives "Bo" because nothing
     * follows the space.
     */
    public final String getInitials(String text) {
        if (TextUtils.isEmpty(text))
            return "";

        String firstName = text.length() > 0 ? text.substring(0, 1) : "";
        String lastName = "";

        int iOfSpace = text.indexOf(" ");
        if (iOfSpace > -1 && text.length() > (iOfSpace + 1)) {
            lastName = text.substring(iOfSpace + 1, iOfSpace + 2);
        } else if (text.length() > 1) {
            firstName = StringBuilders.create(firstName) //
                    .append(text.substring(1, 2)) //
                    .toString();
        }
        return StringBuilders.concat(firstName, lastName);
    }

    /**
     * Evicts one contact photo from both caches. The URI is normalised first so that it matches
     * the key under which displayImage stored it.
     */
    public void deleteCachedPhoto(String contactUri) {
        if (TextUtils.isEmpty(contactUri)) {
            return;
        }

        contactUri = toFileUri(contactUri);

        // The library removes every memory entry whose key starts with this URI, which drops all
        // of the size variants of the same image.
        MemoryCacheUtils.removeFromCache(contactUri, getMemoryCache());
        DiskCacheUtils.removeFromCache(contactUri, getDiskCache());
    }

    /**
     * Reads the user's avatar shape from settings on every call. The dp argument is a dimension
     * resource id for the initials font, not a density value.
     */
    public void displayPhoto(String contactUri, ImageView imageView, String displayName, int dp) {
        TypePhoto type = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getTypePhoto();
        displayPhoto(type, contactUri, imageView, displayName, false, dp);
    }

    /**
     * A dp of 0 makes getAvatarSize fall back to the default big initials font size.
     */
    public void displayPhoto(String contactUri, ImageView imageView, String displayName, boolean isGroupChat) {
        TypePhoto type = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getTypePhoto();
        displayPhoto(type, contactUri, imageView, displayName, isGroupChat, 0);
    }

    /**
     * Options are built fresh for each call because the placeholder depends on displayName, so
     * each contact gets its own initials drawable.
     */
    public void displayPhoto(TypePhoto type, String contactUri, ImageView imageView, String displayName, boolean isGroup, int dp) {
        DisplayImageOptions options = buildOptions(type, imageView.getContext(), displayName, isGroup, false, dp);
        displayImage(contactUri, imageView, options);
    }

    public Bitmap loadBitmap(String contactUri, Context context, String displayName) {
        return loadBitmap(contactUri, context, displayName, false, 0);
    }

    public Bitmap loadBitmap(String contactUri, Context context, String displayName, boolean isGroup) {
        return loadBitmap(contactUri, context, displayName, isGroup, 0);
    }

    /**
     * Loads a shaped avatar synchronously on the calling thread, so it must not run on the main
     * thread. No target size is passed, which leaves sizing to the loader configuration.
     */
    public Bitmap loadBitmap(String contactUri, Context context, String displayName, boolean isGroup, int dp) {
        TypePhoto type = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getTypePhoto();

        DisplayImageOptions options = buildOptions(type, context, displayName, isGroup, true, dp);
        Bitmap bitmap = loadImageSync(contactUri, null, options);
        // A null result from the sync load, such as from an empty URI or a failed decode, falls
        // back to a generated placeholder bitmap.
        if (bitmap == null) {
            // This fallback key contains only the display name, so a placeholder cached for one
            // name is returned later regardless of the type, group flag or dp.
            bitmap = getMemoryCache().get("photo_" + displayName);
            if (bitmap == null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // The launcher large-icon size is given in pixels, and it sets both the width and
                // height of the generated square bitmap.
                int iconSize = am.getLauncherLargeIconSize();

                Drawable drawable = buildPlaceholder(type, context, displayName, isGroup, dp);
                // ARGB_8888 is used here so that the round and framed placeholders keep
                // transparent corners.
                bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, iconSize, iconSize);
                drawable.draw(canvas);

                getMemoryCache().put("photo_" + displayName, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Maps an avatar shape to loader options. When loadAsBitmap is true, the shaping is baked in
     * with a pre-processor, because a displayer only shapes images drawn into a view and a
     * synchronously returned bitmap would stay rectangular.
     */
    public final DisplayImageOptions buildOptions(TypePhoto type, Context context, String displayName, boolean isGroup, boolean loadAsBitmap, int dp) {
        switch (type) {
            case CIRCLE: {
                Drawable placeholder;
                if (isGroup)
                    placeholder = context.getResources().getDrawable(R.drawable.ic_list_groupchat);
                else
                    placeholder = context.getResources().getDrawable(R.drawable.ic_list_contact);
                if (loadAsBitmap) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    // The pre-processor runs before memory caching, so the cached bitmap is
                    // already circular.
                    builder.preProcessor(new CircleBitmapProcessor());
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(false);
                    builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
                    return builder.build();
                } else {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.displayer(new CircleBitmapDisplayer());
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(false);
                    builder.showImageForEmptyUri(placeholder);
                    builder.showImageOnFail(placeholder);
                    builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
                    return builder.build();
                }
            }
            case INITIALS_CIRCLE: {
                // The initials placeholder is built with isGroup set to false, so groups get
                // initials too rather than the group icon.
                Drawable placeholder = buildPlaceholder(TypePhoto.INITIALS_CIRCLE, context, displayName, false, dp);
                if (loadAsBitmap) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.preProcessor(new CircleBitmapProcessor());
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(false);
                    builder.showImageForEmptyUri(placeholder);
                    builder.showImageOnFail(placeholder);
                    builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
                    return builder.build();
                } else {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.displayer(new CircleBitmapDisplayer());
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(false);
                    builder.showImageForEmptyUri(placeholder);
                    builder.showImageOnFail(placeholder);
                    builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
                    return builder.build();
                }
            }
            case INITIALS_RECTANGLE: {
                // This case has no bitmap variant; the same view-oriented options are returned
                // whatever loadAsBitmap is.
                Drawable placeholder = buildPlaceholder(TypePhoto.INITIALS_RECTANGLE, context, displayName, false, dp);
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.cacheInMemory(true);
                builder.cacheOnDisk(false);
                builder.showImageForEmptyUri(placeholder);
                builder.showImageOnFail(placeholder);
                builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
                return builder.build();
            }
            case INITIALS_HEART: {
                Drawable placeholder = buildPlaceholder(TypePhoto.INITIALS_HEART, context, displayName, false, dp);
                if (loadAsBitmap) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    // Both branches frame the photo with the same pre-processor, so the sync and
                    // view paths produce identical output.
                    builder.preProcessor(new ContactPhotoFramer(context));
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(false);
                    builder.showImageForEmptyUri(placeholder);
                    builder.showImageOnFail(placeholder);
                    builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
                    return builder.build();
                } else {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.preProcessor(new ContactPhotoFramer(context));
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(false);
                    builder.showImageForEmptyUri(placeholder);
                    builder.showImageOnFail(placeholder);
                    builder.bitmapConfig(Bitmap.Config.RGB_565); // bitmapConfig
                    return builder.build();
                }
            }
            // RECTANGLE and any other unmatched shape use the shared static options, which show
            // stock avatar icons.
            default: {
                if (isGroup)
                    return groupChatOptions;
                return contactOptions;
            }
        }
    }

    /**
     * Produces the drawable shown when there is no photo. Initials shapes use the contact's cached
     * random color, while the heart shape lays the initials over a frame image.
     */
    public final Drawable buildPlaceholder(TypePhoto type, Context context, String displayName, boolean isGroup, int dp) {
        Drawable placeholder;
        switch (type) {
            case INITIALS_CIRCLE: {
                TextDrawable.Builder tBuilder = (TextDrawable.Builder) TextDrawable.builder();
                // The avatar size from the dimension resource sets the initials font size in
                // pixels.
                tBuilder.fontSize(getAvatarSize(context, dp));
                placeholder = tBuilder.buildRound(getInitials(displayName), pickColorFor(context, displayName));
                break;
            }
            case INITIALS_RECTANGLE: {
                TextDrawable.Builder tBuilder = (TextDrawable.Builder) TextDrawable.builder();
                tBuilder.fontSize(getAvatarSize(context, dp));
                String initials = getInitials(displayName);
                int color = pickColorFor(context, displayName);
                // rectangular text drawable
                placeholder = tBuilder.buildRect(initials, color);
                break;
            }
            case INITIALS_HEART: {
                TextDrawable.Builder tBuilder = (TextDrawable.Builder) TextDrawable.builder();
                tBuilder.fontSize(getAvatarSize(context, dp));
                // The initials sit on a transparent disc so that the frame image beneath shows
                // through.
                Drawable textDrawable = tBuilder.buildRound(getInitials(displayName), context.getResources().getColor(R.color.transparent));
                Drawable[] layers = new Drawable[2];
                layers[0] = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_default);
                layers[1] = textDrawable;
                // LayerDrawable draws its layers in array order, so the frame is drawn first and
                // the initials are painted on top.
                placeholder = new LayerDrawable(layers);
                break;
            }
            default:
                if (isGroup)
                    placeholder = context.getResources().getDrawable(R.drawable.ic_avatar_groupchat);
                else
                    placeholder = context.getResources().getDrawable(R.drawable.ic_avatar_contact);
        }
        return placeholder;
    }

    /**
     * Resolves a dimension resource to whole pixels, with the fractional part truncated by the
     * cast. Substituting the default resource for 0 means that 0 and that resource id share one
     * cache entry.
     */
    public final int getAvatarSize(Context context, int dp) {
        if (dp == 0)
            dp = R.dimen.initial_font_size_big;
        Integer size;
        if (sizeCache.containsKey(dp)) {
            size = sizeCache.get(dp);
        } else {
            size = (int) context.getResources().getDimension(dp);
            sizeCache.put(dp, size);
        }
        return size;
    }

    /**
     * Color chosen for each display name, created lazily on first use.
     */
    public static HashMap<String, Integer> colorCache;
    public static String[] avatarColors;

    /**
     * Returns a random palette color for a name and remembers it for the life of the process, so
     * one contact keeps the same color across lists. A null name is allowed and shares a single
     * entry.
     */
    public final int pickColorFor(Context context, String displayName) {
        if (colorCache == null)
            colorCache = new HashMap<String, Integer>();
        Integer computed = colorCache.get(displayName);
        if (computed == null) {
            if (avatarColors == null)
                avatarColors = context.getResources().getStringArray(R.array.avatar_default_colors);
            // Color.parseColor throws IllegalArgumentException if a palette entry is not a
            // recognised color string.
            computed = Color.parseColor(avatarColors[new Random().nextInt(avatarColors.length)]);
            colorCache.put(displayName, computed);
        }
        return computed;
    }

    /**
     * Instead of clearing caches at once, it marks when cached contact photos should be dropped.
     */
    public static class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only URIs under the contacts authority set the deadline. A later change pushes the
            // deadline forward again, so a burst of edits leads to a single purge.
            if (uri.toString().startsWith("content://com.android.contacts")) {
                // cached contact photos are purged on the next display request after this time
                nextContactsRefresh = new Date().getTime() + 30000;
            }
        }
    }

    public static enum TypePhoto {
        RECTANGLE(null),
        CIRCLE(null),
        INITIALS_CIRCLE(R.string.avatar_shape_circle),
        INITIALS_RECTANGLE(R.string.avatar_shape_square),
        INITIALS_HEART(R.string.avatar_shape_heart);

        TypePhoto(Integer title) {
        }
    }

    /**
     * Crops a decoded image to a circle for bitmaps that never pass through a view displayer.
     */
    public static class CircleBitmapProcessor implements BitmapProcessor {

        @Override
        public Bitmap process(Bitmap source) {
            if (source == null) return null;
            // The output keeps the source dimensions but uses ARGB_8888, because the area outside
            // the circle must be transparent.
            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // A null border color and zero stroke width draw the circle without an outline.
            new CircleBitmapDisplayer.CircleDrawable(source, null, 0).draw(canvas);
            return result;
        }
    }

    public final String toFileUri(String contactUri) {
        if (!TextUtils.isEmpty(contactUri) && !contactUri.contains("://")) {
            contactUri = StringBuilders.concat("file://", contactUri);
        }
        return contactUri;
    }

    /**
     * Every display request goes through this overload, so this is where pending contact purges
     * happen and where URIs are normalised before they become cache keys.
     */
    @Override
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions displayImageOptions,
                                   ImageSize targetSize, ImageLoadingListener listener,
                                   ImageLoadingProgressListener progressListener) {
        // drop cached contact photos once a contacts change has been pending long enough
        if (nextContactsRefresh != 0 && StringBuilders.now() > nextContactsRefresh) {
            // The prefix match removes every memory entry for a contacts-provider URI. Disk
            // entries are kept, which does not matter here because the contact options never write
            // to disk.
            MemoryCacheUtils.removeFromCache("content://com.android.contacts", getInstance().getMemoryCache());
            // Resetting the deadline limits a scheduled purge to one run until the observer sets
            // it again.
            nextContactsRefresh = 0;
        }
        super.displayImage(toFileUri(uri), imageAware, displayImageOptions, targetSize, listener, progressListener);
    }

    @Override
    public void loadImage(String uri, ImageSize targetImageSize, DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // Normalises the URI in the same way as displayImage, so synchronous loads share cache
        // keys with displayed images.
        super.loadImage(toFileUri(uri), targetImageSize, options, listener, progressListener);
    }
}
