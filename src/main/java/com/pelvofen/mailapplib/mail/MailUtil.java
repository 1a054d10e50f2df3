/*
 * Decides whether typed text matches an e-mail address, for one address or a list. Text that
 * parses and validates as an InternetAddress is compared by name containment or equal address.
 * Other text falls back to a substring search on the name and the address. Both sides are
 * normalised by prepareString, and the instance methods are reached through the INSTANCE
 * singleton.
 */
package com.pelvofen.mailapplib.mail;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MailUtil {

    private MailUtil() {
    }

    /**
     * Returns null instead of throwing when the text fails parsing or validation, and callers use
     * that null to pick the substring fallback.
     */
    private InternetAddress getAddress(String text) {
        InternetAddress address = null;
        try {
            address = new InternetAddress(text);
            address.validate();
        } catch (AddressException e) {
            address = null;
        }
        return address;
    }

    /**
     * Matches when the lhs name contains the rhs name, or the addresses are equal.
     */
    private boolean matchAddress(InternetAddress lhsInternetAddress,
                                 InternetAddress rhsInternetAddress)
    {
        if (lhsInternetAddress == null || rhsInternetAddress == null) {
            return false;
        }

        // The lhs name must contain the rhs name, while the addresses must be equal after
        // lowercasing and trimming. For example, a contact named "Ann Lee" matches text whose
        // personal name is "ann".
        String lhsName = prepareString(lhsInternetAddress.getPersonal());
        String lhsAddress = prepareString(lhsInternetAddress.getAddress());

        String rhsName = prepareString(rhsInternetAddress.getPersonal());
        String rhsAddress = prepareString(rhsInternetAddress.getAddress());

        if (lhsName != null && rhsName != null && lhsName.contains(rhsName)) {
            Log.i(TAG, "name matches");
            return true;
        }
        else if (lhsAddress != null && rhsAddress != null && lhsAddress.equals(rhsAddress)) {
            Log.i(TAG, "address matches");
            return true;
        }

        return false;
    }

    private boolean matchString(
            InternetAddress lhsInternetAddress,
            String substr)
    {
        if (TextUtils.isEmpty(substr))
            return false;
        if (lhsInternetAddress == null)
            return false;

        String lhsName = prepareString(lhsInternetAddress.getPersonal());
        String lhsAddress = prepareString(lhsInternetAddress.getAddress());

        String rhsName = prepareString(substr);

        if (lhsName != null && rhsName != null && lhsName.contains(rhsName)) {
            return true;
        }
        else if (lhsAddress != null && rhsName != null && lhsAddress.contains(rhsName)) {
            return true;
        }

        return false;
    }

    /**
     * Returns null for null or empty input. Otherwise it lowercases in the default locale and
     * trims characters up to the space code from both ends, with chop true while scanning from the
     * start and false while scanning from the end. For example, " Ann " gives start 1 and end 3,
     * so "ann", and "  " gives start 2 past end 1, so the empty string.
     */
    private String prepareString(String s) {
        if (!TextUtils.isEmpty(s)) {
            // Lowercased
            String lss1 = s.toLowerCase(Locale.getDefault());

            // Trimmed
            int startIndex = 0;
            int endIndex = lss1.length() - 1;
            char c;
            boolean chop;

            chop = true;
            do {
                if (startIndex <= endIndex) {
                    c = chop ? lss1.charAt(startIndex) : lss1.charAt(endIndex);
                    if (c <= ' ') {
                        if (chop)
                            ++startIndex;
                        else
                            --endIndex;
                    }
                    else {
                        if (chop) {
                            chop = false;
                        }
                        else
                            break;
                    }
                }
                else
                    break;
            } while (true);

            return lss1.subSequence(startIndex, endIndex + 1).toString();
        }

        return null;
    }

    /**
     * lhsInternetAddress    InternetAddress to match against (ie. contact)
     * rhsInternetAddress    InternetAddress or String to match against (ie., AutoComplete text)
     */
    public final boolean matchAddress(@Nullable InternetAddress lhsInternetAddress,
                                @NotNull String rhsString)
    {
        if (TextUtils.isEmpty(rhsString))
            return false;

        if (null == lhsInternetAddress)
            return false;

        InternetAddress rhsInternetAddress = getAddress(rhsString);

        if (rhsInternetAddress == null) {
            return matchString(lhsInternetAddress, rhsString);
        }

        return matchAddress(lhsInternetAddress, rhsInternetAddress);
    }

    /**
     * Is string contained in a lhs addresses list
     * @param lhsAddresses - existing email addresses
     * @param rhsString - string to match
     * @return true=match, false=no match
     */
    public final boolean matchAddressList(@Nullable Address[] lhsAddresses,
                                    @NotNull String rhsString)
    {
        boolean ret = false;

        if (lhsAddresses != null && !TextUtils.isEmpty(rhsString)) {
            // Parsed once before the loop. The String argument picks the public overload and the
            // InternetAddress argument the private one. When parsing failed, the private call gets
            // null and returns false, so only the substring path can match.
            InternetAddress rhsInternetAddress = getAddress(rhsString);

            for (Address s : lhsAddresses) {
                if (s instanceof InternetAddress) {
                    if (null == rhsInternetAddress) {
                        if (matchAddress((InternetAddress) s, rhsString)) {
                            return true;
                        }
                    }
                    if (matchAddress((InternetAddress) s, rhsInternetAddress)) {
                        return true;
                    }
                }
                else {
                    // Entries of other Address types are skipped.
                    continue;
                }
            }
        }

        // Still false here, because every match returns early. Reaching this line means nothing
        // matched, or the list was null or the text empty.
        return ret;
    }
    private static final String TAG = MailUtil.class.getName();

    @NotNull
    public static final MailUtil INSTANCE = new MailUtil();
}
