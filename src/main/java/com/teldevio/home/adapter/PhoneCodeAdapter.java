/*
 * Lists phone codes in a RecyclerView and highlights the selected row with a background and black
 * text, leaving other rows transparent with white text. Tapping a row makes it the selection,
 * rebinds all rows so the old highlight clears, and passes the tapped code to the listener.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.PhoneCode;

import java.util.List;

public class PhoneCodeAdapter extends RecyclerView.Adapter<PhoneCodeAdapter.ViewHolder> {

    private Context context;
    private List<PhoneCode> phoneCodeList;
    /**
     * Index of the highlighted row; a value outside the list highlights nothing.
     */
    private int selectedPosition;
    private OnPhoneCodeSelectedListener listener;

    public interface OnPhoneCodeSelectedListener {
        void onPhoneCodeSelected(PhoneCode phoneCode);
    }

    public PhoneCodeAdapter(Context context, List<PhoneCode> phoneCodeList, int selectedPosition, OnPhoneCodeSelectedListener listener) {
        this.context = context;
        this.phoneCodeList = phoneCodeList;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, so the layout's size parameters are
        // honoured and RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_phone_code, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PhoneCode phoneCode = phoneCodeList.get(position);
        holder.phoneTextView.setText(phoneCode.phone);
        holder.codeTextView.setText(phoneCode.code);
        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.bg_item_phone_code);
            holder.phoneTextView.setTextColor(Color.BLACK);
            holder.codeTextView.setTextColor(Color.BLACK);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            holder.phoneTextView.setTextColor(Color.WHITE);
            holder.codeTextView.setTextColor(Color.WHITE);
        }
        holder.itemView.setOnClickListener(v -> {
            selectedPosition = position;
            // A full refresh is used because both the previous and the new selected rows must
            // rebind. The listener is called afterwards and must not be null.
            notifyDataSetChanged();
            listener.onPhoneCodeSelected(phoneCode);
        });
    }
    @Override
    public int getItemCount() {
        return phoneCodeList.size();
    }
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView phoneTextView;
        TextView codeTextView;

        ViewHolder(View view) {
            super(view);
            phoneTextView = view.findViewById(R.id.phone);
            codeTextView = view.findViewById(R.id.phone_code);
        }
    }
}
