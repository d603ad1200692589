/*
 * Hosts the bottom navigation and swaps one fragment into the container for each selected tab.
 */
package com.android.vtionmaster;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.fragments.CouponFragment;
import com.android.fragments.HomeFragment;
import com.android.fragments.RegisterFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.video.meter.R;

/**
 * Main screen: the bottom navigation switches the Home, Register and Coupon tabs.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigationView = findViewById(R.id.navigationView);
        // The listener must be set before the selection below, because setSelectedItemId goes
        // through it, and that is what puts the first fragment on screen.
        navigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.navigation_register) {
                    // Each selection builds a new fragment, so a tab's state is not kept when the
                    // user switches away and back.
                    showTab(new RegisterFragment());
                } else if (id == R.id.navigation_coupon) {
                    showTab(new CouponFragment());
                } else {
                    // Any other id, navigation_home included, falls through to Home.
                    showTab(new HomeFragment());
                }
                return true;
            }
        });
        // On recreation the fragment manager restores the shown fragment by itself; selecting
        // again would replace it with a fresh one.
        if (savedInstanceState == null) {
            navigationView.setSelectedItemId(R.id.navigation_home);
        }
    }

    private void showTab(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
