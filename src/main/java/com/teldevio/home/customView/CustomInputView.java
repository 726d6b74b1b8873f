/*
 * A compound input field inflated from a layout, made of an optional left icon or left text, a
 * divider, and an EditText. The constructor reads styled attributes to seed the icon, left text,
 * input value, hint, input type and maximum length. When enabled, the left text opens a bottom
 * sheet of dialing codes, and the chosen code is written back into it. Showing the icon hides the
 * text and the reverse, and every such change recomputes whether the divider is visible. getText
 * joins the left text and the input for callers such as LoginSegmentControlView.
 */
package com.teldevio.home.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.teldevio.home.R;
import com.teldevio.home.adapter.PhoneCodeAdapter;
import com.teldevio.home.spriteData.PhoneCode;

import java.util.Arrays;
import java.util.List;

public class CustomInputView extends LinearLayout {

    private View divider;
    private ImageView leftIcon;
    private TextView leftText;
    private EditText editText;

    public CustomInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The view must be attached to this layout before the findViewById calls below, since
        // those lookups search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_custom_input, this, true);

        leftIcon = findViewById(R.id.left_icon);
        leftText = findViewById(R.id.left_text);
        divider = findViewById(R.id.divider);
        editText = findViewById(R.id.edit_text);

        leftText.setText("");
        editText.setText("");

        // Attributes are read by index within the styleable. When attrs is null, as when
        // LoginSegmentControlView creates inputs in code, every getter falls back to the default
        // shown here.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomInputView);

        boolean isLeftTextEnabled = typedArray.getBoolean(4, false);
        // The same flag enables both the icon and the text, and the click listener below only
        // fires while leftText is enabled.
        leftIcon.setEnabled(isLeftTextEnabled);
        leftText.setEnabled(isLeftTextEnabled);

        leftText.setOnClickListener(view -> showBottomSheetDialog(context));

        Drawable leftIconDrawable = typedArray.getDrawable(5);
        if (leftIconDrawable != null) {
            setLeftIcon(leftIconDrawable);
        }

        String leftTextValue = typedArray.getString(6);
        if (leftTextValue != null) {
            setLeftText(leftTextValue);
            // Re-applied because setLeftText always enables the text, which would otherwise
            // override a false flag from XML.
            leftText.setEnabled(isLeftTextEnabled);
        }

        String inputTextValue = typedArray.getString(0);
        if (inputTextValue != null) {
            editText.setText(inputTextValue);
        }

        String inputTextHint =  typedArray.getString(1);
        if (inputTextHint != null) {
            editText.setHint(inputTextHint);
        }

        int inputType = typedArray.getInt(3, 0x00000001); // Default to TYPE_CLASS_TEXT
        // Without this attribute the field is capped at 60 characters.
        setMaxLength(typedArray.getInt(2, 60));
        editText.setInputType(inputType);

        updateDividerVisibility();

        typedArray.recycle();
    }

    /**
     * Icon and text are mutually exclusive. The text is hidden and emptied, so afterwards
     * getLeftText returns "" and getText returns only the input.
     */
    public void setLeftIcon(Drawable drawable) {
        leftIcon.setImageDrawable(drawable);
        leftIcon.setVisibility(VISIBLE);
        leftText.setVisibility(GONE);
        leftText.setText("");
        updateDividerVisibility();
    }

    public void setLeftIcon(int resourceId) {
        leftIcon.setImageResource(resourceId);
        leftIcon.setVisibility(VISIBLE);
        leftText.setVisibility(GONE);
        leftText.setText("");
        updateDividerVisibility();
    }


    /**
     * Always enables the text, making it clickable for the code picker, and hides any icon.
     */
    public void setLeftText(String text) {
        leftText.setText(text);
        leftText.setEnabled(true);
        leftText.setVisibility(VISIBLE);
        leftIcon.setVisibility(GONE);
        updateDividerVisibility();
    }

    public void setInputTextHint(String hint) {
        editText.setHint(hint);
    }

    public void setInputType( int inputType) {
        editText.setInputType(inputType);
    }

    public String getLeftText() {
        return leftText.getText().toString();
    }

    public String getInputText() {
        return editText.getText().toString();
    }

    public void setInputText(String text) { editText.setText(text); }

    /**
     * Replaces every existing filter on the EditText with a single length filter, so filters set
     * elsewhere are dropped.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(FilterArray);
    }

    private void showBottomSheetDialog(Context context) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.dialog_phone_code_picker, null);
        bottomSheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Once the dialog is shown, the sheet container is looked up and cleared to transparent so
        // the window background set above shows through. If the container is missing, this step is
        // skipped.
        bottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog bottomDialog = (BottomSheetDialog) dialog;
            View bottomSheet = bottomDialog.findViewById(com.teldevio.home.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        RecyclerView recyclerView = bottomSheetView.findViewById(R.id.phone_code_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        List<PhoneCode> phoneCodes = Arrays.asList(
                new PhoneCode("中国大陆China", "+86"),
                new PhoneCode("中国香港Hong Kong", "+852"),
                new PhoneCode("中国台湾Taiwan", "+886"),
                new PhoneCode("中国澳门Macau", "+853")
        );

        // Highlights the entry whose code equals the current left text. With no match, for example
        // an empty left text, the first entry stays selected.
        int selectedIndex = 0;
        String currentCode = leftText.getText().toString();
        for (int i = 0; i < phoneCodes.size(); i++) {
            if (phoneCodes.get(i).code.equals(currentCode)) {
                selectedIndex = i;
                break;
            }
        }

        // Choosing a code routes through setLeftText, which also hides the icon and shows the
        // divider, and then the sheet closes.
        PhoneCodeAdapter adapter = new PhoneCodeAdapter(context, phoneCodes, selectedIndex, phoneCode -> {
            setLeftText(phoneCode.code);
            bottomSheetDialog.dismiss();
        });
        recyclerView.setAdapter(adapter);

        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();
    }

    public void clearInputText() {
        editText.setText("");
    }

    /**
     * Both parts are trimmed, so left text "+86" and input " 12345 " give "+86 12345". If either
     * side is empty, only the trimmed input is returned, so a blank input gives "" even when left
     * text is set.
     */
    public String getText() {
        String s1 = leftText.getText().toString().trim();
        String s2 = editText.getText().toString().trim();
        if (!s1.isEmpty() && !s2.isEmpty()) {
            return s1 + " " + s2;
        }
        return s2;
    }

    /**
     * The divider shows whenever either the icon or the text is visible, and disappears only when
     * both are gone.
     */
    private void updateDividerVisibility() {
        if (leftIcon.getVisibility() == GONE && leftText.getVisibility() == GONE) {
            divider.setVisibility(GONE);
        } else {
            divider.setVisibility(VISIBLE);
        }
    }
}
