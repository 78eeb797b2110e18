package com.welrelin.malabar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class GridviewAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    private String[] items;
    private String[] web;
    public GridviewAdapter(Context context, String[] items, String[] web) {
        this.context = context;
        this.items = items;
        this.web = web;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return items.length;
    }
    @Override
    public Object getItem(int position) {
        return items[position];
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.fruits);
        ImageView imageView = convertView.findViewById(R.id.images);
        textView.setText(web[position]);
        Glide.with(context).load(items[position]).placeholder(R.drawable.logo).into(imageView);

        return convertView;
    }
}
