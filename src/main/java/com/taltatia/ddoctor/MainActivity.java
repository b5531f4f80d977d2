/*
 * Hosts the five bottom tabs, each a fragment created on first use in main_content. It switches
 * between them by hiding the current fragment and showing or adding the chosen one. getBundle
 * reads the starting tab from the intent, and initView wires the tab buttons and opens that tab.
 * If getBundle runs after a tab is open, it switches straight to the new start tab. The My tab
 * needs a login: setTabIndex starts the login screen, and onActivityResult opens the tab once
 * login succeeds. onResume refreshes the unread dot on the message tab.
 */
package com.taltatia.ddoctor;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.volley.Response;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.dogtrace.TraceFragment;
import com.taltatia.ddoctor.find.FindFragment;
import com.taltatia.ddoctor.home.HomeFragmentNew;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.message.MessageFragment;
import com.taltatia.ddoctor.user.MyFragment;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 主页面：底部标签栏，0 首页 1 发现 2 消息 3 遛狗 4 我的；600 打开遛狗
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAB_INDEX = "tab_index";
    public static final int TAB_HOME = 0;
    public static final int TAB_FIND = 1;
    public static final int TAB_MESSAGE = 2;
    public static final int TAB_WALK = 3;
    public static final int TAB_MY = 4;
    public static final int DOG_TRACE = 600;
    private static final int REQUEST_CODE_LOGIN = 1000;

    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_find, R.id.tab_msg, R.id.tab_walk, R.id.tab_my};
    /**
     * Indexed like TAB_IDS. An entry stays null until its tab is first shown, and after that the
     * fragment is kept and only hidden or shown.
     */
    private Fragment[] fragments = new Fragment[TAB_IDS.length];
    /**
     * -1 means no tab is open yet, and lastTabIndex keeps the tab opened before the current one
     * for the back key.
     */
    private int tabIndex = -1;
    private int lastTabIndex = TAB_HOME;
    private int startIndex = TAB_HOME;

    @Override
    protected void getBundle() {
        // TAB_INDEX wins. Without it, a tomy extra selects My, otherwise Home. While no tab is
        // open this only records startIndex for initView.
        startIndex = getIntent().getIntExtra(TAB_INDEX, getIntent().hasExtra("tomy") ? TAB_MY : TAB_HOME);
        if (tabIndex != -1) {
            setTabIndex(startIndex);
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_main);
        // the app config (dog kinds, newest release) is fetched at start
        Config.getDogTypes();
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        setTabIndex(startIndex);
        // 医院、医生资料的选项标签：启动时先取好
        Config.getItemTags(this);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                setTabIndex(i);
            }
        }
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int index) {
        // DOG_TRACE is an alias for the walk tab: openDogTrace passes 600 and lands on index 3.
        if (index == DOG_TRACE) {
            index = TAB_WALK;
        }
        // Out-of-range values and the tab already open are ignored, so repeated taps on the same
        // tab do nothing.
        if (index < 0 || index >= TAB_IDS.length || index == tabIndex) {
            return;
        }
        // 我的：未登录时先登录
        if (index == TAB_MY && !Config.isLogin(this)) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
            // If a tab is already open, it stays visible while login runs. On the first open the
            // screen falls back to Home so that something is shown.
            if (tabIndex != -1) {
                return;
            }
            index = TAB_HOME;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hiding and adding or showing happen in one transaction, so only one tab fragment is
        // visible. commitAllowingStateLoss lets the switch run even after the state was saved.
        if (tabIndex != -1 && fragments[tabIndex] != null) {
            ft.hide(fragments[tabIndex]);
        }
        if (fragments[index] == null) {
            fragments[index] = newTabFragment(index);
            if (fragments[index] != null) {
                ft.add(R.id.main_content, fragments[index]);
            }
        } else {
            ft.show(fragments[index]);
        }
        ft.commitAllowingStateLoss();
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        // Only a real previous tab is remembered, so the first open keeps lastTabIndex at Home.
        if (tabIndex != -1) {
            lastTabIndex = tabIndex;
        }
        tabIndex = index;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNewMessages();
    }

    // 消息标签的红点：消息页的问题回复里有未读的时亮起，读过后熄灭
    private void showNewMessages() {
        final View dot = findViewById(R.id.tab_msg_red_dot);
        // Logged-out users never see the dot, and no request is made.
        if (!Config.isLogin(this)) {
            dot.setVisibility(View.INVISIBLE);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("offset", "0");
        params.put("limit", "20");
        params.put("DUID", Config.getUserToken(this));
        NetworkRequest.post("https://api.example/message/v1/msggrouplist", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray groups = null;
                try {
                    groups = new JSONObject(response).getJSONObject("data").getJSONArray("msgqlist");
                } catch (JSONException e) {
                    return;
                }
                boolean unread = false;
                // Any group with isread 0 lights the dot, so isread values 1, 0, 1 give unread
                // true. A group without isread also counts as unread, because optInt defaults to
                // 0. A reply that does not parse returns early and leaves the dot as it was.
                for (int i = 0; i < groups.length(); i++) {
                    unread |= groups.optJSONObject(i).optInt("isread") == 0;
                }
                dot.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
            }
        }, null);
    }

    // 遛狗
    public void openDogTrace() {
        setTabIndex(DOG_TRACE);
    }

    // 各标签的页面，由带来该页面的模块接入
    protected Fragment newTabFragment(int index) {
        switch (index) {
            case TAB_HOME:
                return new HomeFragmentNew();
            case TAB_FIND:
                return new FindFragment();
            case TAB_MESSAGE:
                return new MessageFragment();
            case TAB_WALK:
                return new TraceFragment();
            case TAB_MY:
                return new MyFragment();
            default:
                return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a login that actually succeeded opens My. A cancelled login leaves the current tab.
        if (requestCode == REQUEST_CODE_LOGIN && Config.isLogin(this)) {
            setTabIndex(TAB_MY);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the walk tab returns to the tab opened before it. From any other tab the back
        // key behaves as usual.
        if (tabIndex == TAB_WALK && lastTabIndex != TAB_WALK) {
            setTabIndex(lastTabIndex);
        } else {
            super.onBackPressed();
        }
    }
}
