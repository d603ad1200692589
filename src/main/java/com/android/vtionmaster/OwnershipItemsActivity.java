/*
 * Shows a three-column grid of household goods, lets the user toggle any of them on or off, and
 * returns the picks to the calling screen once at least three are chosen. Each tap updates the
 * item's enabled flag, its check image and two parallel lists: one of the displayed titles and one
 * of fixed English names. The done button checks the count and then packs both lists into the
 * result intent before finishing.
 */
package com.android.vtionmaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.AppRecordItem;

import com.video.meter.R;

import app.adapter.OwnershipAdapter;

import java.util.ArrayList;

public class OwnershipItemsActivity extends AppCompatActivity implements OwnershipAdapter.OnItemClickListener, View.OnClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private Button done;
    private ArrayList<AppRecordItem> items;
    /**
     * Titles as shown on screen, from the item's title field; its size is the count that the done
     * button checks.
     */
    private ArrayList<String> selectedOwnership = new ArrayList<>();
    /**
     * English names taken from ownershipNames by grid position, kept in step with
     * selectedOwnership.
     */
    ArrayList<String> selectedLanguages = new ArrayList<>();
    /**
     * Indexed by adapter position, so its order and length (11) must match the order of the items
     * added in addItems.
     */
    private String[] ownershipNames = {"Electricity connection", "Ceiling fan", "LPG stove", "Two wheeler", "Colour TV", "Refrigerator", "Washing machine", "Personal computer/laptop", "Car/Jeep/Van", "Air conditioner", "Agricultural land"};

    /**
     * Builds the 11 grid entries in the same order as ownershipNames, each unselected at first.
     */
    private void addItems(ArrayList<AppRecordItem> itemsList) {
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.electricity), R.drawable.electricity, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.fan), R.drawable.fan, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.stove), R.drawable.stove, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.two_wheeler), R.drawable.two_wheeler, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.tv), R.drawable.tv, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.refrigerator), R.drawable.refrigerator, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.washingmachine), R.drawable.washing_machine, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.laptop), R.drawable.laptop, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.car), R.drawable.car, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.ac), R.drawable.ac, false));
        itemsList.add(new AppRecordItem(getApplicationContext().getResources().getString(R.string.agriculture), R.drawable.land, false));
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        done = findViewById(R.id.btn_done);
        recyclerView = findViewById(R.id.rv_ownershipItem);

        done.setOnClickListener(this);
    }

    /**
     * Toggles one item: an off item is turned on, its image shown and both names added; an on item
     * is reversed. The lists use remove(Object), which drops only the first equal entry.
     */
    @Override
    public void onItemClick(AppRecordItem appRecordItem, ImageView imageView, int position) {
        if (!appRecordItem.getEnabled()) {
            appRecordItem.setEnabled(true);
            imageView.setVisibility(View.VISIBLE);
            selectedOwnership.add(appRecordItem.title);
            // Position must lie in 0..10, or this index throws.
            selectedLanguages.add(ownershipNames[position]);
        } else if (appRecordItem.getEnabled()) {
            appRecordItem.setEnabled(false);
            imageView.setVisibility(View.GONE);
            selectedOwnership.remove(appRecordItem.title);
            selectedLanguages.remove(ownershipNames[position]);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_done) {
            // With no pick the user only sees a toast, and the screen stays open.
            if (selectedOwnership.size() == 0) {
                Toast.makeText(OwnershipItemsActivity.this, getApplicationContext().getResources().getString(R.string.alert_ownership), Toast.LENGTH_SHORT).show();
            } else if (selectedOwnership.size() <= 2) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setTitle(getApplicationContext().getResources().getString(R.string.three_goods));
                alertbox.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertbox.show();
            } else {
                final Bundle bundle = new Bundle();
                // String.valueOf on a list gives its bracketed, comma-separated form, such as
                // "[Fan, TV, Car]", so the caller receives one string per list, not an array.
                bundle.putString("com.android.fragments.RegisterFragment_OWNERSHIP", String.valueOf(selectedOwnership));
                bundle.putString("com.android.fragments.RegisterFragment_OWNERSHIP_LANGUAGE", String.valueOf(selectedLanguages));
                final Intent intent = new Intent(OwnershipItemsActivity.this, MainActivity.class);
                intent.putExtras(bundle);
                // The result is set before finish so the caller receives RESULT_OK with both
                // strings.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ownership_items);
        // Items are built before the views and adapter, because the adapter is given this list.
        items = new ArrayList<>();
        addItems(items);
        initViews();
        setSupportActionBar(toolbar);

        // Assumes setSupportActionBar installed the toolbar; otherwise getSupportActionBar returns
        // null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        OwnershipAdapter adapter = new OwnershipAdapter(this, items, this);
        recyclerView.setAdapter(adapter);
        // Three columns scrolling vertically, so the 11 items fill four rows, the last one holding
        // two.
        final GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int i = item.getItemId();
        // The toolbar up arrow acts like back and then finishes the screen.
        if (i == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

}
