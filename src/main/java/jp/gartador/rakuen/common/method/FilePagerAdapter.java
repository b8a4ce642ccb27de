/*
 * Supplies one PageFragment per added file name to a ViewPager, passing the name as the "filename"
 * argument. getItemPosition returns POSITION_NONE, so every page is rebuilt after
 * notifyDataSetChanged. destroyItem also removes each fragment from its manager, and
 * destroyAllItems uses that to tear down all pages.
 */
package jp.gartador.rakuen.common.method;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.gartador.rakuen.common.fragment.PageFragment;

public class FilePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Raw list of String file names. Its order is the page order.
     */
    private ArrayList fileNames;
    private FragmentManager fragmentManager;
    private int pageLimit;

    public FilePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
        fileNames = new ArrayList();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The state adapter saves the fragment's state before the explicit removal below.
        super.destroyItem(container, position, object);
        if (position <= getCount()) {
            Fragment f = (Fragment) object;
            FragmentManager manager = f.getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(f);
            // commitAllowingStateLoss lets the removal go through even after the host's state has
            // been saved.
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The pager recreates every page on refresh.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        String filename = (String) fileNames.get(position);
        Bundle args = new Bundle();
        args.putString("filename", filename);
        Fragment pageFragment = new PageFragment();
        pageFragment.setArguments(args);
        return pageFragment;
    }

    /**
     * Callers must call notifyDataSetChanged afterwards for the pager to see the new page.
     */
    public void addFile(String filename) {
        fileNames.add(filename);
    }

    public void destroyAllItems(ViewPager vPager) {
        for (int i = 0; i < getCount(); i++) {
            try {
                // instantiateItem returns the existing fragment for a position or creates one.
                // Each page's exceptions are skipped so the loop reaches every position.
                Object obj = instantiateItem(vPager, i);
                if (obj != null) {
                    destroyItem(vPager, i, obj);
                }
            } catch (Exception e) {
            }
        }
    }

    public void setPageLimit(int pageLimit2) {
        pageLimit = pageLimit2;
    }
}
