/*
 * Offers a fixed list of four products, each of which opens `SupportActivity` for that product.
 * Every row maps to one pair of category and serial indices sent as intent extras: Sprite and
 * Spark go with `CONTROLLER`, Whisperer with `SENSOR` and Pixie with `VALVE`. `SupportActivity`
 * reads these back under the same string-resource keys.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.ProductSerial;
import com.teldevio.home.spriteData.ProductType;

public class SupportProductListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Product rows, assigned in `binView` and all sent to this activity's `onClick`.
     */
    RelativeLayout support_item_sprite, support_item_spark, support_item_whisperer, support_item_pixie;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_product_list);

        context = this;
        // `binView` has to come before `initListener`, which calls methods on the fields it
        // assigns.
        binView();
        bindExit();
        setTitle(getString(R.string.settingSupportProductTitle));
        initListener();
    }

    private void binView() {
        support_item_sprite = (RelativeLayout) findViewById(R.id.support_item_sprite);
        support_item_spark = (RelativeLayout) findViewById(R.id.support_item_spark);
        support_item_whisperer = (RelativeLayout) findViewById(R.id.support_item_whisperer);
        support_item_pixie = (RelativeLayout) findViewById(R.id.support_item_pixie);
    }

    private void initListener() {
        support_item_sprite.setOnClickListener(this);
        support_item_spark.setOnClickListener(this);
        support_item_whisperer.setOnClickListener(this);
        support_item_pixie.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A fresh intent is built on each tap, but it is only given a target and started in a
        // matching case; any other view id does nothing.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.support_item_sprite:
                intent.setClass(this, SupportActivity.class);
                // The category and serial indices go under the keys `SupportActivity` reads. A key
                // missing there would make it fall back to 0.
                intent.putExtra(getString(R.string.support_intent_product_category), ProductType.CONTROLLER.index);
                intent.putExtra(getString(R.string.support_intent_product_serial), ProductSerial.SPRITE.index);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_item_spark:
                intent.setClass(this, SupportActivity.class);
                // Spark shares the controller category with Sprite and differs only in serial.
                intent.putExtra(getString(R.string.support_intent_product_category), ProductType.CONTROLLER.index);
                intent.putExtra(getString(R.string.support_intent_product_serial), ProductSerial.SPARK.index);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_item_whisperer:
                intent.setClass(this, SupportActivity.class);
                // Whisperer is sent as a sensor product.
                intent.putExtra(getString(R.string.support_intent_product_category), ProductType.SENSOR.index);
                intent.putExtra(getString(R.string.support_intent_product_serial), ProductSerial.WHISPERER.index);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.support_item_pixie:
                intent.setClass(this, SupportActivity.class);
                // Pixie is sent as a valve product.
                intent.putExtra(getString(R.string.support_intent_product_category), ProductType.VALVE.index);
                intent.putExtra(getString(R.string.support_intent_product_serial), ProductSerial.PIXIE.index);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }

    }
}
