/*
 * Binds saved trips to list rows, and a tap opens the summary screen for that trip, passing its
 * id. The list is raw, and each entry is cast to Trip when it is bound.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrino.rb.pothole.guard.R;
import com.lanrino.rb.pothole.guard.SummaryScreenActivity;

import java.util.ArrayList;

import model.Trip;

/**
 * Rows of the saved trips list: start and end, date, distance and pothole count. A tap opens the
 * trip's summary.
 */
public class TripAdapter extends RecyclerView.Adapter<TripAdapter.ViewHolder> {
    private Context context;
    private ArrayList trips;

    public TripAdapter(Context context, ArrayList trips) {
        this.context = context;
        this.trips = trips;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_trip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Declared final so that the click listener below captures this row's trip.
        final Trip trip = (Trip) trips.get(position);
        holder.fromView.setText("From: " + trip.getFromTripName());
        holder.toView.setText("To: " + trip.getToTripName());
        // created_date is yyyy_MM_dd_HH_mm_ss; shown as day/month/year hour:minute
        String[] dateParts = trip.getCreatedDate().split("_");
        // Splitting on underscores gives year, month, day, hour, minute and second; fewer than
        // five parts means some other format, which is shown unchanged.
        if (dateParts.length >= 5) {
            // The seconds, the sixth part, are left out.
            holder.dateView.setText(dateParts[2] + "/" + dateParts[1] + "/" + dateParts[0] + " " + dateParts[3] + ":" + dateParts[4]);
        } else {
            holder.dateView.setText(trip.getCreatedDate());
        }
        // Two decimals in the default locale, so 3.456 shows as 3.46.
        holder.distanceView.setText("Distance: " + String.format("%.2f", trip.getTripDistance()));
        holder.potholeCountView.setText("Potholes: " + trip.getTotalReading());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the id travels in the intent, under the key tripID.
                context.startActivity(new Intent(context, SummaryScreenActivity.class).putExtra("tripID", trip.getId()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    /**
     * Holds the row's five text views so that each bind skips the findViewById lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView fromView, toView, dateView, distanceView, potholeCountView;

        ViewHolder(View itemView) {
            super(itemView);
            fromView = itemView.findViewById(R.id.tv_trip_from);
            toView = itemView.findViewById(R.id.tv_trip_to);
            dateView = itemView.findViewById(R.id.tv_trip_date);
            distanceView = itemView.findViewById(R.id.tv_trip_distance);
            potholeCountView = itemView.findViewById(R.id.tv_trip_potholes);
        }
    }
}
