/*
 * Shared static helpers for the alarm. The end time is stored as "time" in the "musicalarm" file,
 * where 0 means no timer. showEndPopup clears that time, refreshes the widget, turns Wi-Fi and
 * Bluetooth off when the settings screen asked for it, and stops music that is playing. Other
 * helpers pad times to two digits and draw drawables into bitmaps. getArtworkQuick rebuilds two
 * parallel static lists of track and album IDs from the media store, then decodes the matching
 * album art at a power-of-two sample size and scales it to the requested size.
 */
package com.pribeza.lightalarm.deskclock;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class Utils {


    public final static String ADMIX_KEY         = "YOUR_ADMIX_KEY";

    // 앱설정이 변경됨을 알리는 브로드 캐스트
    public static final String BROADCAST_CHANGE_SETTING = "com.pribeza.lightalarm.changeSetting";
    public static final boolean IS_GOOGLE = true;
    public static final int USE_COUNT = 5;
    /**
     * Broadcast action that updateWidget sends.
     */
    public static final String WIDGET_UPDATE = "com.pribeza.lightalarm.widget_update";

    public static final int ICON_SIZE = 80;
    /**
     * One options object reused by every artwork decode; getArtworkQuick resets its flags on each
     * call.
     */
    public static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    public static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Parallel lists filled by getMusicInfo: index i holds a track ID and that track's album ID.
     */
    public static ArrayList<String> mMusicIDList;
    public static ArrayList<String> mAlbumartIDList;

    /**
     * 시간을 두자리 문자열의 시, 분으로 변환한다.
     *
     * @param aTime 숫자형태로 이루어진 시간
     * @return 두자리로 맞춰진 문자열
     */
    public static String transferTime(int aTime) {
        // Pads values below 10 with a leading zero: 7 gives "07" and 12 gives "12".
        String sTemp = "";

        if (aTime < 10)
            sTemp += "0" + aTime;
        else
            sTemp += aTime;

        return sTemp;
    }


    public static boolean isTimerPlayed(Context context) {
        // Any nonzero stored end time counts as a running timer.
        return getEndTime(context) != 0;
    }

    /**
     * 알람 종료시 종료시간을 초기화하고 wifi, bluetooth 를 끄고 음악을 멈춘다.
     */
    public static void showEndPopup(Context context) {

        // The end time is cleared before the widget broadcast, so getEndTime already returns 0
        // when the broadcast is sent.
        initEndTime(context);
        updateWidget(context);
        wifiOff(context);
        blueToothOff(context);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The stop broadcast is sent only while music is playing.
        if (am.isMusicActive()) {
            Intent intent = new Intent(MusicButtonReceiver.KEY_STOP);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 알람실행시 Wifi 켜놨을때 끈다.
     */
    public static void wifiOff(Context context) {

        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        SharedPreferences settings = context.getSharedPreferences("musicalarm", 0);
        boolean isWifiOff = settings.getBoolean("wifi", false);

        // Wi-Fi is turned off only when it is on and the user checked the Wi-Fi option in
        // settings.
        if (wifiMgr.isWifiEnabled()) {
            if (isWifiOff)
                wifiMgr.setWifiEnabled(false);
        }
    }

    /**
     * 알람실행시 BlueTooth 켜놨을때 끈다.
     */
    public static void blueToothOff(Context context) {
        // getDefaultAdapter returns null on devices without Bluetooth, which the check below
        // handles.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        SharedPreferences settings = context.getSharedPreferences("musicalarm", 0);
        boolean isBluetoothOff = settings.getBoolean("bluetooth", false);

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (isBluetoothOff)
                bluetoothAdapter.disable();
        }
    }

    /**
     * 알람종료 시간을 반환한다.
     */
    public static long getEndTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences("musicalarm", 0);
        // Returns 0 when no end time has been saved, the same value initEndTime writes.
        long time = settings.getLong("time", 0);
        return time;
    }

    /**
     * 알람종료 시간을 저장한다.
     */
    public static void setEndTime(Context context, long time) {
        SharedPreferences settings = context.getSharedPreferences("musicalarm", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("time", time);
        editor.commit();
    }

    /**
     * 종료시간을 0으로 설정하여 알람행동들을 끈다.
     */
    public static void initEndTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences("musicalarm", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("time", 0);
        editor.commit();
    }

    public static void updateWidget(Context context) {
        Intent updateIntent = new Intent(WIDGET_UPDATE);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Stretches the drawable to fill an 80 by 80 bitmap; setBounds changes the caller's drawable
     * as well.
     */
    public static Bitmap createIconBitmap(Drawable aDrawable) {
        Bitmap sBitmap;
        Canvas sCanvas;

        sBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        sCanvas = new Canvas(sBitmap);

        aDrawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
        aDrawable.draw(sCanvas);
        return sBitmap;
    }

    public static Bitmap createButtonBitmap(Context aContext, int aResId, int aColor) {
        Bitmap sBitmap;
        Canvas sCanvas;
        Drawable sDrawable;
        int sWidth, sHeight;

        sDrawable = aContext.getResources().getDrawable(aResId);
        // SRC_ATOP keeps the drawable's own transparency and paints the given color over its
        // visible pixels.
        sDrawable.setColorFilter(aColor, PorterDuff.Mode.SRC_ATOP);

        // The bitmap takes the drawable's minimum size, so that size must be above zero or
        // createBitmap throws.
        sHeight = sDrawable.getMinimumHeight();
        sWidth = sDrawable.getMinimumWidth();

        sBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
        sCanvas = new Canvas(sBitmap);

        sDrawable.setBounds(0, 0, sWidth, sHeight);
        sDrawable.draw(sCanvas);

        return sBitmap;
    }

    public static Bitmap getArtworkQuick(Context context, long id, int w, int h) {
        // The result ends one pixel smaller than asked: a request for 100 by 100 returns 99 by 99.
        w -= 1;
        h -= 1;
        long album_id = 0;

        // Every call rescans the whole media store to rebuild the ID lists.
        getMusicInfo(context);

        if (mMusicIDList == null || mMusicIDList.size() == 0) {
            return null;
        }

        // Without a matching track, album id 0 is used
        for (String musicID : mMusicIDList) {

            if (!musicID.equals(String.valueOf(id))) {
                continue;
            }
            // indexOf returns the track's position, which is also its album ID's position in the
            // parallel list.
            album_id = Long.valueOf(mAlbumartIDList.get(mMusicIDList.indexOf(musicID)));
            break;
        }

        ContentResolver res = context.getContentResolver();

        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                fd = res.openFileDescriptor(uri, "r");
                int sampleSize = 1;

                // Compute the closest power-of-two scale factor
                // and pass that to sBitmapOptionsCache.inSampleSize, which will
                // result in faster decoding and better quality
                sBitmapOptionsCache.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, sBitmapOptionsCache);
                // Example: 800 by 600 art for a 99 by 99 target starts at 400 by 300, which is
                // above both limits, so the sample size becomes 2.
                int nextWidth = sBitmapOptionsCache.outWidth >> 1;
                int nextHeight = sBitmapOptionsCache.outHeight >> 1;
                // Continuing the example: 200 by 150 raises the sample size to 4, then 100 by 75
                // stops the loop because 75 is not above 99.
                while (nextWidth > w && nextHeight > h) {
                    sampleSize <<= 1;
                    nextWidth >>= 1;
                    nextHeight >>= 1;
                }

                // The second decode reads pixels at that sample size; in the example it gives 200
                // by 150.
                sBitmapOptionsCache.inSampleSize = sampleSize;
                sBitmapOptionsCache.inJustDecodeBounds = false;
                Bitmap b = BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, sBitmapOptionsCache);

                // outWidth and outHeight now hold the decoded size, so the scaling step is skipped
                // only on an exact match.
                if (b != null) {
                    // finally rescale to exactly the size we need
                    if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
                        Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
                        b.recycle();
                        b = tmp;
                    }
                }

                // Art that cannot be opened falls through to the final return null.
                return b;
            } catch (FileNotFoundException e) {
            } finally {
                // The descriptor is closed on every path, including the return of a decoded
                // bitmap.
                try {
                    if (fd != null)
                        fd.close();
                } catch (IOException e) {
                }
            }
        }

        return null;

    }

    public static void getMusicInfo(Context context) {

        String[] proj = new String[]{
                Media._ID,
                Media.ALBUM_ID
        };

        // Both lists are replaced, not appended to, so they always hold the latest scan.
        mMusicIDList = new ArrayList<String>();
        mAlbumartIDList = new ArrayList<String>();

        Cursor musicCursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                proj, null, null, null);

        // A null or empty cursor leaves both lists empty, and getArtworkQuick then returns null.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int musicIDCol = musicCursor.getColumnIndex(Media._ID);
            int albumIDCol = musicCursor.getColumnIndex(Media.ALBUM_ID);
            do {
                String musicID = musicCursor.getString(musicIDCol);
                String albumID = musicCursor.getString(albumIDCol);

                mMusicIDList.add(musicID);
                mAlbumartIDList.add(albumID);
            } while (musicCursor.moveToNext());
        }
        if (musicCursor != null)
            musicCursor.close();
    }


}
