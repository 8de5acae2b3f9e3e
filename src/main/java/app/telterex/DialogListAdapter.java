/*
 * Feeds a list view in one of two modes set by the constructor: mode 0 shows the label of each
 * coded value, and mode 1 shows the title and price of each billing product. The mode also decides
 * how the context field is cast. Mode 0 casts it to a Context that inflates the rows. Mode 1 casts
 * it to a SubscriptionListFragment whose activity supplies the inflater.
 */
package app.telterex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import app.billing.SubscriptionListFragment;
import clinical.audit.codes.CodedValue;

import java.util.ArrayList;
import java.util.List;

import net.lansaria.mobileelogbook.R;

public final class DialogListAdapter extends BaseAdapter	{
    // 0: coded values shown in a dialog list, 1: subscription products of a SubscriptionListFragment
    public int type;
	public List items = null;
    /**
     * Typed as Object so the one field can hold either a Context or a SubscriptionListFragment;
     * getView casts it according to type.
     */
    public Object context = null;
    
    @Override
    public final Object getItem(int i)      { return (Object)items.get(i); }
    @Override
    public final long   getItemId(int i)    { return (long)i;              }
    @Override
    public final int    getCount()          { return items.size();         }
    
    @Override
    public final int getViewTypeCount() {
        switch (this.type) {
        case 1:
            return 1;
        default:
            return super.getViewTypeCount();
        }
    }
    
    @Override
    public final int getItemViewType(int position) {
        switch (this.type) {
        case 1:
            return 0;
        default:
            return super.getItemViewType(position);
        }
    }
    
    /**
     * Mode 0: items must be coded values and context must be able to supply a layout inflater.
     */
    public DialogListAdapter(ArrayList items, Context context) {
        this.type = 0;
        this.items = items;
        this.context = context;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	// A non-null convertView is a row this adapter already inflated, so only its text is
    	// replaced.
    	View v = convertView;
    	switch (this.type) {
        case 0:
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)((Context)this.context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.dialog_listview, null);
            }
            CodedValue item = (CodedValue)this.items.get(position);
            TextView textView = (TextView)v.findViewById(R.id.dialog_listview_text);
            textView.setText(item.getLabel());
            break;
        default:
            if (v == null) {
                v = ((SubscriptionListFragment)this.context).getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            }
            SkuDetails details = (SkuDetails)this.items.get(position);
            TextView titleView = (TextView)v.findViewById(android.R.id.text1);
            // Joins the two values with a single space, so a title and a price read as "title
            // price".
            titleView.setText(details.b.optString("title") + " " + details.b.optString("price"));
            break;
        }
    	return v;
    }
    
    /**
     * Mode 1 starts with an empty list, so getCount reports zero until products are added to
     * items.
     */
    public DialogListAdapter(SubscriptionListFragment c){
        super();
        this.items = new ArrayList();
        this.context = c;
        this.type = 1;
    }

    /**
     * Delegates to the one-argument constructor; the int is not used.
     */
    public DialogListAdapter(SubscriptionListFragment c, int ignored) {
        this(c);
    }

}
