package org.dortabex.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.android.gms.common.util.Strings;

import org.norvanex.lib.NorvanexActivity;

public class CopyCodeImpl {
    public static void copyCode(String code) {
        // Get the current context from NorvanexActivity
        Context context = NorvanexActivity.getContext();
        
        // Ensure we're on the UI thread
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Get the current context again inside the runnable to ensure it's still valid
                    Context ctx = NorvanexActivity.getContext();
                    if (ctx != null) {
                        // Empty or whitespace-only codes never overwrite the clipboard.
                        if (!Strings.isEmptyOrWhitespace(code)) {
                            // Copy the code to clipboard
                            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText("Invite code", code);
                                if (clip != null) {
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public static void getCode() {
        // Get the current context from NorvanexActivity
        Context context = NorvanexActivity.getContext();
        
        // Ensure we're on the UI thread
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Get the current context again inside the runnable to ensure it's still valid
                    Context ctx = NorvanexActivity.getContext();
                    if (ctx != null) {
                        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData primaryClip = clipboard.getPrimaryClip();
                            if (primaryClip != null) {
                                // Only the first clip item is read. Non-text clips give null text
                                // and are skipped, so native code gets no callback at all in that
                                // case.
                                ClipData.Item item = primaryClip.getItemAt(0);
                                if (item != null) {
                                    CharSequence sequence = item.getText();
                                    if (sequence != null) {
                                        String textToPaste = sequence.toString();
                                        // Blank clipboard text produces no callback, so the caller
                                        // cannot tell it apart from an empty clipboard.
                                        if (!Strings.isEmptyOrWhitespace(textToPaste)) {
                                            // Get the context again to ensure it's still valid
                                            Context ctx2 = NorvanexActivity.getContext();
                                            // The pasted text is handed over on the GL thread,
                                            // where native code runs. It is delivered only if the
                                            // current context is an NorvanexActivity at that moment.
                                            if (ctx2 instanceof NorvanexActivity) {
                                                ((NorvanexActivity) ctx2).runOnGLThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        nativeOnGetCode(textToPaste);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private static native void nativeOnGetCode(final String code);
}
