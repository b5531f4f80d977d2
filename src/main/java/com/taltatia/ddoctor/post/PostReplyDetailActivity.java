/*
 * Shows one reply to a post, with its comments as a paged list, and lets the user comment, agree,
 * favorite and share. The reply id and optional message id come from the launch bundle. getList
 * sends each page request and hands the parsed models to the list adapter. A top load resets
 * paging, puts the header model first and refills the header views. submitReply and the agree and
 * favorite requests change server state, then update local flags or reload from the top.
 * Reply-to-user events come through the event bus, which is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.taltatia.ddoctor.post;

import android.animation.ObjectAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.BaseEditText;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.BaseToast;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.post.model.PostReplyCmmtModel;
import com.taltatia.ddoctor.post.model.PostReplyDetailTopModel;
import com.taltatia.ddoctor.post.request.PostReplyAgreenRequest;
import com.taltatia.ddoctor.post.request.PostReplyCmmtRequest;
import com.taltatia.ddoctor.post.request.PostReplyDetailRequest;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.topic.event.ReplyToUserEventModel;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostReplyDetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * List container; pulling at its top reloads the first page and reaching its bottom fetches
	 * the next page through getList.
	 */
	private PullRefreshLayout pullRefreshLayout;

	/**
	 * Id of the reply shown, or -1 when the bundle lacks "reply_id"; it is sent with every request
	 * and appended to the share link.
	 */
	private long rid;

	/**
	 * Paging cursor that every parsed page response overwrites; bottom loads send both values
	 * back, while top loads reset offset to 0 and send no maxtime.
	 */
	private long maxtime;
	private long offset;

	private BaseEditText baseEditText;
	private View submitBtn;

	/**
	 * Built only by top loads, so it stays null until the first top load parses; the menu and
	 * onClick do nothing while it is null.
	 */
	private PostReplyDetailTopModel postReplyTopModel;

	private PopupWindow popupWindow;
	private TextView popFollowView;

	/**
	 * 1 means the reply is favorited; it is set from "iffavorite" on each response, flipped after
	 * a successful favorite request, and picks the menu label.
	 */
	private int hasfollow;
	private ImageView titleSanjiaoView;
	private BaseTitleBar baseTitleBar;

	private BaseTextView postTitleView;

	private AvatarImageView userAvarView;
	private TextView userNameView;
	private TextView userAddView;
	private TextView dogNameView;

	private ImageView iconZanView;
	private TextView zanNumView;

	private View touchView;

	/**
	 * Target of a reply to a user; 0 and an empty name mean a plain comment on the reply, and
	 * submitReply sends the target only when the id is above 0.
	 */
	private long toUid;
	private String toUname = "";

	/**
	 * Top pulls reload page one with the header and bottom pulls append the next page; the other
	 * callbacks do nothing.
	 */
	private IVerticalRefreshListener iVerticalRefreshListener = new IVerticalRefreshListener() {
		@Override
		public void onTopLoad() {
			getList(true, 0);
		}

		@Override
		public void onNoMoreLoad(boolean isEmptyCache) {

		}

		@Override
		public void onBottomLoad() {
			getList(false, 0);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

		}
	};

	/**
	 * -1 means no message id was passed, and the "mid" parameter is then left out of page
	 * requests.
	 */
	private long mMid = -1;
	private PostReplyDetailListAdapter postReplyDetailListAdapter;
	private boolean showInput = false;
	/**
	 * errNo of the latest agree or favorite response, or -1 before any has arrived.
	 */
	private int errNum = -1;
	private View zanLayout;

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_post_reply_detail);
		postTitleView = (BaseTextView) findViewById(R.id.post_title_text);
		userAvarView = (AvatarImageView) findViewById(R.id.user_icon);
		userNameView = (TextView) findViewById(R.id.user_name);
		userAddView = (TextView) findViewById(R.id.address_label);
		dogNameView = (TextView) findViewById(R.id.dog_type);
		zanLayout = findViewById(R.id.tz_detail_zanlayout);
		zanNumView = (TextView) findViewById(R.id.tz_detail_zan);
		iconZanView = (ImageView) findViewById(R.id.icon_addzan_view);
		titleSanjiaoView = (ImageView) findViewById(R.id.title_down_sanjiao);
		baseTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
		baseTitleBar.setRightIcon(R.drawable.icon_more_sandian);
		baseTitleBar.setRightOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu opens only after the header has loaded; its popup is inflated once,
				// with the comment row and its divider hidden, and is then reused.
				if (postReplyTopModel != null) {
					if (popupWindow == null) {
						View popView = LayoutInflater.from(
								PostReplyDetailActivity.this).inflate(
								R.layout.post_pop_layout, null);
						popView.findViewById(R.id.pop_pinglun_layout)
								.setVisibility(View.GONE);
						popView.findViewById(R.id.pop_line).setVisibility(
								View.GONE);
						popView.findViewById(R.id.pop_share_layout)
								.setOnClickListener(PostReplyDetailActivity.this);
						popView.findViewById(R.id.pop_shoucang_layout)
								.setOnClickListener(PostReplyDetailActivity.this);
						popFollowView = (TextView) popView
								.findViewById(R.id.pop_shoucang_text);
						popupWindow = new PopupWindow(popView,
								Utils.dp2px(130), LayoutParams.WRAP_CONTENT);
					}
					// The label is set again on each opening because hasfollow can change between
					// openings.
					if (hasfollow == 1) {
						popFollowView.setText(getResources().getString(
								R.string.cancel_collection));
					} else {
						popFollowView.setText(getResources().getString(
								R.string.add_post_follow));
					}
					popupWindow.setFocusable(true);
					popupWindow.setOutsideTouchable(true);
					// A background drawable is set so that touches outside the window close it on
					// older platform versions.
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					// 计算坐标位置
					final int X = Utils.getWindowWidth(PostReplyDetailActivity.this)
							- Utils.dp2px(10) - popupWindow.getWidth();
					// Places the popup 10dp below the bottom edge of the title bar.
					final int Y = baseTitleBar.getTop()
							+ baseTitleBar.getHeight() + Utils.dp2px(10);
					popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, X, Y);
				}
			}
		});
		zanLayout.setOnClickListener(this);
		// Tapping the title bar hides or shows the full post title and turns the arrow.
		baseTitleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAnimation(postTitleView);
			}
		});
		pullRefreshLayout = (PullRefreshLayout) findViewById(R.id.list);
		touchView = findViewById(R.id.touch);
		// Any touch on this view hides the keyboard; returning false lets the touch still reach
		// other handlers.
		touchView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				resetEditText();
				return false;
			}
		});
		pullRefreshLayout.setOnVerticalRefreshListener(iVerticalRefreshListener);
		postReplyDetailListAdapter = new PostReplyDetailListAdapter(this);
		pullRefreshLayout.setAdapter(postReplyDetailListAdapter);
		submitBtn = findViewById(R.id.submit);
		submitBtn.setOnClickListener(this);
		baseEditText = (BaseEditText) findViewById(R.id.edittext);
		// The progress indicator is hidden once the first page loads or fails.
		showProgress();
		getList(true, 0);
		// Opens the keyboard only after the activity transition time has passed.
		if (showInput) {
			netUtil.getHandler().runWithDelay(new Runnable() {
				@Override
				public void run() {
					showKeyBoard(baseEditText);
				}
			}, getResources().getInteger(R.integer.activity_duration));
		}
	}

	@Override
	protected void getBundle() {
		super.getBundle();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			rid = bundle.getLong("reply_id", -1);
			mMid = bundle.getLong("msg_id", -1);
		}
	}

	private int ifagree;

	/**
	 * With fromTop, page one is fetched from offset 0 with no maxtime, the header model goes
	 * first, the header views are refilled and the list scrolls to scrollto; otherwise up to 10
	 * more comments are appended after the stored cursor.
	 */
	private void getList(final boolean fromTop, final int scrollto) {
		PostReplyDetailRequest postReplyDetailRequest = new PostReplyDetailRequest();
		postReplyDetailRequest.addPostParam("DUID",
				Config.getUserToken(PostReplyDetailActivity.this));
		postReplyDetailRequest.addPostParam("rid", rid + "");
		if (mMid != -1) {
			postReplyDetailRequest.addPostParam("mid", mMid + "");
		}
		postReplyDetailRequest.addPostParam("limit", "10");
		if (fromTop == false) {
			postReplyDetailRequest.addPostParam("maxtime", maxtime + "");
			postReplyDetailRequest.addPostParam("offset", offset + "");
		} else {
			offset = 0;
			postReplyDetailRequest.addPostParam("offset", offset + "");
		}
		netUtil.AsyncString(postReplyDetailRequest,
				new StringRequestCallBack() {
					// Each request gets its own list, which parseJson fills and updateUI hands to
					// the adapter.
					ArrayList<Object> arrayList = new ArrayList<Object>();
					boolean mHasMore;

					@Override
					public void parseJson(JSONObject jsonObject,
							boolean isCache) throws Exception {
						super.parseJson(jsonObject, isCache);
						JSONObject dataJs = jsonObject
								.optJSONObject("data");
						JSONArray cmmtJs = dataJs.optJSONArray("comments");
						// The cursor and both flags are overwritten on bottom loads too, not only
						// on top loads.
						maxtime = dataJs.optLong("maxtime");
						offset = dataJs.optLong("offset");
						mHasMore = dataJs.optBoolean("hasMore");
						ifagree = dataJs.optInt("ifagree");
						hasfollow = dataJs.optInt("iffavorite");
						// Only top loads carry the header model; later pages hold comments only.
						if (fromTop) {
							postReplyTopModel = new PostReplyDetailTopModel(
									dataJs);
							arrayList.add(postReplyTopModel);
						}
						int size = cmmtJs.length();
						for (int i = 0; i < size; i++) {
							PostReplyCmmtModel postReplyCmmtModel = new PostReplyCmmtModel(
									cmmtJs.optJSONObject(i));
							arrayList.add(postReplyCmmtModel);
						}
					}

					@Override
					public void updateUI(String response, boolean isCache) {
						super.updateUI(response, isCache);
						postReplyDetailListAdapter.updateUI(fromTop, mHasMore,
								pullRefreshLayout, arrayList, isCache);
						if (fromTop) {
							baseTitleBar.setTitle(postReplyTopModel.postReplyModel.post_title);
							postTitleView
									.setText(postReplyTopModel.postReplyModel.titleSpa);
							userNameView
									.setText(postReplyTopModel.usetModel.name);
							// The location label is hidden when the position text is empty.
							if (postReplyTopModel.usetModel.position.isEmpty()) {
								userAddView.setVisibility(View.GONE);
							} else {
								userAddView
										.setText(postReplyTopModel.usetModel.position);
							}
							userAvarView.setInfo(
									postReplyTopModel.usetModel.avatar,
									postReplyTopModel.postReplyModel.uid);
							// A negative family value hides the dog type label.
							if (postReplyTopModel.usetModel.family >= 0) {
								dogNameView.setVisibility(View.VISIBLE);
								dogNameView.setText(Config
										.getDogTypeName(postReplyTopModel.usetModel.family));
							} else {
								dogNameView.setVisibility(View.GONE);
							}
							zanNumView
									.setText(Utils
											.getNumString(postReplyTopModel.postReplyModel.agree_num));
							if (ifagree == 1) {
								iconZanView
										.setImageResource(R.drawable.icon_zan_big_yes);
							} else {
								iconZanView
										.setImageResource(R.drawable.icon_zan_big_no);
							}
						}
						if (fromTop) {
							// scrollto is 0 after a pull and 1 after posting, so the list lands on
							// the first item after the header.
							pullRefreshLayout.scrollToPositionWithOffset(scrollto,
									0);
						}
						hideProgress();
					}

					@Override
					public void onError(VolleyError error) {
						super.onError(error);
						hideProgress();
					}
				});
	}

	/**
	 * Sends the input text as a comment on this reply, adding the target user when one is set; it
	 * relies on onClick having checked that the header model exists.
	 */
	private void submitReply() {
		PostReplyCmmtRequest postReplyCmmtRequest = new PostReplyCmmtRequest();
		postReplyCmmtRequest.addPostParam("DUID",
				Config.getUserToken(PostReplyDetailActivity.this));
		postReplyCmmtRequest.addPostParam("pid",
				postReplyTopModel.postReplyModel.pid + "");
		postReplyCmmtRequest.addPostParam("rid", rid + "");
		postReplyCmmtRequest.addPostParam("ruid",
				postReplyTopModel.postReplyModel.uid + "");
		postReplyCmmtRequest.addPostParam("content",
				baseEditText.getText().toString());
		if (toUid > 0) {
			postReplyCmmtRequest.addPostParam("touid", toUid + "");
			postReplyCmmtRequest.addPostParam("toname", toUname);
		}
		netUtil.AsyncString(postReplyCmmtRequest, new StringRequestCallBack() {
			@Override
			public void parseJson(JSONObject jsonObject, boolean isCache)
					throws Exception {
				super.parseJson(jsonObject, isCache);
			}

			@Override
			public void updateUI(String response, boolean isCache) {
				super.updateUI(response, isCache);
				// On errNo 0 the input is cleared, the reply target is reset and page one is
				// reloaded.
				if (errNo == 0) {
					BaseToast.makeToast().setToastText("发送成功").showToast();
					hideKeyBoard(baseEditText);
					baseEditText.setText("");
					resetEditText();
					// The text is cleared before resetEditText so its empty check passes and the
					// reply target is dropped.
					getList(true, 1);
				}
			}
		});
	}

	/**
	 * Always hides the keyboard, but clears the reply target and restores the default hint only
	 * when the input is empty, so a started draft keeps its @ target.
	 */
	private void resetEditText() {
		hideKeyBoard(baseEditText);
		if (TextUtils.isEmpty(baseEditText.getText().toString())) {
			toUid = 0;
			toUname = "";
			baseEditText.setHint("我要评论...");
		}
	}

	@Subscribe
	public void ReplyToUserEventModel(
			final ReplyToUserEventModel replyToUserEventModel) {
		showKeyBoard(baseEditText);
		baseEditText.setText("");
		toUid = replyToUserEventModel.toUid;
		toUname = replyToUserEventModel.toUname;
		baseEditText.setHint("@" + replyToUserEventModel.toUname);
		netUtil.getHandler().runWithDelay(new Runnable() {
			@Override
			public void run() {
				pullRefreshLayout
						.smoothScrollToPosition(replyToUserEventModel.position);
			}
		}, 300);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity must be registered here for the @Subscribe handler to receive events;
		// onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Every action is ignored on rapid repeat clicks and until the header model has loaded.
		if (!BaseUtils.isFastClick() && postReplyTopModel != null) {
			if (v == submitBtn) {
				// 发送
				submitReply();
			} else if (v == zanLayout) {
				// 赞
				if (ifagree == 1) {
					// Sends "0" to withdraw an existing agree and "1" to add one; the local state
					// flips only after requestAgreen reports success.
					requestAgreen("agree_num", "0");
				} else {
					requestAgreen("agree_num", "1");
				}
			} else if (v.getId() == R.id.pop_share_layout) {
				// 分享
				ShareItem shareItem = new ShareItem();
				// Share content comes from the header model; an image is added only when the reply
				// has pictures, and then it is the first one.
				shareItem.shareTitle = postReplyTopModel.postReplyModel.post_title
						+ "-狗大夫宠经验";
				shareItem.shareSingleDesc = postReplyTopModel.postReplyModel.post_title
						+ "-狗大夫宠经验";
				shareItem.shareDesc = postReplyTopModel.postReplyModel.content;
				shareItem.shareUrl = "http://app.example/weixinh5/tiezi/share/reply?rid="
						+ rid;
				if (postReplyTopModel.postReplyModel.pics != null
						&& postReplyTopModel.postReplyModel.pics.size() > 0) {
					shareItem.shareImageUrl = postReplyTopModel.postReplyModel.pics
							.get(0);
				}
				SharePDPopupWindow shareDialog = new SharePDPopupWindow(
						PostReplyDetailActivity.this, shareItem);
				shareDialog.show();
				// Closes the menu once the share window is open.
				popupWindow.dismiss();
			} else if (v.getId() == R.id.pop_shoucang_layout) {
				// Favorite works like agree, with the menu label updated on success.
				if (hasfollow == 1) {
					requestAgreen("favorite_num", "0");
				} else {
					requestAgreen("favorite_num", "1");
				}
				popupWindow.dismiss();
			}
		}
	}

	/**
	 * Hiding the view turns the arrow from 0 to 180 degrees and showing it turns it from 180 to
	 * 360 degrees, which looks the same as 0, so the next cycle starts smoothly; both turns take
	 * 200ms at a linear rate.
	 */
	private void startAnimation(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(titleSanjiaoView,
					"rotation", 0f, 180f);
			anim.setDuration(200);
			LinearInterpolator li = new LinearInterpolator();
			anim.setInterpolator(li);
			anim.start();
			view.setVisibility(View.GONE);
		} else {
			ObjectAnimator anim = ObjectAnimator.ofFloat(titleSanjiaoView,
					"rotation", 180f, 360f);
			anim.setDuration(200);
			LinearInterpolator li = new LinearInterpolator();
			anim.setInterpolator(li);
			anim.start();
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * type chooses whether the agree or the favorite count changes and data is "1" to set it or
	 * "0" to clear it; the local state changes only when the server answers with errNo 0.
	 */
	private void requestAgreen(final String type, String data) {
		PostReplyAgreenRequest postReplyAgreenRequest = new PostReplyAgreenRequest();
		postReplyAgreenRequest.addPostParam("DUID",
				Config.getUserToken(PostReplyDetailActivity.this));
		postReplyAgreenRequest.addPostParam("rid", rid + "");
		postReplyAgreenRequest.addPostParam("type", type);
		postReplyAgreenRequest.addPostParam("data", data);
		netUtil.AsyncString(postReplyAgreenRequest, new StringRequestCallBack() {
			@Override
			public void parseJson(JSONObject jsonObject, boolean isCache)
					throws Exception {
				super.parseJson(jsonObject, isCache);
				// errNo is stored here because updateUI decides on it.
				errNum = jsonObject.optInt("errNo");
			}

			@Override
			public void updateUI(String response, boolean isCache) {
				super.updateUI(response, isCache);
				if (errNum == 0) {
					// An agree flips ifagree and the icon, and changes the model's count by one
					// before showing it; e.g. withdrawing from 12 shows 11.
					if ("agree_num".equals(type)) {
						if (ifagree == 1) {
							ifagree = 0;
							iconZanView
									.setImageResource(R.drawable.icon_zan_big_no);
							zanNumView
									.setText(Utils
											.getNumString(--postReplyTopModel.postReplyModel.agree_num));
						} else {
							ifagree = 1;
							iconZanView
									.setImageResource(R.drawable.icon_zan_big_yes);
							zanNumView
									.setText(Utils
											.getNumString(++postReplyTopModel.postReplyModel.agree_num));
						}
					}
					// The label can be set here because favorite requests only come from the
					// popup, which creates popFollowView.
					if ("favorite_num".equals(type)) {
						if (hasfollow == 1) {
							hasfollow = 0;
							popFollowView.setText(getResources().getString(
									R.string.add_post_follow));
						} else {
							hasfollow = 1;
							popFollowView.setText(getResources().getString(
									R.string.cancel_collection));
						}
					}
					Utils.showToast(PostReplyDetailActivity.this, "操作成功");
				}
			}
		});
	}
}
