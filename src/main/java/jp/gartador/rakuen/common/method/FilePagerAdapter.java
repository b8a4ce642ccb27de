package jp.gartador.rakuen.common.method;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.p0_2;
import androidx.fragment.app.r0_2;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.gartador.rakuen.common.fragment.PageFragment;

/**
 * Pager adapter that creates one PageFragment per file name, in the order the names were added.
 */
public class FilePagerAdapter extends p0_2 {

    private ArrayList fileNames;
    private FragmentManager fragmentManager;
    private int pageLimit;

    public FilePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
        fileNames = new ArrayList();
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
        // After the superclass destroys the item, the fragment is also removed through its own
        // fragment manager.
        if (position <= d()) {
            Fragment f = (Fragment) object;
            FragmentManager manager = f.getFragmentManager();
            r0_2 trans = manager.p();
            trans.s(f);
            trans.j();
        }
    }

    @Override
    public int d() {
        return fileNames.size();
    }

    @Override
    public int e(Object object) {
        // -2 is POSITION_NONE, so the pager recreates every page on refresh.
        return -2;
    }

    @Override
    public Fragment u(int position) {
        String filename = (String) fileNames.get(position);
        Bundle args = new Bundle();
        args.putString("filename", filename);
        Fragment pageFragment = new PageFragment();
        pageFragment.setArguments(args);
        return pageFragment;
    }

    public void addFile(String filename) {
        fileNames.add(filename);
    }

    /**
     * Destroys every page index. Per-page exceptions are ignored so that one failing page does not
     * stop the rest.
     */
    public void destroyAllItems(ViewPager vPager) {
        for (int i = 0; i < d(); i++) {
            try {
                Object obj = i(vPager, i);
                if (obj != null) {
                    a(vPager, i, obj);
                }
            } catch (Exception e) {
            }
        }
    }

    public void setPageLimit(int pageLimit2) {
        pageLimit = pageLimit2;
    }
}
