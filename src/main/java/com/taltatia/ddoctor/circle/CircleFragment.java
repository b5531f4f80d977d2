/*
 * Builds the circle tab: a sliding menu whose content holds two post lists, with a pane on each
 * side. Views are created once in onCreate and attached to the sliding menu in onCreateView;
 * onActivityCreated then sets each list's type and shows the main list. Clicks switch lists or
 * open a pane, pane items start circle screens once the user is logged in, and login or user-info
 * events from EventBus refresh the panes and the main list. Registration happens in onCreate and
 * is undone in onDestroy.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.BaseFragment;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.event.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.slidingmenu.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

public class CircleFragment extends BaseFragment implements
		OnMenuClickedListener, SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener,
		View.OnClickListener {

	/**
	 * Tags the panes send to onMenuClicked; each one is checked on its own.
	 */
	public static final int TAG_ADD_CIRCLE = 112;
    public static final int TAG_CONTACTS = 114;
	public static final int TAG_CREATE_CIRCLE = 115;
	/**
	 * Request code for the create-circle screen; a successful result refreshes the right pane's
	 * list.
	 */
	public static final int REQUEST_CODE_CIRCLE_CREATE = 200;
	private int mMenuWidth;
	private LeftPaneView mLeftPaneView;
	private RightPaneView mRightMenuView;
	private FrameLayout mContentView;
	private PostListView mListView;
	private PostListView mSimpleListView;
	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getActivity();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// Each pane is 450/640 of the screen width, cut to an int: a 1080-pixel screen gives 759.
		mMenuWidth = (int) ((width * 450.0f) / 640.0f);
		mLeftPaneView = new LeftPaneView(context);
		mLeftPaneView.setOnMenuClickedListener(this);
		mRightMenuView = new RightPaneView(context);
		mRightMenuView.setOnMenuClickedListener(this);
		// Inflated with no parent and kept in a field, so the same content and both lists are
		// reused each time onCreateView attaches them.
		mContentView = (FrameLayout) LayoutInflater.from(context).inflate(
				R.layout.post_list_layout, null);
		mSimpleListView = (PostListView) mContentView
				.findViewById(R.id.post_list_simple);
		mListView = (PostListView) mContentView.findViewById(R.id.post_list);
		// Registered here and unregistered in onDestroy, so the onEvent methods run for the whole
		// life of the fragment.
		EventBus.getDefault().register(this);
	}

	// The sliding layout is made in onCreateView; BaseFragment's title frame is not used
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_circle;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	}

	/**
	 * Inflates the layout itself rather than going through getLayoutId and initView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_circle, container, false);
		float dp2px = getResources().getDisplayMetrics().density;
		mSlidingMenu = (SlidingMenu) view.findViewById(R.id.sliding_menu);
		mSlidingMenu.setMode(2);
		mSlidingMenu.setTouchModeAbove(0);
		mSlidingMenu.setContent(mContentView);
		mSlidingMenu.setBehindWidth(mMenuWidth);
		mSlidingMenu.setMenu(mLeftPaneView);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow_left);
		// 8dp rounded to pixels: at density 3.0 that is 24.5, cut to 24.
		mSlidingMenu.setShadowWidth((int) (8 * dp2px + 0.5f));
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadow_right);
		mSlidingMenu.setSecondaryMenu(mRightMenuView);
		mSlidingMenu.setOnClosedListener(this);
		mSlidingMenu.setOnOpenedListener(this);
		view.findViewById(R.id.left_button).setOnClickListener(this);
		view.findViewById(R.id.right_button).setOnClickListener(this);
		View btCarefullychosen = view.findViewById(R.id.btn_carefullychosen);
		View btNewest = view.findViewById(R.id.btn_newest);
		btCarefullychosen.setOnClickListener(this);
		btNewest.setOnClickListener(this);
		return view;
	}
	/**
	 * Any open pane is toggled before the click is handled; each handled id also picks an
	 * analytics event name, which is sent after the switch.
	 */
	public void onClick(View v) {
		if (mSlidingMenu.isMenuShowing() || mSlidingMenu.isSecondaryMenuShowing()) {
			mSlidingMenu.toggle();
		}
		String event = "";
		switch (v.getId()) {
		case R.id.btn_carefullychosen:
			event = "event_quan_topcream";
			mListView.setVisibility(View.GONE);
			mSimpleListView.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_newest:
			event = "event_quan_topnew";
			mSimpleListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			break;
		case R.id.left_button:
			event = "event_quan_leftbtn";
			openMenu(true);
			break;
		case R.id.right_button:
			event = "event_quan_rightbtn";
			openMenu(false);
			break;
		}
		MobclickAgent.onEvent(getActivity(), event);
	}

	/**
	 * Opens the requested side only when both panes are closed; if either one is open, toggle is
	 * called instead, so a second tap on a button closes the pane.
	 */
	public void openMenu(boolean isLeft) {
		if (!mSlidingMenu.isMenuShowing()
				&& !mSlidingMenu.isSecondaryMenuShowing()) {
			if (isLeft) {
				mSlidingMenu.showMenu();
			} else {
				mSlidingMenu.showSecondaryMenu();
			}
		} else {
			mSlidingMenu.toggle();
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSimpleListView.setListType(301);
		mListView.setListType(300);
		// The main list starts visible and the other one hidden, the same state the newest button
		// gives.
		mSimpleListView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClosed() {

	}

	@Override
	public void onOpened() {
		// Each time a pane opens, the right pane reloads its list.
		mRightMenuView.refreshList();
	}

	@Override
	public void onMenuClicked(int tag) {
		// The pane is toggled first; then each tag checks login and falls back to toLogin.
		mSlidingMenu.toggle();
		Context context = getActivity();
		if (TAG_ADD_CIRCLE == tag) {
			if (Config.isLogin(context)) {
				Intent intent = new Intent(context, CircleAddActivity.class);
				startActivity(intent);
			} else {
				toLogin();
			}
		}
		if (TAG_CREATE_CIRCLE == tag) {
			if (Config.isLogin(context)) {
				Intent intent = new Intent(context, CircleCreateActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CIRCLE_CREATE);
			} else {
				toLogin();
			}
		}

        if (TAG_CONTACTS == tag) {
            if (Config.isLogin(context)) {
                Intent intent = new Intent(context, ChattingListActivity.class);
                startActivity(intent);
            } else {
                toLogin();
            }
        }
    }

	private void toLogin() {
		// Tells the user to log in and then opens the login screen; the refresh after login is
		// done by the LoginStatusChangeEvent handler.
		Utils.showToast(getActivity(), R.string.login_tips);
		Context context = getActivity();
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CIRCLE_CREATE
				&& resultCode == CircleCreateActivity.RESULT_CODE_SUCCESS) {
			mRightMenuView.refreshList();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * On login the right pane and the main list reload and the main list is shown; on logout the
	 * right pane is emptied and the main list reloads. Both paths refresh the left pane's user
	 * info.
	 */
	public void onEvent(LoginStatusChangeEvent event) {
		if (event.isLogin()) {
			mRightMenuView.refreshList();
			mListView.onRefresh();
			mSimpleListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mRightMenuView.clearList();
			mListView.onRefresh();
		}
		mLeftPaneView.refreshUserInfo();
	}

	public void onEvent(UserInfoChangeEvent event) {
		mLeftPaneView.refreshUserInfo();
		mRightMenuView.refreshList();
	}

}
