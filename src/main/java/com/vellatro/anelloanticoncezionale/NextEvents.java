/*
 * Lists the upcoming events that the shared EventManager returns for this context, with one
 * event_row per item showing an icon, title, description and days text. Pressing back does not
 * just pop this screen. It starts the calendar activity with the boolean extra events and finishes
 * this one.
 */
package com.vellatro.anelloanticoncezionale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellatro.anelloanticoncezionale.model.Event;
import com.vellatro.anelloanticoncezionale.model.EventManager;

/**
 * Lista dei prossimi eventi: inserimenti, rimozioni e acquisti
 */
public class NextEvents extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_events);
        ListView list = findViewById(R.id.eventsList);
        // The anonymous adapter overrides getView so each row can show all four fields, not the
        // single text that ArrayAdapter shows by default.
        list.setAdapter(new ArrayAdapter<Event>(this, R.layout.event_row, EventManager.getInstance().getEvents(this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is. Every field is overwritten below, so nothing
                // from its previous item stays visible.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.event_row, parent, false);
                Event event = getItem(position);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(event.getImageResourceId(getContext()));
                ((TextView) row.findViewById(R.id.title)).setText(event.title);
                ((TextView) row.findViewById(R.id.description)).setText(event.description);
                ((TextView) row.findViewById(R.id.days)).setText(event.days);
                return row;
            }
        });
    }

    /**
     * Torna al calendario, che con l'extra "events" esegue la sua transizione
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("events", true);
        startActivity(intent);
        // Finishing here takes this screen off the back stack, so leaving the new calendar screen
        // does not come back to the list.
        finish();
    }
}
