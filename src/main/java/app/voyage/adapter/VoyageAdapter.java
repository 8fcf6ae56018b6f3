/*
 * Shows a list of Voyage records as RecyclerView rows inflated from voyage_info_liste, with one
 * row per list element. Each row fills five text views with the itinerary, French date, time,
 * label and bus. Clicking a row casts the stored listener to VoyagesActivity and calls
 * openVoyageDetails with the voyage at the row's current position. Any exception from the click is
 * printed, not thrown.
 */
package app.voyage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welteno.wictransapp.R;
import com.welteno.wictransapp.activities.VoyagesActivity;

import app.voyage.data.Voyage;

import java.util.List;

public class VoyageAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<Voyage> voyages;
    public OnVoyageSelectedListener listener;



    /**
     * dateFr, label and bus go through String.valueOf, so a null in any of them shows as the text
     * "null".
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((VoyageViewHolder)holder).nameView .setText(voyages.get(position).itinerary);
        ((VoyageViewHolder)holder).dateView .setText(String.valueOf(voyages.get(position).dateFr));
        ((VoyageViewHolder)holder).timeView .setText(voyages.get(position).time);

        ((VoyageViewHolder)holder).labelView.setText(String.valueOf(voyages.get(position).label));
        ((VoyageViewHolder)holder).busView  .setText(String.valueOf(voyages.get(position).bus));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView attaches the row itself while the parent still
        // supplies layout params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.voyage_info_liste, parent, false);

        return new VoyageViewHolder(view);
    }

    /**
     * The raw List is stored as List<Voyage>, so its elements must be Voyage; any other type fails
     * with a ClassCastException only when a row is bound.
     */
    public VoyageAdapter(Context context, List voyages, OnVoyageSelectedListener listener) {
        this.context = context;
        this.voyages = voyages;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Reads the stored list each time, so later changes to that same list change the count.
        return this.voyages.size();
    }

    /**
     * Declares no methods, so clicks reach the listener only through the VoyagesActivity cast in
     * the row click handler.
     */
    public interface OnVoyageSelectedListener {
    }

    public class VoyageViewHolder extends RecyclerView.ViewHolder
    {
        public TextView
            nameView,
            dateView,
            timeView,
            labelView,
            busView;


        public VoyageViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.nomiti);
            dateView = itemView.findViewById(R.id.datevoy);
            timeView = itemView.findViewById(R.id.heurevoy);
            labelView= itemView.findViewById(R.id.libvoy);
            busView  = itemView.findViewById(R.id.busvoy);

            // Set once per inflated row and kept across rebinds, so getAdapterPosition is read at
            // click time. A position of -1 or a listener that is not a VoyagesActivity throws, and
            // the catch prints the message.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                        try {
                            ((VoyagesActivity)listener).openVoyageDetails(voyages.get(getAdapterPosition()), getAdapterPosition());
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                }
            });


        }
    }
}
