/*
 * Shows the home screen layout, turns off StrictMode thread checks for the main thread, and opens
 * TermsConditions when the terms link is tapped. It also builds a four-colour linear gradient
 * drawable.
 */
package com.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vtionmaster.TermsConditions;
import com.video.meter.R;

public class HomeFragment extends Fragment {

    private TextView termsLink;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // Follow the standard android way of creating views in a fragment
        View view = inflater.inflate(R.layout.fragment_home, parent, false);

        return view;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // permitAll clears every StrictMode thread check on the calling main thread, so slow work
        // such as network or disk access there is not flagged anywhere in the app while this
        // policy is in place.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        termsLink = rootView.findViewById(R.id.txt_tnc);
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TermsConditions.class);
                // 111 is the request code passed back with any result from the terms screen.
                startActivityForResult(intent, 111);
            }
        });

        GradientDrawable gradientColor = new GradientDrawable();
        // The four purple colours are spread evenly along the gradient, which runs top to bottom
        // by default.
        gradientColor.setColors(new int[]{getResources().getColor(R.color.purple1), getResources().getColor(R.color.purple2), getResources().getColor(R.color.purple3), getResources().getColor(R.color.purple4)});


        gradientColor.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientColor.setShape(GradientDrawable.RECTANGLE);

        // 450 by 150 pixels is the drawable's intrinsic size, used when whatever draws it does not
        // set bounds.
        gradientColor.setSize(450, 150);

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
