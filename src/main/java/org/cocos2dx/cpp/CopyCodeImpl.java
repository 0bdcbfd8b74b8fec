/*
 * Copies text to the system clipboard and reads text from it for the game. Both methods do nothing
 * without a current AppActivity and run their clipboard work on its UI thread. copyCode writes a
 * non-blank code as plain text. getCode reads the first clip item and, when it holds non-blank
 * text, passes it to native code through nativeOnGetCode inside AppActivity.runNative. Nothing is
 * reported back when the clipboard is empty or non-text, so in that case callers get no callback.
 */
package org.cocos2dx.cpp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.android.gms.common.util.Strings;

public class CopyCodeImpl {

    public static void copyCode(final String code) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is read again when the task runs rather than captured when it is
                // posted.
                Context context = AppActivity.getInstance();
                if (context != null && !Strings.isEmptyOrWhitespace(code)) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // "Invite code" is only the clip's label. Blank or whitespace-only codes
                        // are never copied.
                        ClipData clip = ClipData.newPlainText("Invite code", code);
                        if (clip != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                }
            }
        });
    }

    public static void getCode() {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = AppActivity.getInstance();
                if (context != null) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null) {
                            // Only the first item of the primary clip is read, and getText returns
                            // null for items that carry no text.
                            ClipData.Item item = clip.getItemAt(0);
                            if (item != null) {
                                CharSequence sequence = item.getText();
                                if (sequence != null) {
                                    String text = sequence.toString();
                                    if (!Strings.isEmptyOrWhitespace(text)) {
                                        AppActivity.runNative(new Runnable() {
                                            @Override
                                            public void run() {
                                                nativeOnGetCode(text);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Implemented in native code and called only with non-blank clipboard text.
     */
    private static native void nativeOnGetCode(String code);

}
