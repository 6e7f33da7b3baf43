/*
 * Shows a contact screen whose three buttons hand the user off to other apps. One button builds an
 * email intent addressed to EMAIL_ADDRESS and offers a chooser, and the other two open profile
 * URLs with ACTION_VIEW. onCreateView inflates the layout and keeps it in fragmentView.
 * onViewCreated, which the framework calls after it, wires the buttons from that saved view, so
 * the order of these two callbacks matters.
 */
package com.galnetor.meditationapp;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ContactMeFragment extends Fragment {

    private static final String EMAIL_ADDRESS = "contact@mail.example";
    private static final String TWITTER_URL = "https://mail.example/twitter";
    private static final String GPLUS_URL = "https://mail.example/gplus";

    /**
     * Set in onCreateView; setProfileLink looks its buttons up here, so it must only be called
     * after that.
     */
    private View fragmentView;

    public ContactMeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contactme, container, false);
        fragmentView = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btn_email = (Button) fragmentView.findViewById(R.id.btn_Email_me);
        btn_email.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent email = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in a
                // one-element array.
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{ EMAIL_ADDRESS });

                //need this to prompt email clients only
                email.setType("message/rfc822");

                // The chooser lets the user pick among the matching apps each time rather than
                // going straight to a remembered default.
                startActivity(Intent.createChooser(email, "Send email..."));
            }
        });

        setProfileLink(R.id.btn_Connect_twitter, TWITTER_URL);
        setProfileLink(R.id.btn_Connect_Gplus, GPLUS_URL);
    }

    // Opens the profile page in the browser
    private void setProfileLink(int buttonId, final String url) {
        Button btn_connect = (Button) fragmentView.findViewById(buttonId);
        btn_connect.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
