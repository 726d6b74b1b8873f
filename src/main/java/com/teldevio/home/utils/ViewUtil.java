/*
 * Static helpers for screens. They cover slide-in and slide-out animations, dialogs for reconnect
 * help, wheel selection and string lists, finding the programs that use a zone, choosing status
 * icons by device group and model, sizing a grid to its items, and formatting fractional hours as
 * HH:mm. No state is kept between calls; each method works only on the views, context and data
 * passed in. The dialog helpers show their dialog at once, so the context must be able to host
 * one.
 */
package com.teldevio.home.utils;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teldevio.home.R;
import com.teldevio.home.adapter.DialogListAdapter;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.view.PromptDialog;
import com.teldevio.home.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class ViewUtil {

    /**
     * The edge a view slides in from in animOpen, or slides out toward in animClose.
     */
    public enum Direction {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * Slides the view in over 500 ms. It starts one full width or height beyond the given edge and
     * ends at its laid-out position, with offsets relative to the view's own size; for LEFT it
     * starts at -1 times its width. The view is made visible right after the animation starts. A
     * null direction throws at the switch.
     */
    public static void animOpen(View view, Direction direction) {
        TranslateAnimation mAnimation = null;
        switch (direction) {
            case LEFT:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f
                );
                break;
            case RIGHT:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, +1f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f
                );
                break;
            case TOP:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,
                        0f
                );
                break;
            case BOTTOM:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
                        0f
                );
                break;
        }

        // Guards against a direction with no case above. Every current constant has one; if this
        // guard is hit, the view is left untouched.
        if (mAnimation == null) {
            return;
        }
        mAnimation.setDuration(500);
        view.startAnimation(mAnimation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the view over 500 ms from its position to one full size past the given edge, then
     * hides it. TOP moves it up by its own height and BOTTOM moves it down.
     */
    public static void animClose(final View view, Direction direction) {
        TranslateAnimation mAnimation = null;
        switch (direction) {
            case LEFT:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f
                );
                break;
            case RIGHT:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        + 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f
                );
                break;
            case TOP:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        -1f
                );
                break;
            case BOTTOM:
                mAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        +1f
                );
                break;
        }

        if (mAnimation == null) {
            return;
        }
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            // A TranslateAnimation does not move the view for good. Without GONE at the end, the
            // view would jump back into place once the animation finished. GONE also removes it
            // from layout.
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        mAnimation.setDuration(500);
        view.startAnimation(mAnimation);
    }

    /**
     * Returns an animator that is not yet started and that sets the view's layout height to each
     * interpolated integer from start to end; for example, 0 to 300 expands a panel. The caller
     * must set any duration and call start(). The view must already have layout params, since they
     * are read and reassigned on every frame.
     */
    private static ValueAnimator createDropAnim(final View view, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Shows a closable prompt with reconnect instructions chosen by the group's device type. For
     * PIXIE and PUMP the master device's model also picks the text, so it must be non-null there
     * because contains is called on it. Any other type gets the generic instructions.
     */
    public static void showProductReconnectHelp(CurrentDeviceGroup currentDeviceGroup, Context context) {
        String instructionTitle;
        String instructionDescriptions;
        switch (currentDeviceGroup.device_type) {
            case PIXIE:
                instructionTitle = context.getString(R.string.reconnectPixieInstructionTitle);
                String model = currentDeviceGroup.getMasterDevice().model;
                // The -Z check runs first, so a model containing both -Z and -B gets the Zigbee
                // text.
                if (model.contains("-Z")){
                    instructionDescriptions = context.getString(R.string.reconnectZigbeePixieInstructionDescriptions);
                }else if(model.contains("-B")){
                    instructionDescriptions = context.getString(R.string.reconnectBluetoothPixieInstructionDescriptions);
                }else{
                    instructionDescriptions = context.getString(R.string.reconnectPixieInstructionDescriptions);
                }
                break;
            case PUMP:
                instructionTitle = context.getString(R.string.reconnectPumpInstructionTitle);
                // A model containing Eco anywhere in the string gets the eco instructions.
                instructionDescriptions = context.getString(
                        currentDeviceGroup.getMasterDevice().model.contains("Eco")?R.string.reconnectStreamEcoInstructionDescriptions:R.string.reconnectStreamInstructionDescriptions
                );
                break;
            default:
                instructionTitle = context.getString(R.string.reconnectSpriteInstructionTitle);
                instructionDescriptions = context.getString(R.string.reconnectSpriteInstructionDescriptions);
                break;
        }
        new PromptDialog(
                context,
                R.style.dialog,
                -1,
                instructionTitle,
                instructionDescriptions,
                new PromptDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                }
        ).show();
    }

    /**
     * Shows a wheel of the given strings in a dialog, starting at the entry that equals the text
     * view's current text. On OK it writes the chosen string back into that view.
     */
    public static void selectByWheelView(List<String> datas, final TextView textView, Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(R.layout.wheel_view, null, false);
        final WheelView wv = view.findViewById(R.id.wheel_view_wv);
        wv.setOffset(2);
        wv.setItems(datas);
        String text = textView.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            // The loop does not break, so with duplicate entries the last match is preselected. If
            // nothing matches, the wheel keeps its default position.
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i).equals(text)) {
                    wv.setSeletion(i);
                }
            }
        }

        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        textView.setText(wv.getSeletedItem());
                        // Stores the choice as a one-based index in the view's id, so the third
                        // entry gives id 3 for later getId() calls. This replaces the view's old
                        // id, so findViewById with that id no longer finds the view.
                        textView.setId(wv.getSeletedIndex() + 1);
                    }
                })
                .setNegativeButton(R.string.commonCancelUpper, null)
                .show();
    }

    /**
     * Returns the names of the programs whose zone list contains zone_id, in program order. A name
     * is added once per matching program, so equal names can repeat. A null group gives an empty
     * list. The program list and each program's zones must be non-null.
     */
    public static List<String> getProgramOccupy(long zone_id, CurrentDeviceGroup currentDeviceGroup) {
        List<String> occList = new ArrayList<String>();
        if (currentDeviceGroup == null) {
            return occList;
        }

        List<Program> programList = currentDeviceGroup.getPrograms();
        for (Program program : programList) {
            boolean exist = getArrayExists(program.zones, zone_id);
            if (exist) {
                occList.add(program.name);
            }
        }
        return occList;
    }

    /**
     * Linear search; an empty array returns false.
     */
    public static boolean getArrayExists(long[] arr, long zone_id) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == zone_id) return true;
        }
        return false;
    }

    /**
     * Shows the strings as a list in a titled dialog whose only button, OK, just closes it.
     */
    public static void showDialog(List<String> data, Context context, String title) {
        LinearLayout linearLayout = new LinearLayout(context);
        LayoutInflater factory = LayoutInflater.from(context);
        // The throwaway LinearLayout is passed as the parent only so the layout's root attributes
        // are resolved. attachToRoot is false, so the view is not added to it.
        View view = factory.inflate(R.layout.item_zone_dilog, linearLayout, false);

        ListView list = view.findViewById(R.id.item_zone_dilog);

        DialogListAdapter arrayAdapter = new DialogListAdapter(data);
        list.setAdapter(arrayAdapter);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setNegativeButton(context.getString(R.string.okay), null)
                .show();
    }

    /**
     * Picks the status icon for a device group. SENSOR ignores status. SPRITE and SPARK map
     * watering, online and standby to their own images, and anything else, including SLEEPING, to
     * offline. PIXIE and PUMP also choose a variant by model, which must then be non-null; the
     * other groups never read it. An unlisted or null group gets the loading icon.
     */
    public static int getImageRes(DeviceGroup.GroupSerial deviceGroupType, Device.DeviceStatus status, String model) {
        if (deviceGroupType == DeviceGroup.GroupSerial.SENSOR) {
            return R.drawable.home_sensor;
        } else if (deviceGroupType == DeviceGroup.GroupSerial.SPRITE) {
            if (status == Device.DeviceStatus.WATERING) {
                return R.drawable.irc_watering;
            } else if (status == Device.DeviceStatus.ONLINE) {
                return R.drawable.irc_online;
            } else if (status == Device.DeviceStatus.STANDBY) {
                return R.drawable.irc_standby;
            } else {
                return R.drawable.irc_offline;
            }
        } else if (deviceGroupType == DeviceGroup.GroupSerial.SPARK) {
            if (status == Device.DeviceStatus.WATERING) {
                return R.drawable.spark_watering;
            } else if (status == Device.DeviceStatus.ONLINE) {
                return R.drawable.spark_online;
            } else if (status == Device.DeviceStatus.STANDBY) {
                return R.drawable.spark_standby;
            } else {
                return R.drawable.spark_offline;
            }
        } else if (deviceGroupType == DeviceGroup.GroupSerial.PIXIE) {
            if (status == Device.DeviceStatus.WATERING) {
                return model.contains("-Z")?R.drawable.zigbee_hft_watering:R.drawable.hft_watering;
            } else if (status == Device.DeviceStatus.ONLINE) {
                return model.contains("-Z")?R.drawable.zigbee_hft_online:R.drawable.hft_online;
            } else if (status == Device.DeviceStatus.STANDBY||status == Device.DeviceStatus.SLEEPING) {
                return model.contains("-Z")?R.drawable.zigbee_hft_offline:R.drawable.hft_standby;
            } else {
                return model.contains("-Z")?R.drawable.zigbee_hft_offline:R.drawable.hft_offline;
            }
        } else if (deviceGroupType == DeviceGroup.GroupSerial.PUMP) {
            if (status == Device.DeviceStatus.WATERING) {
                return model.contains("Eco")?R.drawable.stream_eco_watering:R.drawable.stream_watering;
            } else if (status == Device.DeviceStatus.ONLINE) {
                return model.contains("Eco")?R.drawable.stream_eco_online:R.drawable.stream_online;
            } else if (status == Device.DeviceStatus.STANDBY) {
                return model.contains("Eco")?R.drawable.stream_eco_standby:R.drawable.stream_standby;
            } else if (status == Device.DeviceStatus.SLEEPING) {
                return model.contains("Eco")?R.drawable.stream_eco_sleeping:R.drawable.stream_sleeping;
            } else {
                return model.contains("Eco")?R.drawable.stream_eco_offline:R.drawable.stream_offline;
            }
        }
        return R.drawable.irc_loading;
    }

    /**
     * Only PIXIE groups get a connected or disconnected Bluetooth icon. Every other group gets the
     * loading icon, whatever available is.
     */
    public static int getBleImageRes(DeviceGroup.GroupSerial deviceGroupType,boolean available) {
        if(deviceGroupType==DeviceGroup.GroupSerial.PIXIE){
            if(available){
                return R.drawable.bluetooth_hft_connected;
            }else{
                return R.drawable.bluetooth_hft_disconnected;
            }
        }else{
            return R.drawable.bluetooth_hft_loading;
        }
    }

    public static void setGridViewHeightBasedOnChildren(GridView gridView) {
        // 获取gridView的adapter
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Adds up the item heights, then adds one vertical spacing for each gap between items.
        // With three items of 100 px and 10 px spacing, the grid becomes 320 px tall.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // 获取gridView的每一个item
            View listItem = listAdapter.getView(i, null, gridView);
            // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so each item reports its
            // natural size. Measuring is needed before getMeasuredHeight returns a value.
            listItem.measure(0, 0);
            // 获取item的高度和
            totalHeight += listItem.getMeasuredHeight();
        }

        // 获取gridView的布局参数
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // 设置高度
        params.height = totalHeight + (gridView.getVerticalSpacing() * (listAdapter.getCount() - 1));

        // 设置参数
        gridView.setLayoutParams(params);

    }

    /**
     * Formats a time given in fractional hours as HH:mm. For 7.5, the fraction 0.5 gives 30
     * minutes, so the result is 07:30. Hours are not wrapped, so 25.0 gives 25:00.
     */
    public static String getTimeText(double time) {
        long minute = Math.round((time - Math.floor(time)) * 60);
        int hour = (int) Math.floor(time);
        // Rounding can reach 60: 7.999 gives round(59.94) = 60. That carries into the hour, giving
        // 08:00 instead of 07:60.
        if (minute == 60) {
            hour++;
            minute = 0;
        }
        return (hour < 10 ? "0" + hour : Integer.toString(hour)) + ":" + (minute < 10 ? "0" + minute : Long.toString(minute));
    }
}
