/*
 * Binds a list of report items to RecyclerView rows and sends check and click events back through
 * one listener. The list is held, not copied, so its owner changes it in place and then calls
 * refresh. Each row's check box shows the item's selected flag, which the owner keeps up to date.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrino.rb.pothole.guard.R;

import java.util.ArrayList;

import model.ReportItem;

/**
 * Rows of a trip's PDF reports: a check box with the file name, its size and a button that opens
 * it. Checks and clicks go to the listener with the row position.
 */
public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

    /**
     * Both callbacks receive the row's adapter position at the moment of the event, not the
     * position it had when it was bound.
     */
    public interface OnReportActionListener {
        void onReportChecked(CompoundButton button, boolean isChecked, int position);

        void onReportClick(View view, int position);
    }

    private ArrayList<ReportItem> reports;
    private Context context;
    private OnReportActionListener listener;

    public ReportAdapter(ArrayList<ReportItem> reports, Context context, OnReportActionListener listener) {
        this.reports = reports;
        this.context = context;
        this.listener = listener;
    }

    // Rebinds every row after the list or a selection changed
    public void refresh() {
        // notifyDataSetChanged gives no per-row animation, but the caller does not need to know
        // which rows changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        ReportItem report = reports.get(position);
        // The listener is detached while the stored state is shown, so binding reports no check
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(report.isSelected());
        holder.checkBox.setText(report.getName());
        // The size is shown in megabytes to two decimals in the default locale, so 1.5 shows as
        // 1.50 MB.
        holder.sizeView.setText(String.format("%.2f", report.getSizeMb()) + " MB");
        // This listener is set only after setChecked above, so a recycled holder reports only the
        // user's own changes.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read from the holder when the event happens, so a row that moved
                // since binding still reports where it is now.
                listener.onReportChecked(buttonView, isChecked, holder.getAdapterPosition());
            }
        });
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReportClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView sizeView;
        View viewButton;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_report);
            sizeView = itemView.findViewById(R.id.tv_report_size);
            viewButton = itemView.findViewById(R.id.btn_view_pdf);
        }
    }
}
