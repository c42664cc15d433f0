/*
 * Screen reached after a third-party sign-in that lets the user either create a new account or
 * link to an existing one. onCreate reads the arguments built by getBundle, onViewCreated shows
 * the avatar and display name, and each button starts a container activity hosting
 * RegisterFragment or LoginFragment2 with the same credentials. When that activity returns
 * RESULT_OK and a user id is now known, the host activity is finished with RESULT_OK.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.ContainerActivity2;
import com.valteza.fzdianda.utils.HelperUtils;

public class AccountsAssociationFragment extends Fragment implements View.OnClickListener{

    /**
     * Bundle keys shared by getBundle and parseBundle; both sides must use the same strings.
     */
    public static final String ACCOUNT_ID = "accountId";
    public static final String ACCOUNT_TOKEN = "accountToken";
    public static final String ACCOUNT_TYPE = "accountType";
    public static final String ACCOUNT_ICON = "accountIcon";
    public static final String ACCOUNT_NAME = "accountName";

    /**
     * Values for ACCOUNT_TYPE; parseBundle uses -1 when no arguments were given.
     */
    public static final int ACCOUNT_QQ = 0;
    public static final int ACCOUNT_WCHAT = 1;
    public static final int ACCOUNT_SINA = 2;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The face drawable is shown while loading, for an empty URI and on failure; loaded images are
     * rounded, padded by 2 pixels on each side and combined with the face_border drawable.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.face)
            .showImageForEmptyUri(R.drawable.face)
            .showImageOnFail(R.drawable.face)
            .displayer(new BitmapDisplayer() {
                @Override public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                    View view = ((View) imageAware.getWrappedView());
                    // The wrapped view supplies the resources for decoding the border, so drawing
                    // is skipped when it is no longer available.
                    if (view != null)
                        imageAware.setImageBitmap(BitmapUtils.createBitmap(BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap),new int[]{2,2,2,2}), BitmapFactory.decodeResource(view.getResources(),R.drawable.face_border)));
                }
            })
            .build();


    /**
     * Also used to forward the same credentials to RegisterFragment.
     */
    public static Bundle getBundle(int type, String openId, String token,String icon,String name) {
        Bundle mBundle = new Bundle();
        mBundle.putInt(ACCOUNT_TYPE, type);
        mBundle.putString(ACCOUNT_ID, openId);
        mBundle.putString(ACCOUNT_TOKEN, token);
        mBundle.putString(ACCOUNT_ICON, icon);
        mBundle.putString(ACCOUNT_NAME, name);
        return mBundle;

    }

    private int type;
    private String openId;
    private String token;
    private String icon;
    private String name;

    private void parseBundle() {
        Bundle mBundle = getArguments();
        if (mBundle == null) {
            type = -1;
            return;
        }

        type = mBundle.getInt(ACCOUNT_TYPE);
        openId = mBundle.getString(ACCOUNT_ID);
        token = mBundle.getString(ACCOUNT_TOKEN);
        icon= mBundle.getString(ACCOUNT_ICON);
        name= mBundle.getString(ACCOUNT_NAME);
        // QQ avatars: request the 100px variant
        int index=icon!=null?icon.lastIndexOf("/"):-1;
        // index > 0 needs a slash past the first character, so a null icon or one without a slash
        // is kept as is. Example: ".../abc/40" becomes ".../abc/100"; only the last path segment
        // is replaced.
        if(index>0&&type==ACCOUNT_QQ)
        {
            icon=icon.substring(0,index);
            icon=icon+"/100";
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseBundle();

        // Both openId and token are required; without either, a failure toast is shown and the
        // host activity is finished.
        if (StringUtils.isEmpty(openId) || StringUtils.isEmpty(token)) {
            Toast.makeText(getActivity(), "关联失败，请重试", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        // Falls back to a generic name for each known type; for any other type the name stays
        // empty.
        if(StringUtils.isEmpty(name)){
            switch (type)
            {
                case ACCOUNT_QQ:
                    name="qq用户";
                    break;
                case ACCOUNT_WCHAT:
                    name="微信用户";
                    break;
                case ACCOUNT_SINA:
                    name="微博用户";
                    break;
            }
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accounts_association, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

            // icon may be null here; displayImage then shows the empty-URI drawable from options.
            Log.d("icon =",String.valueOf(icon));
            ImageView iv_face=(ImageView)view.findViewById(R.id.iv_face);
            imageLoader.displayImage(icon,iv_face,options);
            TextView tv_name=(TextView)view.findViewById(R.id.tv_name);
         tv_name.setText(name);

        view.findViewById(R.id.btn_new_account).setOnClickListener(this);
        view.findViewById(R.id.btn_old_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Default target for the existing-account branch; the new-account branch replaces it with
        // ContainerActivity2.
        Intent intent = new Intent(getActivity(), ContainerActivity.class);

        String title = "";
        String className = "";
        Bundle mBundle = null;
        // The request codes set below, 111 and 1111, are the only ones onActivityResult handles.
        int code = -1;

        switch (v.getId()) {

            case R.id.btn_new_account:
                intent = new Intent(getActivity(), ContainerActivity2.class);
                title = getString(R.string.register);
                className = RegisterFragment.class.getName();
                // Forwards the name after any default from onCreate and the icon after the size
                // rewrite in parseBundle.
                mBundle = AccountsAssociationFragment.getBundle(type, openId, token,icon,name);
                code = 111;
                break;
            case R.id.btn_old_account:
                title = getString(R.string.login);
                className = LoginFragment2.class.getName();
                mBundle = LoginFragment2.getBundle(type, openId, token,icon,name);
                code = 1111;
                break;
        }

        // The host gets the title, the fragment class to show and its arguments as extras.
        intent.putExtra("title", title);
        intent.putExtra("className", className);
        intent.putExtra("bundleExtra1", mBundle);
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Registering and logging in are treated alike: either one counts as a completed link.
        switch (requestCode) {
            case 111:
            case 1111:
                if (resultCode == Activity.RESULT_OK) {

                    // RESULT_OK alone is not enough; a positive user id must also be available,
                    // otherwise this screen stays open so the user can try again.
                    if (HelperUtils.getUserId() > 0) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
                break;
        }
    }
}
