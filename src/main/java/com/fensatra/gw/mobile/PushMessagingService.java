/*
 * Turns each incoming push message into a grouped notification, unless the user's stored settings
 * say to stay quiet at the current time. Those settings are a JSON string in the "push" shared
 * preferences. When that string is empty, when the message has no non-empty "extra" field, or when
 * the JSON cannot be read, the message is always shown. Chat messages and office messages go to
 * separate channels and groups. Each group has one fixed-id summary notification, which is posted
 * again with every new message.
 */
package com.fensatra.gw.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagingService extends FirebaseMessagingService {
    /**
     * Last notification id handed out. It is static, so it lasts only as long as the process.
     */
    private static int lastId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Starts false; only the branches below turn it on, and nothing is posted unless one of
        // them does.
        boolean noti = false;

        Log.d("WorksNoti", "### push recv noti:"
                + remoteMessage.getNotification());
        Log.d("WorksNoti", "### push recv data:"
                + remoteMessage.getData());

        String channelName = null;

        // Seconds since the epoch serve as the notification id; a second message in the same second
        // takes the next id, so it does not replace the first.
        int time = Math.max((int) (System.currentTimeMillis() / 1000), lastId + 1);
        lastId = time;

        Map<String, String> data = remoteMessage.getData();
        SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
        String pushData = prefs.getString("push", "");
        Log.d("WorksNoti", "### pushData:" + pushData);

        // The quiet-hour rules apply only when settings are stored and the message carries a
        // non-empty extra field; otherwise the message is shown.
        if( !pushData.isEmpty() && data.get("extra") != null && !data.get("extra").isEmpty() ) {
            try {
                JSONObject jsonObject = new JSONObject(pushData);
                // A noti_yn value of "N" leaves noti false, so the message is dropped. A missing
                // key throws JSONException, and the catch below then shows the message.
                if (!jsonObject.getString("noti_yn").equals("N")) {
                    // A distrub_mode of "N" or any value other than "Y" shows the message; only
                    // "Y" leads to the time check.
                    if(!jsonObject.getString("distrub_mode").equals("N")) {
                        if (jsonObject.getString("distrub_mode").equals("Y")) {
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
                            String current_date = dateFormat.format(Calendar.getInstance().getTime());
                            // Times are HHmm strings, and an empty start or end falls back to 2200
                            // or 0600.
                            String start_time = jsonObject.getString("start_time").equals("") ? "2200" : jsonObject.getString("start_time");
                            String end_time = jsonObject.getString("end_time").equals("") ? "0600" : jsonObject.getString("end_time");

                            int start = Integer.parseInt(start_time);
                            int end = Integer.parseInt(end_time);
                            int cur = Integer.parseInt(current_date);

                            // "start_time": "2200",
                            // "end_time": "0600",
                            // 다음날 걸리는 경우엔 상단 변수값 반대인 상태
                            boolean yesterday = false;
                            // A start later than the end means the range runs past midnight.
                            if (start > end) {
                                yesterday = true;
                            }

                            // With start 2200 and end 0600, a message at 1430 (cur 1430) lies in
                            // 600..2200 and is shown, while one at 2300 is not. With start 0900
                            // and end 1800, a message at 0800 or 1900 is shown, and one at 1200 is
                            // not.
                            if (yesterday) {
                                if (start >= cur && end <= cur) {
                                    noti = true;
                                }
                            } else {
                                if (start >= cur || end <= cur) {
                                    noti = true;
                                }
                            }
                        } else {
                            noti = true;
                        }
                    } else {
                        noti = true;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                noti = true;
            }
        }
        else {
            noti = true;
        }

        if( noti ) {

            String messageSubject = data.get("messageSubject");
            String messageDetail = data.get("messageDetail");
            String packageName = getPackageName();
            String NOTIFICATION_GROUP_MEDIALOG_BOX = this.getPackageName() + ".noti-office";

            NotificationCompat.Builder summaryBuilder = null;
            NotificationCompat.Builder builder = null;
            String channelId = "channel_medialog";
            // Fixed summary ids mean each new summary replaces the previous one for its group. The
            // chat group uses the next id.
            int notificationGroupSummary = 2000000000;

            // String.valueOf turns a missing extra into "null", which lacks the marker, so such
            // messages go to the office channel.
            if (String.valueOf(remoteMessage.getData().get("extra")).contains("type=MESSAGE")) {
                channelId = "channel_medialogChat";
                NOTIFICATION_GROUP_MEDIALOG_BOX = packageName + ".noti-chat";
                notificationGroupSummary = 2000000001;
                channelName = "Works-메신저알림";
            } else {
                channelName = "Works-오피스알림";
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O onward. Creating one again with the same id does
            // not add a duplicate.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            builder.setSmallIcon(R.mipmap.icon);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            Map<String, String> remoteMessageData = remoteMessage.getData();

            // Every data field is copied as a string extra, so MainActivity receives the whole
            // payload when the notification is tapped.
            Bundle extras = new Bundle();

            for (Map.Entry<String, String> entry : remoteMessageData.entrySet()) {

                extras.putString(entry.getKey(), entry.getValue());
            }

            intent.putExtras(extras);

            int requestCode = 0;

            // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already on top instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A random request code keeps each PendingIntent separate. With FLAG_UPDATE_CURRENT, a
            // shared code would overwrite the extras of earlier notifications.
            requestCode = new Random().nextInt();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, flags);

            builder.setContentIntent(pendingIntent);

            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));
            builder.setGroup(NOTIFICATION_GROUP_MEDIALOG_BOX);

            builder.setContentTitle(messageSubject);
            builder.setContentText(messageDetail);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(messageSubject);
            bigTextStyle.bigText(messageDetail);

            builder.setStyle(bigTextStyle);

            builder.setSubText(getString(R.string.alarm));

            builder.setAutoCancel(true);

            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS); // Sets the vibrate, sound, and LED preferences for builder.

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(defaultSoundUri);


            // The summary stands in for the whole group when several notifications share it; it
            // shows only the latest subject.
            summaryBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);

            summaryBuilder.setContentTitle(messageSubject);
            summaryBuilder.setSmallIcon(R.mipmap.icon);

            summaryBuilder.setGroup(NOTIFICATION_GROUP_MEDIALOG_BOX);
            summaryBuilder.setGroupSummary(true);

            // Active notifications include both summaries. Sorting the ids puts the lowest first,
            // which is usually the oldest, since item ids are epoch seconds.
            StatusBarNotification[] groupNotificationList = notificationManager.getActiveNotifications();
            int groupNotificationLength = groupNotificationList.length;
            List<Integer> notificationIdList = new ArrayList<>();

            for (StatusBarNotification myNotification : groupNotificationList) {
                notificationIdList.add(myNotification.getId());
            }

            Collections.sort(notificationIdList);

            // Only one notification is removed per message, so the count stays at about 25 once it
            // gets there.
            if (groupNotificationLength > 25) {
                notificationManager.cancel(notificationIdList.get(0));
            }

            // The item is posted under its time-based id, then the summary is posted again so the
            // group stays bundled.
            notificationManager.notify(time, builder.build());
            notificationManager.notify(notificationGroupSummary, summaryBuilder.build());
        }
    }
}
