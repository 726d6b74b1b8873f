/*
 * Lists the current device group's shares, split into managers and players, each shown through its
 * own ShareAdapter. onResume refills both lists from Cache.getShares(), so shares added on
 * GroupUserAddActivity appear on return. The title-bar button switches both adapters between
 * normal and delete mode. A delete request from either adapter comes back through deleteUser,
 * which asks for confirmation, destroys the share on the server and reloads the lists.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.ShareAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Relationship;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class GroupUserActivity extends BaseActivity implements ShareAdapter.OnUserDelete {

    TextView top_right_text;
    ListViewForScrollView manager_list;
    LinearLayout manager_add;
    ListViewForScrollView player_list;
    LinearLayout player_add;
    /**
     * The adapters keep these list objects, so the lists are cleared and refilled in place and
     * never reassigned.
     */
    List<Share> managerList = new ArrayList<>();
    List<Share> playerList = new ArrayList<>();
    ShareAdapter managerAdapter;
    ShareAdapter playerAdapter;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_user);
        bindView();
        // Set before initView, which hands it to the adapters and the add intents.
        context = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first, because initView only builds empty
        // adapters.
        initData();
    }

    private void bindView() {
        top_right_text = (TextView) findViewById(R.id.top_right_text);
        manager_list = (ListViewForScrollView) findViewById(R.id.manager_list);
        manager_add = (LinearLayout) findViewById(R.id.manager_add);
        player_list = (ListViewForScrollView) findViewById(R.id.player_list);
        player_add = (LinearLayout) findViewById(R.id.player_add);
    }

    private void initView() {
        bindExit();
        setTitle(getString(R.string.deviceSettingSharedNav));
        setRightText(getString(R.string.edit), v -> {
            // The current mode is read from the button text. If it reads "edit", the button
            // switches to "done" and delete controls open; any other text switches back and closes
            // them.
            if (top_right_text.getText().toString().trim().equals(getString(R.string.edit))) {
                top_right_text.setText(getString(R.string.done));
                managerAdapter.openDelete(true);
                playerAdapter.openDelete(true);
            } else {
                top_right_text.setText(getString(R.string.edit));
                managerAdapter.openDelete(false);
                playerAdapter.openDelete(false);
            }
        });

        // The adapters must exist before onResume calls initData, which notifies them.
        managerAdapter = new ShareAdapter(managerList, context, this);
        manager_list.setAdapter(managerAdapter);

        playerAdapter = new ShareAdapter(playerList, context, this);
        player_list.setAdapter(playerAdapter);

        manager_add.setOnClickListener(v -> {
            Intent intent = new Intent(context, GroupUserAddActivity.class);
            // The relationship is passed as its enum name, and GroupUserAddActivity parses it with
            // Share.ShareRelationship.valueOf. The names in Relationship and
            // Share.ShareRelationship must therefore match.
            intent.putExtra(getString(R.string.key_relationship), Relationship.MANAGER.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        });

        player_add.setOnClickListener(v -> {
            Intent intent = new Intent(context, GroupUserAddActivity.class);
            intent.putExtra(getString(R.string.key_relationship), Relationship.PLAYER.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        });
    }

    private void initData() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();

        // With no current group the lists are not touched and keep whatever they showed before.
        if (currentDeviceGroup == null) {
            return;
        }

        managerList.clear();
        playerList.clear();
        List<Share> mList = Cache.getShares();
        // Shares whose relationship is neither MANAGER nor PLAYER are left out of both lists.
        for (Share share : mList) {
            if (share.relationship == Share.ShareRelationship.MANAGER) {
                managerList.add(share);
            } else if (share.relationship == Share.ShareRelationship.PLAYER) {
                playerList.add(share);
            }
        }

        managerAdapter.notifyDataSetChanged();
        playerAdapter.notifyDataSetChanged();
    }

    @Override
    public void deleteUser(long id) {
        Share deleteShare = Share.get(id);
        // An id with no matching share does nothing and shows no dialog.
        if (deleteShare == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.alertDialogRestrictionsDeleteRestrictionTitle));
        dialog.setNegativeButton(getString(R.string.cancel), null);
        // On confirm the share is destroyed on the server. Success reloads both lists through
        // initData; failure only shows the exception.
        dialog.setPositiveButton(getString(R.string.okay), (dialog1, which) -> deleteShare.destroy(
                response -> {
                    ToastUtil.Show(context, getString(R.string.commonSuccess));
                    initData();
                },
                error -> ToastUtil.showException(context, error))
        ).show();
    }
}
