/*
 * Splits text for a MultiAutoCompleteTextView at any character in a given set of separators.
 * findTokenStart and findTokenEnd scan outward from the cursor to the nearest separator.
 * terminateToken appends a separator and a space to a finished token unless it already ends in a
 * separator, and copies spans from styled input onto the result.
 */
package com.tokenautocomplete;

import kotlin.jvm.internal.Intrinsics;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public final class a_2 implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Separator characters, boxed, kept in the order given. The first entry, or the second when
     * the first is a space, is the separator that terminateToken appends.
     */
    private final ArrayList a;

    public a_2(char[] splitChar) {
        Intrinsics.checkNotNullParameter(splitChar, "splitChar");

        this.a = new ArrayList(splitChar.length);

        for (int i = 0; i < splitChar.length; ++i) {
            this.a.add(splitChar[i]);
        }

    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        Intrinsics.checkNotNullParameter(text, "text");

        int i;

        // Walks left until the character before i is a separator or the start is reached, then
        // skips leading spaces. Example: split chars {','}, text "a, bc", cursor 5: the walk stops
        // at 2 because text[1] is ',', and the space skip moves i to 3.
        for(i = cursor; i > 0 && !this.a.contains(text.charAt(i - 1)); --i) {
        }
        while (i < cursor && text.charAt(i) == ' ') ++i;

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        Intrinsics.checkNotNullParameter(text, "text");

       int end;
      int i = cursor;

       int length = text.length();

        // Returns the index of the first separator at or after the cursor, or the text length when
        // none follows. Example: "ab,c" with cursor 0 gives 2, and with cursor 3 gives 4.
        while (true) {
            if (i < length) {
                char c = text.charAt(i);
                if (!this.a.contains(c)) {
                    ++i;
                    continue;
                }

                end = i;
                break;
            }

            end = length;
            break;
        }

        return end;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        Intrinsics.checkNotNullParameter(text, "text");

        CharSequence result;
        int i = text.length();

        // Trailing spaces are ignored when checking for an existing separator, so "x, " is
        // returned unchanged.
        while(i > 0 && text.charAt(i - 1) == ' ') {
            --i;
        }


        if (i > 0 && this.a.contains(text.charAt(i - 1))) {
            result = text;
        } else {
            StringBuilder builder = new StringBuilder();
            // A leading space separator gives way to the next split char
            Character separator = (Character) this.a.get(0);
            // The swap needs a second split char. With {' '} alone the space itself is appended,
            // giving two spaces. With {' ', ','} the suffix becomes ", ".
            if (this.a.size() > 1) {
                if (separator != null && separator == ' ') {
                    separator = (Character) this.a.get(1);

                }
            }


            String suffix = builder.append(separator.charValue()).append(' ').toString();

            CharSequence terminated;
            // For Spanned input, every span over the original range is copied onto a
            // SpannableString of the extended text, so styling on the token survives. Plain input
            // becomes a String.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + suffix);

                TextUtils.copySpansFrom((Spanned)text, 0, text.length(), Object.class, sp, 0);

                terminated = sp;
            } else {
                terminated = text + suffix;
            }

            result = terminated;
        }

        return result;
    }
}
