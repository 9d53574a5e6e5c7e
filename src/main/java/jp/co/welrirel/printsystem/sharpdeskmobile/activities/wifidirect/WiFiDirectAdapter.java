/*
 * Shows Wi-Fi Direct peer devices in a RecyclerView, one row per device with its name and a status
 * text that WiFiDirectManager.getDeviceStatus builds from the device's status code. The adapter
 * keeps the caller's list rather than a copy, so later changes to that list show only after the
 * RecyclerView is told to refresh. Each row's click goes from its view holder to the single
 * listener set through setClickListener, along with the holder's current adapter position.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect.WiFiDirectManager;

public class WiFiDirectAdapter extends RecyclerView.Adapter<WiFiDirectAdapter.WiFiDirectVH> {

    private final List<WifiP2pDevice> peers;
    private ItemClickListener mClickListener;

    public WiFiDirectAdapter(List<WifiP2pDevice> peers) {
        this.peers = peers;
    }

    @Override
    public WiFiDirectVH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wifidirect_row_devices, parent, false);
        return new WiFiDirectVH(view);
    }

    @Override
    public void onBindViewHolder(WiFiDirectVH holder, int position) {
        WifiP2pDevice wifiP2pDevice = peers.get(position);

        holder.deviceName.setText(wifiP2pDevice.deviceName);
        holder.deviceStatus.setText(WiFiDirectManager.getDeviceStatus(wifiP2pDevice.status));
    }

    @Override
    public int getItemCount() {
        return peers.size();
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class WiFiDirectVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView deviceName;
        private final TextView deviceStatus;

        public WiFiDirectVH(View itemView) {
            super(itemView);

            deviceName = itemView.findViewById(R.id.device_name);
            deviceStatus = itemView.findViewById(R.id.device_status);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks that arrive before setClickListener is called are dropped;
            // getBindingAdapterPosition can give RecyclerView.NO_POSITION (-1) while a row is
            // being removed, so listeners should check for it before indexing peers.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getBindingAdapterPosition());
            }
        }
    }
}
