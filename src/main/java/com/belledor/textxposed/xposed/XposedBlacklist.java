/*
 * Builds a multiple-choice list of every installed app, sorted by display label, with each check
 * mirroring whether that package is in the list BlacklistHelper keeps under Common.PREF_BLACKLIST.
 * onCreate calls load before building the list, because isListed reads the helper. Each tap adds
 * or removes the package at once, and onPause calls save, which forwards to the helper's onPause.
 * The four hooks are protected, so a subclass can override them to point the screen at a different
 * helper.
 */
package com.belledor.textxposed.xposed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belledor.textxposed.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Installed apps with a check each; checked apps are listed in the filter. The macro filter
 * (macro.Blacklist) is the same list over its own helper.
 */
public class XposedBlacklist extends AppCompatActivity {

    private BlacklistHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();

        PackageManager pm = getPackageManager();
        final List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        // Sorting apps in place before building labels keeps index i the same app in both lists,
        // and the check loop and the click listener rely on that shared index.
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        List<CharSequence> labels = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            labels.add(app.loadLabel(pm));
        }

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < apps.size(); i++) {
            // Checks can only be set once the adapter is attached, and they start from the
            // helper's stored membership.
            list.setItemChecked(i, isListed(apps.get(i).packageName));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView toggles the check before calling this
                // listener, so isItemChecked already gives the new state.
                setListed(apps.get(position).packageName, list.isItemChecked(position));
            }
        });
        setContentView(list);
    }

    protected void load() {
        helper = new BlacklistHelper(this, Common.PREF_BLACKLIST);
    }

    protected boolean isListed(String packageName) {
        return helper.isListed(packageName);
    }

    protected void setListed(String packageName, boolean listed) {
        if (listed) {
            helper.addListItem(packageName);
        } else {
            helper.removeListItem(packageName);
        }
    }

    protected void save() {
        helper.onPause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        save();
    }
}
