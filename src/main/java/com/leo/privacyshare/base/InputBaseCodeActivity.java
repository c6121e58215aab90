/*
 * Collects a four-box code in a dialog-style screen and looks it up. Typing advances focus from
 * box to box, tracked by count, while the delete key clears boxes backwards. Text that arrives
 * while count already points at the last box joins all four boxes into code and sends it through
 * BaseCache.queryByCode. A good response opens BaseDetailActivity with the result under baseInfo
 * and closes this screen; no network, a rejected code or an error clears every box and refocuses
 * the first. The key listener, the text watcher and the query callbacks all share and reset count
 * and code.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.leo.basesecret.R;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;

public class InputBaseCodeActivity extends Activity implements View.OnClickListener {

    private final static String TAG = InputBaseCodeActivity.class.getSimpleName();

    private EditText codeView1;
    private EditText codeView2;
    private EditText codeView3;
    private EditText codeView4;
    private RelativeLayout loadingLayout;
    private EditText[] codeViews;// {codeView1, codeView2, codeView3, codeView4}

    private Animation rotateAnimation;

    private int count = 0; //记录Edittext接收焦点输入数字的个数
    private String code = ""; //保存用户输入的代码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_input_base_code);
        // Touching outside dismisses the screen until a query starts; the submit path turns this
        // off and every failure path turns it back on.
        setFinishOnTouchOutside(true);

        codeView1 = (EditText) findViewById(R.id.tv_code1);
        codeView2 = (EditText) findViewById(R.id.tv_code2);
        codeView3 = (EditText) findViewById(R.id.tv_code3);
        codeView4 = (EditText) findViewById(R.id.tv_code4);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        findViewById(R.id.container_layout).setOnClickListener(this);
        //创建数组来保存4个数字输入框，并添加监听键盘和内容输入监听
        Logger.debug(TAG, "new mCodeArrays");
        // The array order matches count: index 0 is box 1 and index 3 is box 4.
        codeViews = new EditText[]{codeView1, codeView2, codeView3, codeView4};
        Logger.debug(TAG, "mCodeArrays.length :" + codeViews.length);
        // 添加输入框的各种监听
        addListeners();

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotate_animation);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
    }

    /**
     * 给每个输入框添加监听
     * 添加键盘监听和内容监听
     */
    private void addListeners() {
        if (codeViews != null) {
            for (int i = 0; i < codeViews.length; i++) {
                codeViews[i].setOnKeyListener(keyListener);
                codeViews[i].addTextChangedListener(textWatcher);
            }
        }
    }

    /**
     * 键盘按下监听事件
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Acts once per press, on key release. The highest non-empty box among boxes 3, 2 and
            // 1 is cleared and count is set to its index. For example, with boxes 1 to 3 filled,
            // box 3 is cleared and count becomes 2, so focus stays on box 3. Returning false lets
            // the EditText handle the key as well.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                //Edittext是否为空监听
                Logger.debug(TAG, "KEYCODE_DEL");
                String strCodeView3 = codeView3.getText().toString();
                if (TextUtils.isEmpty(strCodeView3)) {
                    String strCodeView2 = codeView2.getText().toString();
                    if (TextUtils.isEmpty(strCodeView2)) {
                        String strCodeView1 = codeView1.getText().toString();
                        if (!TextUtils.isEmpty(strCodeView1)) {
                            // Clearing box 1 returns to the starting state, with code empty and
                            // count 0.
                            codeView1.setText("");
                            code = "";
                            count = 0;
                        }
                    } else {
                        codeView2.setText("");
                        count = 1;
                    }
                } else {
                    codeView3.setText("");
                    count = 2;
                }
                //让EditText获得焦点
                codeViews[count].requestFocus();
                Logger.debug(TAG, "mCount == " + count);
            }
            return false;
        }
    };

    /**
     * 内容输入监听事件
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int after) {

            if (before == 0) {//防止点击删除键的时候，既触发了onKeyListener,又触发的textWatcher
                Logger.debug(TAG, "mCodeArrays.length :" + codeViews.length);
                Logger.debug(TAG, "mCount :" + count);
                // Trace: typing into boxes 1, 2 and 3 moves count from 0 to 1, 2 and then 3, and
                // focus moves with it. The next insertion, made while count is 3, takes the submit
                // branch. Focus only advances while box 1 has text.
                if (count < codeViews.length - 1) {
                    if (!TextUtils.isEmpty(codeView1.getText().toString())) {
                        //第一个输入框输入内容后获取焦点
                        codeViews[++count].requestFocus();
                    }
                } else {
                    for (int i = 0; i < codeViews.length; i++) {
                        // code is built by appending to the field, so it must start empty; every
                        // failure path resets it to "".
                        code += codeViews[i].getText().toString();
                    }
                    // count is zeroed before the request, so after any reset typing starts again
                    // at box 1.
                    count = 0;
                    loadingLayout.setVisibility(View.VISIBLE);
                    // Outside touches cannot dismiss the screen while the query is in flight.
                    setFinishOnTouchOutside(false);
                    if (!NetworkUtil.isConnected()) {
                        // Nothing is sent: the screen takes a code again, from empty boxes.
                        loadingLayout.setVisibility(View.GONE);
                        setFinishOnTouchOutside(true);
                        code = "";
                        // Box 1 is cleared first, so any text callback raised by clearing the
                        // later boxes finds box 1 empty and does not move focus.
                        codeView1.setText("");
                        codeView2.setText("");
                        codeView3.setText("");
                        codeView4.setText("");
                        codeView1.requestFocus();
                        ToastUtil.show(R.string.network_error);
                        return;
                    }
                    BaseCache.reset();
                    BaseCache.queryByCode(code, new XbaseSubscriber<OkJson<BaseDetailDataResponse>>() {
                        @Override
                        public void onNext(OkJson<BaseDetailDataResponse> response) {
                            super.onNext(response);
                            if (response.ok) {
                                // The info is wrapped in a MyBaseBean and passed as a Serializable
                                // extra. This screen finishes right after starting the detail
                                // screen, so back does not return to it.
                                MyBaseBean baseBean = new MyBaseBean(response.data.info);
                                Intent baseDetailIntent = new Intent(InputBaseCodeActivity.this, BaseDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("baseInfo", baseBean);
                                baseDetailIntent.putExtras(bundle);
                                startActivity(baseDetailIntent);
                                finish();
                                Analytics.track("dis_code_enter");
                            } else {
                                // A rejected code resets the screen: boxes cleared, count and code
                                // zeroed, box 1 refocused, outside touch re-enabled, then a
                                // code_fail toast and a dis_code_fail event.
                                loadingLayout.setVisibility(View.GONE);
                                codeView1.setText("");
                                codeView2.setText("");
                                codeView3.setText("");
                                codeView4.setText("");
                                count = 0;
                                code = "";
                                codeView1.setFocusable(true);
                                codeView1.setFocusableInTouchMode(true);
                                codeView1.requestFocus();
                                setFinishOnTouchOutside(true);
                                ToastUtil.show(R.string.code_fail);
                                Analytics.track("dis_code_fail");
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A request error gets exactly the same reset, toast and event as a
                            // rejected code.
                            super.onError(e);
                            loadingLayout.setVisibility(View.GONE);
                            codeView1.setText("");
                            codeView2.setText("");
                            codeView3.setText("");
                            codeView4.setText("");
                            count = 0;
                            code = "";
                            codeView1.setFocusable(true);
                            codeView1.setFocusableInTouchMode(true);
                            codeView1.requestFocus();
                            setFinishOnTouchOutside(true);
                            ToastUtil.show(R.string.code_fail);
                            Analytics.track("dis_code_fail");
                        }
                    });
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    @Override
    public void onBackPressed() {
        // Only the back key applies activity_anim_out; finish() from onClick or after a successful
        // lookup uses the default transition.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.activity_anim_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_layout:
                finish();
                break;
        }
    }
}
