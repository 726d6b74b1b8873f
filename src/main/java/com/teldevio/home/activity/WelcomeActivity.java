/*
 * Launch screen that requires a one-time privacy consent and then hands control to a WelcomePM
 * presenter, which reports back through the WelcomeView callbacks goLogin or goMain. Consent is
 * stored as the "privacy_agreed" flag in the "app_prefs" preferences. Until that flag is true,
 * onCreate shows a dialog that cannot be cancelled, and no presenter is created. Agreeing saves
 * the flag, initializes the server API and creates the presenter; disagreeing closes the activity.
 * goLogin wipes saved credentials and caches before opening LoginActivity, while goMain opens
 * MainActivity and closes this screen.
 */
package com.teldevio.home.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.AppManager;
import com.teldevio.home.presenterimpl.WelcomePM;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.PlantsCache;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.ReloadAllUtil;

public class WelcomeActivity extends Activity implements WelcomePM.WelcomeView {

    /**
     * Created only once consent is known; it stays null while the privacy dialog is showing.
     */
    WelcomePM welcomePM;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping the launcher icon while the app is already running can put a new WelcomeActivity
        // on top of the existing task. Finishing it here returns the user to that task as it was.
        // Launches that are not MAIN plus LAUNCHER, or where this activity is the task root,
        // continue normally.
        if (!this.isTaskRoot()) {
            Intent intent = this.getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_welcome);
        // Only the path that stays open registers with the app-wide activity manager; the early
        // finish above returns before this line.
        AppManager.getAppManager().addActivity(this);
        mContext = this;
        
        // 检查隐私政策是否已同意
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The default is false, so a fresh install or cleared app data always shows the dialog
        // first.
        if (!prefs.getBoolean("privacy_agreed", false)) {
            showPrivacyDialog();
        } else {
            // The presenter receives this activity both as its context and as the view it calls
            // back.
            welcomePM = new WelcomePM(this, this);
        }
    }

    /**
     * This is a presenter callback. It replaces the saved login with "-1" and overwrites name,
     * password, token and expiry with empty strings. It also empties both caches, so nothing from
     * an earlier session remains. The two flags are forwarded unchanged as extras, under keys
     * taken from string resources, for LoginActivity to read.
     */
    @Override
    public void goLogin(Boolean usableVersion, Boolean needUpdate) {
        //清除登录状态
        ServerConnection.UserPF.saveLogin("-1");
        ServerConnection.UserPF.saveName("");
        ServerConnection.UserPF.savePassword("");
        ServerConnection.UserPF.saveAccessToken("");
        ServerConnection.UserPF.saveExpiresDate("");
        Cache.clearCache();
        PlantsCache.clearCache();
        //设置全局更新为 1
        ReloadAllUtil.a = 1;
        //跳转login页面
        Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
        intent.putExtra(getString(R.string.check_usable_version_key), usableVersion);
        intent.putExtra(getString(R.string.check_needUpdate_version_key), needUpdate);
        startActivity(intent);
    }

    /**
     * Finishing after starting MainActivity removes the welcome screen from the back stack, so
     * Back from the main screen does not return here.
     */
    @Override
    public void goMain() {
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void showPrivacyDialog() {
        // 创建对话框布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null);
        
        // 设置隐私政策内容
        TextView privacyContent = dialogView.findViewById(R.id.privacy_content);
        // Scrolling movement lets the long policy text scroll inside its own TextView.
        privacyContent.setMovementMethod(new ScrollingMovementMethod());
        
        // 设置超链接
        TextView privacyLinks = dialogView.findViewById(R.id.privacy_links);
        Button btnAgree = dialogView.findViewById(R.id.btn_agree);
        TextView btnDisagree = dialogView.findViewById(R.id.btn_disagree);

        privacyContent.setText("我们深知隐私对您的重要性，为了更全面地呈现我们收集和使用您个人信息的相关情况，我们根据最新法律法规的要求，对隐私政策和用户协议进行了详细的修订。当您点击[同意]即表示您已充分阅读、理解并接受更新过的《隐私政策》和《用户协议》的全部内容。请花一些时间熟悉我们的隐私政策，如果您有任何问题，请随时联系我们。");
                
        // Holds the two bracketed titles joined by "与", with a clickable span over each title and
        // plain text between them.
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        
        // 添加隐私政策链接
        SpannableString privacyLink = new SpannableString("《隐私政策》");
        // The span covers characters 0 to 6, which is the whole six-character title. Its URL is
        // the resource format string filled in with SpriteConfig.domain, and it is opened with an
        // ACTION_VIEW intent.
        privacyLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse(String.format(getString(R.string.create_account_url_privacy_policy),SpriteConfig.domain));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                widget.getContext().startActivity(intent);
            }
            
            // Keeps the default link drawing, then forces blue text and turns off the underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.append(privacyLink);
        
        spannableString.append("与");
        
        // 添加服务条款链接
        SpannableString serviceLink = new SpannableString("《服务条款》");
        // Works the same way as the privacy link, but uses the service-terms URL resource.
        serviceLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse(String.format(getString(R.string.create_account_url_service),SpriteConfig.domain));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                widget.getContext().startActivity(intent);
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.append(serviceLink);
        
        privacyLinks.setText(spannableString);
        // Without LinkMovementMethod, the TextView does not pass touches to the ClickableSpans, so
        // the links would not open.
        privacyLinks.setMovementMethod(LinkMovementMethod.getInstance());
        
        // 创建对话框
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.TransparentDialog)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        
        // 设置按钮点击事件
        btnAgree.setOnClickListener(v -> {
            // 保存用户同意状态
            getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("privacy_agreed", true)
                    .apply();
            // apply() saves the flag asynchronously; the dialog is dismissed before the presenter
            // starts.
            dialog.dismiss();
            // The server API is initialized here, before the presenter is created, on the
            // first-consent path only.
            WebAPI.initServerAPI(getApplicationContext());
            welcomePM = new WelcomePM(this, this);
        });
        
        // Disagreeing saves nothing, so the dialog appears again on the next launch.
        btnDisagree.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The dialog width is the screen width minus 25dp on each side. For example, a
            // 1080px-wide screen at density 3.0 gives a 75px margin and a width of 1080 − 150 =
            // 930px.
            int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                25,
                getResources().getDisplayMetrics()
            );
            layoutParams.width = getResources().getDisplayMetrics().widthPixels - (2 * margin);
            window.setAttributes(layoutParams);
        }
    }

}
