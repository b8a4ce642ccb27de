/*
 * Routes news and timeline actions, always acting on the fragment currently in R.id.container
 * rather than on a stored reference. A timeline submit runs as a chain: uploadPendingImage sends
 * one pending photo as IMAGE_REGIST. onResult stores the returned ID on the editor and calls
 * uploadPendingImage again, and only when nothing is left pending does it send the editor's
 * TIMELINE_ADD_REQUEST. Replies other than IMAGE_REGIST are left to other handlers.
 */
package jp.gartador.rakuen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import app.settings.KeyValueCache;
import jp.gartador.rakuen.common.fragment.ImageDialogFragment;
import jp.gartador.rakuen.fragment.NewsFragment;
import jp.gartador.rakuen.fragment.TimelineEditFragment;

/**
 * お知らせとタイムラインの要求 (RootActivityImpl から呼ぶ)。
 * お知らせのページ送り・タブ切り替え (move_news_all, switch_type_news) は表示中のお知らせを描き直し、
 * タイムラインの写真 (timeline_detail_magnify) は拡大表示する。タイムライン編集の写真枠
 * (timeline_edit_get) は端末の写真を選ばせて枠に入れ、完了で選んだ写真を IMAGE_REGIST で送り、
 * 返った ID を付けて記録を送る。削除 (timeline_edit_remove) は記録を削除の印で送り直す。
 */
final class NewsRequests {

    private static final String TAG = "NewsRequests";

    private NewsRequests() {
    }

    /**
     * Looked up on each call, so a screen replaced by back navigation is seen rather than a stale
     * one.
     */
    private static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** お知らせ・タイムラインの要求なら処理して true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        switch (action) {
            case "move_news_all":
            case "switch_type_news":
                // お知らせはページ (またはタブ) だけを変えて通知してくる: その行を描き直す
                if (shown(activity) instanceof NewsFragment) {
                    ((NewsFragment) shown(activity)).refresh();
                }
                return true;
            case "timeline_detail_magnify":
                // 写真がまだ読み込まれていない枠は Drawable を持たない
                if (params instanceof Drawable) {
                    ImageDialogFragment dialog = new ImageDialogFragment();
                    dialog.setDrawable(params);
                    dialog.show(activity.getSupportFragmentManager(), "ImageDialogFragment");
                }
                return true;
            case "timeline_edit_get":
                // The picker answers later, so the editor is looked up again at that point; if the
                // user has left the editor, the photo is dropped. Only the first URI is used.
                activity.pickContent("image/*", uris -> {
                    Fragment editor = shown(activity);
                    if (uris != null && uris.length > 0 && editor instanceof TimelineEditFragment) {
                        Bitmap bitmap = decode(activity, uris[0]);
                        // An unreadable or undecodable file leaves the photo frame unchanged.
                        if (bitmap != null) {
                            ((TimelineEditFragment) editor).setPickedImage(bitmap, uris[0]);
                        }
                    }
                });
                return true;
            case "timeline_edit_remove":
                // 削除は記録を空の本文と写真 1 の ID -1 で送り直す (読み直しで TimelineList.removeDeleted が外す)
                if (shown(activity) instanceof TimelineEditFragment) {
                    activity.setLoadingDialog(true);
                    activity.networkAccessor.startRequest("TIMELINE_ADD_REQUEST", activity,
                            ((TimelineEditFragment) shown(activity)).buildDefaultQuery(), null);
                }
                return true;
            default:
                return false;
        }
    }

    private static Bitmap decode(RootActivityImpl activity, Uri uri) {
        // try-with-resources closes the stream. decodeStream gives null for data it cannot decode,
        // which the caller treats the same as a read failure.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + uri, e);
            return null;
        }
    }

    /** まだ送っていない写真があれば一枚目を IMAGE_REGIST で送って true (記録は全部送ってから) */
    static boolean uploadPendingImage(RootActivityImpl activity, TimelineEditFragment editor) {
        // Called once per photo: each IMAGE_REGIST reply calls it again until getPendingUri
        // returns null.
        Uri pending = editor.getPendingUri();
        if (pending == null) {
            return false;
        }
        // The content URI is passed as text; this class does not read the file for the upload.
        activity.networkAccessor.startRequest("IMAGE_REGIST", activity, pending.toString(), null);
        return true;
    }

    /** お知らせ・タイムラインの応答なら処理して true */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        if (!requestType.equals("IMAGE_REGIST")) {
            return false;
        }
        KeyValueCache answer = new KeyValueCache();
        answer.parseXml(response);
        String id = answer.getLastId();
        Fragment shown = shown(activity);
        // The ID must be all digits, such as "42". A missing or non-numeric ID, or an editor that
        // is no longer shown, ends the chain and closes the loading dialog.
        if (id == null || !id.matches("\\d+") || !(shown instanceof TimelineEditFragment)) {
            // 写真を受け付けなかった: 記録は送らない
            activity.setLoadingDialog(false);
            return true;
        }
        TimelineEditFragment editor = (TimelineEditFragment) shown;
        // The ID is stored before the next pending check, so every photo's ID is in place when the
        // submit query is built.
        editor.setUploadedImageId(Integer.parseInt(id));
        if (!uploadPendingImage(activity, editor)) {
            activity.networkAccessor.startRequest("TIMELINE_ADD_REQUEST", activity, editor.buildSubmitQuery(), null);
        }
        return true;
    }
}
