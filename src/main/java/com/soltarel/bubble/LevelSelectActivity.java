/*
 * Shows one page of levels as a grid where a player spends coins to open a level. onCreate
 * inflates one cell view per level on the page and computes the page's first level from the stored
 * page index. The adapter hands out those same cell views and unlocks each one from the stored
 * passed-level count. Tapping an unlocked cell checks the coin balance, stores the chosen level
 * and starts the game scene, or offers a no-coins dialog. onResume rebuilds the adapter and coin
 * label so progress made in the game shows on return.
 */
package com.soltarel.bubble;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarel.offer.AdOfferNoCoinsDlg;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.soltarel.template.FrozenBubble;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

import java.util.ArrayList;
import java.util.List;

public class LevelSelectActivity extends CBaseActivity {
    private GridView mGridViewLevels = null;
    private ShowLevelAdapter mAdapter = null;
    private Button mBtnCoins = null;
    private int mLevelCount = CONFIG_DATA.V_PAGE_LEVEL;//每大关的小关数
    /**
     * One pre-inflated cell per level on the page; the adapter returns these instead of recycling
     * convertView, so each position keeps its own view.
     */
    private List<View> mImages = new ArrayList<View>();
    private int mBaseLevel;//基关，也就是大关
    /**
     * Set on the first tap that starts a game, so further taps are ignored until onResume clears
     * it.
     */
    private boolean mLevelSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.level_select);

        RelativeLayout ll = null;
        // Exactly mLevelCount cells are created, which fixes the grid's item count.
        for (int i = 0; i < mLevelCount; i++) {
            ll = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.level_select_item, null);
            mImages.add(ll);
        }

        mAdapter = new ShowLevelAdapter();

        mGridViewLevels = (GridView) findViewById(R.id.gv_levels);
        mGridViewLevels.setAdapter(mAdapter);

        // Base level is the stored main level (the 0-based page) times 100; a stored 2 gives base
        // 200, so the cells show levels 201 to 300.
        mBaseLevel = CMainApp.mSetting.getValueInt("K_MAIN_LEVEL", 0) * mLevelCount;
        resetLayout();
    }

    private void resetLayout(){
        mBtnCoins = (Button)findViewById(R.id.btn_coins);

        // The coin label is refreshed only when the item box closes, since the balance may have
        // changed while it was open.
        mBtnCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CSocial.getInstance().showItemBox("110104", new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mBtnCoins.setText(" " + CDianJinOffer.getInstance().queryPoints() + " ");
                    }
                });
            }
        });
    }

    protected void gotoGameScene() {
        // Guards against a second tap launching the game twice and charging twice before this
        // screen pauses.
        if(!mLevelSelected) {
            mLevelSelected = true;

            Intent intent = new Intent();
            intent.setClass(LevelSelectActivity.this, FrozenBubble.class);
            startActivity(intent);
            // The cost is deducted after starting the game, but only once per selection because of
            // the flag above.
            CDianJinOffer.getInstance().updatePoints(-CONFIG_DATA.V_COST_PER_LEVEL);//每次点开一个关卡需要花费2个金币
            MainActivity.gotoPlaySound("snd_clicked.ogg");
        }
    }

    @Override
    protected void onResume() {
        // Re-arms level selection and rebuilds the adapter so the lock state and stars reflect any
        // level passed in the game just left.
        mLevelSelected = false;
        mAdapter = new ShowLevelAdapter();
        mGridViewLevels.setAdapter(mAdapter);
        mBtnCoins.setText(" " + CDianJinOffer.getInstance().queryPoints() + " ");

        CMainApp.trackPageView("sublevel_page");
        super.onResume();
    }

    private class ShowLevelAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Read on every call, so a cell's state always matches the stored progress when it is
            // drawn.
            int nPassedLevel = CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0, true);
            View ll = null;
            if(mImages != null && mImages.size() > position){
                ll = mImages.get(position);
            }
            TextView tv = (TextView)ll.findViewById(R.id.tv_level);
            ImageView iv = (ImageView)ll.findViewById(R.id.iv_star);
            // A cell is unlocked when its level is at most one past the highest passed level: with
            // base 0 and 5 passed, positions 0 to 5 (levels 1 to 6) unlock, so the next unplayed
            // level is open.
            if(mBaseLevel + position <= nPassedLevel) {
                int curLevel = mBaseLevel + position + 1;
                tv.setText(""+curLevel);
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundResource(R.drawable.dz_badge);
                // The level number rides on the view tag so onClick knows which level was tapped.
                ll.setTag(new Integer(curLevel));
                ll.setOnClickListener(this);

                // Only levels already passed get a star badge; the newly opened next level (level
                // 6 in the example above) shows none.
                if (curLevel <= nPassedLevel) {
                    int nLevelStar = CMainApp.mStats.getValueInt("K_LEVEL_STAR_" + curLevel,0);
                    if (nLevelStar >= 3) {//三星过关
                        iv.setImageResource(R.drawable.pass_star_3);
                    } else if (nLevelStar >= 2) {//二星过关
                        iv.setImageResource(R.drawable.pass_star_2);
                    } else if (nLevelStar >= 1) {//一星过关
                        iv.setImageResource(R.drawable.pass_star_1);
                    } else {//0星过关
                        iv.setImageResource(R.drawable.pass_star_0);
                    }
                }
            }else{
                // Locked cells get blank text and no new click listener.
                tv.setText("");
            }

            return ll;
        }

        @Override
        public void onClick(View v) {
            // The balance must cover a full level cost; the level is saved to K_CUR_LEVEL before
            // gotoGameScene so it is set when the game starts.
            if (CDianJinOffer.getInstance().queryPoints() >= CONFIG_DATA.V_COST_PER_LEVEL) {
                CMainApp.mSetting.setValueInt("K_CUR_LEVEL", (Integer)v.getTag());

                gotoGameScene();
            } else {
                AdOfferNoCoinsDlg dlg = new AdOfferNoCoinsDlg(LevelSelectActivity.this, R.style.Theme_CustomDialog);
                // Refreshes the coin label after the dialog closes, since the offer may have added
                // coins.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mBtnCoins.setText(" " + CDianJinOffer.getInstance().queryPoints() + " ");
                    }
                });
                dlg.show();
            }
        }
    }
}
