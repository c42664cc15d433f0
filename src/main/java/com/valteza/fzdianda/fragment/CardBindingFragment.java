/*
 * Shows and edits the signed-in user's card binding: academy, study centre, major, student number
 * and birth date. On creation it asks the server whether the card is bound, then fetches the
 * binding details and the pick lists, and keeps both replies in fields. initView and updateView
 * draw those fields according to the state field (unbound, bound or editing). Clicks go through
 * onClick: selector rows open CardBindListDialog, and the public setTextContent stores a picked id
 * and label. The bind, change, save and cancel buttons move between states, and a successful
 * request sets the bound state and calls refresh again. Network calls run on the io scheduler and
 * their results are handled on the main thread.
 */
package com.valteza.fzdianda.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.user.CardBindQueryResult;
import com.valteza.fzdianda.bean.user.CardIsBindResult;
import com.valteza.fzdianda.bean.user.LoginResult;
import com.valteza.fzdianda.bean.user.StudyCenterResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 *卡片绑定
 */
public class CardBindingFragment extends ProgressFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Live query of the current user from the local database, started in onCreate; each emission
     * replaces mUser, which the bind flow needs to log in again.
     */
    private Subscription QueryCurrentUserSubscription;
    /** The study-centre, bind and save requests, released when the fragment is destroyed. */
    private final CompositeSubscription requestSubscriptions = new CompositeSubscription();

    /**
     * Inflated in onCreateView, but handed to the progress container only in onActivityCreated
     * through setContentView.
     */
    private View mContentView;
    private TextView tv_academy;
    private TextView tv_academy_select;
    private TextView tv_studyCenter;
    private TextView tv_studyCenter_select;
    private TextView tv_major;
    private TextView tv_major_select;
    private EditText et_studentNo;
    private TextView et_dateOfBirth;
    private ImageView iv_academy_select;
    private ImageView iv_studyCenter_select;
    private ImageView iv_major_select;
    private LinearLayout llyt_btn;
    private Button btn_change;
    private Button btn_save;
    private Button btn_cancel;

    /**
     * Reply to the bound-or-not query from the last refresh; if either this or cardBindQueryResult
     * is non-null, hasData reports that data is present.
     */
    private CardIsBindResult cardIsResult;
    /**
     * Binding details plus the school and major lists. The first reply is kept whatever its
     * contents; after that, only a reply whose msg type is 0 replaces it.
     */
    private CardBindQueryResult cardBindQueryResult;
    /**
     * Study-centre list shown again without a request when the academy is unchanged and this is
     * non-null.
     */
    List<CardBindQueryResult.Bean> datas;
    /**
     * Selected academy, centre and major ids; a value below 1 means nothing is chosen, and
     * updateView sets -1 when the stored binding lacks that item.
     */
    private int academyId;
    private int centerId;
    private int majorId;
    /**
     * Academy whose centres were last loaded, or the stored academy on entering edit mode;
     * compared with academyId to decide whether the chosen centre and cached list still apply.
     */
    private int oldAcademyId ;
    private User mUser;

    /**
     * One list dialog reused for academies, centres and majors; setTextWhich tells it which kind
     * is shown.
     */
    private CardBindListDialog mListDialog;
    /**
     * The activity window's attributes; showSelectDate dims their alpha to 0.5 while its popup is
     * open, and the popup's dismiss restores 1.0.
     */
    private WindowManager.LayoutParams lp;
    /**
     * Pattern yyyy-MM-dd, so 5 March 1998 becomes 1998-03-05.
     */
    private SimpleDateFormat format;
    /**
     * Last chosen date as text. It starts as today and is copied into the birth-date field when
     * that field is empty before a picker opens.
     */
    private String date;
    /**
     * Time of onCreate, used as today's date and as the latest date both pickers allow, so a birth
     * date can't be later than when the fragment was created.
     */
    private long currentTimeMillis;
    /**
     * Holds the picked date; pickers open on it and write it back, so reopening a picker shows the
     * last choice.
     */
    private Calendar calendar;
    private PopupWindow mPopWindow;
    private ClientApi service;
    /**
     * True between onActivityCreated and onDestroyView; refresh and initView touch views only
     * while it is set, because a refresh started in onCreate may finish before the views exist.
     */
    private boolean createView = false;
    /**
     * Progress dialog for the centre, bind and save requests; its show override makes it
     * non-cancelable each time it is shown.
     */
    ProgressDialog progressDialog;
    DatePickerDialog mDatePickerDialog;
    /**
     * Values of state. Unbound allows filling every field; bound shows the stored data read-only;
     * edit allows changing academy, centre and major but not the student number or birth date.
     */
    public static final int STATE_UNBIND = 0;
    public static final int STATE_BINDED = 1;
    public static final int STATE_EDIT = 2;
    /**
     * Kinds of list, passed to setTextWhich on the dialog and as the type argument of
     * setTextContent.
     */
    public static final int TEXT_ACADEMY = 0;
    public static final int TEXT_CENTER = 1;
    public static final int TEXT_MAJOR = 2;

    /**
     * Current screen mode; set from the server flag on each refresh and changed by the change,
     * save and cancel buttons.
     */
    public int state;

    /**
     * Date-set listener that stores the picked day in calendar and date and shows it in the
     * birth-date field.
     */
    DatePickerDialog.OnDateSetListener DateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(year, monthOfYear, dayOfMonth);
            date = format.format(calendar.getTime());
            et_dateOfBirth.setText(date);
        }
    };

    /**
     * Sets up the date fields, the API service and the list dialog, then starts the first refresh
     * before any view exists. If that refresh finishes first, initView skips all view work because
     * createView is still false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the popup date picker can dim the window and later restore its alpha through the
        // same attributes object.
        lp = getActivity().getWindow().getAttributes();
        format = new SimpleDateFormat("yyyy-MM-dd");
        currentTimeMillis = System.currentTimeMillis();
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        date = format.format(new Date(currentTimeMillis));

        mListDialog=new CardBindListDialog();
        service = ClientApiProvider.getInstance().getClientApi();

        // Runs once per fragment instance rather than once per view creation, because it is called
        // from onCreate.
        refresh();

        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // Delivered on the main thread so mUser is read and written on one thread; the bind flow
        // reads it when it logs in again.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mUser = user;
                    }
                });
        // Overriding show means every later show call also sets non-cancelable, so the back key
        // can't hide the dialog while a request runs.
        progressDialog = new ProgressDialog(getActivity()) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };


    }
    /**
     * Inflates the layout, binds the views and sends every selector, the date field and the three
     * buttons to onClick. It returns the parent's view; the inflated layout is installed later
     * through setContentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_cardbinding, container, false);

        tv_academy = (TextView) mContentView.findViewById(R.id.tv_academy);
        tv_academy_select = (TextView) mContentView.findViewById(R.id.tv_academy_select);
        tv_studyCenter = (TextView) mContentView.findViewById(R.id.tv_study_center);
        tv_studyCenter_select = (TextView) mContentView.findViewById(R.id.tv_study_center_select);
        tv_major = (TextView) mContentView.findViewById(R.id.tv_major);
        tv_major_select = (TextView) mContentView.findViewById(R.id.tv_major_select);

        iv_academy_select = (ImageView) mContentView.findViewById(R.id.iv_academy_select);
        iv_studyCenter_select = (ImageView) mContentView.findViewById(R.id.iv_study_center_select);
        iv_major_select = (ImageView) mContentView.findViewById(R.id.iv_major_select);
        llyt_btn = (LinearLayout) mContentView.findViewById(R.id.llyt_btn);

        btn_change = (Button) mContentView.findViewById(R.id.btn_change);
        btn_save = (Button) mContentView.findViewById(R.id.btn_save);
        btn_cancel = (Button) mContentView.findViewById(R.id.btn_cancel);

        et_studentNo = (EditText) mContentView.findViewById(R.id.et_studentNo);
        et_dateOfBirth = (TextView) mContentView.findViewById(R.id.et_dateOfBirth);



        et_dateOfBirth.setOnClickListener(this);
        tv_academy_select.setOnClickListener(this);
        tv_studyCenter_select.setOnClickListener(this);
        tv_major_select.setOnClickListener(this);

        iv_academy_select.setOnClickListener(this);
        iv_studyCenter_select.setOnClickListener(this);
        iv_major_select.setOnClickListener(this);

        btn_change.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Installs the inflated layout and marks the views as usable for refresh and initView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true ;

    }


    /**
     * Chains two requests: the bound-or-not query, then the binding-details query. A type-0 reply
     * sets state from flag (true means bound) before the second request is made; any other reply
     * makes the function return null for the inner observable. Both onCompleted and onError call
     * initView, so the screen is redrawn either way.
     */
    @Override
    public void refresh() {
        super.refresh();
        // Before the first data arrives, the empty view is shown. Once data exists, a later
        // refresh keeps the current content on screen while it loads.
        if(createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        service.getCardBindingState(HelperUtils.getUserId())
                .flatMap(new Func1<CardIsBindResult, Observable<CardBindQueryResult>>() {
                    @Override
                    public Observable<CardBindQueryResult> call(CardIsBindResult cardIsBindResult) {
                        // Stored before the type check, so even a reply with a non-zero type makes
                        // hasData true.
                        cardIsResult = cardIsBindResult;
                        if (cardIsBindResult != null && cardIsBindResult.msg != null) {
                            if (cardIsBindResult.msg.type == 0) {
                                if (cardIsBindResult.flag) {
                                    state = STATE_BINDED;
                                } else {
                                    state = STATE_UNBIND;
                                }
                                return service.cardBindQuery(HelperUtils.getUserId());
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CardBindQueryResult>() {
                    @Override
                    public void onCompleted() {
                        initView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        initView();
                    }

                    @Override
                    public void onNext(CardBindQueryResult cardQueryResult) {
                        // A failed re-query after binding keeps the previous details rather than
                        // replacing them with an error reply.
                        if (cardBindQueryResult == null) {
                            cardBindQueryResult = cardQueryResult;
                        } else if (cardQueryResult != null && cardQueryResult.msg != null && cardQueryResult.msg.type == 0) {
                            cardBindQueryResult = cardQueryResult;
                        }
                    }
                });
    }


    /**
     * Data counts as present once either refresh reply has been stored in its field.
     */
    private boolean hasData() {
        return cardIsResult != null || cardBindQueryResult != null;
    }

    /**
     * With data, sets visibility and editability by state and then lets updateView fill the texts.
     * Selectors are hidden only when bound; student number and birth date are editable only when
     * unbound; in edit mode the change button gives way to the save/cancel row. Without data,
     * shows the empty view with the network error.
     */
    private void initView() {
      if(createView){
          if(hasData()){
              setContentEmpty(false);
              setContentShown(true);
              // Example: in STATE_EDIT the selectors are visible, et_studentNo is disabled, and
              // llyt_btn replaces btn_change.
              tv_academy_select.setVisibility(STATE_BINDED == state ? View.GONE : View.VISIBLE);
              iv_academy_select.setVisibility(STATE_BINDED == state ? View.GONE : View.VISIBLE);
              tv_studyCenter_select.setVisibility(STATE_BINDED == state ? View.GONE : View.VISIBLE);
              iv_studyCenter_select.setVisibility(STATE_BINDED == state ? View.GONE : View.VISIBLE);
              tv_major_select.setVisibility(STATE_BINDED == state ? View.GONE : View.VISIBLE);
              iv_major_select.setVisibility(STATE_BINDED == state ? View.GONE : View.VISIBLE);
              et_studentNo.setEnabled(state == STATE_UNBIND);
              et_dateOfBirth.setEnabled(state == STATE_UNBIND);
              btn_change.setVisibility(STATE_EDIT == state ? View.GONE :View.VISIBLE);
              llyt_btn.setVisibility(STATE_EDIT == state ? View.VISIBLE :View.GONE);
            updateView();
          }else {
              setContentEmpty(true);
              setNetworkError(true);
          }
      }

    }

    /**
     * Fills the texts for the current state; each case returns, and a state outside the three
     * values changes nothing.
     */
    private void updateView() {
        switch (state){
            // Unbound: resets the three selectors to the prompt text and labels the button for
            // binding; the chosen ids are left as they are.
            case STATE_UNBIND:
                tv_academy_select.setText(getString(R.string.please_select));
                tv_studyCenter_select.setText(getString(R.string.please_select));
                tv_major_select.setText(getString(R.string.please_select));

                btn_change.setText(getString(R.string.binding));
                return;
            // Bound: copies the stored school, centre, major, birthday and student number into the
            // read-only fields, showing blanks for missing items.
            case STATE_BINDED:
                if (cardBindQueryResult != null && cardBindQueryResult.studentData != null) {
                    tv_academy.setText(cardBindQueryResult.studentData.school == null ? "" : cardBindQueryResult.studentData.school.name);
                    tv_studyCenter.setText(cardBindQueryResult.studentData.studyCentre == null ? "" : cardBindQueryResult.studentData.studyCentre.name);
                    tv_major.setText(cardBindQueryResult.studentData.major == null ? "" : cardBindQueryResult.studentData.major.name);
                    et_dateOfBirth.setText(cardBindQueryResult.studentData.birthday == null ? "" : cardBindQueryResult.studentData.birthday);
                    et_studentNo.setText(cardBindQueryResult.studentData.studentNo);
                }
                btn_change.setText(getString(R.string.change));
                return;
            // Edit: clears the read-only labels and preloads selectors and ids from the stored
            // binding, so saving without changes sends the current ids. An item missing its name
            // gets -1 and the prompt, so save rejects it until it is chosen.
            case STATE_EDIT:
                tv_academy.setText("");
                tv_studyCenter.setText("");
                tv_major.setText("");

                if (cardBindQueryResult != null && cardBindQueryResult.studentData != null) {
                    if (cardBindQueryResult.studentData.school == null || StringUtils.isEmpty(cardBindQueryResult.studentData.school.name)) {
                        tv_academy_select.setText(getString(R.string.please_select));
                        academyId = -1;
                    } else {
                        tv_academy_select.setText(cardBindQueryResult.studentData.school.name);
                        academyId = cardBindQueryResult.studentData.school.id;
                    }
                    // Treats the stored academy as the one whose centres apply, so picking the
                    // same academy again keeps the current centre.
                    oldAcademyId = academyId;
                    if (cardBindQueryResult.studentData.studyCentre == null || StringUtils.isEmpty(cardBindQueryResult.studentData.studyCentre.name)) {
                        tv_studyCenter_select.setText(getString(R.string.please_select));
                        centerId = -1;
                    } else {
                        tv_studyCenter_select.setText(cardBindQueryResult.studentData.studyCentre.name);
                        centerId = cardBindQueryResult.studentData.studyCentre.id;
                    }

                    if (cardBindQueryResult.studentData.major == null || StringUtils.isEmpty(cardBindQueryResult.studentData.major.name)) {
                        tv_major_select.setText(getString(R.string.please_select));
                        majorId = -1;
                    } else {
                        tv_major_select.setText(cardBindQueryResult.studentData.major.name);
                        majorId = cardBindQueryResult.studentData.major.id;
                    }

                }
				return;
        }

    }

    /**
     * Handles every click on this screen and on the popup date picker; each case returns after its
     * work.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
             case R.id.tv_academy_select:
             case R.id.iv_academy_select:
                 // The school list comes from the binding query, so the academy picker can't open
                 // until refresh has stored a reply that contains one.
                 if(cardBindQueryResult == null || cardBindQueryResult.schoolList == null){
                     Toast.makeText(getActivity(),"访问异常",Toast.LENGTH_SHORT).show();
                     return;
				 }
                 if(cardBindQueryResult.schoolList.size() == 0){
                     Toast.makeText(getActivity(),"此用户暂时还没有学院选择",Toast.LENGTH_SHORT).show();
                     return;
                 }
                 mListDialog.setData(cardBindQueryResult == null
                         || cardBindQueryResult.schoolList == null ? null : cardBindQueryResult.schoolList);
                 mListDialog.setTextWhich(TEXT_ACADEMY);
                 mListDialog.show(getChildFragmentManager(), "");
                 return;
             case R.id.tv_study_center_select:
             case R.id.iv_study_center_select:
                // Centres depend on the academy, so a valid academy id (1 or more) must be chosen
                // first.
                if(academyId < 1){
                    Toast.makeText(getActivity(),"请先选择学院",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Cached centres are reused only when the academy hasn't changed since they were
                // loaded.
                if(academyId > 0 && academyId == oldAcademyId && datas != null){
                    mListDialog.setData(datas);
                    mListDialog.setTextWhich(TEXT_CENTER);
                    mListDialog.show(getChildFragmentManager(), "");
                    return;
                }

                 progressDialog.setMessage("请求数据中...");
                 progressDialog.show();
                 // Fetches the centres of the chosen academy; added to requestSubscriptions so
                 // onDestroy can cancel it.
                 requestSubscriptions.add(service.getStudyCenter(academyId)
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(new Observer<StudyCenterResult>() {
                             @Override
                             public void onCompleted() {
                                 progressDialog.dismiss();
                             }
                             @Override
                             public void onError(Throwable e) {
                                 progressDialog.dismiss();
                                 Toast.makeText(getActivity(),"获取数据异常",Toast.LENGTH_SHORT).show();
                             }
                             @Override
                             public void onNext(StudyCenterResult studyCenterResult) {
                                 if (studyCenterResult != null && studyCenterResult.msg != null && studyCenterResult.msg.type == 0) {
                                     // A list that is present but empty shows a toast and no
                                     // dialog.
                                     if(studyCenterResult.centreList != null &&studyCenterResult.centreList.size() == 0){
                                         Toast.makeText(getActivity(),"此学院下暂时还没有学习中心",Toast.LENGTH_SHORT).show();
                                         return;
                                     }
                                     mListDialog.setData(studyCenterResult.centreList);
                                     mListDialog.setTextWhich(TEXT_CENTER);
                                     mListDialog.show(getChildFragmentManager(), "");
                                     // Records which academy these centres belong to, so
                                     // setTextContent can tell when a new academy makes the chosen
                                     // centre invalid.
                                     oldAcademyId = academyId;
                                 }else {
                                     Toast.makeText(getActivity(),"获取数据异常",Toast.LENGTH_SHORT).show();
                                 }

                             }
                         }));

                 return;
             case R.id.tv_major_select:
             case R.id.iv_major_select:
                // Majors, like schools, come from the binding query, so refresh must have stored a
                // reply that contains the list.
                if(cardBindQueryResult == null || cardBindQueryResult.mojarList == null){
                    Toast.makeText(getActivity(),"访问异常",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(cardBindQueryResult.mojarList.size() == 0){
                    Toast.makeText(getActivity(),"此用户暂时还没有专业选择",Toast.LENGTH_SHORT).show();
                    return;
                }
                mListDialog.setData(cardBindQueryResult == null
                        || cardBindQueryResult.mojarList == null ? null : cardBindQueryResult.mojarList);
                mListDialog.setTextWhich(TEXT_MAJOR);
                mListDialog.show(getChildFragmentManager(), "");
                 return;
             case R.id.et_dateOfBirth:
                 showDatePickerDialog();
                 return;
             case R.id.btn_change:
                 // Unbound: the change button binds. All three ids must be 1 or more, and both the
                 // student number and the birth date must be non-empty.
                 if(state == STATE_UNBIND){
                       final String studentNo = et_studentNo.getText().toString();
                        final String dateOfBirth = et_dateOfBirth.getText().toString();
                        if(academyId < 1 || centerId < 1 || majorId < 1 || StringUtils.isEmpty(studentNo) || StringUtils.isEmpty(dateOfBirth)){
                            Toast.makeText(getActivity(),"信息不完整，无法绑定",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        progressDialog.setMessage("绑定中...");
                        progressDialog.show();
                        // Checks the student number first; the bind request is sent only when the
                        // check has type 0 and content "true". Any other check result goes
                        // straight to onNext. A number that is already taken is turned into type 1
                        // with a message, and onNext shows it as a toast.
                        requestSubscriptions.add(service.checkStudentNoRepeat(studentNo)
                                .flatMap(new Func1<Result, Observable<Result>>() {
                                    @Override
                                    public Observable<Result> call(Result result) {
                                        if(result != null && result.msg != null){
                                            if(result.msg.type == 0) {
                                                if("true".equals(result.msg.content)){
                                                    return service.cardBinding(HelperUtils.getUserId(), studentNo, dateOfBirth,
                                                            academyId, centerId, majorId);
                                                }else {
                                                    // Type 1 sends onNext into its toast branch with the
                                                    // message set below.
                                                    result.msg.type = 1 ;
                                                    result.msg.content ="此学号已经被绑定！";
                                                    return Observable.just(result);
                                                }

                                            }else {
                                                return Observable.just(result);
                                            }
                                        }else {
                                            return null;
                                        }

                                    }
                                }).doOnNext(new Action1<Result>() {
                                    @Override
                                    public void call(Result result) {
                                        // After a successful bind, logs in again with the stored
                                        // user name and the password passed through
                                        // HelperUtils.encodeBase64, and hands the reply to
                                        // LoginFragment.saveUserData. This step sits before
                                        // observeOn, so it runs on the io scheduler, and the
                                        // login's errors are dropped by its empty onError.
                                        if(result != null && result.msg != null && result.msg.type == 0) {
                                            if (mUser != null) {
                                                service.login(mUser.userName(), HelperUtils.encodeBase64(mUser.passWord()))
                                                        .subscribe(new Observer<LoginResult>() {
                                                            @Override
                                                            public void onCompleted() {
                                                            }

                                                            @Override
                                                            public void onError(Throwable e) {
                                                            }

                                                            @Override
                                                            public void onNext(LoginResult loginResult) {
                                                                LoginFragment.saveUserData(loginResult,"","");
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Result>() {
                                    @Override
                                    public void onCompleted() {
                                        progressDialog.dismiss();

                                    }
                                    @Override
                                    public void onError(Throwable e) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity(),"绑定失败",Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onNext(Result result) {
                                        progressDialog.dismiss();
                                        if(result != null && result.msg != null) {
                                            if(result.msg.type == 0) {
                                                // Success sets bound state and refreshes, which
                                                // refetches the details and then calls initView to
                                                // show them read-only.
                                                state = STATE_BINDED;
                                                refresh(); //绑定成功需要就新查询
                                                Toast.makeText(getActivity(),"绑定成功",Toast.LENGTH_SHORT).show();
                                            }else{
                                                Toast.makeText(getActivity(),result.msg.content,Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(getActivity(),"绑定失败",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }));
                 }else if (STATE_BINDED == state){//绑定成功 点击修改则状态 进入编辑界面
                     state = STATE_EDIT;
                     // initView redraws for edit mode, and updateView preloads the selectors and
                     // ids from the stored binding.
                     initView();
                 }
                 return;
             case R.id.btn_save:
                 // Save checks only the three ids, because edit mode keeps the student number and
                 // birth date unchanged and the update request doesn't carry them.
                 if(academyId < 1 || centerId < 1 || majorId < 1){
                     Toast.makeText(getActivity(),"还有信息未选择，无法保存",Toast.LENGTH_SHORT).show();
                     return;
                 }
                 progressDialog.setMessage("保存中...");
                 progressDialog.show();
                 // Sends the new academy, centre and major for the current user; added to
                 // requestSubscriptions so onDestroy can cancel it.
                 requestSubscriptions.add(service.updateCardBinding(HelperUtils.getUserId(),academyId,centerId,majorId)
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(new Observer<Result>() {
                             @Override
                             public void onCompleted() {
                                 progressDialog.dismiss();
                             }
                             @Override
                             public void onError(Throwable e) {
                                 progressDialog.dismiss();
                                 Toast.makeText(getActivity(),"保存失败",Toast.LENGTH_SHORT).show();
                             }

                             @Override
                             public void onNext(Result result) {
                                 progressDialog.dismiss();
                                 if(result != null && result.msg != null) {
                                     if(result.msg.type == 0) {
                                         state = STATE_BINDED;
                                         refresh(); //保存成功需要就新查询
                                         Toast.makeText(getActivity(),"保存成功",Toast.LENGTH_SHORT).show();
                                     }else{
                                         Toast.makeText(getActivity(),"保存失败",Toast.LENGTH_SHORT).show();
                                     }
                                 }else{
                                     Toast.makeText(getActivity(),"保存失败",Toast.LENGTH_SHORT).show();
                                 }
                             }
                         }));
                 return;
             case R.id.btn_cancel:  // 退出编辑 返回绑定界面
                 state = STATE_BINDED;
                 // The bound view is redrawn from cardBindQueryResult, so picks shown on screen
                 // are dropped; the ids keep the picked values until the next edit preloads them
                 // again.
                 initView();
                 return;
             // Buttons of the popup from showSelectDate: complete writes the current date text and
             // closes the popup; cancel only closes it.
             case R.id.btn_complete:
                 et_dateOfBirth.setText(date);
                 if (mPopWindow != null && mPopWindow.isShowing()) {
                     mPopWindow.dismiss();
                 }
                 return;
             case R.id.btn_cancel2:
                 if (mPopWindow != null && mPopWindow.isShowing()) {
                     mPopWindow.dismiss();
                 }
                 return;

        }

    }

    /**
     * Opens a system date dialog at the last chosen date, with today as the latest allowed date.
     * The dialog gets a null callback, so the date is stored only by the positive button, which
     * reads it from the picker; the negative button just closes.
     */
    private void showDatePickerDialog() {
        // An empty birth-date field is first filled with the current date text.
        if (et_dateOfBirth != null && et_dateOfBirth.getText().toString().equals("")) {
            et_dateOfBirth.setText(date);
        }
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so March is passed as 2.
        mDatePickerDialog=new DatePickerDialog(getActivity(), null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog.getDatePicker().setMaxDate(currentTimeMillis);
        mDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener()//设置年月日选择完毕后监听
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker mDatePicker=mDatePickerDialog.getDatePicker();
                int year = mDatePicker.getYear();
                int monthOfYear = mDatePicker.getMonth();
                int dayOfMonth = mDatePicker.getDayOfMonth();
                calendar.set(year, monthOfYear, dayOfMonth);
                // Example: year 1998, month 2 and day 5 give 1998-03-05.
                date = format.format(calendar.getTime());
                et_dateOfBirth.setText(date);
            }
        });
        mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        mDatePickerDialog.show();

    }

    /**
     * Bottom popup date picker: dims the window to half alpha, shows the picker at the bottom of
     * the fragment view, and writes the date field on every change. Its complete and cancel
     * buttons go through onClick, and its dismiss restores full alpha.
     */
    private void showSelectDate() {
        if (et_dateOfBirth != null && et_dateOfBirth.getText().toString().equals("")) {
            et_dateOfBirth.setText(date); // 如果edittext中的日期为空，直接将当前日期set给edittext，否则交给DatePicker控件进行可视化操作
        }

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.date_picker, null);
        mPopWindow = new PopupWindow(
                contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,true){
            // Restores the window alpha on every dismiss path, including outside touches and the
            // back key, since the popup is focusable and outside-touchable.
            @Override
            public void dismiss() {
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
                super.dismiss();
            }
        }; //创建PopupWindow对象，宽度铺满，高度包裹内容

        contentView.findViewById(R.id.btn_complete).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel2).setOnClickListener(this);

        mPopWindow.setContentView(contentView);//给PopupWindow设置要显示的内容View，即日期选择器的布局
        mPopWindow.setFocusable(true);//设置PopupWindow可获取焦点
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.my_dialog_bg));//给PopupWindow设置背景
        // onTouch returns false, so the interceptor never consumes a touch and the popup handles
        // it as usual.
        mPopWindow.setTouchInterceptor(this);
        DatePicker datePicker= (DatePicker) contentView.findViewById(R.id.dpPicker);
        datePicker.setMaxDate(currentTimeMillis);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()//设置年月日选择监听
        {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Writes on every change, so closing with the popup's cancel still keeps the last
                // date shown.
                calendar.set(year, monthOfYear, dayOfMonth);
                date= format.format(calendar.getTime());
                et_dateOfBirth.setText(date);
            }
        });
        lp.alpha = 0.5f;
        getActivity().getWindow().setAttributes(lp);
        mPopWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
    }


    /**
     * Never consumes a touch event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false ;
    }

    /**
     * Stores an id and label picked for TEXT_ACADEMY, TEXT_CENTER or TEXT_MAJOR; any other type is
     * ignored.
     */
    public  void   setTextContent(int type ,int id ,String content){
        switch (type){
            case TEXT_ACADEMY:
                academyId = id;
                tv_academy_select.setText(content);
                // Example: with centre 7 chosen under academy 3 (oldAcademyId 3), picking academy
                // 5 resets centerId to -1 and shows the prompt; picking academy 3 again keeps
                // centre 7.
                if(centerId > 0 && academyId !=oldAcademyId){ //重新选择了 学校 需要先清空 中心的id
                    centerId = -1 ;
                    tv_studyCenter_select.setText(getString(R.string.please_select));

                }
                return;
            case TEXT_CENTER:
                centerId = id;
                tv_studyCenter_select.setText(content);
				return;
            case TEXT_MAJOR:
                majorId = id;
                tv_major_select.setText(content);
				return;
        }
    }

    /**
     * Marks the views as unusable, so late refresh results skip view work, and stops the
     * current-user query.
     */
    @Override
    public void onDestroyView() {
        createView = false ;
        if(!QueryCurrentUserSubscription.isUnsubscribed()){
            QueryCurrentUserSubscription.unsubscribe();
        }
        createView = false ;
        super.onDestroyView();
    }

    /**
     * Cancels the pending centre, bind and save requests so their callbacks stop, then closes the
     * progress dialog.
     */
    @Override
    public void onDestroy() {
        requestSubscriptions.unsubscribe();
        progressDialog.dismiss();
        super.onDestroy();
    }

}
