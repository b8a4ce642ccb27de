/*
 * Fetches images by key and delivers them to one ImageCallback, checking caches before going to
 * the network. Both load methods first look in BitmapMemoryCache, then in either the activity's
 * cacheManager or a Base64 image kept by AppSettings, and call back at once on a hit. On a miss
 * they start a PalletBitmapLoader for the image-request URL under a loader id derived from the
 * key, recording the key and a file path under that id. handleBitmap later uses those records to
 * choose the network or file bitmap, cache it, and call back with the key as the extra.
 */
package jp.gartador.rakuen.network.accessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.cache.BitmapMemoryCache;

import androidx.loader.content.Loader;

import org.apache.commons.lang.math.NumberUtils;

import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class PalletImageLoader implements LoaderManager.LoaderCallbacks {
    private RootActivityImpl activity;
    private ImageCallback callback;
    private Context context;
    /**
     * Holds the loader created most recently, not necessarily the one whose id is finishing;
     * handleBitmap reads its busy flag.
     */
    private PalletBitmapLoader loader;
    private LoaderManager loaderManager;
    /**
     * Read when each loader is created and passed to PalletBitmapLoader, so a change affects only
     * requests started afterwards.
     */
    public boolean forceRefresh;
    private String TAG = "PalletImageData";
    /**
     * Loader id counter starting at 20000; each network request moves it forward by one, or by the
     * value of a numeric key.
     */
    private int nextRequestId = 20000;
    private HashMap pendingBitmaps = new HashMap();
    /**
     * Both maps are keyed by loader id. requestKeys holds the caller's key, used as the cache key
     * and the callback extra; requestFilePaths holds the file under filesDir that handleBitmap
     * reads and then deletes.
     */
    private HashMap requestKeys = new HashMap();
    private HashMap requestFilePaths = new HashMap();

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String extra);
    }

    public PalletImageLoader(Context context) {
        this.context = context;
        context.getResources();
    }

    /**
     * Decodes with Base64.DEFAULT; Base64.decode throws IllegalArgumentException on malformed
     * input, and decodeByteArray returns null when the bytes are not an image.
     */
    private Bitmap decodeBase64(String encodedString) {
        byte[] bytes = Base64.decode(encodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String userId = AppCommonData.getInstance().getUserId();
        String userPass = AppCommonData.getInstance().getUserPass();
        String url = bundle.getString("url");
        // A bundle without params sends an empty params string.
        String params = bundle.containsKey("params") ? bundle.getString("params") : "";
        PalletBitmapLoader bitmapLoader = new PalletBitmapLoader(this.context, url, params, userId, userPass,this.forceRefresh);
        this.loader = bitmapLoader;
        return bitmapLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object bitmap) {
        handleBitmap(loader, (Bitmap) bitmap);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void handleBitmap(Loader loader, Bitmap bitmap) {
        // The loader is destroyed even when no callback is set, so its id is freed either way.
        this.loaderManager.destroyLoader(loader.getId());
        if (this.callback == null) {
            return;
        }
        String requestKey = (String) this.requestKeys.get(loader.getId());
        String filePath = (String) this.requestFilePaths.get(loader.getId());
        // The key "request_map" skips the maintenance check, the file and both caches, and gets
        // the network result directly.
        if (requestKey.equals("request_map")) {
            this.callback.onImageLoaded(bitmap, requestKey);
            return;
        }
        Bitmap fileBitmap = null;
        // When the most recently created loader reports busy, the callback gets a null bitmap with
        // the extra "maintenance" instead of the key, and nothing is cached.
        if (this.loader != null && this.loader.busy) {
            this.callback.onImageLoaded(null, "maintenance");
            return;
        }
        // The file is read once and then deleted, so a later response for the same key finds no
        // file and depends on the network bitmap.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inDensity = this.context.getResources().getDisplayMetrics().densityDpi;
                options.inScaled = true;
                options.inSampleSize = 1;
                // Decodes bounds only, so options receives size information without allocating
                // pixels. fileBitmap is then decoded from filePath, and the file at filePath is
                // deleted afterwards.
                BitmapLoader.loadBitmap(filePath, options);
                fileBitmap = BitmapLoader.loadBitmap(filePath);
                file.delete();
            }
        }
        // A non-null network bitmap is stored in both caches under the request key, so the next
        // load for that key can be answered from BitmapMemoryCache without a request.
        if (bitmap != null) {
            BitmapMemoryCache.put(requestKey, bitmap);
            try {
                this.activity.cacheManager.put(requestKey, bitmap);
            } finally {
                // caching is best effort
            }
        } else if (fileBitmap != null) {
            BitmapMemoryCache.put(requestKey, bitmap);
            try {
                this.activity.cacheManager.put(requestKey, bitmap);
            } finally {
                // caching is best effort
            }
        }
        // The network bitmap takes priority over the file bitmap; when both are null the callback
        // still runs, with a null bitmap and the key.
        if (bitmap != null) {
            this.callback.onImageLoaded(bitmap, requestKey);
        } else if (fileBitmap != null) {
            this.callback.onImageLoaded(fileBitmap, requestKey);
        } else {
            this.callback.onImageLoaded(bitmap, requestKey);
        }
    }

    /**
     * Clears references and maps; afterwards every load call returns false because callback is
     * null, and handleBitmap returns right after destroying the loader.
     */
    public void release() {
        this.context = null;
        this.activity = null;
        this.callback = null;
        if (this.pendingBitmaps != null) {
            this.pendingBitmaps.clear();
            this.pendingBitmaps = null;
        }
        if (this.requestKeys != null) {
            this.requestKeys.clear();
            this.requestKeys = null;
        }
        if (this.requestFilePaths != null) {
            this.requestFilePaths.clear();
            this.requestFilePaths = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Never skips the caches and uses the activity's cacheManager as the second-level cache.
     */
    public boolean loadImage(FragmentActivity fragmentActivity, String params, String key) {
        return loadImageInternal(fragmentActivity, params, key, false);
    }

    /**
     * Same as loadImage, except the second-level cache is the Base64 image AppSettings keeps for
     * the key, read through localContext.
     */
    public boolean loadImageWithContext(FragmentActivity fragmentActivity, String params, String key, Context localContext) {
        return loadImageInternalWithContext(fragmentActivity, params, key, false, localContext);
    }

    public boolean loadImageInternal(FragmentActivity fragmentActivity, String params, String requestKey, boolean skipCache) {
        // activity is assigned before the null check, so a null argument also clears the stored
        // activity; without a callback the method returns false, since every path ends in a
        // callback.
        this.activity = (RootActivityImpl) fragmentActivity;
        if (fragmentActivity == null || this.callback == null) {
            return false;
        }
        if (!skipCache) {
            // A NullPointerException here, for example from a null cacheManager, is treated as a
            // cache miss.
            try {
                if (BitmapMemoryCache.contains(requestKey)) {
                    Bitmap bitmap = BitmapMemoryCache.get(requestKey);
                    this.callback.onImageLoaded(bitmap, requestKey);
                    return true;
                }
                if (this.activity.cacheManager.get(requestKey) != null) {
                    Bitmap bitmap = this.activity.cacheManager.get(requestKey);
                    this.callback.onImageLoaded(bitmap, requestKey);
                    return true;
                }
            } catch (NullPointerException e) {
                // not cached: fall through to a network request
            }
        }
        this.context.getResources();
        String url = AppCommonData.getInstance().getBaseUrl() + AppCommonData.getInstance().getImageRequest();
        // Empty params stop only the network path; a cached image for the key has already been
        // returned above with true.
        if (params == null || params.isEmpty()) {
            return false;
        }
        String imageStorageDir = AppSettings.IMAGE_FOLDER;
        // The path is filesDir/<IMAGE_FOLDER>/<key>, so the key doubles as a file name.
        String filePath = this.context.getApplicationContext().getFilesDir() + "/" + imageStorageDir + "/" + requestKey;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("params", params);
        // A non-numeric key, or "StampPlus", advances the id by one, while a numeric key advances
        // it by its own value: from 20000 the key "5" uses id 20005, and a following key "abc"
        // uses 20006.
        if (requestKey.equals("StampPlus") || !NumberUtils.isNumber(requestKey)) {
            this.nextRequestId++;
        } else {
            this.nextRequestId += Integer.valueOf(requestKey).intValue();
        }
        this.loaderManager = fragmentActivity.getSupportLoaderManager();
        // initLoader would reuse an existing loader with this id and ignore the new bundle, so any
        // old loader is destroyed first to force a fresh request.
        if (this.loaderManager.getLoader(this.nextRequestId) != null) {
            this.loaderManager.destroyLoader(this.nextRequestId);
        }
        fragmentActivity.getSupportLoaderManager().initLoader(this.nextRequestId, bundle, this);
        // The key and path are stored under the id just passed to initLoader; handleBitmap finds
        // them through loader.getId().
        this.requestKeys.put(this.nextRequestId, requestKey);
        this.requestFilePaths.put(this.nextRequestId, filePath);
        return true;
    }

    public boolean loadImageInternalWithContext(FragmentActivity fragmentActivity, String params, String requestKey, boolean skipCache, Context localContext) {
        this.activity = (RootActivityImpl) fragmentActivity;
        if (fragmentActivity == null || this.callback == null) {
            return false;
        }
        if (!skipCache) {
            try {
                if (BitmapMemoryCache.contains(requestKey)) {
                    Bitmap bitmap = BitmapMemoryCache.get(requestKey);
                    this.callback.onImageLoaded(bitmap, requestKey);
                    return true;
                }
                // images stored as Base64 in the preferences
                String cachedImage = AppSettings.getInstance(localContext).getCachedImage(requestKey);
                // An empty stored string counts as a miss; a null one would throw
                // NullPointerException, which the catch below also treats as a miss.
                if (!cachedImage.isEmpty()) {
                    Bitmap bitmap = decodeBase64(cachedImage);
                    this.callback.onImageLoaded(bitmap, requestKey);
                    return true;
                }
            } catch (NullPointerException e) {
                // not cached: fall through to a network request
            }
        }
        this.context.getResources();
        String url = AppCommonData.getInstance().getBaseUrl() + AppCommonData.getInstance().getImageRequest();
        if (params == null || params.isEmpty()) {
            return false;
        }
        String imageStorageDir = AppSettings.IMAGE_FOLDER;
        String filePath = this.context.getApplicationContext().getFilesDir() + "/" + imageStorageDir + "/" + requestKey;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("params", params);
        // Uses the same counter and the same id rule as loadImageInternal.
        if (requestKey.equals("StampPlus") || !NumberUtils.isNumber(requestKey)) {
            this.nextRequestId++;
        } else {
            this.nextRequestId += Integer.valueOf(requestKey).intValue();
        }
        this.loaderManager = fragmentActivity.getSupportLoaderManager();
        if (this.loaderManager.getLoader(this.nextRequestId) != null) {
            this.loaderManager.destroyLoader(this.nextRequestId);
        }
        fragmentActivity.getSupportLoaderManager().initLoader(this.nextRequestId, bundle, this);
        this.requestKeys.put(this.nextRequestId, requestKey);
        this.requestFilePaths.put(this.nextRequestId, filePath);
        return true;
    }

    /**
     * Must be set before any load call: without it the load methods return false and handleBitmap
     * drops results.
     */
    public void setCallback(ImageCallback callback) {
        this.callback = callback;
    }
}
