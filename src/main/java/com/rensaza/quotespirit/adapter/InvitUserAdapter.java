/*
 * Invited-user list rows for FooterListAdapter, keyed by User id, showing the username, creation
 * text and invitation text.
 */
package com.rensaza.quotespirit.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.mina.User;

import quotespirit.net800t.com.quotespirit.R;

public class InvitUserAdapter extends FooterListAdapter<User> {
    public InvitUserAdapter(Context context) {
        // With no user loaded, getMinId returns 0 as the paging cursor.
        super(context, R.layout.invituser_item, 0);
    }

    @Override
    int idOf(User user) {
        return user.getId();
    }

    @Override
    User footer() {
        User footer = new User();
        // Only the -1 id matters; the footer's other fields stay null and are never bound.
        footer.setId(-1);
        return footer;
    }

    @Override
    void bind(View view, User user) {
        ((TextView) view.findViewById(R.id.invituser_username)).setText(user.getUsername());
        ((TextView) view.findViewById(R.id.invituser_created)).setText(user.getCreated());
        ((TextView) view.findViewById(R.id.invituser_invitation)).setText(user.getInvitation());
    }
}
