/*
 * Lists the entries of the education_list string array; a tap returns the tapped entry to the
 * caller and closes the screen. The caller must start this activity for a result to receive the
 * answer.
 */
package com.android.vtionmaster;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.video.meter.R;

/**
 * Education picker: the chosen item goes back to RegisterFragment in its result extras.
 */
public class EducationItemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_education_item);

        final String[] educationNames = getResources().getStringArray(R.array.education_list);
        ListView listView = findViewById(R.id.lv_education);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, educationNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Both extras carry the same entry text, and the caller must match these key
                // strings exactly.
                intent.putExtra("com.android.fragments.RegisterFragment_EDUCATION", educationNames[position]);
                intent.putExtra("com.android.fragments.RegisterFragment_EDUCATION_LANGUAGE", educationNames[position]);
                // The result is set before finish so that it is delivered; leaving with back
                // instead gives RESULT_CANCELED with no extras.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
