/*
 * Keeps an ordered list of ready-made views and serves them as ViewPager pages. A view is added to
 * the container when the pager asks for it and removed when the pager discards it. addView and
 * removeView change the list and then notify the pager.
 */
package app.remote;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {
	private Context context;

	private List views;

    private static final String TAG = "p";
	
	public ViewListPagerAdapter( Context context ) {
		this.context = context;
		this.views = new ArrayList();
	}

	@Override
	public void destroyItem( ViewGroup container, int position, Object object ) {
		container.removeView( ( View ) object );
	}

	@Override
	public int getCount() {
		return this.views.size();
	}
	
	@Override
	public int getItemPosition( Object object ) {
		// Returning the current index, or POSITION_NONE, lets notifyDataSetChanged move or drop
		// pages after removeView.
		for( int i = 0; i < getCount(); i++ ) {
			if( object == this.views.get( i ) ) {
				return i;
			}
		}
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem( ViewGroup container, int position ) {
		View v = (View) this.views.get( position );
		try {
			// If position is past the container's child count, the view is appended. If addView
			// throws, for example while the view still has a parent, the trace is printed and the
			// view is still returned.
			if (position > container.getChildCount()) {
				container.addView(v);
			} else {
				container.addView(v, position);
			}
		}catch (Exception err){
			err.printStackTrace();
		}
		return v;
	}

	@Override
	public boolean isViewFromObject( View v, Object object ) {
		return v == object;
	}

	public void addView(View view) {
		this.views.add( view );
		notifyDataSetChanged();
	}

	public View getView(int pos) {
		return (View) this.views.get(pos);
	}


	public void removeView(int i) {
        Log.d(TAG, "removeView() = " + i);
	    views.remove(i);
	    notifyDataSetChanged();
	}
}
