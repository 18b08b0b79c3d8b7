/*
 * Builds list rows for snapshot entries. The order comes from keys, and each row's label and URL
 * are looked up by key in nameMap and urlMap. A row shows the label cut at its first matching
 * letter. A tap broadcasts action "TSS", limited to this app's package, with the URL and the
 * shortened name. Any exception while building a row is logged and the unfilled row is returned.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalia.wespeed.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TrafficSnapshotAdapter extends BaseAdapter{

    /**
     * urlMap and nameMap map an entry key to its URL and display name. keys gives the row order.
     */
    public HashMap<String,String> urlMap;
    public ArrayList<String> keys;
    public HashMap<String,String> nameMap;
    public Context context;



    public TrafficSnapshotAdapter(Context context,HashMap<String,String> urlMap,ArrayList<String> keys,HashMap<String,String> nameMap){
        this.context = context;
        this.urlMap = urlMap;
        this.keys = keys;
        this.nameMap = nameMap;
    }

    public static Context getContext(TrafficSnapshotAdapter adapter) {
        return adapter.context;
    }

    @Override
    public int getCount() {
        // The row count comes from urlMap, not keys. A position with no matching index in keys
        // throws inside getView and the row is left blank.
        return urlMap.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the entry.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call, and the recycled view is not reused.
        View mView = layoutInflater.inflate(R.layout._activity_traffsnapshot_list,null);
        try{
            final String key = keys.get(i);
            final String name = nameMap.get(key);
            final String url = urlMap.get(key);
            ImageView img = (ImageView)mView.findViewById(R.id.traff_img);
            TextView location = (TextView)mView.findViewById(R.id.traff_location);
            // Only the text before the first character matched by the class is kept, so
            // "台北市中山路ABC" shows as "台北市中山路". A null name throws here and the exception is caught
            // below.
            String[]namesplit = name.split("[a-zA-z]");
            final String trimedname = namesplit[0];
            location.setText(namesplit[0]);
            Log.i("namesplit","name : "+namesplit[0]);
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction("TSS");
                    // Restricting the broadcast to this app's package means only receivers in this
                    // app get the URL.
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("url",url);
                    intent.putExtra("name",trimedname);
                    context.sendBroadcast(intent);
                }
            });
        }catch (Exception e ){
            Log.e("tafffada","ERROR : "+e.toString());
        }

        return mView;
    }
}
