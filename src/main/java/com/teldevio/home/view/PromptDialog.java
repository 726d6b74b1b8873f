/*
 * A themed popup with an optional captioned image, a title, a scrollable body and an OK button.
 * The constructors only store values. onCreate inflates dialog_prompt, widens the background to
 * 85% of the screen and calls initView, which hides each part that has no value. When a plant id
 * is given, initView also requests that plant's details from WebAPI in the current app language
 * and writes the returned description into the body once it arrives. OK calls the optional
 * OnCloseListener and then dismisses the dialog.
 */
package com.teldevio.home.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.utils.ImageUtils;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.ToastUtil;

public class PromptDialog extends Dialog implements View.OnClickListener{
    private Button okButton;
    private OnCloseListener listener;
    private Context mContext;

    private ImageView imageView;
    /**
     * -1 means no drawable resource. When both are set, a resource wins over imageUrl.
     */
    private int imageRes = -1;
    private String imageUrl;

    private TextView imageNameView;
    private String imageName;

    private TextView titleView;
    private String title;

    private TextView contentView;
    private String content;

    private String positiveName;

    /**
     * -1 means no detail lookup; any other value starts a network request in initView.
     */
    private long plantId = -1;

    /**
     * No theme and no listener, so OK only dismisses.
     */
    public PromptDialog(Context context,int imageRes, String title, String content) {
        super(context);
        this.mContext = context;
        this.imageRes = imageRes;
        this.title = title;
        this.content = content;
    }

    public PromptDialog(Context context,int theme, int imgRes, String title, String content, OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.imageRes = imgRes;
        this.title = title;
        this.content = content;
        this.listener = listener;
    }

    public PromptDialog(Context context, int theme, String imgUrl, String imageName, String title, long id, OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.imageUrl = imgUrl;
        this.imageName = imageName;
        this.title = title;
        this.plantId = id;
        this.listener = listener;
    }

    /**
     * Returns this for chaining. The field is read in initView, which runs from onCreate, so this
     * must be called before the dialog is first shown to take effect.
     */
    public PromptDialog setTitle(String title){
        this.title = title;
        return this;
    }
    public PromptDialog setPositiveButton(String posName) {
        this.positiveName = posName;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prompt);
        RelativeLayout bg = (RelativeLayout) findViewById(R.id.layout_bg);
        initView();

        // 获取屏幕宽度，设置dialog宽度
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        // Height stays as the layout inflated it and only the width changes; for example, a 1080
        // px wide display gives 918 px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (width * 0.85), bg.getLayoutParams().height);

        bg.setLayoutParams(lp);

        // Tapping outside cancels the dialog without calling the listener, which runs only from
        // onClick.
        setCanceledOnTouchOutside(true);
    }


    private void initView() {
        imageView = (ImageView) findViewById(R.id.prompt_image);
        imageNameView = (TextView) findViewById(R.id.prompt_image_text);
        titleView = (TextView) findViewById(R.id.prompt_title);
        contentView = (TextView) findViewById(R.id.prompt_content);
        okButton = (Button) findViewById(R.id.prompt_ok);

        // The image is hidden only when both sources are unset: no resource and no non-empty URL.
        if(imageRes == -1 && TextUtils.isEmpty(imageUrl)){
            imageView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.VISIBLE);
            if(imageRes != -1) {
                imageView.setImageResource(imageRes);
            }else {
                // URL images get rounded corners of 5 dp converted to pixels, with a large default
                // plant picture as placeholder.
                ImageUtils.setRoundedImage(imageUrl,
                        DensityUtil.dip2px(getContext(), 5),
                        R.drawable.plant_default_big,
                        imageView);
            }
        }

        if(TextUtils.isEmpty(imageName)){
            imageNameView.setVisibility(View.GONE);
        }else {
            imageNameView.setVisibility(View.VISIBLE);
            imageNameView.setText(imageName);
        }

        if(TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        }else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        // Lets long text scroll inside the TextView. Empty content leaves whatever text the layout
        // already has.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        if(!TextUtils.isEmpty(content))contentView.setText(content);

        if(plantId != -1) {
            String language = LanguageUtil.getLanguage(mContext);
            // Runs asynchronously: the description replaces the body text when the response
            // arrives. On error a toast reports it and the body keeps whatever it had.
            WebAPI.getPlantDetails(plantId, language, new Response.Listener<Plant>() {
                @Override
                public void onResponse(Plant response) {
                    contentView.setText(response.desc);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtil.showException(getContext(), error);
                }
            });
        }

        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the OK button is registered here, so other ids fall through.
        switch (id) {
            case R.id.prompt_ok:
                if(listener != null) {
                    // The listener runs first, and the dialog dismisses itself afterwards whether
                    // or not a listener exists.
                    listener.onClick(this);
                }
                this.dismiss();
                break;
        }
    }

    /**
     * Called with this dialog when OK is pressed.
     */
    public interface OnCloseListener{
        void onClick(Dialog dialog);
    }
}
