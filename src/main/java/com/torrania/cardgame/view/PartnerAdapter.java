/*
 * Feeds a list view with one row per friend JSON object, each showing the friend's name and, when
 * a URL is present, a photo loaded by Glide. The adapter reads the list it was given directly, so
 * its count and rows follow that list's current contents.
 */
package com.torrania.cardgame.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import java.util.List;

import org.json.JSONObject;

public final class PartnerAdapter extends BaseAdapter {
  private final SRActivity activity;
  private final List<JSONObject> friends;
  private final LayoutInflater inflater;

  public PartnerAdapter(SRActivity activity, List<JSONObject> friends) {
    this.activity = activity;
    this.friends = friends;
    this.inflater = activity.getLayoutInflater();
  }

  @Override
  public int getCount() {
    return this.friends.size();
  }

  @Override
  public Object getItem(int paramInt) {
    return this.friends.get(paramInt);
  }

  @Override
  public long getItemId(int paramInt) {
    // The position doubles as the id, so ids do not stay with a friend if the list changes order.
    return paramInt;
  }

  @Override
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
    // A recycled row is reused as it is, and only a null row triggers inflating
    // select_partner_row.
    if (paramView == null) {
       paramView = (LinearLayout)this.inflater.inflate(R.layout.select_partner_row, null);
    }
    LinearLayout localLinearLayout = (LinearLayout)paramView;
    ImageView localImageView = (ImageView)localLinearLayout.findViewById(R.id.friendPhoto);
    JSONObject localJSONObject = (JSONObject)this.friends.get(paramInt);
    ((TextView)localLinearLayout.findViewById(R.id.friendName)).setText(localJSONObject.optString("name"));
    // The photo URL sits at picture.data.url; if picture or data is absent, no image load starts
    // for this row.
    JSONObject picture = localJSONObject.optJSONObject("picture");
    if (picture != null) {
      JSONObject data = picture.optJSONObject("data");
      if (data != null) {
        String str = data.optString("url");
        if (str != null) {
          // The red profile icon shows while the image loads, and centerCrop fills the image view.
          Glide.with(this.activity).load(str).centerCrop().placeholder(R.drawable.red_profile_icon).crossFade().into(localImageView);
        }
      }
    }
    return localLinearLayout;
  }
}
