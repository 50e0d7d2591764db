/*
 * Pairs the device with a target group from a link copied to the clipboard. isPairingTargetGroup
 * reads and decodes the clipboard, keeping the group name and token. pairTargetGroup must follow a
 * successful read, since it shows a confirmation activity with that name and, on a yes answer,
 * stores the token with the archiver. The answer comes back as one of two app-local broadcasts,
 * each caught by a receiver that unregisters itself and then calls the completion handler.
 */
package io.rollout.android.client;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Base64;

import io.rollout.android.activities.TargetGroupDialogActivity;
import io.rollout.experiments.TargetGroupLinkArchiver;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetGroupPair {
    private Application application;
    private String name;
    private String token;
    private TargetGroupLinkArchiver archiver;

    public TargetGroupPair(TargetGroupLinkArchiver archiver, Application application) {
        this.archiver = archiver;
        this.application = application;
    }

    public boolean isPairingTargetGroup() {
        return readPairingFromClipboard();
    }

    private boolean readPairingFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) application.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || clipboard.getPrimaryClip() == null)
            return false;

        if (clipboard.getPrimaryClip().getItemCount() == 0)
            return false;

        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
        if (item == null || item.getText() == null)
            return false;

        String clipboardText = item.getText().toString();
        if (!clipboardText.contains("Rollout_tgPairingId="))
            return false;

        // Every occurrence of the marker is removed, and the rest is read as Base64 of a JSON
        // object with name and token fields. Bad Base64, bad JSON or a missing field yields false.
        String encodedPairing = clipboardText.replace("Rollout_tgPairingId=", "");
        try {
            String pairingJson = new String(Base64.decode(encodedPairing, Base64.DEFAULT));
            JSONObject json = new JSONObject(pairingJson);
            this.name = json.getString("name");
            this.token = json.getString("token");
        } catch (JSONException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }

        // Clearing the clipboard after a good read stops the same pairing from being picked up
        // again. Failed reads leave the clipboard untouched.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        return true;
    }

    public void pairTargetGroup(final Handler handler) {
        showDialog(new BroadcastReceiver() {
                       @Override
                       public final void onReceive(Context context, Intent intent) {
                           application.getApplicationContext().unregisterReceiver(this);
                           archiver.addTargetGroupLink(token);
                           handler.onCompletion();
                       }
                   }, new BroadcastReceiver() {
                       @Override
                       public final void onReceive(Context context, Intent intent) {
                           application.getApplicationContext().unregisterReceiver(this);
                           handler.onCompletion();
                       }
                   }
        );
    }

    /**
     * Both receivers are registered before the activity starts, so neither answer can be missed.
     * NEW_TASK is needed because the activity is started from the application context rather than
     * from an activity.
     */
    protected void showDialog(BroadcastReceiver okListener, BroadcastReceiver cancelListener) {
        registerAppReceiver(okListener, "io.rollout.android.activities.targetGroupResultYes");
        registerAppReceiver(cancelListener, "io.rollout.android.activities.targetGroupResultNo");
        Intent i = new Intent(application.getApplicationContext(), TargetGroupDialogActivity.class);
        i.putExtra("targetGroupName", this.name);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.getApplicationContext().startActivity(i);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        Context context = application.getApplicationContext();
        IntentFilter filter = new IntentFilter(action);
        // From Android 13 a receiver export flag is required, and not-exported limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    public interface Handler {
        void onCompletion();
    }
}
