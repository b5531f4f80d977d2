/*
 * Binds order entries to list rows showing the name, a status string, the update time, the address
 * and an action button. The button is hidden for status 0 or 2; otherwise it is shown and given
 * the listener stored by setOrdersubmit. The order is stored as the button's tag, so that one
 * shared listener can tell which order was tapped. Rows bound before a listener is set get none
 * until they are bound again.
 */
package com.taltatia.ddoctor.account;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.OrderList;
import com.taltatia.ddoctor.utils.Utils;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private static final String TAG = "OrderAdapter";
    private List<OrderList.OrderItem> mOrders;
    private Context mContext;
    private View.OnClickListener ordersubmit;

    public OrderAdapter(Context context, List<OrderList.OrderItem> orders) {
        mContext = context;
        mOrders = orders;
    }

    @Override
    public int getCount() {
        // A null or empty list yields zero rows.
        return mOrders != null && !mOrders.isEmpty() ? mOrders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of indexing when the list is null or empty.
        return mOrders != null && !mOrders.isEmpty() ? mOrders.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.order_item, null, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.rcv_name);
            holder.ok=(Button)  convertView.findViewById(R.id.btn_ok);
            holder.status = (TextView) convertView.findViewById(R.id.rcv_status);
            holder.buyTime = (TextView) convertView.findViewById(R.id.rcv_time);
            holder.address = (TextView) convertView.findViewById(R.id.rcv_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OrderList.OrderItem item = mOrders.get(position);
        // The tag is reset on every bind because the button may come from a recycled row that
        // showed another order.
        holder.ok.setTag(item);
        holder.name.setText(item.name);
        holder.status.setText(getStatus(item.status));
        // Visibility is set in both branches so that a recycled row does not keep the previous
        // order's button state.
        if (item.status==0||item.status==2) {
            holder.ok.setVisibility(View.GONE);
        }else{
            holder.ok.setVisibility(View.VISIBLE);
            if(  ordersubmit!=null)
               holder.ok.setOnClickListener(ordersubmit);
        }
        // The update time is shown as text produced by Utils.timeSinceNow.
        holder.buyTime.setText(Utils.timeSinceNow(mContext, item.update_time));
        holder.address.setText(item.address);
        return convertView;
    }

    private String getStatus(int status) {
        Resources res = mContext.getResources();
        String[] allStatus = res.getStringArray(R.array.good_status);
        // The status is used as an index into the good_status array; any negative value or value
        // past the array's end, such as 5 with four entries, falls back to the unknow string.
        return (status > -1 && status < allStatus.length) ? allStatus[status] : res.getString(R.string.unknow);
    }

    public void setOrdersubmit(View.OnClickListener ordersubmit) {
        this.ordersubmit = ordersubmit;
    }

    private static class ViewHolder {
        public TextView name;
        public Button ok;
        public TextView status;
        public TextView buyTime;
        public TextView address;
    }
}
