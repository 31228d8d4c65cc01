/*
 * Supplies the three tab fragments to a view pager and lets the host reach them. Each fragment is
 * found by its class among the FragmentManager's fragments, so getItem reuses an instance the
 * manager already holds rather than making a second one. refreshFragments clears all three tabs,
 * and saveState bundles the calc and description tabs with a combined hash.
 */
package org.quavedex.wheeler;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import java.util.List;

/**
 * View pager adapter holding the wheelset, note and photo tabs.
 */
class TabsPagerAdapter extends FragmentPagerAdapter {

    private final android.support.v4.app.FragmentManager fragmentManager;
    private final Context context;

    TabsPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int index) {
        // An existing instance, as after recreation, is returned as is. Any index outside 0 to 2
        // yields null.
        android.support.v4.app.Fragment fragment = findFragmentAt(index);
        if (fragment == null) {
            switch (index) {
                case 0:
                    fragment = new CalcFragment();
                    break;
                case 1:
                    fragment = new DescriptionFragment();
                    break;
                case 2:
                    fragment = new PhotoFragment();
                    break;
            }
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem(int) and getPageTitle(int).
        return 3; // get item count - equal to number of tabs
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 2 get a null title.
        String title = null;
        switch (position) {
            case 0:
                title = context.getResources().getString(R.string.title_wheelset);
                break;
            case 1:
                title = context.getResources().getString(R.string.title_note);
                break;
            case 2:
                title = context.getResources().getString(R.string.title_photo);
                break;
        }
        return title;
    }

    /**
     * Each tab is reset only if its fragment already exists.
     */
    void refreshFragments() {
        CalcFragment fragment = (CalcFragment) findFragmentAt(0);
        if (fragment != null) {
            fragment.clearFields();
        }
        final DescriptionFragment descriptionFragment = (DescriptionFragment) findFragmentAt(1);
        if (descriptionFragment != null) {
            descriptionFragment.clearText();
        }
        final PhotoFragment photoFragment = (PhotoFragment) findFragmentAt(2);
        if (photoFragment != null) {
            photoFragment.resetAdapter();
        }
    }

    /**
     * Combines the hashes as 31 * calcHash + description.hashCode(). Example: calc hash 2 with a
     * description hashing to 5 gives 67. With an empty description the calc hash stands alone, and
     * with no calc fragment it starts from 0.
     */
    public Bundle saveState() {
        int hash = 0;
        final Bundle bundle = new Bundle();
        final CalcFragment calcFragment = (CalcFragment) findFragmentAt(0);
        if (calcFragment != null) {
            hash += calcFragment.toBundle().getInt("hash");
            bundle.putBundle("0", calcFragment.toBundle());
        }
        final DescriptionFragment descriptionFragment = (DescriptionFragment) findFragmentAt(1);
        if (descriptionFragment != null) {
            String description = descriptionFragment.getDescription();
            if (!TextUtils.isEmpty(description)) {
                bundle.putString("description", description);
                hash = 31 * hash + description.hashCode();
            }
        }
        bundle.putInt("hash", hash);
        return bundle;
    }

    /**
     * Matches by class, not by tag. Null entries fail instanceof and are skipped, and if several
     * instances share a class the last one in the list wins.
     */
    android.support.v4.app.Fragment findFragmentAt(int position) {
        android.support.v4.app.Fragment result = null;
        final List<android.support.v4.app.Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (android.support.v4.app.Fragment tmp : fragments) {
                if ((position == 0 && tmp instanceof CalcFragment)
                        || (position == 1 && tmp instanceof DescriptionFragment)
                        || (position == 2 && tmp instanceof PhotoFragment)) {
                    result = tmp;
                }
            }
        }
        return result;
    }
}
