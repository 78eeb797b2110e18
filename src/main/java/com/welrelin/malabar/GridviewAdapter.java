/*
 * Feeds a grid with one cell per image URL, each cell showing a name and an image that Glide
 * loads, with the logo as a placeholder. getCount follows images while getView indexes names at
 * the same position, so names must be at least as long as images.
 */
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
    private String[] images;
    private String[] names;
    public GridviewAdapter(Context context, String[] images, String[] names) {
        this.context = context;
        this.images = images;
        this.names = names;
        // The inflater is fetched once here and reused for every cell that getView inflates.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return images.length;
    }
    @Override
    public Object getItem(int position) {
        return images[position];
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and a new one is inflated only when none is offered.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.fruits);
        ImageView imageView = convertView.findViewById(R.id.images);
        textView.setText(names[position]);
        // Glide shows the placeholder until the URL loads, so a recycled cell never keeps showing
        // its previous image.
        Glide.with(context).load(images[position]).placeholder(R.drawable.logo).into(imageView);

        return convertView;
    }
}
