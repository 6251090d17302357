/*
 * Shows installed apps as rows with an icon, a label and a checkbox, and keeps the checked
 * packages in the static string selectedPackages in the form "pkg&pkg&". Binding sets each
 * checkbox from that string. Tapping a row first edits the string based on the checkbox's previous
 * state, then flips the checkbox. Ns matches its whitelist in the same format.
 */
package me.pelmevex.notificationbox;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PackageListAdapter extends RecyclerView.Adapter {

    private List<AppItem> apps; // 应用数据集
    /**
     * Static, so every adapter shares the same selection and it outlives any one instance; each
     * entry is followed by "&".
     */
    static String selectedPackages; // 字符串保存选中项

    PackageListAdapter(List<AppItem> apps, Activity activity) { // 构造函数
        this.apps = apps; // 保存应用数据集
    }

    @Override
    public int getItemCount() { // 获取数据长度
        return apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { // 创建 ViewHolder
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) { // 绑定 ViewHolder
        AppItem app = apps.get(position); // 当前数据
        // The cast holds because onCreateViewHolder only creates PackageViewHolder.
        PackageViewHolder holder = (PackageViewHolder) viewHolder;
        try{
            holder.icon.setImageDrawable(app.icon); // 设置应用图标
        }catch(Exception e){
            e.printStackTrace();
        }
        holder.name.setText(app.label); // 设置应用名
        // Matches a whole entry: each name stands between "&" separators.
        holder.checkBox.setChecked(("&"+selectedPackages).contains("&"+app.packageName+"&")); // 设置 checkbox 状态
    }

    /**
     * The click listener is attached once per holder here rather than on each bind, so it finds
     * the current row through getAdapterPosition.
     */
    public PackageViewHolder inflateViewHolder(ViewGroup parent, int viewType) { // 构造 ViewHolder
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pkg_item, parent, false);
        PackageViewHolder viewHolder = new PackageViewHolder(itemView);
        attachClickListener(viewHolder); // 添加点击事件监听器
        return viewHolder;
    }

    class PackageViewHolder extends RecyclerView.ViewHolder { // ViewHolder 类
        ImageView icon; // 应用图标
        TextView name; // 应用名
        LinearLayout layout; // 布局
        CheckBox checkBox; // checkbox

        public PackageViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.pkg_icon);
            name = v.findViewById(R.id.pkg_app_name);
            layout = v.findViewById(R.id.list_item_layout);
            checkBox = v.findViewById(R.id.item_check_box);
            checkBox.setVisibility(View.VISIBLE);
        }
    }

    private void attachClickListener(final PackageViewHolder holder) { // 添加点击事件监听器
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition(); // 获取数据位置
                AppItem app = apps.get(adapterPosition);
                boolean checked = holder.checkBox.isChecked();
                // To remove a from "a&b&", the string "&a&b&" becomes "&b&", and substring(1)
                // drops the added prefix, leaving "b&". Adding c appends "c&".
                selectedPackages = checked ? ("&"+selectedPackages).replace("&"+app.packageName+"&","&").substring(1)
                        : selectedPackages+app.packageName+"&"; // 操作字符串，向其中添加或删除当前数据
                holder.checkBox.setChecked(!checked); // 更新 checkbox 状态
            }
        });
    }

}
