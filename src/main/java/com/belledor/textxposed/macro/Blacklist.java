/*
 * Backs the XposedBlacklist hooks with a BlacklistHelper. load creates it, isListed and setListed
 * query, add and remove package names, and save calls the helper's onPause, then broadcasts
 * "TAMacro" with COMMAND set to BLACKLIST.
 */
package com.belledor.textxposed.macro;

import android.content.Intent;

import com.belledor.textxposed.xposed.XposedBlacklist;

public class Blacklist extends XposedBlacklist {

    /**
     * Null until load runs, so every other hook depends on load being called first.
     */
    private BlacklistHelper helper;

    @Override
    protected void load() {
        helper = new BlacklistHelper(this);
    }

    @Override
    protected boolean isListed(String packageName) {
        return helper.isListed(packageName);
    }

    @Override
    protected void setListed(String packageName, boolean listed) {
        if (listed) {
            helper.addListItem(packageName);
        } else {
            helper.removeListItem(packageName);
        }
    }

    @Override
    protected void save() {
        helper.onPause();
        sendBroadcast(new Intent("TAMacro").putExtra("COMMAND", "BLACKLIST"));
    }
}
