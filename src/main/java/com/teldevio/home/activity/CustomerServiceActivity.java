/*
 * Lets the user write a support, regulation, plant or weather-data message and mails it with
 * account, device and app details. onCreate reads the "from" and product-category extras and two
 * string arrays, and initView adapts the visible fields and titles to the message type. send packs
 * the text into a JSON string in sendContent and posts configureContent to SendEmailHandler. The
 * handler then shows a progress dialog and starts a thread that runs sendMail. The asynchronous
 * POST's callback records the outcome in sendTrueFile and posts sendMail, after which the handler
 * dismisses the dialog and shows a result whose OK button closes the screen.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.PackageUtil;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ViewUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceActivity extends BaseActivity {
    TextView indicationTextView;
    EditText message_Edit;
    TextView email_address_Edit;
    TextView message_title;

    /**
     * Values of the "from" extra. Each one selects a branch in initView, and only TYPE_SUPPORT
     * changes what send and sendMail put into the message.
     */
    public static final int TYPE_SUPPORT = 0;
    public static final int TYPE_REGULATION = 1;
    public static final int TYPE_PLANT = 2;
    public static final int TYPE_WEATHER_DATA = 4;

    /**
     * Index into productList, read from the intent with 0 as the default. It is used only for
     * TYPE_SUPPORT and must stay within that array's length.
     */
    private Integer productCategory;

    private EditText user_phone_number;
    private LinearLayout user_phone_layout;
    private RelativeLayout email_type_relative;
    TextView email_type_text;
    private String[] sendMessageType;
    private String[] productList;

    /**
     * Mail subject, set per type in initView and rebuilt from the picked message type in sendMail
     * for TYPE_SUPPORT.
     */
    private String customerReportTitle = "";

    Context context;

    private String sendTitle = "";
    /**
     * Starts as the trimmed message text; send then replaces it with the whole JSON string, which
     * sendMail mails as the body.
     */
    private String sendContent = "";
    /**
     * Set on the network callback thread before sendMail is posted, then read by the handler on
     * the main thread to pick the result dialog.
     */
    Boolean sendTrueFile = false;
    private String sendPhoneNumber = "";
    ProgressDialog pro;

    /**
     * Message.what codes for mHandler: configureContent starts the send, and sendMail reports its
     * result.
     */
    public final static int sendMail = 0x02;
    public final static int configureContent = 0x01;


    RelativeLayout top_background;

    private int fromType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        Intent intent = getIntent();
        // -1 when the extra is missing. That value matches no branch in initView, so only the
        // common fields are set up.
        fromType = intent.getIntExtra("from", -1);
        productCategory = intent.getIntExtra(getString(R.string.support_intent_product_category), TYPE_SUPPORT);
        sendMessageType = getResources().getStringArray(R.array.messageType);
        productList = getResources().getStringArray(R.array.productList);

        fitBothBars();

        initView(fromType);
    }

    private void initView(int fromType) {
        context = this;
        user_phone_layout = findViewById(R.id.user_phone_layout);
        message_title = findViewById(R.id.message_title);
        message_Edit = findViewById(R.id.message_Edit);
        email_address_Edit = findViewById(R.id.email_adress_Edit);
        sendTitle = User.getEmail();
        email_address_Edit.setText(getString(R.string.settingContactEmailTitle) + sendTitle);
        user_phone_number = findViewById(R.id.user_phone_number);
        user_phone_number.setInputType(InputType.TYPE_CLASS_PHONE);
        indicationTextView = findViewById(R.id.indicationTextView);
        email_type_relative = findViewById(R.id.email_type_relative);
        email_type_text = findViewById(R.id.email_type_text);
        // Default message type shown before the user picks one; for support messages this text
        // becomes part of the subject.
        email_type_text.setText(sendMessageType[0]);
        top_background = findViewById(R.id.top_background);
        bindExit();

        if(fromType == TYPE_SUPPORT){
            customerReportTitle = User.getName() + " " + getString(R.string.customerGeneralMessageTitle);
            // 普通消息
            user_phone_layout.setVisibility(View.VISIBLE);
            message_title.setText(R.string.settingContactGeneralSectionTitle);
            indicationTextView.setText(getString(R.string.settingContactGeneralSectionFooter));

            email_type_relative.setVisibility(View.VISIBLE);
            email_type_relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes email_type_text to the wheel picker; sendMail later reads that view's
                    // text for the subject.
                    ViewUtil.selectByWheelView(Arrays.asList(sendMessageType), email_type_text, context);
                }
            });
        }else if(fromType == TYPE_REGULATION){
            customerReportTitle = User.getName() + " " + getString(R.string.customerReportRegulationTitle);
            // 法规
            user_phone_layout.setVisibility(View.GONE);
            message_title.setText(R.string.settingContactRegulationSectionTitle);
            indicationTextView.setText(getString(R.string.settingContactRegulationSectionFooter));
        }else if(fromType == TYPE_PLANT){
            customerReportTitle = User.getName() + " " + getString(R.string.customerReportPlantTitle);
            // 植物
            user_phone_layout.setVisibility(View.GONE);
            indicationTextView.setText(getString(R.string.settingContactPlantSectionFooter));
            message_title.setText(R.string.settingContactPlantSectionTitle);

        }else if(fromType == TYPE_WEATHER_DATA){
            // 助手入口-气象数据
            user_phone_layout.setVisibility(View.GONE);
            indicationTextView.setText(getString(R.string.discoverReportWeatherDataFooter));
            message_title.setText(getString(R.string.discoverReportWeatherDataTitle));

            fitBothBars(R.color.color_discover);
            top_background.setBackgroundColor(ContextCompat.getColor(context, R.color.color_discover));
        }

    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is not used.
     */
    public void send(View view) {
        sendContent = message_Edit.getText().toString().trim();
        sendPhoneNumber = user_phone_number.getText().toString().trim();

        // Checked after trimming, so text made only of whitespace counts as empty and nothing is
        // sent.
        if(sendContent.isEmpty()){
            ToastUtil.Show(context, getString(R.string.customerMessageEmpty));
            return;
        }

        JSONObject sendMessage = new JSONObject();
        try {
            sendMessage.put("email",sendTitle);
            sendMessage.put("user", User.getName());
            // Without a current device group the serial is the literal text "null", not a JSON
            // null.
            if(CurrentDeviceGroup.getCurrent() == null){
                sendMessage.put("serial","null");
            }else {
                sendMessage.put("serial", CurrentDeviceGroup.getCurrent().getMasterDevice().serial);
            }
            sendMessage.put("os","Android");
            sendMessage.put("message",sendContent);
            sendMessage.put("phone",sendPhoneNumber);
            sendMessage.put("sys_version", Build.VERSION.RELEASE);
            sendMessage.put("app_version", PackageUtil.getVersion(this));

            // Only support messages carry a product name; every other type sends an empty
            // product_type.
            if(fromType == TYPE_SUPPORT){
                sendMessage.put("product_type", productList[productCategory]);
            }else {
                sendMessage.put("product_type", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendContent = sendMessage.toString();

        // An uptime of 0 lies in the past, so the message goes to the front of the queue and is
        // handled next on the main thread.
        mHandler.sendEmptyMessageAtTime(configureContent,0);
    }

    public void sendMail() {
        String apiKey = getString(R.string.api_customerServiceActivity_key);
        String domain = getString(R.string.domain_customerServiceActivity_address);
        String supportMail = getString(R.string.mailInfo_customerService_SupportEmail);
        // For support messages the subject is rebuilt from the user name and the message type
        // currently picked.
        if(fromType == TYPE_SUPPORT){
            customerReportTitle = User.getName() + " " + email_type_text.getText().toString().trim();
        }

        String url = SpriteConfig.mailDomain + "/v3/"+domain+"/messages";

        OkHttpClient client = new OkHttpClient();

        // Form-encoded body: the sender shows the stored user name before the configured address,
        // the recipient is the support address, and the text is the JSON from send.
        RequestBody formBody = new FormBody.Builder()
            .add("from", ServerConnection.UserPF.readName()+" <"+ getString(R.string.postEmail_customerServiceActivity_address)+">")
            .add("to",supportMail)
            .add("subject",customerReportTitle)
            .add("text", sendContent)
            .build();
        // Builds a Basic authorization value from the user name "api" and the key resource.
        String authorization = Credentials.basic("api", apiKey);

        Request request = new Request.Builder()
            .url(url)
            .post(formBody)
            .header("Authorization", authorization)
            .build();

        // enqueue runs the request on OkHttp's own threads, so sendMail returns at once and the
        // result arrives in this callback.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendTrueFile = false;
                mHandler.sendEmptyMessageAtTime(sendMail, 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful holds only for status codes 200 to 299; any other code leads to the
                // failure dialog.
                if(response.isSuccessful()){
                    sendTrueFile = true;
                }else{
                    sendTrueFile = false;
                }
                mHandler.sendEmptyMessageAtTime(sendMail, 0);
                // Closing releases the response's connection; the body is not read.
                response.close();
            }
        });

    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there even when they are sent from the network callback.
     */
    SendEmailHandler mHandler = new SendEmailHandler(this);

    /**
     * Static, and holds the activity only through a WeakReference, so queued messages do not keep
     * a closed screen alive.
     */
    private static class SendEmailHandler extends Handler {
        private final WeakReference<CustomerServiceActivity> mActivity;
        public SendEmailHandler(CustomerServiceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final CustomerServiceActivity activity = mActivity.get();
            // Drops the message if the activity has been collected or is finishing, so no dialog
            // opens on a closing window.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if(msg.what == sendMail){
                // pro was created when configureContent was handled, which always happens before
                // sendMail can be posted.
                activity.pro.dismiss();
                if(activity.sendTrueFile){
                    new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.customerMessageReceived))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both result dialogs end the screen when OK is pressed.
                                activity.finish();
                            }
                        })
                        .show();
                }else {
                    new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.customerMessageFail))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .show();
                }
            }
            if(msg.what == configureContent){
                // The dialog is shown here on the main thread, then sendMail moves to a new
                // thread.
                activity.pro = ProgressDialog.show(activity,"",activity.getString(R.string.progressDialogSending));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.sendMail();
                    }
                }).start();
            }
        }
    }
}
