/*
 * Shows the support page with three buttons in a bundled font. The About button replaces the page
 * content with ContactMeFragment, and the feedback button opens an app chooser for an email with
 * the subject "Bug Report" and an empty body. onViewCreated applies the font through SetFonts
 * first and then wires the listeners. The FAQs button gets only the font in this class.
 */
package com.galnetor.meditationapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SupportFragment extends Fragment {

    private View fragmentView;
    private ContactMeFragment contactMeFragment;

    public SupportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        // Stored so SetFonts and the click listeners can find buttons in this layout.
        fragmentView = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // SetFonts reads fragmentView, so it has to run after onCreateView has stored it.
        SetFonts();

        // Link button
        Button btn_contact_me = (Button) fragmentView.findViewById(R.id.btn_Support_About);
        btn_contact_me.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                contactMeFragment = new ContactMeFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_back_enter, R.anim.slide_back_exit);
                // The "support" back stack entry lets Back return here from the contact page, and
                // the last two animations play on that pop.
                fragmentTransaction.replace(R.id.linearLayoutPageContent, contactMeFragment, "ContactMeFragment").addToBackStack("support");
                fragmentTransaction.commit();
            }
        });

        Button btn_bug_report = (Button) fragmentView.findViewById(R.id.btn_Support_SendFeedback);
        btn_bug_report.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                String to = "feedback@mail.example";
                String subject = "Bug Report";
                String message = "";

                Intent email = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of recipient addresses, hence the one-element array.
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{ to});
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, message);

                //need this to prompt email clients only
                email.setType("message/rfc822");

                // The chooser asks which app to use every time instead of falling back to a saved
                // default.
                startActivity(Intent.createChooser(email, "Send email..."));
            }
        });

    }

    /**
     * Loads the font from assets on each call and applies it to the three support buttons; a
     * missing font asset throws, which ends onViewCreated before any listener is set.
     */
    private void SetFonts() {
        Typeface typefaceFont;

        // Assign font style to new Typeface
        typefaceFont =  Typeface.createFromAsset(fragmentView.getContext().getAssets(),
                "fonts/GOTHIC.TTF");

        // Support buttons
        Button btn_about = (Button) fragmentView.findViewById(R.id.btn_Support_About);
        btn_about.setTypeface(typefaceFont);
        Button btn_feedback = (Button) fragmentView.findViewById(R.id.btn_Support_SendFeedback);
        btn_feedback.setTypeface(typefaceFont);
        Button btn_faqs = (Button) fragmentView.findViewById(R.id.btn_Support_FAQs);
        btn_faqs.setTypeface(typefaceFont);
    }
}
