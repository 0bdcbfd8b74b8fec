/*
 * Loads the stored attributes with the given names off the main thread and hands the list to a
 * listener. doInBackground queries the attribute DAO and falls back to an empty list. AsyncTask
 * then runs onPostExecute on the main thread, which logs the count and calls the listener if one
 * was set.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class AttributesFetchTask extends AsyncTask<Void, Void, List<Attribute>> {
    public List<String> attributeNames;
    public OnAttributesFetchedListener listener;

    public AttributesFetchTask(List<String> attributeNames, OnAttributesFetchedListener listener) {
        this.attributeNames = attributeNames;
        this.listener = listener;
    }

    @Override
    public List<Attribute> doInBackground(Void... voids) {
        // Query the database on a background thread
        if(attributeNames!=null && attributeNames.size()!=0){
            try {
                return Plotline.getInstance().getDb().attributeDao().findByNames(attributeNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for a null or empty name list and after a failed query, so onPostExecute never
        // receives null from this method.
        return new ArrayList<>();

    }

    @Override
    public void onPostExecute(List<Attribute> attributes) {
        super.onPostExecute(attributes);
        DebugHelper.log("Attributes Data Fetched: "+ attributes.size());

        // Notify the listener that the data is ready
        if (listener != null) {
            listener.onAttributesFetched(attributes);
        }
    }

    // Interface to pass data back to the caller
    public interface OnAttributesFetchedListener {
        void onAttributesFetched(List<Attribute> attributes);
    }
}
