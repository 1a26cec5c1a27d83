package kpn.soft.dev.kpntunnel.views;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import kpn.soft.dev.kpntunnel.util.AppInfo;
import kpn.soft.dev.kpntunnel.util.LogSink;
import kpn.soft.dev.kpntunnel.natives.KPNCore;

public class LogView extends TextView implements LogSink {

    /**
     * Static, so all LogView instances share one log, and a recreated widget can repost it through
     * refresh.
     */
    private static String logText = null;

    public LogView(Context context) {
        super(context);
        if (logText == null) logText = buildHeader();
    }

    /**
     * The cast fails unless the widget was created with an Activity context.
     */
    private void postToUi(String text) {
        ((Activity)getContext()).runOnUiThread(new LogAppender(this, text));
    }

    /** Build the plain-text header for the widget */
    private String buildHeader() {
        String text = "+ Sample Tunnel +\r\n";
        text += "Version: " + KPNCore.parseValidate(AppInfo.encodedVersion) + " (Build ";
        text += KPNCore.parseValidate(AppInfo.encodedBuild) + ")\r\n";
        text += "Sample Tunnel Developers\r\n\r\n";
        return text;
    }

    /** Repost the stored log if this widget's text is empty */
    public void refresh() {
        if (getText().toString().equals("") && logText.length() > 0) postToUi(logText);
    }

    /** Append text to this widget. If the stored log reaches 5000 characters, discard its first 3500 */
    @Override
    public void appendLog(String text) {
        if (logText == null) logText = buildHeader();
        text += "\r\n\r\n";
        logText += text;
        int pos = logText.length();
        if (pos >= 5000) {
            // Keeps the newest text, e.g. 5200 characters leave the last 1700; the cut may fall
            // mid-line.
            logText = logText.substring(3500, pos);
        }
        postToUi(text);
    }

    /** Reset the stored log to a new header and post it */
    public void reset() {
        logText = buildHeader();
        postToUi(logText);
    }

}
