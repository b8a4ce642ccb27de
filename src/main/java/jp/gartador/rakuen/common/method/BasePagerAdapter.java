/*
 * Abstract adapter with the shape of a view pager adapter. Subclasses supply the page count,
 * create and destroy page objects, and match views to those objects. startUpdate, finishUpdate and
 * destroyItemCompat pass their calls on to View-typed hooks that do nothing unless a subclass
 * overrides them. Change notices go through one DataSetObservable: notifyDataSetChanged, and the
 * no-argument finishUpdate, notify every observer registered through the package-private register
 * method.
 */
package jp.gartador.rakuen.common.method;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePagerAdapter {
	private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {
        startUpdateView(container);
    }

	/**
	 * Pager 自体の startUpdate() をオーバーライドする場合はこのメソッドを使用してください
	 */
	public void startUpdateView(View container) {
	}

	/**
	 * By default each page fills the full pager width (1.0).
	 */
	public float getPageWidth(int position) {
        return 1.f;
    }


    public void finishUpdate(ViewGroup container) {
		finishUpdateView(container);
    }

    /** データの更新を終えたページを表示し直す */
    public void finishUpdate() {
        // Subclasses call this after changing their data so that registered observers redraw the
        // pages.
        notifyDataSetChanged();
    }

    /**
     * Pager 自体の finishUpdate() をオーバーライドする場合はこのメソッドを使用してください
     */
    public void finishUpdateView(View container) {
    }

	public void destroyItemCompat(ViewGroup container, int position, Object object) {
        destroyItemView(container, position, object);
    }

    /**
     * Pager 自体の destroyItem() をオーバーライドする場合はこのメソッドを使用してください
     */
    public void destroyItemView(View container, int position, Object object) {
    }

    public Parcelable saveState() {
        // No state is saved by default, so restoreState gets null unless a subclass overrides both
        // methods.
        return null;
    }

	public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /** getItemPosition: ページを作り直す (androidx の PagerAdapter.POSITION_NONE と同じ値) */
    public static final int POSITION_NONE = -2;

    public int getItemPosition(Object object) {
        // Returns -1 by default, the same value as the androidx POSITION_UNCHANGED constant, so
        // existing pages are kept. An override returns POSITION_NONE (-2) to have a page rebuilt.
        return -1;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        // Package-private, so only classes in this package can attach observers to the adapter.
        observable.registerObserver(observer);
    }

    /**
     * Unregister an observer from the set of observers for changes
     * in the data set underlying this adapter.
     *
     * @param observer the observer to unregister
     */
    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
