/*
 * Compares the installed app version with the latest and minimum versions held in
 * RootActivityImpl.appConfig2, and reports the outcome through ResultCallback as -1, 0 or 1.
 * checkVersion reads the package's versionName and versionCode, copies the config values, then
 * calls isVersionAtLeastWithCode, which walks the dot-separated segments numerically. setListener
 * must be called before checkVersion, because every branch of checkVersion calls the listener.
 * release clears the context and the listener, so checkVersion cannot be used afterwards. The
 * static comparison methods need no instance.
 */
package jp.gartador.rakuen.network.accessor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

public class AppVersionChecker {

    private String TAG = "AppVersionChecker";
    private int requestTimeout = 40000;

    private Context context;
    private ResultCallback listener;

    /**
     * Filled by checkVersion from the package info; they keep their previous values ("" and 0 at
     * first) if the lookup fails.
     */
    public String versionName = "";
    public int versionCode = 0;

    /**
     * Both are refreshed from the config on every checkVersion call.
     */
    private String latestVersion = "";
    private String minVersion = "";

    public AppVersionChecker(Context _context){
        context = _context;
    }

    /**
     * バージョン情報の比較
     * @param _mVersion バージョン情報（例1: 1.6.0 例2:1.6 例3:1.6.0.1)
     * @param _rVersion 基準バージョン情報（例1: 1.6.0 例2:1.6 例3:1.6.0.1)
     */
    public static boolean isVersionAtLeast(String _mVersion, String _rVersion){
        // Passing false for _flag makes a null or empty _mVersion return false instead of being
        // compared.
        return isVersionAtLeastFlag(_mVersion,_rVersion,false);
    }
    /**
     * バージョン情報の比較（バージョンコードを基準値として使用する場合）
     */
    public static boolean isVersionAtLeastWithCode(String _mVersion, String _rVersion, int _versionCode, String _minVersion, boolean _flag){
        // && binds tighter than ||, so a true _flag makes the comparison run whatever _mVersion
        // holds.
        if (_mVersion != null && _mVersion.length() != 0 || _flag) {
            final String[] s = _mVersion.split("\\.");
            final String[] s2 = _rVersion.split("\\.");
            // Only segment positions that both strings have are compared, as integers, so "1.10"
            // is newer than "1.9". A non-numeric segment makes parseInt throw
            // NumberFormatException to the caller.
            for (int i = 0; s.length > i && s2.length > i; ++i) {
                // The first lower segment decides "older": "1.5.9" against "1.6" returns false at
                // index 1 because 5 < 6.
                if (Integer.parseInt(s[i]) < Integer.parseInt(s2[i])) {
                    return false;
                }
                // The first higher segment decides "newer": the break leads to the final return
                // true, so "1.7" against "1.6.3" is true.
                if (Integer.parseInt(s[i]) != Integer.parseInt(s2[i])) {
                    break;
                }
                // When all shared segments are equal, the version with more segments decides:
                // "1.6.0" against "1.6" is true, "1.6" against "1.6.0" is false.
                if ((s.length > (i+1)) || (s2.length > (i+1))) {//比較する配下に値がある場合
                    if (s.length > (i+1) && s2.length <= (i+1)) {//自バージョンに配下の値が存在し、
                        return true;//基準バージョンに配下の値が存在しない場合
                    } else if (s.length <= (i+1) && s2.length > (i+1)) {//自バージョンに配下の値が存在しない、
                        return false;//基準バージョンに配下の値が存在する場合
                    }
                } else {//同一のバージョン形式の場合
                    // Reached only when both strings have the same number of segments and all are
                    // equal. A numeric _minVersion then becomes the real limit: versionCode 41
                    // with "42" gives false. An empty or non-numeric value counts equal versions
                    // as up to date.
                    if (!TextUtils.isEmpty(_minVersion) && CommonMethod.isDigitsOnly(_minVersion)) {//バージョンコードが設定されている場合
                        final int minVersionCode = Integer.parseInt(_minVersion);
                        if (_versionCode >= minVersionCode) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {//バージョンコードではない場合
                        break;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * バージョン情報の比較（バージョンコードを基準値として使用しない場合）
     */
    public static boolean isVersionAtLeastFlag(String _mVersion, String _rVersion, boolean _flag){
        // Works like isVersionAtLeastWithCode, except that equal versions fall through to true
        // without any version-code check.
        if (_mVersion != null && _mVersion.length() != 0 || _flag) {
            final String[] s = _mVersion.split("\\.");
            final String[] s2 = _rVersion.split("\\.");
            for (int i = 0; s.length > i && s2.length > i; ++i) {
                if (Integer.valueOf(s[i]) < Integer.valueOf(s2[i])) {
                    return false;
                }
                // The unboxed values are compared because != on two Integer objects compares
                // references, and those differ for values outside the small cached range.
                if (Integer.valueOf(s[i]).intValue() != Integer.valueOf(s2[i]).intValue()) {
                    break;
                }

                if ((s.length > (i+1)) || (s2.length > (i+1)))
                {//比較する配下に値がある場合
                    if (s.length > (i+1) && s2.length <= (i + 1))
                    {//自バージョンに配下の値が存在し、
                        return true;//基準バージョンに配下の値が存在しない場合
                    }
                    else if (s.length <= (i+1) && s2.length > (i+1))
                    {//自バージョンに配下の値が存在しない、
                        return false;//基準バージョンに配下の値が存在する場合
                    }
                }
                else
                {//同一のバージョン形式の場合
                    //処理無し、次の場合はBREAKで通過
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * バージョン情報チェック
     */
    public void checkVersion(FragmentActivity _fm) {
        final Bundle parameters = new Bundle();


        // 現在のバージョン情報
        final PackageManager packageManager = context.getPackageManager();
        // If NameNotFoundException is thrown, the version fields keep their earlier values.
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        //RootActivityからバージョン情報を取得する
        latestVersion = RootActivityImpl.appConfig2.getLatestVersion();
        minVersion = RootActivityImpl.appConfig2.getMinVersion();

        // Null and empty both map to -1 (no version information).
        if (TextUtils.isEmpty(latestVersion) || latestVersion.length() == 0) {
            // バージョン情報が無い場合
            listener.onResult(-1);
        } else if (latestVersion.equals("error")) {
            listener.onResult(0);
        } else if (isVersionAtLeastWithCode(versionName, latestVersion, versionCode, minVersion, true)) {
            listener.onResult(0);
        } else {
            // アップデートが必須の場合
            listener.onResult(1);
        }
    }

    public void release(){
        // After release, checkVersion fails on the null context and listener, so a new instance or
        // setup is needed.
        context = null;
        listener = null;
    }

    public void setListener(ResultCallback _listener){
        listener = _listener;
    }

    /**
     * バージョン情報結果Callbackインターフェース
     */
    public interface ResultCallback{
        /**
         * バージョン情報チェック結果
         * @param _ret
         * -1:バージョン情報なし
         *  0:エラー無し
         *  1:アップデートが必要
         */
        public void onResult(int _ret);
    }
}
