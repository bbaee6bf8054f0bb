/*
 * Supplies the three pages of a view pager: authors, titles and shop, in that order.
 */
package miveren.android.app.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import miveren.android.app.AuthorsFragment;
import miveren.android.app.ShopFragment;
import miveren.android.app.TitlesFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    public MainFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AuthorsFragment();
            case 1:
                return new TitlesFragment();
            // Any position other than 0 or 1 gives the shop, so position 2 does.
            default:
                return new ShopFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases that getItem tells apart, or pages go missing or repeat.
        return 3;
    }
}
