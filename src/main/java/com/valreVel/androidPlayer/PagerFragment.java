/*
 * Hosts a ViewPager whose pages are fragments built by a PageFactory from integer page ids, with a
 * DTPagerHeader that shows titles and follows every scroll and selection event. newInstance puts
 * the page ids, titles and start page into the arguments, while the factory sits in a plain field
 * and getItem yields null until it is set. onPageSelected writes the selected page back into the
 * arguments so the next onCreateView starts there. Instances share the background drawable through
 * a static weak reference.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valreVel.app.DTFragmentPagerAdapter;
import com.valreVel.widget.DTPagerHeader;
import com.valreVel.widget.DTView;
import com.valreVel.widget.OrderedLinearLayout;

import java.lang.ref.WeakReference;

public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener {
	
	private static final String TAG="PagerFragment";
	
	private static final String ARG_PAGES = "id";
	private static final String ARG_TITLES = "title";
	private static final String ARG_START_PAGE = "startPage";

	/**
	 * The static weak reference lets every instance reuse one decoded background while something
	 * still holds it, without keeping it alive on its own.
	 */
	private static WeakReference<Drawable> mBackground=null;
	
	private ViewPager mPager=null;
	private PageFactory mPageFactory=null;
	private DTPagerHeader mPagerHeader=null;
	private DTFragmentPagerAdapter mAdapter=null;
	
	public PagerFragment() { }
	
	
	public static PagerFragment newInstance(PageFactory pageTypes, final int [] pages, final String[] titles, int startPage) {
		PagerFragment fragment=new PagerFragment();
		fragment.setPageFactory( pageTypes );
		
		Bundle args=new Bundle();
    	args.putIntArray( ARG_PAGES, pages );
    	args.putStringArray( ARG_TITLES, titles );
    	args.putInt( ARG_START_PAGE, startPage );
    	fragment.setArguments(args);
    	
    	return fragment;
	}
	
	private int [] getPages() {
		final Bundle args=getArguments();
		return args != null ? args.getIntArray( ARG_PAGES ) : null;
	}
	
	private String [] getTitles() {
		final Bundle args=getArguments();
		return args != null ? args.getStringArray( ARG_TITLES ) : null;
	}
	
	private int getStartPage() {
		final Bundle args=getArguments();
		return args != null ? args.getInt( ARG_START_PAGE ) : 0;
	}
	
	/**
	 * When arguments exist, the page is recorded there so getStartPage returns it the next time
	 * the view is built.
	 */
	private void setStartPage( int startPage ) {
		Bundle args=getArguments();
		if ( args == null ) {
			args = new Bundle();
		}
		args.putInt( ARG_START_PAGE, startPage );
	}

	public void setPageFactory(PageFactory pageFactory) {
		mPageFactory=pageFactory;
	}

	/**
	 * home_bg is reloaded when the weak reference is empty or cleared. An OutOfMemoryError is
	 * logged and null is returned, so the view gets no background.
	 */
	private Drawable getBackground() {
		Drawable drawable=null;
		if ( mBackground != null ) {
			drawable = mBackground.get();
		}
		if ( drawable == null ) {
			try {
				drawable=getResources().getDrawable( R.drawable.home_bg );
			}
			catch ( OutOfMemoryError e ) {
				Log.e( TAG, "could not load background", e );
			}
			if ( drawable != null ) {
				mBackground = new WeakReference<Drawable>( drawable );
			}
		}
		return drawable;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		OrderedLinearLayout view=(OrderedLinearLayout) inflater.inflate( R.layout.pager_frag, container, false );
		view.setBackgroundDrawable( getBackground() );
		
		final int [] pages = getPages();
		// The page count and the fragments come from the ids read at view creation; position pos
		// maps to pages[pos] through the factory.
		mAdapter=new DTFragmentPagerAdapter( getChildFragmentManager() ) { 
			
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public Fragment getItem(int pos) {
				return mPageFactory != null ? mPageFactory.fragmentForPage(pages[ pos ]) : null;
			}
		};

		mPager=(ViewPager) view.findViewById( R.id.pager );
		mPager.setOnPageChangeListener( this );
		// Keeps one page on each side of the current page alive.
		mPager.setOffscreenPageLimit( 1 );
		mPager.setAdapter( mAdapter );
		
		mPagerHeader=(DTPagerHeader) view.findViewById( R.id.pager_header );
		DTView.setLayerType( mPagerHeader, View.LAYER_TYPE_SOFTWARE, null );
		// The header starts on the saved page with the argument titles; the page callbacks below
		// keep it in step with the pager.
		mPagerHeader.attachPager( mPager, getStartPage(), getTitles() );
		
		view.setChildOrder( 1, 0, view.getChildCount() );
		view.setChildOrder( 0, 1, view.getChildCount() );
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the callback stops the shared drawable from referring to this fragment's
		// discarded view.
		Drawable d=getBackground();
		if ( d != null ) {
			d.setCallback(null);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mPagerHeader.onPageScrollStateChanged( state );
	}

	@Override
	public void onPageScrolled(int base, float offset, int offsetPx) {
		mPagerHeader.onPageScrolled( base, offset, offsetPx );
	}

	@Override
	public void onPageSelected(int selected) {
		mPagerHeader.onPageSelected( selected );
		setStartPage( selected ); // save off selected page
		
		final Activity activity=getActivity();
		// Leaving the first page removes the BACK_INTENT extra from the activity's intent.
		if ( activity != null && selected != 0 ) {
			activity.getIntent().removeExtra( "com.valreVel.BACK_INTENT" );
		}
	}

	public int getCurrentPage() {
		// Returns -1 before the view exists.
		return mPager != null ? mPager.getCurrentItem() : -1;
	}
	
	public void setCurrentPage(int currentPage) {
		if ( mPager != null ) {
			if ( mPager.getCurrentItem() != currentPage ) {
				mPager.setCurrentItem( currentPage );
			}
		}
	}
	
	public Fragment findPageFragment( int position ) {
		return ( mPager != null && mAdapter != null ) ? mAdapter.findPageFragment( mPager, position ) : null;
	}
	
    public void setDrawHeaderArrowEnabled( boolean enabled ) {
    	// Does nothing before the header view exists.
    	if ( mPagerHeader != null ) {
    		if ( enabled ) {
    			mPagerHeader.growArrow(0, 233.0f);
    		}
    		else {
    			mPagerHeader.reduceArrow(0,0);
    		}
    	}
    }
    
    public boolean getDrawHeaderArrowEnabled() {
    	return mPagerHeader != null && ! mPagerHeader.isHidingArrow();
    }
    

	/**
	 * Maps a page id from the arguments to the fragment shown for that page.
	 */
	public interface PageFactory {
		public abstract Fragment fragmentForPage( int id );
	}

}
