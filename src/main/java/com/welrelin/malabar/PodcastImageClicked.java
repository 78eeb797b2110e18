/*
 * Shows one podcast's name and picture, read as the "name" and "image" string extras of the
 * launching intent. Glide loads the image string into the ImageView, showing the logo drawable
 * until loading finishes.
 */
package com.welrelin.malabar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class PodcastImageClicked extends AppCompatActivity {

    ImageView imageView;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast_image_clicked);
        imageView=findViewById(R.id.imageView);
        textView=findViewById(R.id.tvName);

        Intent intent=getIntent();

        // Without any extras both views keep their layout defaults; a missing key alone gives a
        // null string that is still passed on.
        if(intent.getExtras()!=null){
            String name=intent.getStringExtra("name");
            String image=intent.getStringExtra("image");
            textView.setText(name);
            Glide.with(this).load(image).placeholder(R.drawable.logo).into(imageView);
        }

    }
}
