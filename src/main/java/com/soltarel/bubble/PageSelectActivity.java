/*
 * Shows four difficulty boxes in a Gallery and opens the level list for the box the player taps.
 * resetPageRes rebuilds the box images from the stored passed-level count on create and on every
 * resume, so newly unlocked boxes show their unlocked picture. Tapping a reachable box stores its
 * position as K_MAIN_LEVEL and opens LevelSelectActivity. The challenge button needs a CSocial
 * login first, then opens ChaLevelSelectActivity. The mPageSelected flag lets only one of these
 * screens launch until onResume clears it.
 */
package com.soltarel.bubble;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.soltarel.social.CSocial;
import com.soltarel.social.DZLoginDlg;
import com.soltarel.template_cha.ChaLevelSelectActivity;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

import java.util.ArrayList;
import java.util.List;

public class PageSelectActivity extends CBaseActivity {

	private Gallery mGalleryPics = null;
	private ShowImageAdapter mAdapter = null;
	private View mTipPrev = null;
	private View mTipNext = null;
	private View mBtnChallenge = null;
	/**
	 * The four box ImageViews in gallery order (easy, medium, tricky, hard); the adapter serves
	 * these views directly, so position equals difficulty index.
	 */
	private List<ImageView> mImages = new ArrayList<ImageView>();
	/**
	 * Set by the first launch of either level screen so repeated taps start no further activities;
	 * cleared in onResume.
	 */
	private boolean mPageSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.page_select);
		
		mGalleryPics = (Gallery) findViewById(R.id.gallery_pics);
		mTipPrev = findViewById(R.id.iv_prev);
		mTipNext = findViewById(R.id.iv_next);
		// The gallery starts on the first box, so only the forward arrow is shown at first.
		mTipPrev.setVisibility(View.INVISIBLE);
		mTipNext.setVisibility(View.VISIBLE);
		mTipPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGalleryPics.setSelection(mGalleryPics.getSelectedItemPosition() - 1, true);
			}
		});
		mTipNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGalleryPics.setSelection(mGalleryPics.getSelectedItemPosition() + 1, true);
			}
		});
		mBtnChallenge = findViewById(R.id.btn_challenge);
		mBtnChallenge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickChallenge();
			}
		});
		
		// The adapter must exist before resetPageRes, which calls mAdapter.notifyDataSetChanged().
		mAdapter = new ShowImageAdapter(this);
		mGalleryPics.setAdapter(mAdapter);
		resetPageRes();
		mGalleryPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				int nPassedLevel = CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0);
				// Integer division counts only whole pages of passed levels. A tap on a box whose
				// position is above that count does nothing.
				int nMainLevel = nPassedLevel / CONFIG_DATA.V_PAGE_LEVEL;
				if (nMainLevel >= position) {
					CMainApp.mSetting.setValueInt("K_MAIN_LEVEL", position);
					gotoSubLevelScene();
				}
			}
		});
		
		mGalleryPics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity.gotoPlaySound("snd_refresh.ogg");
				mTipPrev.setVisibility(View.VISIBLE);
				mTipNext.setVisibility(View.VISIBLE);
				
				// Each selection first shows both arrows, then hides the one that would step past
				// an end: back on box 0, forward on box 3, the last of the four images.
				if (0 == position) {
					mTipPrev.setVisibility(View.INVISIBLE);
				}
				if (3 == position) {
					mTipNext.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	protected void onClickChallenge() {
		// Without a login this only shows the login dialog; the player must press the button again
		// once logged in.
		if (!CSocial.getInstance().isLogin()) { //query login state
			tryLogin();
		} else {
			gotoChaSubLevelScene();
		}
	}
	
	private void tryLogin() {
		DZLoginDlg dlg = new DZLoginDlg(this, R.style.Theme_SocialDialog);
		dlg.show();
	}
	
	protected void gotoSubLevelScene() {
		// The flag and the new activity are set before the click sound, so a second tap arriving
		// before onResume is ignored.
		if (!mPageSelected) {
			mPageSelected = true;
			
			Intent intent = new Intent();
			intent.setClass(this, LevelSelectActivity.class);
			this.startActivity(intent);
			MainActivity.gotoPlaySound("snd_clicked.ogg");
		}
	}
	protected void gotoChaSubLevelScene() {
		if (!mPageSelected) {
			mPageSelected = true;
			
			Intent intent = new Intent();
			intent.setClass(this, ChaLevelSelectActivity.class);
			this.startActivity(intent);
			MainActivity.gotoPlaySound("snd_clicked.ogg");
		}
	}
	private class ShowImageAdapter extends BaseAdapter {
		public ShowImageAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the prebuilt ImageView for the position and ignores convertView, since each
			// box already has its own view.
			ImageView iv = null;
			if (null != mImages && mImages.size() > position) {
				iv = mImages.get(position);
			}
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			return iv;
		}
	}

	private void resetPageRes() {
		mImages.clear();
		
		// Boxes unlock at fixed passed-level counts: medium at 100, tricky at 200, hard at 300.
		// For example, 150 passed levels shows medium unlocked and tricky and hard locked. Easy is
		// always unlocked.
		int nPassedLevel = CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0);
		ImageView ivEasy = new ImageView(this);
		ivEasy.setImageResource(R.drawable.boxeasy);
		mImages.add(ivEasy);
		
		ImageView ivMedium = new ImageView(this);
		ivMedium.setImageResource((nPassedLevel < 100) ? 
				R.drawable.boxmediumlock : R.drawable.boxmedium);
		mImages.add(ivMedium);
		
		ImageView ivTricky = new ImageView(this);
		ivTricky.setImageResource((nPassedLevel < 200) ? 
				R.drawable.boxtrickylock : R.drawable.boxtricky);
		mImages.add(ivTricky);
		
		ImageView ivHard = new ImageView(this);
		ivHard.setImageResource((nPassedLevel < 300) ? 
				R.drawable.boxhardlock : R.drawable.boxhard);
		mImages.add(ivHard);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		// Cleared on return from a level screen so a box or the challenge button can launch again.
		mPageSelected = false;
		
		resetPageRes();
		CMainApp.trackPageView("mainlevel_page");
		MainActivity.gotoShowInterstitial();
		super.onResume();
	}
}
