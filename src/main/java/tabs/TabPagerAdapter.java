/*
 * Supplies two tabs for a FragmentPagerAdapter. Each position maps to a title taken from string
 * resources through the context, and to a newly created whitelist fragment.
 */
package tabs;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelnozo.emailspamfilter.R;

import app.alerts.WhitelistFragment;
import app.alerts.WhitelistFragment2;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    public static final Companion Companion = new Companion(null);
    /**
     * Indexed by position in getPageTitle, so its length must match the count returned by
     * getCount; a position past 1 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] TAB_TITLES = {R.string.tab_text_1, R.string.tab_text_2};
    private final Context context;

    public TabPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        // Only the context is null-checked by name here; the check labels it mContext.
        Intrinsics.checkNotNullParameter(context, "mContext");
        Intrinsics.checkNotNull(fragmentManager);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Fixed at two and must match the length of TAB_TITLES.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String string = this.context.getResources().getString(TAB_TITLES[position]);
        Intrinsics.checkNotNullExpressionValue(string, "mContext.resources.getString(TAB_TITLES[position])");
        return string;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 returns WhitelistFragment and any other position returns WhitelistFragment2,
        // so position 0 and out-of-range positions both get WhitelistFragment2.
        if (position == 0 || position != 1) {
            return new WhitelistFragment2();
        }
        return new WhitelistFragment();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
