/*
 * Shows the saved trips read from the database helper, reloading them when the screen is created
 * and each time it comes back. TripLoadTask shows a blocking progress dialog and replaces trips
 * with the helper's list on a worker thread. Then, on the UI thread, it either shows the empty
 * message or builds a new TripAdapter over that list. initViews must run before the task, since
 * the task's dialog uses context and its result fills recyclerView.
 */
package com.lanrino.rb.pothole.guard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.TripAdapter;
import app.lanbevel.RbDatabaseHelper;

import java.util.ArrayList;

public class SavedTripsActivity extends AppCompatActivity
{
    private Context context;
    RbDatabaseHelper database;

    TextView titleView, emptyView;
    ImageButton backButton;

    TripAdapter adapter;
    RecyclerView recyclerView;

    // The latest load, whose dialog is dismissed when the screen is destroyed
    TripLoadTask loadTask;

    /**
     * Replaced by each load with the list from getTripMasters. The adapter built in
     * setupRecyclerView holds whichever list was current at that time.
     */
    ArrayList trips = new ArrayList<>();

    ArrayList firstExtraList = new ArrayList<>();
    ArrayList secondExtraList = new ArrayList<>();
    ArrayList thirdExtraList = new ArrayList<>();
    ArrayList fourthExtraList = new ArrayList<>();
    ArrayList fifthExtraList = new ArrayList<>();
    ArrayList sixthExtraList = new ArrayList<>();
    ArrayList seventhExtraList = new ArrayList<>();

    private void initViews() {
        context = this;
        database = new RbDatabaseHelper(context);

        backButton = findViewById(R.id.btn_back);

        titleView = findViewById(R.id.tv_toolbar_title);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
        titleView.setText("Reports");

        emptyView = findViewById(R.id.tv_empty);

        recyclerView = findViewById(R.id.rv_trips);

    }

    private void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    } //end setListeners()

    /**
     * Creates a new layout manager and adapter on every load rather than updating the old ones, so
     * each reload binds the list from scratch.
     */
    private void setupRecyclerView(ArrayList list) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TripAdapter(context, list);
        recyclerView.setAdapter(adapter);
    }

    private class TripLoadTask extends AsyncTask<Void, Void, Integer> {

        ProgressDialog progressDialog;

        protected Integer doInBackground(final Void... params)
        {
            //Clear past data
            trips.clear();

            // The list is replaced, not refilled, so the count returned below is that of the new
            // list.
            trips = database.getTripMasters();

            return trips.size();

        } //end doInBackground()

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } //end onPreExecute()

        /**
         * Runs on the UI thread. A count of 0 hides the list and shows the empty message; any
         * higher count builds the adapter.
         */
        protected void onPostExecute(final Integer num_trips)
        {

            super.onPostExecute(num_trips);

            progressDialog.dismiss();

            if (num_trips > 0) {

                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                setupRecyclerView(trips);
            } else {

                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

            }

        } //end onPostExecute()

    } //end TripLoadTask

    /**
     * initViews and setListeners run before the first load, so the task finds context and the
     * views in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_trips);

        initViews();

        setListeners();

        (loadTask = new TripLoadTask()).execute();

    }

    /**
     * onRestart runs when the stopped screen comes back, so the list is loaded again, and loadTask
     * then points to this newer task.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        (loadTask = new TripLoadTask()).execute();

    }

    @Override
    protected void onDestroy() {
        // A load still running (rotation, finish) must not leave its dialog on the destroyed
        // window; its later dismiss() is then a no-op.
        loadTask.progressDialog.dismiss();
        super.onDestroy();
    }

} //end SavedTripsActivity
