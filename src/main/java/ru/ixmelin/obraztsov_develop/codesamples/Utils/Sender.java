/*
 * Offers ways to send or keep sample text: email, a general share chooser, Facebook, Twitter,
 * printing a WebView, and the clipboard. Each action first asks canTrySend. That call allows it
 * when the in-app purchase is bought or a free use remains, and uses one up. Otherwise it shows a
 * dialog that leads to the purchase screen and blocks the action. mailMe writes to the app's own
 * address, which sendEmail lets through without that check.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.R;

public class Sender {
    public static void sendEmail(Context context, String emailAdress, String subject, String text) {
        final String question = WorkLib.getString(R.string.code_sent_question) + " " + WorkLib.getString(R.string.by_email) + "?";
        // The address comparison comes first, so mail to the app's own address never reaches
        // canTrySend and uses no free copy.
        if (!emailAdress.equals(WorkLib.getString(R.string.email)) && !canTrySend(question)) return; // Если пытаются отправить не только на мой емаил

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type keeps the chooser to mail apps.
        emailIntent.setType("message/rfc822");
        // An empty address leaves the recipient for the user to fill in.
        if (emailAdress.length() > 0)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAdress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The HTML body is turned into styled text for the mail app.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareText(Context context, String subject, String text) {
        if (!canTrySend(WorkLib.getString(R.string.code_copy_sent_question))) return;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Unlike email, the shared text is passed on as is, without HTML conversion.
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            context.startActivity(Intent.createChooser(sendIntent, "Share sample..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Failed to share sample.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void sendFacebook(Context context, String textToSend) {
        if (!canTrySend(WorkLib.getString(R.string.code_sent_question) + " " + WorkLib.getString(R.string.by_facebook) + "?"))
            return;

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);

        // The intent goes straight to the first activity whose class name contains "facebook"; if
        // there is none, a toast is shown.
        boolean deliverySuccessful = false;
        final List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(share, 0);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.name.contains("facebook")) {
                final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                share.addCategory("android.intent.category.LAUNCHER");
                // NEW_TASK lets the activity start from a context that may not be an Activity.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                context.startActivity(share);

                deliverySuccessful = true;
                break;
            }
        }
        if (!deliverySuccessful)
            Toast.makeText(context, "There are no facebook clients installed.", Toast.LENGTH_SHORT).show();
    }

    public static void sendTwitter(Context context, String textToSend) {
        if (!canTrySend(WorkLib.getString(R.string.code_sent_question) + " " + WorkLib.getString(R.string.by_twitter) + "?"))
            return;

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);

        boolean deliverySuccessful = false;
        final List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(share, 0);
        for (final ResolveInfo info : matches) {
            // Only this exact Twitter activity class is accepted.
            if ("com.twitter.android.PostActivity".equals(info.activityInfo.name)) {
                final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                share.addCategory("android.intent.category.LAUNCHER");
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                context.startActivity(share);

                deliverySuccessful = true;
                break;
            }
        }
        if (!deliverySuccessful)
            Toast.makeText(context, "There are no twitter clients installed.", Toast.LENGTH_SHORT).show();
    }


    public static void sendToPrinter(Context context, String jobName, WebView webView) {
        if (!canTrySend(WorkLib.getString(R.string.code_print_question)))
            return;

        // Printing needs API 19 or later; on older versions nothing is printed, after the check
        // above has already run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            printManager.print(jobName, printAdapter, null);
        }
    }

    public static void copyToClipboard(Context context, String label, String text) {
        if (!canTrySend(WorkLib.getString(R.string.code_copy_question))) return;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, context.getString(R.string.code_copy_info), Toast.LENGTH_LONG).show();
    }

    public static void mailMe(Context context) {
        // Colons are removed from the label. For example, "Questions:" with the suffix "_pro"
        // gives "Questions (android, pro)".
        String subject = context.getString(R.string.questions_and_offers).replace(":", "") + " (android";

        String suffics = WorkLib.getSuffics().replace("_", "");
        if (suffics.length() > 0)
            subject += ", " + suffics;
        subject += ")";

        // The body begins with "..." followed by the suggestions text.
        sendEmail(context, context.getString(R.string.email), subject, "..." + context.getString(R.string.suggestions));
    }

    public static boolean canTrySend(final String question) {
        // With the purchase bought, no free uses are counted.
        if (WorkLib.getInApp().isCodeCopyBought()) return true;

        // Each allowed free action uses up one copy count from Settings.
        if (Settings.canCopyCode()) {
            Settings.decCopyCode();
            return true;
        } else {
            // The dialog does not block: the method returns false at once. Confirming shows the
            // requirement text, and confirming that opens the in-app purchase screen. The blocked
            // action is not repeated afterwards.
            WorkLib.showDialog("", question, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    WorkLib.showDialog("", WorkLib.getString(R.string.code_copy_requirement), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent iab = AboutActivity.getInAppIntent(WorkLib.CurrentContext);
                            WorkLib.CurrentContext.startActivity(iab);
                        }
                    }, null);
                }
            }, null);
        }

        return false;
    }
}
