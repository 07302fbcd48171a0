/*
 * Lists the entries returned by AppListManager's history in a vertical RecyclerView through
 * AppListAdapter2. A tap on a row takes that row's subtitle as a URI, opens it with whatever app
 * handles ACTION_VIEW, and closes this screen. The action-bar up button also just closes the
 * screen.
 */
package fingerprint.applock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import applist.fragment.adapter.AppListAdapter2;

import com.wazirdevs.fingerprintlock.R;

import java.util.ArrayList;

public class GiftActivity extends AppCompatActivity {

    boolean fromAccess;
    boolean fromPin;
    /**
     * The adapter and the click listener both read this same list, so a row position indexes the
     * same item in each.
     */
    private ArrayList<Object> apps = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        fromPin = getIntent().getBooleanExtra("fromPin", false);
        setContentView(R.layout.activity_gift);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The history list replaces the empty initial list; every item is later cast to AppEntry
        // when its row is tapped.
        apps = (ArrayList<Object>) AppListManager.getInstance(getApplicationContext()).getHistory(getPackageManager());


        recyclerView.setAdapter(new AppListAdapter2(this, apps, new AppListAdapter2.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The subtitle is the text opened as a URI. An item that is not an AppEntry would
                // throw ClassCastException here.
                String url = ((AppEntry) apps.get(position)).subtitle;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the viewer start as its own task, and the finish below then
                // removes this screen from the back stack.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                finish();
            }
        }));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // Up finishes the activity, but the call still falls through to super, whose result is
            // returned.
            case android.R.id.home: {
                finish();
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }


}
