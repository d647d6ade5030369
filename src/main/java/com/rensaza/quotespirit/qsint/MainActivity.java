/*
 * Home screen: hosts the ModuleActived fragment, shows a one-time push message saved in
 * preferences, and builds an options menu of three fixed entries plus extra entries read from the
 * "me" preference. Item ids drive dispatch: ids 0 to 2 open fixed screens, and ids from 3 up index
 * into menus, which onCreateOptionsMenu fills before any item can be selected.
 */
package com.rensaza.quotespirit.qsint;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.xtil.AppHelper;
import com.android.xtil.PrefsHelper;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;
import com.rensaza.quotespirit.qsint.modulefragments.ModuleActived;
import com.rensaza.quotespirit.qsint.proxy.MyInvit;

import java.util.HashMap;
import java.util.List;

import quotespirit.net800t.com.quotespirit.R;

public class MainActivity extends AppCompatActivity {
    private List<HashMap<String, Object>> menus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Only on a fresh start; after recreation the fragment manager restores the fragment, and
        // replacing it would discard the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new ModuleActived()).commit();
        }
        // The push is shown once: the flag is reset to "0" right after, so later launches skip it
        // until the flag is "1" again.
        if (PrefsHelper.getPref(this, "pushshow").equals("1")) {
            AppHelper.showMessageDialog(this, PrefsHelper.getPref(this, "push"));
            PrefsHelper.putPref(this, "pushshow", "0");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "会员中心");
        menu.add(0, 1, 1, "文章");
        menu.add(0, 2, 2, "邀请卡");
        // Each entry's "title" labels its item and its "url" is opened on selection; a missing or
        // empty value adds no items.
        menus = AppHelper.fromJson(PrefsHelper.getPref(this, "me"));
        for (int i = 0; i < menus.size(); i++) {
            // Entry i gets id and order 3 + i, so two entries get ids 3 and 4; String.valueOf
            // shows a missing title as "null".
            menu.add(0, 3 + i, 3 + i, String.valueOf(menus.get(i).get("title")));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (id == 0) {
            intent = new Intent(this, UserCenter.class);
        } else if (id == 1) {
            intent = new Intent(this, Article.class);
        } else if (id == 2) {
            intent = new Intent(this, MyInvit.class);
        } else if (id >= 3 && id < 3 + menus.size()) {
            HashMap<String, Object> m = menus.get(id - 3);
            intent = new Intent(this, OfficialAction.class);
            intent.putExtra("title", String.valueOf(m.get("title")));
            intent.putExtra("actionurl", String.valueOf(m.get("url")));
        } else {
            // Ids outside both ranges, such as the home button, fall through to the default
            // handling.
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
