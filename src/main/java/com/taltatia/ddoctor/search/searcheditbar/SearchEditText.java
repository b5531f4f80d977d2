/*
 * An EditText that shows a clear icon in its right compound-drawable slot while it holds text, and
 * can drop a popup list of past searches under itself. The history is one comma-joined string in
 * SharedPreferences, read by initHisData, prepended to by saveHisData and emptied by clearHisData.
 * Focus gain, a tap without the icon, and every text change all go through initPopView. That
 * method does nothing unless setShowhislogList(true) was called. The flags clearTxtData and
 * listdataseleted carry state between a call and the initPopView run set off by the setText that
 * follows it.
 */
package com.taltatia.ddoctor.search.searcheditbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.search.adapter.SearchEditTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchEditText extends EditText implements View.OnFocusChangeListener,TextWatcher,View.OnClickListener {

    Context mContext = null;
    private Drawable mClearDrawable;
    PopupWindow popView;
    SearchEditText msearch = null;
    ListView poplistV = null;
    View popContainerV = null;
    SearchEditTextAdapter sadapter = null;
    List<String> listdata = null;
    String SharedName = "hislog";
    boolean listdataseleted = false;
    boolean showhislogList = false;
    ClickCallBack clickCallBack;
    ClickHisListItemCallBack clickHisListItemCallBack;
    boolean clearTxtData = false;

    /**
     * This constructor and the next one chain down to the three-argument constructor, which is the
     * only one that calls init. The repeated field assignments after this() set the same values
     * again.
     */
    public SearchEditText(Context context) {
        this(context,null);
        mContext = context;
        msearch = this;
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        this(context,attrs,android.R.attr.editTextStyle);
        mContext = context;
        msearch = this;
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        msearch = this;
        init();
    }
    /**
     * Moves the view from 0 to 10 px along X. CycleInterpolator makes the move swing back and
     * forth counts times within the 1000 ms duration. For example, 5 gives five swings in one
     * second.
     */
    public static Animation shakeAnimation(int counts) {
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }
    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, at density 2.0,
     * 10.3 dp gives 20.6 + 0.5 = 21.1, which becomes 21.
     */
    public static  int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The inverse of dip2px, with the same round-half-up. For example, at density 3.0, 100 px
     * gives 33.33 + 0.5, which becomes 33.
     */
    public static  int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    private void init() {
        // 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片  
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {  
            mClearDrawable = getResources().getDrawable(  
                    R.drawable.emotionstore_progresscancelbtn);
        }  
        // setCompoundDrawables, used by setClearIconVisible, draws a drawable at the bounds it
        // already has, so the bounds must be set here or the icon would have zero size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),  
                mClearDrawable.getIntrinsicHeight());  
        // 默认设置隐藏图标  
        setClearIconVisible(false); 
        // 设置焦点改变的监听  
        setOnFocusChangeListener(this);
        // 设置输入框里面内容发生改变的监听  
        addTextChangedListener(this);
    }

    /** 
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件 当我们按下的位置 在  EditText的宽度 - 图标到控件右边的间距 - 图标的宽度。 
     * 和 EditText的宽度-图标问控间的直接距离，来判断是否弹出pop
     *  
     * 当我们按下的位置在 EditText的宽度 - 图标到控件右边的间距 - 图标的宽度 和 EditText的宽度 之间。  
     * 我们就算点击了图标，竖直方向就没有考虑 
     */
    @Override  
    public boolean onTouchEvent(MotionEvent event) {
        // A right drawable is present only while setClearIconVisible(true) is in effect, so this
        // tells whether the clear icon is showing.
        if (getCompoundDrawables()[2]!=null){
             if (event.getAction() == MotionEvent.ACTION_UP) {
             // The test is horizontal only. For example, with width 600, right padding 20 and a 40
             // px icon, x must fall strictly between 540 and 580.
             boolean isInnerWidth = (event.getX() > (getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth())) &&  
                (event.getX() < ((getWidth() - getPaddingRight())));

             if (isInnerWidth) {//如果是按到清空按钮就清空数据
                   // setText runs the text watcher at once: onTextChanged hides the icon and
                   // afterTextChanged calls initPopView before the flag below is set. The flag is
                   // then used up by the next initPopView call, which dismisses the popup instead
                   // of rebuilding it.
                   setText("");
                   clearTxtData = true;
              }
         }
        }else{
            if (event.getAction() == MotionEvent.ACTION_UP) {
                 // A registered ClickCallBack takes the place of the history popup for taps while
                 // the clear icon is hidden.
                 if (clickCallBack!=null){
                     clickCallBack.click();
                 }else {
                      initPopView();
                 }

            }
        }
        // The event is always passed on, so the normal EditText handling of cursor and keyboard
        // still runs after a clear or popup.
        return super.onTouchEvent(event);
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
            initPopView();
        } else {
            setClearIconVisible(false);
        }   
    }  
  
    /** 
     * 设置删除图标的显示与隐藏 
     *  
     * @param visible 
     */  
    protected void setClearIconVisible(boolean visible) {
        Drawable right =       visible ? mClearDrawable : null;
        // Only the right slot changes; the left, top and bottom drawables are put back as they
        // were.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }
    @Override  
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        setClearIconVisible(s.length() > 0);
    }  
  
    @Override  
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
       }  
  

    /**
     * PopView初始化
     */
    public void initPopView() {
        // When history display is off, this whole method does nothing, including the dismiss and
        // the flag reset.
        if (isShowhislogList()) {
            if (isClearTxtData()) {
                if (popView != null && popView.isShowing()) {
                    popView.dismiss();
                }
                clearTxtData = false;
                return;
            }
            // A fresh list is built on every call, filtered by the text as it is now.
            listdata = new ArrayList<String>();

            initHisData(listdata);
            // 设置光标位置
            setSelection(getText().length());
            if (popView != null && popView.isShowing()) {
                popView.dismiss();
            }
            // The container and the ListView are inflated once and then reused by later calls.
            if (poplistV == null && popContainerV == null) {
                popContainerV = LayoutInflater.from(mContext).inflate(
                        R.layout.layout_search_edittext_listview, null);
                poplistV = (ListView) popContainerV.findViewById(R.id.editdatalist);
                poplistV.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v.getId() == R.id.editdatalist) {
                            // Touching the list makes the popup focusable so its rows can take the
                            // touch. Touching the surrounding container, handled below, turns
                            // focus off again and dismisses the popup.
                            popView.setFocusable(true);
                            popView.update();
                        }
                        return false;
                    }
                });
                popContainerV.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popView.setFocusable(false);
                        popView.update();
                        popView.dismiss();
                        return false;
                    }
                });
            }
            // The adapter is created once with the first list. Later calls hand it each new list
            // through updateListView.
            if (sadapter == null) {
                sadapter = new SearchEditTextAdapter(getContext(), listdata);
            }
            poplistV.setAdapter(sadapter);
            sadapter.updateListView(listdata);
            poplistV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    popView.dismiss();
                    // Set before setText below, so that when afterTextChanged leads back into
                    // initPopView the popup is not shown again. That call then resets the flag.
                    listdataseleted = true;
                    // initHisData appends the clear-history entry as the last row whenever any
                    // entry matched, so the last position clears the stored history instead of
                    // filling in text.
                    if (position == poplistV.getCount() - 1) {
                        clearHisData();
                    } else {
                        String searchStr = (String) sadapter.getItem(position);
                        msearch.setText(searchStr);
                        if (clickHisListItemCallBack != null) {
                            clickHisListItemCallBack.listItemclick(searchStr);
                        }
                    }
                }
            });

            if (popView == null) {
                // The popup is as wide as this view is at the moment it is first built. It is
                // created focusable and then set to non-focusable so typing stays in the field.
                // INPUT_METHOD_NEEDED keeps the soft keyboard usable while it is open.
                popView = new PopupWindow(popContainerV, getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT,true);
                popView.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                popView.setFocusable(false);
                popView.setOutsideTouchable(true);
                popView.showAsDropDown(this);
            } else {
                // Any popup that was showing was dismissed earlier in this call, so in practice
                // the popup reappears unless a history row was just picked.
                if (!popView.isShowing() && !listdataseleted) {
                    popView.setFocusable(false);
                    popView.setOutsideTouchable(true);
                    popView.showAsDropDown(this);
                    popView.update();
                }
                listdataseleted = false;
            }
        }
    }

    /**
     * 读取本地历史记录到list
     * @param list
     */
    public void initHisData(List<String> list){
        // Mode 0 is Context.MODE_PRIVATE. The file name is SharedName, which setSharedName can
        // change.
        SharedPreferences sp = mContext.getSharedPreferences(SharedName, 0);
        String longhistory = sp.getString("history", "");
        String[] tmpHistory = longhistory.split(",");
        // Splitting an empty string gives one empty element, and that case means there is no
        // history, so the list stays empty and gets no clear entry.
        if (tmpHistory.length == 1 && tmpHistory[0].equals("")) {

        } else {
            boolean hasdata = false;
            for (int i = 0; i < tmpHistory.length; i++) {
                // This is a substring match on the trimmed input, and empty input matches every
                // entry. For example, history "dog,cat," splits to dog and cat, since String.split
                // drops the trailing empty piece; typing "d" gives dog plus the clear entry.
                if (tmpHistory[i].contains(getText().toString().trim())) {
                    list.add(tmpHistory[i]);
                    hasdata = true;
                }
            }
            if (tmpHistory.length > 0) {
                if (hasdata) {
                    list.add("清除历史记录");
                }
            }
        }
    }

    /**
     * 将当前输入内容存入本地历史记录
     */
    public  void saveHisData(){
            String slector_content = getText().toString();
            // Blank or whitespace-only input is not saved.
            if (slector_content.trim().length() != 0) {
                SharedPreferences sp = mContext.getSharedPreferences(SharedName, 0);// 存入本地（文件）
                String longhistory = sp.getString("history", "");
                // An entry is skipped when its text followed by a comma already occurs anywhere in
                // the stored string. New entries are prepended, so the newest comes first. For
                // example, "cat," followed by saving "dog" becomes "dog,cat,".
                if (!longhistory.contains(slector_content + ",")) {
                    StringBuilder sb = new StringBuilder(longhistory);
                    sb.insert(0, slector_content + ",");
                    // commit writes synchronously, so a popup built right afterwards reads the new
                    // value.
                    sp.edit().putString("history", sb.toString()).commit();
                }
            }
        }


    /**
     * 清除搜索记录
     */
   public void clearHisData(){
       SharedPreferences sp = mContext.getSharedPreferences(SharedName, 0);// 清除搜索历史
       // The empty string stored here is the exact case initHisData reads as no history.
       sp.edit().putString("history", "").commit();
    }


    /**
     * 若是不设置默认取名为搜索记录，通过此方法可灵活设置记录名称
     * @param shareName
     */
   public void setSharedName(String shareName){
        // Later calls to initHisData, saveHisData and clearHisData all use this preferences file.
        SharedName = shareName;
    }

    @Override
    public void afterTextChanged(Editable s) {
       // Every edit, including those made by setText inside this class, refreshes or dismisses the
       // popup.
       initPopView();

    }
    public void setShakeAnimation(){
        this.setAnimation(shakeAnimation(5));
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Called with the chosen history text after it has been put into the field.
     */
    public interface ClickHisListItemCallBack{
       void listItemclick(String clicktxt);
    }
    public void setClickHisListItemCallBack(ClickHisListItemCallBack clickHisListItemCallBack){
        this.clickHisListItemCallBack = clickHisListItemCallBack;
    }

    public interface ClickCallBack{
         void click();
    }

    public void setClickCallBack(ClickCallBack clickCallBack){
        this.clickCallBack = clickCallBack;
    }

    public boolean isClearTxtData() {
        return clearTxtData;
    }

    public boolean isShowhislogList() {
        return showhislogList;
    }

    /**
     * 是否显示历史搜索记录
     * @param showhislogList
     */
    public void setShowhislogList(boolean showhislogList) {
        this.showhislogList = showhislogList;
    }
}
