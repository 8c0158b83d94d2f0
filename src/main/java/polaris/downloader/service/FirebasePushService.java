/*
 * Turns each push message that carries a notification payload into a system notification that
 * opens MainActivity. The url value from the data payload, if any, travels with it as an intent
 * extra. Messages without a notification part are only logged and then dropped.
 */
package polaris.downloader.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import polaris.downloader.MainActivity;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class FirebasePushService extends FirebaseMessagingService
{

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        if(remoteMessage.getData() != null && remoteMessage.getData().size() > 0)
        {
            Log.e("FirebasePushService", "Message data payload: " + remoteMessage.getData());
        }

        final RemoteMessage.Notification notification = remoteMessage.getNotification();
        final Map<String, String>        data         = remoteMessage.getData();

        // Data-only messages stop here, so no notification is posted for them.
        if(notification == null)
        {
            return;
        }
        Bundle bundle = new Bundle();
        // data.get returns null when the message has no url key, so the extra is then stored as
        // null.
        bundle.putString("url", data.get("url"));

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT means every message reuses one PendingIntent and
        // overwrites its url extra. FLAG_IMMUTABLE keeps the receiving side from changing the
        // intent.
        final int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);

        final String        channelId         = "fcm_notify";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getBody());
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(R.drawable.ic_notification);

        final NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 means a newer message replaces the previous notification instead of
        // adding a second one.
        notificationManager.notify(0 /* ID of notification */, builder.build());
    }
}
