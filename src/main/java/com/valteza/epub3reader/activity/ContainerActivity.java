/*
 * Hosts one fragment chosen at run time, inside a title-bar frame set up from Intent extras.
 * onCreate reads the flags and an optional layout, tints the status bar, shows or hides the title
 * bar and its buttons, then creates the fragment by reflection from the CLASS_NAME extra and hands
 * it the BUNDLE_EXTRA_1 bundle. Title-bar clicks and the system back key go to onClick, which
 * passes them to the current fragment when it implements ClickLeftButton or ClickRightButton. Any
 * touch that starts outside a focused EditText also closes the soft keyboard.
 */
package com.valteza.epub3reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.epub3reader.R;

public class ContainerActivity extends BaseFragmentActivity implements View.OnClickListener {
    public static final String TAG = "ContainerActivity";

    public static final String CLASS_NAME = "className";
    public static final String BUNDLE_EXTRA_1 = "bundleExtra1";
    public static final String TITLE = "title";
    public static final String SHOW_BACK_BUTTON= "showBackBtn";
    public static final String SHOW_HOME_BUTTON= "showHomeBtn";
    public static final String SHOW_TITLE_BAR= "showTitleBar";
    public static final String LAYOUTID= "layoutId";

    /**
     * Defaults used when the matching extra is absent: back button and title bar shown, right
     * button hidden, built-in layout.
     */
    private boolean showBackBtn = true;
    private boolean showSaveBtn = false;
    private boolean showTitleBar = true;
    private int layoutId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        showBackBtn = getIntent().getBooleanExtra(SHOW_BACK_BUTTON, showBackBtn);
        // The SHOW_HOME_BUTTON extra drives the right-hand title-bar button, not a home button.
        showSaveBtn = getIntent().getBooleanExtra(SHOW_HOME_BUTTON, showSaveBtn);
        showTitleBar = getIntent().getBooleanExtra(SHOW_TITLE_BAR, showTitleBar);
        layoutId = getIntent().getIntExtra(LAYOUTID, layoutId);

        // A custom layout must still hold every view id looked up below, because the results are
        // used without null checks.
        if(layoutId > 0){
            setContentView(layoutId);
        } else {
            setContentView(R.layout.activity_container);
        }


        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusBar);


        TextView tv_title = (TextView) findViewById(R.id.titlebar_title);
        tv_title.setText(getIntent().getStringExtra(TITLE));

        findViewById(R.id.title_bar).setVisibility(showTitleBar ? View.VISIBLE : View.GONE);

        View backBtn = findViewById(R.id.titlebar_back);
        backBtn.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_rightbutton).setOnClickListener(this);
        backBtn.setVisibility(showBackBtn?View.VISIBLE:View.GONE);
        View saveBtn = findViewById(R.id.titlebar_rightbutton);
        saveBtn.setOnClickListener(this);
        saveBtn.setVisibility(showSaveBtn?View.VISIBLE:View.GONE);

        Log.d(TAG, "savedInstanceState"+savedInstanceState);

        // After a configuration change the fragment manager has already restored the fragment into
        // the container, so a new one is only created when the container is empty; otherwise a
        // second instance would replace the restored state.
        Fragment details = getSupportFragmentManager().findFragmentById(R.id.container);
        Log.d(TAG, "details"+details);
        if (details == null) {

            try {
                // The CLASS_NAME extra must name a Fragment subclass with a public no-argument
                // constructor; reflection failures are printed and leave the container empty.
                Fragment newDetails = (Fragment) Class.forName(getIntent().getStringExtra(CLASS_NAME)).newInstance();
                newDetails.setArguments(getIntent().getBundleExtra(BUNDLE_EXTRA_1));
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, newDetails, getClass().getName());
                ft.commit();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a press, the keyboard is hidden first and the event then goes through normal
        // dispatch; v is non-null here because isShouldHideInput returns false for null.
        if (ev.getAction()==MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null){
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }

        // Other actions go to the window first and fall back to onTouchEvent, the same order the
        // base dispatch uses.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 是否触摸在指定view外
     *
     * @param view
     * @param event
     * @return
     */
    public boolean isShouldHideInput(View view, MotionEvent event) {
        // Only a focused EditText can trigger hiding; any other view or null returns false.
        if (view != null && (view instanceof EditText)) {
            int[] location = { 0, 0 };
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], right = left
                    + view.getWidth(), bootom = top + view.getHeight();
            // 判断焦点位置坐标是否在空间内，如果位置在控件外，则隐藏键盘
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bootom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public ImageView getBackBtn() {
        return (ImageView)findViewById(R.id.titlebar_back);
    }

    public ImageView getRightBtn() {
        return (ImageView)findViewById(R.id.titlebar_rightbutton);
    }
    @Override
    public void onClick(View v) {

        // Resolved on every click so the handler always targets the fragment currently in the
        // container.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        //返回按钮
        final int id = v.getId();
        if(id==R.id.titlebar_back||id==R.id.tv_back){
            // Both back views are gated on the image button's visibility, so when SHOW_BACK_BUTTON
            // was false neither the text button nor the back key does anything.
            if(getBackBtn().getVisibility()==View.VISIBLE){
                if(fragment!=null && fragment instanceof ClickLeftButton){
                    ((ClickLeftButton) fragment).clickLeftButton();
                } else {
                    finish();
                }
            }
        }

        //右侧按钮
        else if(id==R.id.titlebar_rightbutton||id==R.id.tv_rightbutton){
            if(getRightBtn().getVisibility()==View.VISIBLE){
                // Right clicks are ignored unless the fragment implements ClickRightButton; there
                // is no fallback action.
                if(fragment!=null && fragment instanceof ClickRightButton){
                    ((ClickRightButton) fragment).clickRightButton();
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through onClick, so a fragment implementing ClickLeftButton
        // handles it and the activity finishes only otherwise.
        getBackBtn().performClick();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    public interface ClickLeftButton {
        public void clickLeftButton();
    }

    public interface ClickRightButton {
        public void clickRightButton();
    }
}
