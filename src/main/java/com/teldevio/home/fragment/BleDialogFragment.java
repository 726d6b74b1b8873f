package com.teldevio.home.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.teldevio.home.R;

/**
 * Asks the user to turn Bluetooth on. BleAPI shows it under the tag "check_ble_dialog" and
 * HomePageFragment dismisses it once a device connects.
 */
public class BleDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.installationStepEnableBT)
                .setMessage(R.string.bleDialogMessage)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        } catch (SecurityException e) {
                            // Without the Bluetooth permission the system request can't be opened.
                            e.printStackTrace();
                        }
                    }
                })
                .create();
    }
}
