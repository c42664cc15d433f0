/*
 * Shows a beginner guide as a dialog with a transparent background. The layout resource id passed
 * through the arguments picks which guide. Touches on the root view move a step counter through
 * the guide's images. In guide 2, each short tap reveals the next image, ending with the close
 * button. In guide 3, holding a touch for 800 ms fires a delayed Handler message that reveals the
 * second image and the close button. The close button marks the guide as seen through Platform
 * counters, dismisses the dialog and tells a CloseCallBack whether guide 2 was closed.
 */
package com.valteza.epub3reader.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.valteza.epub3reader.Platform;
import com.valteza.epub3reader.R;

public class GuideFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Argument key holding the layout resource id that newIntance stores and onCreateView reads.
     */
    public static final String GUIDE_LAYOUT = "guide_layout";
    final String TAG = getClass().getName();
    private Button close;
    private ImageView guide2_0;
    private ImageView guide2_1;
    private ImageView guide2_2;
    private ImageView guide2_3;

    // 新手引导3
    private ImageView guide3_0;
    private ImageView guide3_1;
    int layoutId;
    /**
     * Resolved in onAttach from the host activity first and from the parent fragment second; it
     * stays null if neither implements it.
     */
    private CloseCallBack mCloseCallBack;

    /**
     * These coordinates are recorded on down and up and used only in debug log output.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;

    /**
     * The layout id goes into the arguments Bundle, which the fragment framework keeps when it
     * recreates the fragment.
     */
    public static GuideFragment newIntance(int layoutId) {
        GuideFragment guideFragment = new GuideFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(GUIDE_LAYOUT, layoutId);
        guideFragment.setArguments(bundle);
        return guideFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null && activity instanceof CloseCallBack) {
            mCloseCallBack = (CloseCallBack) activity;
        }
        Fragment parentFragment = getParentFragment();
        // The parent fragment is consulted only when the activity did not supply a callback.
        if (mCloseCallBack == null && parentFragment != null && parentFragment instanceof CloseCallBack) {
            mCloseCallBack = (CloseCallBack) parentFragment;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.EPUBReader_DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Missing arguments give -1, which dismisses the dialog and falls back to the default
        // view.
        layoutId = getArguments() == null ? -1 : getArguments().getInt(GUIDE_LAYOUT);
        if (layoutId < 0) {
            dismiss();
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            view = inflater.inflate(layoutId, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent window background lets the guide images lie over the screen beneath.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The whole root view takes touches. onTouch returns true, so it receives the up event
        // after each down.
        view.setOnTouchListener(this);
        // Not every guide layout has every view, so each of these may be null, and the show
        // methods check for that.
        close = (Button) view.findViewById(R.id.btn_close);
        if (close != null) {
            close.setOnClickListener(this);
        }
        guide2_0 = (ImageView) view.findViewById(R.id.guide2_0);
        guide2_1 = (ImageView) view.findViewById(R.id.guide2_1);
        guide2_2 = (ImageView) view.findViewById(R.id.guide2_2);
        guide2_3 = (ImageView) view.findViewById(R.id.guide2_3);
        guide3_0 = (ImageView) view.findViewById(R.id.guide3_0);
        guide3_1 = (ImageView) view.findViewById(R.id.guide3_1);
        // Each guide starts with only its first image, the close button hidden and step 1. Other
        // layouts keep step 0 and only react to the close button.
        if (layoutId == R.layout.layout_guide2) {
            showGuide2(true, false, false, false, false);
            step = 1;
        }
        if (layoutId == R.layout.layout_guide3) {
            showGuide3(true, false, false);
            step = 1;
        }
    }

    /**
     * Shared by onTouch, for guide 2, and the Handler, for guide 3, as each guide's progress
     * counter.
     */
    private int step = 0;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ACTION_DOWN");
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                // Kept so the up event can tell a tap, under LONG_CLICK milliseconds, from a long
                // press.
                downTime = System.currentTimeMillis();
                if (layoutId == R.layout.layout_guide3) {
                    // LONG_CLICK serves as both the message code and the 800 ms delay. Lifting
                    // sooner removes the message at the up event, so it fires only on a real long
                    // press.
                    handler.sendEmptyMessageDelayed(LONG_CLICK, LONG_CLICK);
                }
                break;
            case MotionEvent.ACTION_UP:
                upX = motionEvent.getX();
                upY = motionEvent.getY();
                Log.d(TAG, "ACTION_UP...time=" + String.valueOf((System.currentTimeMillis() - downTime)));
                Log.d(TAG, "ACTION_UP...x=" + String.valueOf(upX - downX));
                Log.d(TAG, "ACTION_UP...y=" + String.valueOf(upY - downY));
                // The tap sequence runs as follows. Step 1 adds the second image, and step 2 swaps
                // it for the third. Step 3 hides those and shows the fourth image with the close
                // button. Step 4 only moves to 5, after which taps change nothing.
                if (layoutId == R.layout.layout_guide2 && (System.currentTimeMillis() - downTime < LONG_CLICK)) {// 小于长按的时间，则点击
                    Log.d(TAG, "show...");
                    switch (step) {
                        case 0:
                            step++;
                            break;
                        case 1:
                            showGuide2(true, true, false, false, false);
                            step++;
                            break;
                        case 2:
                            showGuide2(true, false, true, false, false);
                            step++;
                            break;
                        case 3:
                            showGuide2(false, false, false, true, true);
                            step++;
                            break;
                        case 4:
                            step++;
                            break;
                    }
                }
                if (layoutId == R.layout.layout_guide3) {
                    if (System.currentTimeMillis() - downTime < LONG_CLICK) {
                        handler.removeMessages(LONG_CLICK);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * On the long-press message, step 1 reveals the second image and the close button. Steps 0 and
     * 2 only count up, and later steps are ignored, so only the first long press changes the view.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LONG_CLICK:
                    switch (step) {
                        case 1:
                            showGuide3(false, true, true);
                            step++;
                            break;
                        case 0:
                        case 2:
                            step++;
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Long-press threshold in milliseconds, also used as the Handler message code.
     */
    private final int LONG_CLICK = 800;
    private long downTime = 0;

    /**
     * is1展示
     */
    private void showGuide2(boolean is1, boolean is2, boolean is3, boolean is4, boolean close) {
        // Each flag maps to VISIBLE or GONE for its view, and views missing from the layout are
        // skipped; the close parameter controls the close button.
        if (guide2_0 != null) {
            guide2_0.setVisibility(is1 ? View.VISIBLE : View.GONE);
        }
        if (guide2_1 != null) {
            guide2_1.setVisibility(is2 ? View.VISIBLE : View.GONE);
        }
        if (guide2_2 != null) {
            guide2_2.setVisibility(is3 ? View.VISIBLE : View.GONE);
        }
        if (guide2_3 != null) {
            guide2_3.setVisibility(is4 ? View.VISIBLE : View.GONE);
        }
        if (this.close != null) {
            this.close.setVisibility(close ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * is1展示
     */
    private void showGuide3(boolean is1, boolean is2, boolean close) {
        // Same visibility rule as showGuide2, for the two guide-3 images and the close button.
        if (guide3_0 != null) {
            guide3_0.setVisibility(is1 ? View.VISIBLE : View.GONE);
        }
        if (guide3_1 != null) {
            guide3_1.setVisibility(is2 ? View.VISIBLE : View.GONE);
        }
        if (this.close != null) {
            this.close.setVisibility(close ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Each guide's counter is set to 1 only when below 1, so a count already stored at 1 or
        // more stays unchanged.
        if (viewId == R.id.btn_close) {
            if (layoutId == R.layout.layout_guide1) {
                int counts = Platform.getGuideCounts(getActivity());
                if (counts < 1) {
                    Platform.saveGuideCounts(getActivity(), 1);
                }
            }
            if (layoutId == R.layout.layout_guide2) {
                int counts = Platform.getGuide2Counts(getActivity());
                if (counts < 1) {
                    Platform.saveGuide2Counts(getActivity(), 1);
                }
            }
            if (layoutId == R.layout.layout_guide3) {
                int counts = Platform.getGuide3Counts(getActivity());
                if (counts < 1) {
                    Platform.saveGuide3Counts(getActivity(), 1);
                }
            }
            // The dialog is dismissed before the callback, which gets true only when guide 2 was
            // the one closed.
            dismiss();
            if (mCloseCallBack != null) {
                if (layoutId == R.layout.layout_guide2) {
                    mCloseCallBack.close(true);
                } else {
                    mCloseCallBack.close(false);
                }
            }
        }
    }

    /**
     * Implemented by the host activity or parent fragment to learn when a guide closes.
     */
    public interface CloseCallBack {
        /**
         * @param isGuide2 关闭的是否为新手引导2
         */
        public void close(boolean isGuide2);
    }
}
