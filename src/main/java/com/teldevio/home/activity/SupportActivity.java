/*
 * Lists the support options for one product and opens the page each row points to. The product
 * category and serial indices arrive as intent extras, and clicks are handled in one `onClick`.
 * That method asks `getUrl` for an address built from the app language, the product serial and
 * `SpriteConfig.domain`. It then starts `UserManualActivity`, `WebSupportActivity` (given a title
 * and that URL) or `CustomerServiceActivity`. The troubleshooting and FAQ rows appear only while a
 * current device group exists.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.ProductSerial;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.NoDoubleClickUtils;

public class SupportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Support rows, found in `bindView` and all wired to this activity's `onClick` in
     * `initListener`.
     */
    RelativeLayout rl_manual, rl_installation, rl_video, rl_troubleShooting, rl_faq, rl_contact;
    Context context;
    /**
     * Category and serial indices read from the extras in `onCreate`; both are 0 when the extra is
     * absent.
     */
    private Integer productCategory;
    private Integer productSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // Kept so `getUrl` can pass a `Context` to `LanguageUtil`.
        context = this;

        // The extra keys are string resources, the same ones `SupportProductListActivity` uses
        // when it starts this screen, so both sides stay in step through the resource.
        productCategory = getIntent().getIntExtra(getString(R.string.support_intent_product_category), 0);
        productSerial = getIntent().getIntExtra(getString(R.string.support_intent_product_serial), 0);

        // `bindView` must run before `initView` and `initListener`, because both dereference the
        // row fields it assigns.
        bindExit();
        setTitle(getString(R.string.settingSupportCell));
        bindView();
        initView();
        initListener();
    }

    private void bindView() {
        rl_manual = (RelativeLayout) findViewById(R.id.support_user_manual);
        rl_installation = (RelativeLayout) findViewById(R.id.support_installation);
        rl_video = (RelativeLayout) findViewById(R.id.support_video);
        rl_troubleShooting = (RelativeLayout) findViewById(R.id.support_troubleshooting);
        rl_faq = (RelativeLayout) findViewById(R.id.support_faq);
        rl_contact = (RelativeLayout) findViewById(R.id.support_contact);
    }

    private void initView() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // Checked once at creation, so the two rows keep this visibility even if the current group
        // changes while the screen is open.
        if (currentDeviceGroup == null) {
            rl_troubleShooting.setVisibility(View.GONE);
            rl_faq.setVisibility(View.GONE);

        } else {
            rl_troubleShooting.setVisibility(View.VISIBLE);
            rl_faq.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        rl_manual.setOnClickListener(this);
        rl_installation.setOnClickListener(this);
        rl_video.setOnClickListener(this);
        rl_troubleShooting.setOnClickListener(this);
        rl_faq.setOnClickListener(this);
        rl_contact.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that `NoDoubleClickUtils` reports as repeats are dropped, so a quick double tap
        // opens only one screen.
        if (NoDoubleClickUtils.isDoubleClick()) {
            return;
        }

        String url;

        // Computed for every tap; for the manual and contact rows `getUrl` has no case and returns
        // the empty string, which those branches don't use.
        url = getUrl(productSerial, v);

        switch (v.getId()) {
            case R.id.support_user_manual:
                Intent intentUserManul = new Intent(this, UserManualActivity.class);
                // The manual screen gets only the category, not the serial.
                intentUserManul.putExtra(getString(R.string.support_intent_product_category), productCategory);
                startActivity(intentUserManul);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_troubleshooting:
                Intent intentTroubleshooting = new Intent(this, WebSupportActivity.class);
                // Each web row passes a title string and the URL from `getUrl` under the shared
                // title and URL keys that `WebSupportActivity` is opened with.
                intentTroubleshooting.putExtra(getString(R.string.support_intent_key_title), getString(R.string.settingTroubleshootingCell));
                intentTroubleshooting.putExtra(getString(R.string.support_intent_key_url), url);
                startActivity(intentTroubleshooting);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_installation:
                Intent intentIns = new Intent(this, WebSupportActivity.class);
                intentIns.putExtra(getString(R.string.support_intent_key_title), getString(R.string.settingInstallationCell));
                intentIns.putExtra(getString(R.string.support_intent_key_url), url);
                startActivity(intentIns);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_video:
                Intent intentVideo = new Intent(this, WebSupportActivity.class);
                intentVideo.putExtra(getString(R.string.support_intent_key_title), getString(R.string.settingDemoCell));
                intentVideo.putExtra(getString(R.string.support_intent_key_url), url);
                startActivity(intentVideo);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_faq:
                Intent intentFAQ = new Intent(this, WebSupportActivity.class);
                intentFAQ.putExtra(getString(R.string.support_intent_key_title), getString(R.string.settingFaqCell));
                intentFAQ.putExtra(getString(R.string.support_intent_key_url), url);
                startActivity(intentFAQ);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_contact:
                Intent intentContact = new Intent(this, CustomerServiceActivity.class);
                // Passes a fixed `"from"` value of 0 together with the product category.
                intentContact.putExtra("from", 0);
                intentContact.putExtra(getString(R.string.support_intent_product_category), productCategory);
                startActivity(intentContact);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            default:
                break;
        }
    }

    /**
     * The parameter shadows the field of the same name, and callers pass the field. Rows with no
     * case leave the result as `""`.
     */
    private String getUrl(Integer productSerial, View view) {
        String url = "";
        String language = LanguageUtil.getLanguage(context);
        // Only the bare code `"zh"` is rewritten. For example, `"zh"` becomes `"zh-CN"`, while
        // `"en"` is used unchanged.
        if (language.equals("zh")) {
            language = "zh-CN";
        }

        // The stored index is turned into a `ProductSerial` value. That value becomes the second
        // format argument, between the domain and the language; the template resource decides
        // where each appears.
        ProductSerial serial = ProductSerial.getByIndex(productSerial);

        switch (view.getId()) {
            case R.id.support_troubleshooting:
                url = String.format(getString(R.string.support_url_troubleshooting), SpriteConfig.domain, serial, language);
                break;
            case R.id.support_installation:
                url = String.format(getString(R.string.support_url_installation_manual), SpriteConfig.domain, serial, language);
                break;
            case R.id.support_video:
                // The video URL is a fixed resource picked by build flavor and does not depend on
                // domain, serial or language.
                url = FlavorUtils.isChina() ? getString(R.string.support_url_video_cn) : getString(R.string.support_url_video);
                break;
            case R.id.support_faq:
                url = String.format(getString(R.string.support_url_faq), SpriteConfig.domain, serial, language);
                break;
        }
        return url;
    }
}
