/*
 * Lets a BasePagerAdapter drive an androidx ViewPager. setAdapter wraps it in an anonymous
 * androidx PagerAdapter that forwards each paging call to it. Change notices from the
 * BasePagerAdapter are relayed to the wrapper, so the pager sees count changes.
 */
package jp.gartador.rakuen.common.method;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * カード表示用の ViewPager。BasePagerAdapter のページを androidx の ViewPager で表示する。
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    /** レイアウト XML から作る */
    public ViewPager(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    /** BasePagerAdapter を androidx の PagerAdapter に渡して表示する */
    public void setAdapter(final BasePagerAdapter adapter) {
        // Only these eight calls are forwarded; every other PagerAdapter method, such as page
        // titles or state saving, keeps the PagerAdapter default.
        final PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return adapter.isViewFromObject(view, object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return adapter.instantiateItem(container, position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                adapter.destroyItem(container, position, object);
            }

            @Override
            public void startUpdate(ViewGroup container) {
                adapter.startUpdate(container);
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                adapter.finishUpdate(container);
            }

            @Override
            public float getPageWidth(int position) {
                return adapter.getPageWidth(position);
            }

            @Override
            public int getItemPosition(Object object) {
                return adapter.getItemPosition(object);
            }
        };
        // androidx ViewPager needs notifyDataSetChanged on its own adapter whenever the count
        // changes, so onChanged from the BasePagerAdapter is passed on to the wrapper.
        // onInvalidated is not relayed.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                pagerAdapter.notifyDataSetChanged();
            }
        });
        // The observer is in place before the pager gets the wrapper.
        super.setAdapter(pagerAdapter);
    }

    /** ページを並べ直す */
    public void initLayout() {
        // Only asks for a new layout pass; the current page and adapter stay as they are.
        requestLayout();
    }

    /** 指定したページを中央に表示する */
    public void setCurrentItemInCenter(int item) {
        // Jumps to the page with smooth scrolling turned off.
        setCurrentItem(item, false);
    }
}
