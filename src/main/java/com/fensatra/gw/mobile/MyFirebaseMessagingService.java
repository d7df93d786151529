/*
 * Receives Firebase push messages and decides, from the user settings stored as JSON under "push"
 * in the "push" SharedPreferences, whether to display each one as a notification that opens
 * MainActivity. The decision uses the message's "extra" value and the stored flags in this order:
 * the global opt-out, then the quiet-hours window, then the per-category flags checked by
 * isCategoryEnabled. If nothing is stored, only messages whose extra starts with "type=MESSAGE"
 * are dropped. If the message is shown, all of its data entries are copied into the Intent that
 * opens MainActivity.
 */
package com.fensatra.gw.mobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * 서버에서 수신된 푸시 메시지 처리
     * @param remoteMessage 메시지객체
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // notification 정보가 아직 없으면 메시지 번들에서 생성
        Log.d("Mein", "### push recv noti:" + remoteMessage.getNotification());
        Log.d("Mein", "### push recv data:" + remoteMessage.getData());

        // Truncating the millisecond clock to int gives a different ID for each message, so new
        // notifications do not replace earlier ones. The ID may be negative.
        int notiId = (int)System.currentTimeMillis();

        Map<String, String> messageData = remoteMessage.getData();
        // The default is to show the message, so one with stored settings but no extra skips every
        // check below.
        boolean mShowFlag = true;
        String extra;

        SharedPreferences pref = getSharedPreferences("push", Activity.MODE_PRIVATE);
        String data = pref.getString("push", "");

        // 수신된 푸시 메시지의 extra 값과 기기의 push 설정 값을 비교해 푸시 수신 여부 결정
        if (!data.isEmpty()) {

            // Every lookup of a stored setting below can throw JSONException when its key is
            // missing. The outer catch turns any such failure into "do not show".
            if ((messageData.get("extra") != null && !messageData.get("extra").isEmpty())) {
                extra = messageData.get("extra");

                try {
                    JSONObject jdata = new JSONObject(data);
                    // Any noti_yn other than "N" falls through to the quiet-hours mode. If
                    // distrub_mode is neither "N" nor "Y", mShowFlag stays true.
                    if (jdata.getString("noti_yn").equals("N")) { //푸시 자체가 수신 거부
                        mShowFlag = false;
                    } else if (jdata.getString("distrub_mode").equals("N")) {
                        // 푸시의 extra 값에 따라 수신거부 처리
                        mShowFlag = isCategoryEnabled(jdata, extra);
                    } else if(jdata.getString("distrub_mode").equals("Y")){

                        Calendar cal = Calendar.getInstance();
                        // "HHmm" keeps times as four-digit strings such as "0930", which parse to
                        // 930. Comparing the parsed integers then follows clock order within one
                        // day.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm");
                        String strCurrentTime = simpleDateFormat.format(cal.getTime());

                        // An empty stored time falls back to a default window of 2200 to 0600.
                        String sTime = jdata.getString("start_time").equals("") ? "2200" : jdata.getString("start_time");
                        String eTime = jdata.getString("end_time").equals("") ? "0600" : jdata.getString("end_time");

                        int start = Integer.parseInt(sTime);
                        int end = Integer.parseInt(eTime);
                        int now = Integer.parseInt(strCurrentTime);

                        // Start greater than end means the window crosses midnight. Example: start
                        // 2200, end 0600. At 2330, 2200 < 2330 holds, so the message is
                        // suppressed. At 1200, neither test holds, so the category flag decides.
                        // Because both comparisons are strict, messages at exactly the start or
                        // end minute are not suppressed.
                        boolean overnight_flag = (start > end);

                        //야간모드(밤에서 아침을 지나는 시간 구간일 경우)
                        if (overnight_flag) {
                            // 방해금지 시간이면 mShowFlag : false 로 푸시 수신 안함
                            if (start < now || end > now) {
                                mShowFlag = false;
                            } else {
                                // 방해금지시간이 아닌 경우 extra 값에 따른 수신 여부 결정
                                try {
                                    mShowFlag = isCategoryEnabled(jdata, extra);
                                } catch (JSONException je) {
                                    mShowFlag = false;
                                    je.printStackTrace();
                                }
                            }
                        } else {
                            //야간모드 설정 아닌경우 -> 방해금지 시간이면 푸시 수신 안함
                            if (start < now && end > now) {
                                // Same-day window, for example 1200 to 1400. At 1300 both
                                // comparisons hold and the message is suppressed. At 1500, end >
                                // now fails, so the category flag decides.
                                mShowFlag = false;
                            } else {
                                try {
                                    mShowFlag = isCategoryEnabled(jdata, extra);
                                } catch (JSONException je) {
                                    mShowFlag = false;
                                    je.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    mShowFlag = false;
                    e.printStackTrace();
                }
            }
        } else {
            // 로컬에 설정이 없으면 채팅 메시지(type=MESSAGE) 푸시는 처리안함
            if ((messageData.get("extra") != null && !messageData.get("extra").isEmpty()) && messageData.get("extra").startsWith("type=MESSAGE")) {
                // When no settings are stored, chat messages are dropped and every other type is
                // shown.
                mShowFlag = false;
            }
        }

        if (mShowFlag) {
            String message = messageData.get("messageSubject");
            String longMessage = messageData.get("messageDetail");

            // The channel is left null here and set by setChannelId below, before build() is
            // called.
            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getApplicationContext(), (String) null);

            NotificationManager notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // small icon
            notiBuilder.setSmallIcon(R.mipmap.icon);

            Intent notiIntent = new Intent(getApplicationContext(), MainActivity.class);
            notiIntent.setAction(Intent.ACTION_VIEW);

            Bundle extras = new Bundle();

            // Every data entry, including extra, travels to MainActivity as an Intent extra.
            for (Map.Entry<String, String> entry : messageData.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }

            notiIntent.putExtras(extras);

            // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity at the top of the task
            // receives the intent instead of a new instance being started.
            notiIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A random request code keeps each message's PendingIntent separate. Otherwise
            // FLAG_UPDATE_CURRENT would overwrite the extras of earlier, still-visible
            // notifications.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), notiIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notiBuilder.setContentIntent(contentIntent);

            notiBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round));
            notiBuilder.setContentTitle(message);
            notiBuilder.setContentText(longMessage);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(message);
            bigTextStyle.bigText(longMessage);
            notiBuilder.setStyle(bigTextStyle);
            notiBuilder.setSubText(getString(R.string.alarm));

            notiBuilder.setAutoCancel(true);

            // The same channel ID is used here and in the channel created below; on Android O and
            // later, the notification is posted to this channel.
            String CHANNEL_ID = "channel_medialog";

            notiBuilder.setChannelId(CHANNEL_ID);

            // DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS
            notiBuilder.setDefaults(Notification.DEFAULT_LIGHTS |
                    Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);


            notiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // Creating a channel whose ID already exists does not change that channel's existing
            // importance, so calling this on every message keeps the first settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_NAME = "title";

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notiManager.createNotificationChannel(mChannel);
            }

            notiManager.notify(notiId, notiBuilder.build());
        }
    }

    /**
     * extra 값에 따른 이벤트 처리.  푸시 종류별 수신 거부 여부 확인
     * @param jdata 푸시 설정 데이터
     * @param extra extra 값
     * @return isCategory
     * @throws JSONException json 파싱 오류 처리
     */
    public final boolean isCategoryEnabled(JSONObject jdata, String extra) throws JSONException {
        // Each recognised extra maps to one stored flag. The category is enabled unless that flag
        // is exactly "N". A missing flag key throws JSONException to the caller, which treats it
        // as "do not show".
        if (extra.startsWith("type=MESSAGE")) {
            return !jdata.getString("chat_yn").equals("N"); //채팅
        } if (extra.equals("MAIL") || extra.equals("MAI")) {
            // Both "MAIL" and "MAI" are read as mail.
            return !jdata.getString("mail_yn").equals("N"); //메일
        } if (extra.equals("APR")) {
            return !jdata.getString("apprv_yn").equals("N"); //결재
        } if(extra.equals("BRD")) {
            return !jdata.getString("board_yn").equals("N"); //그룹웨어 공지
        } if(extra.equals("NOT")) {
            return !jdata.getString("msg_yn").equals("N"); //전사공지
        } if(extra.equals("JNL")) {
            return !jdata.getString("jnl_yn").equals("N"); //업무일지
        } if(extra.equals("SCH")) {
            return !jdata.getString("sch_yn").equals("N"); //일정
        }
        // Any extra not listed above, including an empty one, is reported as disabled, so that
        // message is not shown.
        return false;
    }
}
