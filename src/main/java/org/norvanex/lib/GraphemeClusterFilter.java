/*
 * Limits an Android text field to maxLength user-perceived characters (grapheme clusters) instead
 * of chars, so a character made of several chars counts as one. filter works out how many clusters
 * the edit may add. When the inserted text is too long, it cuts that text at a cluster boundary
 * found with BreakIterator.
 */
package org.norvanex.lib;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.BreakIterator;

public class GraphemeClusterFilter implements InputFilter {
    private final int maxLength;

    public GraphemeClusterFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // keep is the room left for the edit: maxLength minus the clusters in dest that are not
        // being replaced. For example, maxLength 5 with dest "abcd" and nothing replaced gives
        // keep 1, so inserting "xy" keeps only "x".
        int keep = maxLength - (graphemeClusterCount(dest) - graphemeClusterCount(dest, dstart, dend));
        if (keep <= 0) {
            return "";
        } else if (keep >= graphemeClusterCount(source, start, end)) {
            // Null tells the framework to accept source unchanged, while the "" above rejects the
            // whole insertion.
            return null;
        }
        BreakIterator boundary = BreakIterator.getCharacterInstance();
        boundary.setText(source.subSequence(start, end).toString());
        int length = 0;
        // Each next() returns the end offset of the following cluster, so after keep calls length
        // is the end of the keep-th cluster.
        for (int i = 0; i < keep; i++) {
            length = boundary.next();
        }
        // boundary offsets are relative to the sub-sequence, so shift them back by 'start'
        return source.subSequence(start, start + length);
    }

    /**
     * Counts clusters by stepping through boundaries until DONE, so empty text gives 0. The
     * overload below counts only the start to end range.
     */
    private int graphemeClusterCount(CharSequence text) {
        BreakIterator boundary = BreakIterator.getCharacterInstance();
        boundary.setText(text.toString());
        int count = 0;
        while (boundary.next() != BreakIterator.DONE) {
            count++;
        }
        return count;
    }


    private int graphemeClusterCount(CharSequence text, int start, int end) {
        BreakIterator boundary = BreakIterator.getCharacterInstance();
        boundary.setText(text.subSequence(start, end).toString());
        int count = 0;
        while (boundary.next() != BreakIterator.DONE) {
            count++;
        }
        return count;
    }
}
